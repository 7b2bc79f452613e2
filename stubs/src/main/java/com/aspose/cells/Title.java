// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;

public class Title {
    private final XSSFChart chart;

    Title(XSSFChart chart) {
        this.chart = chart;
    }

    public String getText() {
        return chart.getTitleText() == null ? null : chart.getTitleText().getString();
    }

    public void setText(String text) {
        chart.setTitleText(text);
    }
}
