// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

public class WorkbookSettings {
    String password;

    public void setPassword(String password) {
        this.password = password;
    }
}
