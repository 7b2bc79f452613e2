// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

/** PDF output is one plain text page run per sheet, so page layout options have no effect. */
public class PdfSaveOptions {
    public void setAllColumnsInOnePagePerSheet(boolean value) {
    }
}
