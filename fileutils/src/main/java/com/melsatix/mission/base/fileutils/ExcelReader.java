/*
 * Opens a workbook once, in the constructor, from a file path or a stream, and hands out iterators
 * or streams of string-array rows for one sheet at a time. The format is picked from the
 * extension. An open failure is printed and leaves the workbook null. close() closes the workbook
 * when one was opened.
 */
package com.melsatix.mission.base.fileutils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelReader implements Closeable {

    Workbook workbook = null;

    public ExcelReader(String fileName) {
        workbook = workbookFor(fileName);
    }

    public ExcelReader(InputStream inputStream, String extension) {
        workbook = workbookFor(inputStream, extension);
    }

    public Workbook workbookFor(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        try {
            return workbookFor(new FileInputStream(new File(fileName)), extension);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only "xls", in any letter case, gives the binary HSSF format. Every other extension, such as
     * "xlsx" or "XLSX", is read as XSSF.
     */
    public Workbook workbookFor(InputStream inputStream, String extension) {
        try {
            if (extension.equalsIgnoreCase("xls"))
                return new HSSFWorkbook(inputStream);
            else
                return new XSSFWorkbook(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ExcelIterator iteratorForSheet(int sheetNumber) {
        return iteratorForSheet(sheetNumber, true);
    }

    public Stream<String[]> rowStream(int sheetNumber) {
        return iteratorForSheet(sheetNumber).asStream();
    }

    public Stream<String[]> rowStream(int sheetNumber, boolean hasHeader) {
        return iteratorForSheet(sheetNumber, hasHeader).asStream();
    }

    /**
     * getSheetAt counts sheets from zero. Each call builds a fresh iterator, and with hasHeader
     * the first row the sheet yields is dropped; an empty sheet simply stays empty. A null
     * workbook throws NullPointerException here.
     */
    public ExcelIterator iteratorForSheet(int sheetNumber, boolean hasHeader) {
        Sheet sheet = workbook.getSheetAt(sheetNumber);
        ExcelIterator iterator = new ExcelIterator(sheet.iterator());
        if (hasHeader)
            if (iterator.hasNext())
                iterator.next();
        return iterator;
    }

    @Override
    public void close() throws IOException {
        // The null check covers a workbook whose opening failed in the constructor.
        if (workbook != null)
            workbook.close();
    }
}
