/*
 * Tests reading owned objects into both a hash map and a list in one container, from CSV, TSV and
 * both Excel formats, from an iterator of rows up to a tag, and from object arrays. A recorder
 * follows #CREATED, so each test can count the elements announced. Other tests check that a saved
 * list is announced once, that deletion matches by id, and that readAll shows each element to a
 * callback before filling it.
 */
package com.melsatix.mission.base.microservice;

import com.melsatix.mission.base.fileutils.FileUtil;
import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.microservice.MicroServiceTest.Builder;
import com.melsatix.mission.base.microservice.MicroServiceTest.Recorder;
import com.melsatix.mission.base.relatedobjects.OwnedHashMap;
import com.melsatix.mission.base.relatedobjects.OwnedList;
import com.melsatix.mission.base.relatedobjects.OwnedObject;
import com.melsatix.mission.base.relatedobjects.OwningContainer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class OwnedFilesTest {
    /**
     * A header plus two rows with padded cells; the expected results, pen=2 and ink=3, show that
     * cells are trimmed.
     */
    static final String[][] ROWS = {{"name", "qty"}, {" pen ", "2"}, {"ink", " 3"}};

    public static class Item extends OwnedObject<Item, OwningContainer> {
        String name, qty;

        @Override
        public Item initializeFromStrings(Iterator<String> cells) {
            name = cells.next();
            qty = cells.next();
            return this;
        }

        @Override
        public Item initializeFromObjects(Object[] objects) {
            name = (String) objects[0];
            return this;
        }
    }

    @TempDir
    Path dir;
    OwningContainer container;
    /**
     * Built at field initialization; JUnit makes a new test instance, and so a new recorder, for
     * each test.
     */
    Recorder events = new Recorder("events", new ArrayList<>());

    @BeforeEach
    void start() throws Exception {
        // A fresh container for each test, and only #CREATED is followed.
        container = new Builder().withService(events).start();
        events.follow("#CREATED");
    }

    static List<String> read(Collection<Item> items) {
        // Sorted, so the map and the list compare without regard to order.
        return items.stream().map(item -> item.name + "=" + item.qty).sorted().toList();
    }

    @Test
    void readsEachRowOfCsvTsvAndExcelIntoAnOwnedObject() throws Exception {
        Files.writeString(dir.resolve("items.csv"), "name,qty\n pen ,2\nink, 3\n");
        Files.writeString(dir.resolve("items.tsv"), "name\tqty\n pen \t2\nink\t 3\n");
        excel(new XSSFWorkbook(), "items.xlsx");
        excel(new HSSFWorkbook(), "items.xls");
        for (String file : List.of("items.csv", "items.tsv", "items.xlsx", "items.xls")) {
            OwnedHashMap<String, Item, OwningContainer> map = new OwnedHashMap<>(Item.class, container);
            OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
            events.heard.clear();
            map.initializeFromFilePath(dir.resolve(file).toString());
            list.initializeFromFilePath(dir.resolve(file).toString());
            assertEquals(List.of("ink=3", "pen=2"), read(map.values()), file);
            assertEquals(List.of("ink=3", "pen=2"), read(list), file);
            // Two data rows each for the map and the list; the header row is never loaded.
            assertEquals(4, events.heard.size(), file);
            // Every announced payload is an Item that exists.
            assertTrue(events.heard.stream().map(IMessage::getPayload).allMatch(item -> ((Item) item).exists()));
        }

        OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
        // Its first data row has only one cell, so reading the second cell fails.
        Files.writeString(dir.resolve("short.csv"), "name,qty\npen\nink,3\n");
        for (String file : List.of("items.txt", "missing.csv", "missing.xlsx", "short.csv"))
            assertThrows(RuntimeException.class, () -> list.initializeFromFilePath(dir.resolve(file).toString()), file);
        // Nothing is added: short.csv fails before any of its rows is saved.
        assertTrue(list.isEmpty());
    }

    void excel(Workbook workbook, String file) throws Exception {
        try (workbook; OutputStream out = Files.newOutputStream(dir.resolve(file))) {
            for (int i = 0; i < ROWS.length; i++) {
                // The first row creates the sheet; later rows reuse sheet 0.
                Row row = workbook.getNumberOfSheets() == 0 ? workbook.createSheet().createRow(i) : workbook.getSheetAt(0).createRow(i);
                row.createCell(0).setCellValue(ROWS[i][0]);
                // Quantities are written as text cells, so the Excel files give the same strings
                // as the CSV file.
                row.createCell(1).setCellValue(ROWS[i][1]);
            }
            workbook.write(out);
        }
    }

    @Test
    void readsRowsUpToATagAndFromObjects() {
        OwnedHashMap<String, Item, OwningContainer> map = new OwnedHashMap<>(Item.class, container);
        // The row #End matches the tag #end despite the case difference and ends reading, so ink
        // after it is never read; these rows have no header, so pen is kept.
        map.initializeFromLinesUpTo(Stream.of(ROWS[1], new String[] {"#End"}, ROWS[2]).iterator(), "#end");
        assertEquals(List.of("pen=2"), read(map.values()));
        OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
        // No tag row appears, so both rows are read.
        list.initializeFromLinesUpTo(Stream.of(ROWS[1], ROWS[2]).iterator(), "#End");
        assertEquals(List.of("ink=3", "pen=2"), read(list));

        // Reading stops at the null entry, so lid is never added; earlier contents stay.
        map.initializeFromObjects(Stream.of(new Object[] {"cap"}, null, new Object[] {"lid"}).iterator());
        list.initializeFromObjects(Stream.<Object[]>of(new Object[] {"cap"}).iterator());
        assertEquals(List.of("cap=null", "pen=2"), read(map.values()));
        assertEquals(List.of("cap=null", "ink=3", "pen=2"), read(list));
        // A non-String name fails the cast, and the exception reaches the caller.
        assertThrows(ClassCastException.class, () -> list.initializeFromObjects(Stream.<Object[]>of(new Object[] {1}).iterator()));
        assertThrows(ClassCastException.class, () -> map.initializeFromObjects(Stream.<Object[]>of(new Object[] {1}).iterator()));
    }

    @Test
    void announcesASavedListOnceAndDeletesCopiesById() {
        OwnedHashMap<String, Item, OwningContainer> map = new OwnedHashMap<>(Item.class, container);
        events.heard.clear();
        map.saveAll(List.of(map.create()));
        // One new element gives one #CREATED event.
        assertEquals(1, events.heard.size());
        OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
        // Made with new rather than create; saveAll takes them all the same.
        Item pen = new Item(), ink = new Item(), penCopy = new Item(), inkCopy = new Item();
        list.saveAll(List.of(pen, ink));
        penCopy.setId(pen.getId());
        inkCopy.setId(ink.getId());
        // The copy shares only pen's id, yet removing it removes pen.
        list.delete(penCopy);
        assertEquals(List.of(ink), list);
        list.deleteAll(List.of(inkCopy));
        assertTrue(list.isEmpty());
    }

    @Test
    void readAllShowsEachNewElementToThePrecondition() throws Exception {
        Files.writeString(dir.resolve("items.csv"), "name,qty\npen,2\nink,3\n");
        OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
        List<String> seen = new ArrayList<>();
        new FileUtil(dir + "/").readAll(list, "items.csv", (Item item) -> seen.add(item.name + " in " + item.getOwner()));
        // The callback sees each element already owned by the container but not yet filled, so its
        // name is still null.
        assertEquals(List.of("null in " + container, "null in " + container), seen);
        assertEquals(List.of("ink=3", "pen=2"), read(list));
    }
}
