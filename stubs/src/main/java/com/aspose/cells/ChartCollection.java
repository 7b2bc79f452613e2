// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFChart;

public class ChartCollection {
    private final List<XSSFChart> charts;

    ChartCollection(List<XSSFChart> charts) {
        this.charts = charts;
    }

    public int getCount() {
        return charts.size();
    }

    public Chart get(int index) {
        return new Chart(charts.get(index));
    }
}
