package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.report.DateUnits;
import com.selmevik.workflow.core.execution.options.report.ExcludeDates;
import com.selmevik.workflow.core.execution.options.report.ReportMeasure;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import nuix.Case;
import nuix.Item;
import nuix.ItemSet;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
    private transient List<Case> cases;
    private transient Set<String> processingStageNamesExcludedFromOverview;

    /**
     * Each combined method sums its byte counts before dividing by the unit. For example,
     * auditedSize 3,000,000 plus textSize 1,000,000 with a unit whose getValue is 1,000,000 gives
     * 4.0.
     */
    private double getSizeFromReportMeasure(ReportMeasure reportMeasure, SizeMethod sizeMethod, SizeUnit sizeUnit) throws IllegalArgumentException {
        switch (sizeMethod) {
            case FILE_SISE -> {
                return reportMeasure.fileSize.doubleValue() / sizeUnit.getValue();
            }
            case AUDITED_SIZE -> {
                return reportMeasure.auditedSize.doubleValue() / sizeUnit.getValue();
            }
            case AUDITED_TEXT_SIZE -> {
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
            }
            case AUDITED_ATTACHMENTS_2X -> {
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue()) / sizeUnit.getValue();
            }
            case AUDITED_ATTACHMENTS_2X_TEXT_SIZE -> {
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
            }
            case TEXT_SIZE -> {
                return reportMeasure.textSize.doubleValue() / sizeUnit.getValue();
            }
            case DIGEST_SIZE -> {
                return reportMeasure.digestSize.doubleValue() / sizeUnit.getValue();
            }
            default ->
                    throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
        }
    }

    /**
     * Without a vertical field, ITEMSET_ORIGINALS_DUPLICATES lists the Originals and Duplicates
     * columns of every item set in the case.
     */
    private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories) throws IOException {
        return normalizeCategories(reportViewFieldType, fieldProperties, fieldDatesProperties, originalCategories, null, null);
    }

    /**
     * Builds the ordered category list for one report axis by merging the categories already seen
     * with filler categories for the field type. Duplicates collapse in the set, and the caller's
     * set is left unchanged.
     */
    private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType reportViewFieldType1, String verticalCategory1) throws IOException {
        Set<String> categories = new HashSet<>();
        categories.addAll(originalCategories);

        if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) {
            // Start and End must be present and numeric, or parseInt throws NumberFormatException.
            int startYear = Integer.parseInt(fieldProperties.get("Start"));
            int endYear = Integer.parseInt(fieldProperties.get("End"));

            ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

            int effectiveStartYear = startYear;
            int effectiveEndYear = endYear;

            // The start is trimmed before the end, and neither loop moves past the other. At least
            // one year therefore always remains, even when no year in the range has values.
            if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
                while (effectiveStartYear != effectiveEndYear) {
                    if (categories.contains(String.valueOf(effectiveStartYear))) {
                        break;
                    }
                    effectiveStartYear++;
                }

                while (effectiveStartYear != effectiveEndYear) {
                    if (categories.contains(String.valueOf(effectiveEndYear))) {
                        break;
                    }
                    effectiveEndYear--;
                }
            }

            // With ANY_DATE_WITH_NO_VALUES no filler years are added, so only years that already
            // have values appear.
            if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
                for (int year = effectiveStartYear; year <= effectiveEndYear; year++) {
                    if (!categories.contains(String.valueOf(year))) {
                        categories.add(String.valueOf(year));
                    }
                }
            }
        } else if ((reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)) {
            // These four entries must be present; unboxing a missing one throws
            // NullPointerException.
            int startYear = (Integer) fieldDatesProperties.get(DateUnits.START_YEAR);
            int endYear = (Integer) fieldDatesProperties.get(DateUnits.END_YEAR);
            int startMonth = (Integer) fieldDatesProperties.get(DateUnits.START_MONTH);
            int endMonth = (Integer) fieldDatesProperties.get(DateUnits.END_MONTH);

            ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

            int olderThanYear = startYear;
            int olderThanMonth = startMonth - 1;
            if (olderThanMonth == 0) {
                olderThanMonth = olderThanMonth + 12;
                olderThanYear--;
            }
            int newerThanYear = endYear;
            int newerThanMonth = endMonth + 1;
            if (newerThanMonth == 13) {
                newerThanMonth = newerThanMonth - 12;
                newerThanYear++;
            }

            int effectiveStartYear = startYear;
            int effectiveStartMonth = startMonth;
            int effectiveEndYear = endYear;
            int effectiveEndMonth = endMonth;

            if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
                while ((effectiveStartYear != effectiveEndYear) || (effectiveStartMonth != effectiveEndMonth)) {
                    String key = null;
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        key = effectiveStartYear + "-" + String.format("%02d", effectiveStartMonth);
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        key = effectiveStartYear + "\u001F" + String.format("%02d", effectiveStartMonth);
                    }

                    if (categories.contains(key)) {
                        break;
                    }

                    effectiveStartMonth++;
                    if (effectiveStartMonth == 13) {
                        effectiveStartMonth = 1;
                        effectiveStartYear++;
                    }
                }

                while ((effectiveStartYear != effectiveEndYear) || (effectiveStartMonth != effectiveEndMonth)) {
                    String key = null;
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        key = effectiveEndYear + "-" + String.format("%02d", effectiveEndMonth);
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        key = effectiveEndYear + "\u001F" + String.format("%02d", effectiveEndMonth);
                    }

                    if (categories.contains(key)) {
                        break;
                    }

                    effectiveEndMonth--;
                    if (effectiveEndMonth == 0) {
                        effectiveEndMonth = 12;
                        effectiveEndYear--;
                    }
                }
            }

            int currentYear = effectiveStartYear;
            int currentMonth = effectiveStartMonth;

            if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
                // Compares year*12+month as one running month index. For example, 2020-12 is 24252
                // and 2021-01 is 24253, so the loop crosses year boundaries in order.
                while ((currentYear * 12 + currentMonth) <= (effectiveEndYear * 12 + effectiveEndMonth)) {
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        categories.add(currentYear + "-" + String.format("%02d", currentMonth));
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        categories.add(currentYear + "\u001F" + String.format("%02d", currentMonth));
                    }

                    currentMonth++;

                    if (currentMonth == 13) {
                        currentMonth = 1;
                        currentYear++;
                    }
                }
            }

        } else if (reportViewFieldType == ReportViewFieldType.CASE_NAME) {
            for (Case currentCase : cases) {
                categories.add(currentCase.getName());
            }
        } else if (reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
            for (Case currentCase : cases) {
                // Evidence containers are found by their mime type in each case of the cases list.
                Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
                for (Item evidenceContainer : evidenceContainers) {
                    categories.add(currentCase.getName() + "\u001F" + evidenceContainer.getName());
                }
            }
        } else if (reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
            for (Case currentCase : cases) {
                Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
                for (Item evidenceContainer : evidenceContainers) {
                    // Pairs every container with every custodian of the same case, whether or not
                    // that custodian occurs in that container.
                    for (String custodian : currentCase.getAllCustodians()) {
                        categories.add(evidenceContainer.getName() + "\u001F" + custodian);
                    }
                }
            }
        } else if (reportViewFieldType == ReportViewFieldType.TAG) {
            String tagName = fieldProperties.get("Name");

            // Trailing '|' characters are stripped so that "Review|" and "Review" match the same
            // tags.
            while (tagName.endsWith("|")) {
                tagName = tagName.substring(0, tagName.length() - 1);
            }

            Set<String> tags = new HashSet<>();

            // Tags are read from the current case only, not from the cases list. Only descendants
            // of the named tag match, and each yields the path below it. For example, Name
            // "Review" and tag "Review|Hot|A" gives "Hot|A".
            for (String caseTag : executionContext.nuixCase.getAllTags()) {
                String caseTagWithDelimiter = caseTag + "|";
                if (!caseTag.startsWith(tagName + "|")) {
                    continue;
                }

                categories.add(caseTag.substring(tagName.length() + 1));
            }
        } else if (reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
            categories.add("[n/a]");

            int lowerBound = 0;
            int upperBound = lowerBound + 100 - 1;
            while (upperBound < 1000) {
                categories.add(lowerBound + " - " + upperBound);
                lowerBound += 100;
                upperBound = lowerBound + 100 - 1;
            }

            lowerBound = 1000;
            upperBound = lowerBound + 1000 - 1;
            while (upperBound < 5000) {
                categories.add(lowerBound + " - " + upperBound);
                lowerBound += 1000;
                upperBound = lowerBound + 1000 - 1;
            }

            categories.add("> 5000");
        }

        List<String> resultingCategories = new ArrayList<>();
        resultingCategories.addAll(categories);
        // A case-insensitive sort leaves bracketed markers after the digits, because '[' sorts
        // after '0'-'9'.
        Collections.sort(resultingCategories, String.CASE_INSENSITIVE_ORDER);

        List<String> itemSetNames = new ArrayList<>();

        // Puts [older] first and [newer] then [n/a] last, so the date axis reads chronologically
        // around the markers.
        if ((reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)) {
            boolean olderPresent = resultingCategories.remove("[older]");
            boolean newerPresent = resultingCategories.remove("[newer]");
            boolean naPresent = resultingCategories.remove("[n/a]");

            if (olderPresent) {
                resultingCategories.add(0, "[older]");
            }

            if (newerPresent) {
                resultingCategories.add("[newer]");
            }

            if (naPresent) {
                resultingCategories.add("[n/a]");
            }
        }

        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES || reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
            for (ItemSet itemSet : executionContext.nuixCase.getAllItemSets()) {
                itemSetNames.add(itemSet.getName());
            }
            Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
        }

        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES) {
            // Under an ITEMSET vertical field, only that item set's two columns are shown, and
            // verticalCategory1 must then be non-null.
            if ((reportViewFieldType1 != null) && (reportViewFieldType1 == ReportViewFieldType.ITEMSET)) {
                resultingCategories.clear();
                if (!verticalCategory1.equals("[n/a]")) {
                    resultingCategories.add(verticalCategory1 + " (Originals)");
                    resultingCategories.add(verticalCategory1 + " (Duplicates)");
                } else {
                    resultingCategories.add("[n/a]");
                }
            } else {
                // [n/a] comes first, followed by each item set in sorted order with its Originals
                // column before its Duplicates column.
                resultingCategories.clear(); // do not include related original categories in this case
                resultingCategories.add("[n/a]");
                for (String itemSetName : itemSetNames) {
                    resultingCategories.add(itemSetName + " (Originals)");
                    resultingCategories.add(itemSetName + " (Duplicates)");
                }
            }
        }

        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
            resultingCategories.clear();
            resultingCategories.add("[n/a]" + "\u001F" + "[n/a]");
            for (String itemSetName : itemSetNames) {
                resultingCategories.add(itemSetName + "\u001F" + "Originals");
                resultingCategories.add(itemSetName + "\u001F" + "Duplicates");
            }
        }

        // Stages keep the order of processingStages rather than the sorted order. The stage name
        // is element 0 of each entry, and stages excluded from the overview are skipped.
        if (reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE) {
            resultingCategories.clear();
            for (Object[] processingStageDetails : processingStages) {
                String processingStageName = processingStageDetails[0].toString();
                if (processingStageNamesExcludedFromOverview.contains(processingStageName)) {
                    continue;
                }
                resultingCategories.add(processingStageName);
            }
        }

        // The buckets are rebuilt after sorting because a string sort would put "1000 - 1999"
        // before "200 - 299". The final order is [n/a], 0 - 99 through 900 - 999, 1000 - 1999
        // through 4000 - 4999, then > 5000. Any other categories for these fields are dropped.
        if (reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
            resultingCategories.clear();
            resultingCategories.add("[n/a]");

            int lowerBound = 0;
            int upperBound = lowerBound + 100 - 1;
            while (upperBound < 1000) {
                resultingCategories.add(lowerBound + " - " + upperBound);
                lowerBound += 100;
                upperBound = lowerBound + 100 - 1;
            }

            lowerBound = 1000;
            upperBound = lowerBound + 1000 - 1;
            while (upperBound < 5000) {
                resultingCategories.add(lowerBound + " - " + upperBound);
                lowerBound += 1000;
                upperBound = lowerBound + 1000 - 1;
            }

            resultingCategories.add("> 5000");
        }

        return resultingCategories;
    }
}
