// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

public class CellsException extends RuntimeException {
    public CellsException(String message) {
        super(message);
    }
}
