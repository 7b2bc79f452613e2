// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WorksheetCollection {
    private final XSSFWorkbook workbook;

    WorksheetCollection(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public int getCount() {
        return workbook.getNumberOfSheets();
    }

    public Worksheet get(int index) {
        return new Worksheet(workbook.getSheetAt(index));
    }

    public Worksheet get(String name) {
        return workbook.getSheet(name) == null ? null : new Worksheet(workbook.getSheet(name));
    }

    /** Appends a copy of the named sheet and returns its index. */
    public int addCopy(String name) {
        int index = workbook.getSheetIndex(name);
        if (index < 0) {
            throw new CellsException("No worksheet named " + name);
        }
        workbook.cloneSheet(index);
        return workbook.getNumberOfSheets() - 1;
    }

    public void removeAt(String name) {
        int index = workbook.getSheetIndex(name);
        if (index < 0) {
            throw new CellsException("No worksheet named " + name);
        }
        workbook.removeSheetAt(index);
    }
}
