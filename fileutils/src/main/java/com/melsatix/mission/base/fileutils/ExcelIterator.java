package com.melsatix.mission.base.fileutils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * Turns each spreadsheet row into a String[] of cell texts, one string per cell.
 */
public class ExcelIterator implements Iterator<String[]> {

    protected final Iterator<Row> iterator;

    public ExcelIterator(Iterator<Row> sheetIterator) {
        iterator = sheetIterator;
    }

    public Stream<String[]> asStream() {
        Iterable<String[]> iterable = () -> this;
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String[] next() {
        Row currentRow = iterator.next();
        // Every column up to the row's last cell is visited, a missing cell as a blank one, so
        // index i of the result is column i.
        ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < currentRow.getLastCellNum(); i++) {
            result.add(toString(currentRow.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK)));
        }

        return result.toArray(new String[result.size()]);
    }

    protected String toString(Cell cell) {
        // Formula cells are rendered from their cached result, so the text is the last computed
        // value, not the formula.
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (cellType) {
            case BOOLEAN:
                return  "" + cell.getBooleanCellValue();
            case NUMERIC:
                // Date-formatted numbers become Date.toString() text. Other numbers print as
                // Excel shows them, so 42 becomes "42" and 1.5 stays "1.5".
                if (HSSFDateUtil.isCellDateFormatted(cell))
                    return  "" + cell.getDateCellValue();
                else
                    return  NumberToTextConverter.toText(cell.getNumericCellValue());
            case STRING:
                return  cell.getStringCellValue();
            case ERROR:
                return  "Error - " + cell.getErrorCellValue();
            case BLANK:
                return  "";
            default:
                // Any other type falls back to cell.toString() with a "Cell - " prefix.
                return  "Cell - " + cell.toString();
        }
    }
}
