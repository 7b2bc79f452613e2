// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

/** Load format code; the stand-in reads every template through Apache POI. */
public class LoadOptions {
    public LoadOptions(int loadFormat) {
    }
}
