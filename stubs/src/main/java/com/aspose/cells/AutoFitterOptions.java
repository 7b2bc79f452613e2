// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

/** Columns are auto-sized through Apache POI, which has no such options. */
public class AutoFitterOptions {
    public void setAutoFitMergedCells(boolean value) {
    }

    public void setOnlyAuto(boolean value) {
    }
}
