// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

/** The chart's frame; its height is counted in rows of 20 pixels. */
public class ChartFrame {
    private static final int ROW_HEIGHT_PIXELS = 20;
    private final XSSFClientAnchor anchor;

    ChartFrame(XSSFClientAnchor anchor) {
        this.anchor = anchor;
    }

    public int getHeight() {
        return (anchor.getRow2() - anchor.getRow1()) * ROW_HEIGHT_PIXELS;
    }

    public void setHeight(int height) {
        anchor.setRow2(anchor.getRow1() + Math.max(1, height / ROW_HEIGHT_PIXELS));
    }
}
