/*
 * Describes one report view: the processing stage it covers, up to two vertical grouping fields
 * and one horizontal field each with its own property map, how cells are summarized, the size
 * unit, and an optional custom template worksheet. toString turns these settings into one
 * localized sentence using the WorkflowText bundle. copy, also used by the copy constructor,
 * duplicates another view's settings with fresh property maps.
 */
package com.selmevik.workflow.core.execution.options.report;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization skips transient fields, so the three date maps are not restored on
 * deserialization; iu is recreated in readResolve, which Java serialization and XStream both call.
 */
public class ReportView implements Serializable {

    /**
     * Message bundle lookup; toString is the only code that reads it.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Returns this same instance, so deserialization yields the object that was just read.
     */
    private Object readResolve() {
        this.iu = InternationalizationUtils.getInstance("WorkflowText");
        return this;
    }

    /**
     * Optional; when null, toString leaves out the leading stage phrase.
     */
    public String processingStage;

    /**
     * toString calls toString on this without a null check, so it must be set before the view is
     * described.
     */
    public ReportViewFieldType verticalFieldType;
    public Map<String, String> verticalFieldProperties;

    /**
     * NONE means no second vertical field, and toString then skips it and its properties; a null
     * value passes the NONE check and then fails on toString().
     */
    public ReportViewFieldType verticalFieldType2;
    public Map<String, String> verticalFieldProperties2;

    /**
     * Same NONE rule as the second vertical field, and it must likewise be non-null when toString
     * runs.
     */
    public ReportViewFieldType horizontalFieldType;
    public Map<String, String> horizontalFieldProperties;
    public ReportViewSummarizeBy summarizeBy;

    /**
     * Both the no-argument and field constructors set GiB; copy takes the source's unit, which may
     * be null.
     */
    public SizeUnit sizeUnit;

    /**
     * Never set by the constructors or by copy, so these maps are null in every new view until
     * code assigns them.
     */
    public transient Map<DateUnits, Object> verticalFieldDateProperties;
    public transient Map<DateUnits, Object> verticalFieldDateProperties2;
    public transient Map<DateUnits, Object> horizontalFieldDateProperties;

    /**
     * Carried over by copy but never shown by toString.
     */
    public boolean useCustomViewTemplate;
    public String templateWorksheetName;

    public ReportView() {
        this.sizeUnit = SizeUnit.GiB;
    }

    /**
     * Goes through copy, so null source property maps become empty HashMaps and the date maps stay
     * null.
     */
    public ReportView (ReportView target) {
        this.copy (target);
    }

    /**
     * Stores the given maps by reference, without copying them or replacing nulls, and fixes the
     * size unit at GiB.
     */
    public ReportView(String processingStage, ReportViewFieldType verticalFieldType, Map<String, String> verticalFieldProperties,
                      ReportViewFieldType verticalFieldType2, Map<String, String> verticalFieldProperties2,
                      ReportViewFieldType horizontalFieldType, Map<String, String> horizontalFieldProperties, ReportViewSummarizeBy summarizeBy,
                      boolean useCustomViewTemplate, String templateWorksheetName) {
        this.processingStage = processingStage;

        this.verticalFieldType = verticalFieldType;
        this.verticalFieldProperties = verticalFieldProperties;

        this.verticalFieldType2 = verticalFieldType2;
        this.verticalFieldProperties2 = verticalFieldProperties2;

        this.horizontalFieldType = horizontalFieldType;
        this.horizontalFieldProperties = horizontalFieldProperties;

        this.summarizeBy = summarizeBy;

        this.sizeUnit = SizeUnit.GiB;

        this.useCustomViewTemplate = useCustomViewTemplate;
        this.templateWorksheetName = templateWorksheetName;
    }

