// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class BuiltInDocumentPropertyCollection {
    private final XSSFWorkbook workbook;

    BuiltInDocumentPropertyCollection(XSSFWorkbook workbook) {
        this.workbook = workbook;
    }

    public void setAuthor(String author) {
        workbook.getProperties().getCoreProperties().setCreator(author);
    }
}
