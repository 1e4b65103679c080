/*
 * Reads rows from CSV, TSV and Excel files and feeds them, trimmed, to caller code. getReader
 * picks a CloseableReader by file extension. doWithLinesIterator and resultFromLinesIterator open
 * that reader, pass its iterator to a block and close it afterwards. The read and doWithIterator
 * loops walk such an iterator and stop at its end, at a null row, or when an optional
 * until-condition matches. File names are joined to basePath by plain concatenation, so basePath
 * must carry any separator that is needed.
 */
package com.melsatix.mission.base.fileutils;

import com.melsatix.mission.base.interfaces.ICreate;
import com.melsatix.mission.base.interfaces.ISave;
import com.melsatix.mission.base.interfaces.Initializable;
import com.opencsv.CSVIterator;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {

    /**
     * Prefix for every file name opened here, and the text that asJavaPackageName turns into a
     * package name.
     */
    String basePath;

    public FileUtil(String basePath) {
        this.basePath = basePath;
    }

    /**
     * For example, "java/com/melsatix/x" loses "java", becomes ".com.melsatix.x", then "com.melsatix.x".
     */
    public String asJavaPackageName() {
        String packageName = basePath;

        if (packageName.startsWith("java"))
            packageName = packageName.substring(4);
        // Both slash styles are mapped, so Unix and Windows paths give the same dotted name.
        packageName = packageName.replace("/", ".");
        packageName = packageName.replace("\\", ".");
        if (packageName.startsWith("."))
            packageName = packageName.substring(1);

        return packageName;
    }

    /**
     * These two overloads fix the sheet at index 0. The shorter one also assumes a header row.
     */
    public void doWithLinesIterator(String fileName, boolean hasHeader, Consumer<Iterator<String[]>> block) {
        doWithLinesIterator(fileName, hasHeader, 0, block);
    }

    public void doWithLinesIterator(String fileName, Consumer<Iterator<String[]>> block) {
        doWithLinesIterator(fileName, true, 0, block);
    }

    public void doWithLinesIterator(String fileName, boolean hasHeader, int sheetNumber, Consumer<Iterator<String[]>> block) {

        // getReader returns null for unknown extensions. iterator() then throws
        // NullPointerException, which reaches the caller, so block never runs.
        try (CloseableReader reader = getReader(fileName, hasHeader, sheetNumber)) {
            block.accept(reader.iterator());
        } catch (Exception e) {
            // Every failure, including one thrown by block, reaches the caller.
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike doWithLinesIterator, any failure is printed and yields null. This covers opening, the
     * block and closing. A null result can therefore also mean that the block itself returned
     * null.
     */
    public <E> E resultFromLinesIterator(String fileName, boolean hasHeader, int sheetNumber, Function<Iterator<String[]>, E> block) {

        try (CloseableReader reader = getReader(fileName, hasHeader, sheetNumber)) {
            return block.apply(reader.iterator());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each row after the header becomes one element that is created, initialised and saved.
     */
    public <E extends Initializable<?>, C extends ICreate<E>> void readAll(C creator, String fileName) {
        doWithLinesIterator(fileName, iterator -> read(creator, iterator, null));
    }

    public <E extends Initializable<?>, C extends ICreate<E>> void readAll(C creator, String fileName, Consumer<E> precondition) {
        doWithLinesIterator(fileName, iterator -> read(creator, iterator, precondition));
    }

    public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, CSVIterator iterator) {
        read(creator, iterator, null);
    }


    public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, Iterator<String[]> iterator, Consumer<E> precondition) {
        read(creator, iterator, precondition, null);
    }

    /**
     * The precondition runs on each new element before it is initialised from the row.
     */
    public <E extends Initializable<?>, C extends ICreate<E>> void read(C creator, Iterator<String[]> iterator, Consumer<E> precondition, Function<Iterator<String>, Boolean> untilCondition) {

        String[] nextLine = null;

        try {

            // A row that matches untilCondition has already been taken by next() but is not
            // processed. A caller that keeps using the iterator resumes after that row.
            while (iterator.hasNext() && (nextLine = iterator.next()) != null &&
                    (untilCondition == null || !untilCondition.apply(getTrimWhitespaceIterator(nextLine))))
            {
                E element = creator.create();
                if (precondition != null)
                    precondition.accept(element);
                // The element must also implement ISave. Any exception ends the whole read and
                // reaches the caller; rows saved before it stay saved.
                element.initializeFromStrings(getTrimWhitespaceIterator(nextLine));
                ((ISave)element).save();
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Collects doForEach results in row order and leaves out nulls, so the list can be shorter
     * than the number of rows read. The loop stops the same way as in read above. Any exception is
     * wrapped in a RuntimeException and the partial list is lost.
     */
    public <E> List<E> read(Iterator<String[]> iterator, Function<Iterator<String>, E> doForEach,
                            Function<Iterator<String>, Boolean> untilCondition) {

        String[] nextLine = null;

        List<E> list = new ArrayList<>();
        try {

            while (iterator.hasNext() && (nextLine = iterator.next()) != null &&
                    (untilCondition == null || !untilCondition.apply(getTrimWhitespaceIterator(nextLine))))
            {
                E current = doForEach.apply(getTrimWhitespaceIterator(nextLine));
                if (current == null)
                    continue;
                list.add(current);
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return list;
    }

    /**
     * Same loop as above, but it returns no results.
     */
    public <E extends Initializable<?>> void doWithIterator(Iterator<String[]> iterator, Consumer<Iterator<String>> doForEach,
                            Function<Iterator<String>, Boolean> untilCondition)
    {
        String[] nextLine = null;

        try {

            while (iterator.hasNext() && (nextLine = iterator.next()) != null &&
                    (untilCondition == null || !untilCondition.apply(getTrimWhitespaceIterator(nextLine))))
            {
                doForEach.accept(getTrimWhitespaceIterator(nextLine));
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds a new iterator on every call, so the until-condition and the row handler never share
     * a position. For example, {" a ", "b "} yields "a" then "b".
     */
    private Iterator<String> getTrimWhitespaceIterator(String[] strings) {
        return Arrays.asList(strings).stream().map(str -> str.trim()).iterator();
    }

    public CloseableReader getReader(String fileName, boolean hasHeader) {
        return getReader(fileName, hasHeader, 0);
    }

    /**
     * The extension match ignores case here, so "Data.CSV" is read as comma-separated. CSV and TSV
     * differ only in the separator. sheetNumber matters only for Excel. Unknown extensions give
     * null.
     */
    public CloseableReader getReader(String fileName, boolean hasHeader, int sheetNumber) {
        String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();

        switch (fileExtension) {
            case "csv":
                return new CloseableReader(getCSVReader(fileName, hasHeader, ','));
            case "tsv":
                return new CloseableReader(getCSVReader(fileName, hasHeader, '\t'));
            case "xlsx":
            case "xls":
                return new CloseableReader(getExcelReader(fileName), sheetNumber, hasHeader);
            default:
                return null;
        }
    }

    public CloseableReader getReader(InputStream inputStream, String extension, boolean hasHeader) {
        return getReader(inputStream, extension, hasHeader, 0);
    }

    /**
     * Unlike the file-name version, the extension is matched exactly as given, so "CSV" returns
     * null. The extension is also passed on to choose the Excel format.
     */
    public CloseableReader getReader(InputStream inputStream, String extension, boolean hasHeader, int sheetNumber) {

        switch (extension) {
            case "csv":
                return new CloseableReader(getCSVReader(inputStream, hasHeader, ','));
            case "tsv":
                return new CloseableReader(getCSVReader(inputStream, hasHeader, '\t'));
            case "xlsx":
            case "xls":
                return new CloseableReader(getExcelReader(inputStream, extension), sheetNumber, hasHeader);
            default:
                return null;
        }
    }

    protected ExcelReader getExcelReader(InputStream inputStream, String extension) {
        return new ExcelReader(inputStream, extension);
    }

    protected ExcelReader getExcelReader(String fileName) {
        return new ExcelReader(basePath + fileName);
    }

    /**
     * A missing file is printed and yields null rather than an exception.
     */
    public CSVReader getCSVReader(String fileName, boolean hasHeader, char separator) {

        try {
            InputStream inputStream = new FileInputStream(basePath + fileName);
            return getCSVReader(inputStream, hasHeader, separator);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * withIgnoreQuotations(false) keeps quote handling, so a quoted field may hold the separator.
     * With hasHeader, one leading line is skipped before any row is returned. Bytes are decoded
     * with the platform default charset.
     */
    protected CSVReader getCSVReader(InputStream inputStream, boolean hasHeader, char separator) {
        CSVParser parser = new CSVParserBuilder().withSeparator(separator).withIgnoreQuotations(false).build();
        return new CSVReaderBuilder(new InputStreamReader(inputStream))
                .withSkipLines(hasHeader ? 1 : 0).withCSVParser(parser).build();
    }
}
