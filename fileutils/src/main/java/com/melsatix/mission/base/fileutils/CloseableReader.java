/*
 * Gives a CSV reader and an Excel reader one shape: a row iterator of string arrays plus a close
 * action. Both are held as suppliers built in the constructor and run only when iterator() or
 * close() is called. Callers open it in try-with-resources and ask for the iterator inside the
 * block.
 */
package com.melsatix.mission.base.fileutils;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.function.Supplier;

/**
 * Wraps a CSV or Excel reader behind a common row iterator and close action.
 */

public class CloseableReader implements AutoCloseable {

    protected final Supplier<Iterator<String[]>> iteratorSupplier;
    protected final Supplier<Object> closer;

    public CloseableReader(CSVReader reader) {
        this.iteratorSupplier = () -> reader.iterator();
        // An IOException on close is printed and swallowed, so close() never reports it to the
        // caller.
        this.closer = () -> { try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } return null; };
    }

    public CloseableReader(ExcelReader reader, int sheetNumber) {
        this(reader, sheetNumber, true);
    }

    /**
     * Excel rows come from the zero-based sheet given. The first row is skipped when hasHeader is
     * true; the two-argument constructor assumes it is.
     */
    public CloseableReader(ExcelReader reader, int sheetNumber, boolean hasHeader) {
        iteratorSupplier = () -> reader.iteratorForSheet(sheetNumber, hasHeader);
        this.closer = () -> { try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } return null; };
    }


    @Override
    public void close() throws Exception {
        closer.get();
    }

    /**
     * Each call runs the supplier again, so for Excel it builds a new iterator that starts at the
     * top of the sheet.
     */
    public Iterator<String[]> iterator() throws Exception {
        return iteratorSupplier.get();
    }
}
