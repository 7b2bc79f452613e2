// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Worksheet {
    final XSSFSheet sheet;

    Worksheet(XSSFSheet sheet) {
        this.sheet = sheet;
    }

    public String getName() {
        return sheet.getSheetName();
    }

    public void setName(String name) {
        sheet.getWorkbook().setSheetName(sheet.getWorkbook().getSheetIndex(sheet), name);
    }

    public Cells getCells() {
        return new Cells(sheet);
    }

    public ChartCollection getCharts() {
        return new ChartCollection(sheet.getDrawingPatriarch() == null ? java.util.List.of() : sheet.getDrawingPatriarch().getCharts());
    }

    public ConditionalFormattingCollection getConditionalFormattings() {
        return new ConditionalFormattingCollection(sheet.getSheetConditionalFormatting());
    }

    public void autoFitColumns(int firstColumn, int lastColumn) {
        for (int c = firstColumn; c <= lastColumn; c++) {
            sheet.autoSizeColumn(c);
        }
    }

    /**
     * This stub ignores the options, unlike Aspose.Cells, which applies them to the fit.
     */
    public void autoFitColumns(int firstColumn, int lastColumn, AutoFitterOptions options) {
        autoFitColumns(firstColumn, lastColumn);
    }
}
