// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Cells {
    private final XSSFSheet sheet;

    Cells(XSSFSheet sheet) {
        this.sheet = sheet;
    }

    private XSSFCell cell(int row, int column) {
        XSSFRow r = sheet.getRow(row) == null ? sheet.createRow(row) : sheet.getRow(row);
        return r.getCell(column) == null ? r.createCell(column) : r.getCell(column);
    }

    public Cell get(int row, int column) {
        return new Cell(cell(row, column));
    }

    /** The next cell after the given one (row by row) whose text matches, or null. */
    public Cell find(String what, Cell after, FindOptions options) {
        for (int r = after == null ? 0 : after.getRow(); r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            for (int c = Math.max(0, row.getFirstCellNum()); c < row.getLastCellNum(); c++) {
                if (after != null && r == after.getRow() && c <= after.getColumn()) {
                    continue;
                }
                XSSFCell cell = row.getCell(c);
                if (cell != null && Cell.matches(cell, what, options.lookAtType)) {
                    return new Cell(cell);
                }
            }
        }
        return null;
    }

    public void insertRow(int row) {
        if (row <= sheet.getLastRowNum()) {
            sheet.shiftRows(row, sheet.getLastRowNum(), 1);
        }
    }

    public void deleteRow(int row) {
        if (sheet.getRow(row) != null) {
            sheet.removeRow(sheet.getRow(row));
        }
        if (row < sheet.getLastRowNum()) {
            sheet.shiftRows(row + 1, sheet.getLastRowNum(), -1);
        }
    }

    public void insertColumn(int column) {
        int last = lastColumn();
        if (column <= last) {
            sheet.shiftColumns(column, last, 1);
        }
    }

    public void deleteColumn(int column) {
        // Merged areas lying in the deleted column go with it.
        for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
            if (sheet.getMergedRegion(i).getFirstColumn() == column && sheet.getMergedRegion(i).getLastColumn() == column) {
                sheet.removeMergedRegion(i);
            }
        }
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            XSSFRow row = sheet.getRow(r);
            if (row != null && row.getCell(column) != null) {
                row.removeCell(row.getCell(column));
            }
        }
        int last = lastColumn();
        if (column < last) {
            sheet.shiftColumns(column + 1, last, -1);
        }
    }

    public void copyRow(Cells source, int sourceRow, int destinationRow) {
        sheet.copyRows(source.sheet.getRow(sourceRow) == null ? java.util.List.of() : java.util.List.of(source.sheet.getRow(sourceRow)),
                destinationRow, new CellCopyPolicy());
    }

    public void copyColumn(Cells source, int sourceColumn, int destinationColumn) {
        CellCopyPolicy policy = new CellCopyPolicy();
        for (int r = source.sheet.getFirstRowNum(); r <= source.sheet.getLastRowNum(); r++) {
            XSSFRow row = source.sheet.getRow(r);
            if (row != null && row.getCell(sourceColumn) != null) {
                cell(r, destinationColumn).copyCellFrom(row.getCell(sourceColumn), policy);
            }
        }
    }

    public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
        if (totalRows * totalColumns > 1) {
            CellRangeAddress region = new CellRangeAddress(firstRow, firstRow + totalRows - 1, firstColumn, firstColumn + totalColumns - 1);
            // Aspose does not check for conflicts here: a merged area the new one overlaps gives way to it.
            for (int i = sheet.getNumMergedRegions() - 1; i >= 0; i--) {
                if (sheet.getMergedRegion(i).intersects(region)) {
                    sheet.removeMergedRegion(i);
                }
            }
            sheet.addMergedRegion(region);
        }
    }

    public void groupRows(int firstRow, int lastRow, boolean hidden) {
        sheet.groupRow(firstRow, lastRow);
        if (hidden) {
            sheet.setRowGroupCollapsed(firstRow, true);
        }
    }

    private int lastColumn() {
        int last = -1;
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            if (sheet.getRow(r) != null) {
                last = Math.max(last, sheet.getRow(r).getLastCellNum() - 1);
            }
        }
        return last;
    }
}
