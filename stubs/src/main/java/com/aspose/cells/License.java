// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import java.io.InputStream;

/** Accepts the licence stream and checks nothing: Apache POI needs no licence. */
public class License {
    public void setLicense(InputStream stream) {
    }
}
