// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFConditionalFormatting;

public class FormatConditionCollection {
    private final XSSFConditionalFormatting formatting;

    FormatConditionCollection(XSSFConditionalFormatting formatting) {
        this.formatting = formatting;
    }

    public int getRangeCount() {
        return formatting.getFormattingRanges().length;
    }

    public CellArea getCellArea(int index) {
        CellRangeAddress range = formatting.getFormattingRanges()[index];
        CellArea area = new CellArea();
        area.StartRow = range.getFirstRow();
        area.StartColumn = range.getFirstColumn();
        area.EndRow = range.getLastRow();
        area.EndColumn = range.getLastColumn();
        return area;
    }
}
