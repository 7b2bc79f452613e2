// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

/** A range of cells (a copy: changing the fields does not change the workbook). */
public class CellArea {
    public int StartRow;
    public int StartColumn;
    public int EndRow;
    public int EndColumn;
}
