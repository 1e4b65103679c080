/*
 * Tests the file helpers against files written in a temporary directory: CSV rows with and without
 * the header, Excel cells turned into text, an object serialized to a file and back, and a folder
 * zipped together with its subfolder. Each test first writes its own input, then reads it back
 * through the helper and compares exact strings. The expected values therefore also record how
 * each kind of cell is rendered as text.
 */
package com.melsatix.mission.base.fileutils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

class FileUtilTest {
    @TempDir
    Path dir;

    @Test
    void readsCsvRowsWithOrWithoutTheHeader() throws Exception {
        // The header row tests header skipping, and the quoted cell tests CSV quoting: "1,5" must
        // come back as one cell despite its comma.
        Path csv = Files.writeString(dir.resolve("rows.csv"), "name,qty\npen,\"1,5\"\nink,3\n");
        // File names such as rows.csv are given relative to this base path, hence the trailing
        // slash.
        FileUtil fileUtil = new FileUtil(dir + "/");
        List<String> firsts = new ArrayList<>();
        // This form skips the header, so only pen and ink reach the list.
        fileUtil.doWithLinesIterator("rows.csv", rows -> rows.forEachRemaining(row -> firsts.add(row[0])));
        assertEquals(List.of("pen", "ink"), firsts);
        // With false the header is kept, so the count is 3: name, pen and ink.
        Integer count = fileUtil.resultFromLinesIterator("rows.csv", false, 0, rows -> {
            int n = 0;
            for (; rows.hasNext(); rows.next()) n++;
            return n;
        });
        assertEquals(3, count);
        // A txt file is not read as rows, so the result is null, not the function's "read".
        assertNull(fileUtil.resultFromLinesIterator("rows.txt", true, 0, rows -> "read"));

        // Reading from a stream needs no base path; the type string says how to parse, and true
        // drops the header, so the first row is pen with its quoted cell intact.
        Iterator<String[]> rows = new FileUtil("").getReader(new ByteArrayInputStream(Files.readAllBytes(csv)), "csv", true).iterator();
        assertArrayEquals(new String[] {"pen", "1,5"}, rows.next());
        // The part of the path after java/ becomes a dotted package name.
        assertEquals("com.melsatix.x", new FileUtil("java/com/melsatix/x").asJavaPackageName());
    }

    @Test
    void readsExcelCellsAsText() throws Exception {
        // A fixed instant, so the expected text can be built from the same Date's toString.
        Date when = new Date(1_600_000_000_000L);
        Path xlsx = dir.resolve("cells.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx)) {
            Row header = workbook.createSheet().createRow(0);
            header.createCell(0).setCellValue("header");
            Row row = workbook.getSheetAt(0).createRow(1);
            row.createCell(0).setCellValue(42);
            row.createCell(1).setCellValue(true);
            // Evaluates to 84, since A2 holds 42.
            row.createCell(2).setCellFormula("A2*2");
            Cell date = row.createCell(3);
            date.setCellValue(when);
            date.setCellStyle(workbook.createCellStyle());
            date.getCellStyle().setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));
            // A styled cell with no value; column 5 is never created. Both must read as empty
            // strings.
            row.createCell(4).setCellStyle(date.getCellStyle());
            row.createCell(6).setCellValue(1.5);
            // Stores each formula's computed value in the workbook before it is written.
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            workbook.write(out);
        }
        try (ExcelReader reader = new ExcelReader(xlsx.toString())) {
            // The one-argument form leaves out the header row, so only the data row remains.
            List<String[]> rows = reader.rowStream(0).toList();
            assertEquals(1, rows.size());
            // Whole numbers lose their decimal part, the date cell reads as Date.toString, gaps
            // read as empty strings, and the row runs to the last cell present.
            assertArrayEquals(new String[] {"42", "true", "84", "" + when, "", "", "1.5"}, rows.get(0));
            assertEquals("header", reader.rowStream(0, false).findFirst().get()[0]);
        }
        // Read through FileUtil, an xlsx file behaves like CSV: true skips the header, and false
        // keeps it.
        assertEquals("42", new FileUtil(dir + "/").resultFromLinesIterator("cells.xlsx", true, 0, rows -> rows.next()[0]));
        assertEquals("header", new FileUtil(dir + "/").resultFromLinesIterator("cells.xlsx", false, 0, rows -> rows.next()[0]));
    }

    @Test
    void serializesAnObjectToAFileAndBack() {
        HashMap<String, List<Integer>> object = new HashMap<>(Map.of("a", List.of(1, 2)));
        String file = dir.resolve("object.ser").toString();
        // saveToFile reports success as true.
        assertTrue(ObjectSerializerUtil.saveToFile(object, file));
        assertEquals(object, ObjectSerializerUtil.readFromFile(file));
        // A file that does not exist reads as null rather than throwing.
        assertNull(ObjectSerializerUtil.readFromFile(dir.resolve("missing.ser").toString()));
    }

    @Test
    void zipsAFolderWithANestedFolder() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("folder/sub"));
        // top.txt sits beside sub inside folder, so the zip holds one file at each level.
        Files.writeString(folder.resolveSibling("top.txt"), "top");
        Files.writeString(folder.resolve("deep.txt"), "deep");
        Path zip = dir.resolve("out.zip");
        new ZipFileUtil(dir.resolve("folder").toString(), zip.toString()).zip();
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            // Two entries: only files are counted, each named relative to folder, with / between
            // levels.
            assertEquals(2, zipFile.size());
            assertEquals("top", new String(zipFile.getInputStream(zipFile.getEntry("top.txt")).readAllBytes()));
            assertEquals("deep", new String(zipFile.getInputStream(zipFile.getEntry("sub/deep.txt")).readAllBytes()));
        }
        // Lists a file that is not on disk; zipping must still finish without an exception.
        ZipFileUtil gone = new ZipFileUtil(dir.resolve("folder").toString(), zip.toString()) {
            @Override
            public void generateRootFileList(File node) {
                fileList.add("gone.txt");
            }
        };
        assertDoesNotThrow(gone::zip);
    }
}
