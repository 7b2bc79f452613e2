// Stand-in for Aspose.Cells, handing the work on to Apache POI (the real library is not available here).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting;

public class ConditionalFormattingCollection {
    private final XSSFSheetConditionalFormatting formattings;

    ConditionalFormattingCollection(XSSFSheetConditionalFormatting formattings) {
        this.formattings = formattings;
    }

    public int getCount() {
        return formattings.getNumConditionalFormattings();
    }

    public FormatConditionCollection get(int index) {
        return new FormatConditionCollection(formattings.getConditionalFormattingAt(index));
    }
}