    @Override
    public String toString() {
        // Pieces are appended in this order: stage, first vertical field and its properties, the
        // second vertical field and then the horizontal field each introduced by the And text,
        // then the summary. For example, with a null stage, vertical CUSTODIAN whose properties
        // format to an empty string, both other fields NONE and summarizeBy COUNT, the result is
        // the custodian label followed by the SummarizedBy phrase.
        String result = "";
        if (this.processingStage != null) {
            result += iu.getFormattedString("ReportView.By", this.processingStage) + " ";
        }
        result += verticalFieldType.toString();
        // The Properties phrase is added only when the formatted map text is non-empty.
        String verticalFieldproperties = FormattingUtils.mapToString(verticalFieldProperties);
        if (verticalFieldproperties.length() > 0) {
            result += " " + iu.getFormattedString("ReportView.Properties", verticalFieldproperties);
        }
        if (verticalFieldType2 != ReportViewFieldType.NONE) {
            result += " " + iu.getFormattedString("ReportView.And", verticalFieldType2.toString());
            String verticalFieldproperties2 = FormattingUtils.mapToString(verticalFieldProperties2);
            if (verticalFieldproperties2.length() > 0) {
                result += " " + iu.getFormattedString("ReportView.Properties", verticalFieldproperties2);
            }
        }
        if (horizontalFieldType != ReportViewFieldType.NONE) {
            result += " " + iu.getFormattedString("ReportView.And", horizontalFieldType.toString());
            String horizontalFieldproperties = FormattingUtils.mapToString(horizontalFieldProperties);
            if (horizontalFieldproperties.length() > 0) {
                // Plain substring replacement: any Start, Exclude or End in the text, including
                // inside longer words or property values, is swapped for its localized word. The
                // contains test only avoids the three lookups.
                if (horizontalFieldproperties.contains("Start") || horizontalFieldproperties.contains("Exclude") || horizontalFieldproperties.contains("End")) {
                    horizontalFieldproperties = horizontalFieldproperties.replace("Start", iu.getString("ProcessingReportOperation.Report.Start"));
                    horizontalFieldproperties = horizontalFieldproperties.replace("Exclude", iu.getString("ProcessingReportOperation.Report.Exclude"));
                    horizontalFieldproperties = horizontalFieldproperties.replace("End", iu.getString("ProcessingReportOperation.Report.End"));
                }
                result += " " + iu.getFormattedString("ReportView.Properties", horizontalFieldproperties);
            }
        }
        if (summarizeBy != null) {
            result += " " + iu.getFormattedString("ReportView.SummarizedBy", summarizeBy.toString());
            // Only the two size-based summaries name the unit, and the result then ends with a
            // space.
            if (summarizeBy == ReportViewSummarizeBy.SIZE || summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
                result += " "+iu.getString("ReportView.In")+ " " + sizeUnit.toString() + " ";
            }
        }
        return result;
    }

    /**
     * Copies every non-transient setting from source. Each property map becomes a new HashMap, so
     * later edits to one view's maps leave the other view unchanged, and a null source map becomes
     * an empty one. The date maps are not copied.
     */
    public void copy (ReportView source) {
        this.verticalFieldType = source.verticalFieldType;
        if (source.verticalFieldProperties != null) {
            this.verticalFieldProperties = new HashMap<>(source.verticalFieldProperties);
        } else {
            this.verticalFieldProperties = new HashMap<>();
        }

        this.verticalFieldType2 = source.verticalFieldType2;
        if (source.verticalFieldProperties2 != null) {
            this.verticalFieldProperties2 = new HashMap<>(source.verticalFieldProperties2);
        } else {
            this.verticalFieldProperties2 = new HashMap<>();
        }

        this.horizontalFieldType = source.horizontalFieldType;
        if (source.horizontalFieldProperties != null) {
            this.horizontalFieldProperties = new HashMap<>(source.horizontalFieldProperties);
        } else {
            this.horizontalFieldProperties = new HashMap<>();
        }

        this.summarizeBy = source.summarizeBy;

        this.sizeUnit = source.sizeUnit;

        this.processingStage = source.processingStage;

        this.useCustomViewTemplate = source.useCustomViewTemplate;
        this.templateWorksheetName = source.templateWorksheetName;
    }
}
