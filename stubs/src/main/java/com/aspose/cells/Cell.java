// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;

public class Cell {
    private final XSSFCell cell;

    Cell(XSSFCell cell) {
        this.cell = cell;
    }

    public int getRow() {
        return cell.getRowIndex();
    }

    public int getColumn() {
        return cell.getColumnIndex();
    }

    public String getStringValue() {
        // This uses POI's DataFormatter without a formula evaluator, so a formula cell returns its
        // formula text here, unlike Aspose.Cells, which returns the formatted calculated value.
        return new DataFormatter().formatCellValue(cell);
    }

    public void setValue(Object value) {
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Calendar) {
            cell.setCellValue((Calendar) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    static boolean matches(XSSFCell cell, String what, int lookAtType) {
        if (cell.getCellType() != CellType.STRING) {
            return false;
        }
        String value = cell.getStringCellValue();
        switch (lookAtType) {
            case 1: return value.startsWith(what);
            case 2: return value.endsWith(what);
            case 3: return value.equals(what);
            default: return value.contains(what);
        }
    }
}
