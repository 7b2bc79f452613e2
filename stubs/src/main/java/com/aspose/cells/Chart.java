// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

public class Chart {
    private final XSSFChart chart;

    Chart(XSSFChart chart) {
        this.chart = chart;
    }

    public ChartFrame getChartObject() {
        return new ChartFrame((XSSFClientAnchor) chart.getGraphicFrame().getAnchor());
    }

    public Title getTitle() {
        return new Title(chart);
    }
}
