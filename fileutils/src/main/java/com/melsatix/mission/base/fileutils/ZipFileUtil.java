/*
 * Packs every regular file below sourceDirectory into one zip archive at outputFile. zip() first
 * fills fileList by walking the directory tree. It then copies each file into an entry named by
 * its path relative to sourceDirectory. fileList is filled by each zip() call and never cleared.
 */
package com.melsatix.mission.base.fileutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileUtil {

    protected final List<String> fileList;
    protected final String sourceDirectory;
    protected final String outputFile;

    public ZipFileUtil(String sourceDirectory, String outputFile) {
        this.fileList = new ArrayList<>();
        this.sourceDirectory = sourceDirectory;
        this.outputFile = outputFile;
    }

    public void zip()  {

        generateRootFileList(new File(sourceDirectory));

        // Files are copied through this 1 KB buffer in chunks. A read returning zero or fewer
        // bytes ends the current file.
        byte[] buffer = new byte[1024];

        String sourceFolderName = new File(sourceDirectory).getName();
        FileOutputStream fos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(outputFile);
            zos = new ZipOutputStream(fos);

            System.out.println("Output to Zip : " + outputFile);
            FileInputStream in = null;

            for (String file : fileList) {
                System.out.println("File Added : " + file);
                // Entry names are relative paths: with sourceDirectory "/data/out", the file
                // "/data/out/a/b.txt" becomes entry "a/b.txt". They keep the platform's path
                // separator.
                ZipEntry ze = new ZipEntry(file);
                zos.putNextEntry(ze);
                in = new FileInputStream(sourceDirectory + File.separator + file);
                try {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
            }

            // putNextEntry closes the previous entry, so only the last entry needs closing here.
            zos.closeEntry();
            System.out.println("Folder successfully compressed");

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // I/O errors are printed and not rethrown. This finally block still closes the zip
            // stream, which also closes fos.
            try {
                if (zos != null)
                    zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Child paths at the top level are built from sourceDirectory with "/". generateZipEntry
     * strips sourceDirectory plus one character from every path, so each listed path must begin
     * with sourceDirectory and one separator.
     */
    public void generateRootFileList(File node) {
        if (node.isFile()) {
            fileList.add(generateZipEntry(node.toString()));
        } else {
            String[] fileNames = node.list();
            if (fileNames != null)
                for (String filename : fileNames) {
                    generateFileList(new File(sourceDirectory + "/" + filename));
                }
        }
    }

    /**
     * Recurses through subdirectories with File(parent, name), so every path keeps the
     * sourceDirectory prefix. A directory that cannot be listed is skipped.
     */
    public void generateFileList(File node) {
        if (node.isFile()) {
            fileList.add(generateZipEntry(node.toString()));
        } else {
            String[] fileNames = node.list();
            if (fileNames != null)
                for (String filename : fileNames) {
                    generateFileList(new File(node, filename));
                }
        }
    }

    private String generateZipEntry(String file) {
        return file.substring(sourceDirectory.length()+1, file.length());
    }
}
