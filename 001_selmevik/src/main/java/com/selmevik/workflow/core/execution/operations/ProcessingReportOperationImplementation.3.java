package com.selmevik.workflow.core.execution.operations;
import com.ibm.icu.util.ULocale;
import com.selmevik.automate.utils.utils.general.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.report.DateUnits;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.utils.general.NuixEmailUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Address;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.ProductionSetItem;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

  /**
   * Transient fields are skipped by Java serialization and must be filled before any report is
   * built.
   */
  private transient Set<String> processingStageNamesExcludedFromOverview;
  private transient Map<String, String> productionSetGuidToName;

  /**
   * Maps one item to the category keys it falls under for the given field type. An item can yield
   * zero, one or several keys. Two-level keys join their parts with U+001F, the ASCII unit
   * separator, so a level name can hold spaces, dashes or parentheses. Missing values usually
   * become "[n/a]". Nothing is thrown: any Throwable is logged and turns into an extra "[n/a]"
   * key.
   */
  private List<String> getItemStatsCategories(
      final Item item,
      final ReportViewFieldType reportViewFieldType,
      final Map<String, String> reportViewFieldProperties,
      final Map<DateUnits, Object> reportViewDateProperties,
      final Map<String, Set<Item>> processingStagesItems,
      final Map<String, Set<Item>> irregularItems) {
    final List<String> categories = new ArrayList<String>();
    try {
      switch (reportViewFieldType) {
        case CATEGORY:
          categories.add(item.getItemCategory());
          break;
        case CUSTODIAN:
          String value = item.getCustodian();
          // A null or empty custodian is grouped under "[n/a]" rather than being dropped.
          if (value == null || value.length() == 0) {
            value = "[n/a]";
          }
          categories.add(value);
          break;
        case EXCLUSION:
          // Items without an exclusion add no key, so they do not appear in this breakdown at all.
          value = item.getExclusion();
          if (value != null && value.length() > 0) {
            categories.add(value);
          }
          break;
        case EXCLUSION_AND_TYPE:
          value = item.getExclusion();
          if (value != null && value.length() > 0) {
            categories.add(value + "\u001f" + item.getType().getLocalisedName());
          }
          break;
        case EXCLUSION_AND_TYPE_FILE_EXTENSION:
          final String exclusionName = item.getExclusion();
          if (exclusionName != null && exclusionName.length() > 0) {
            value = getExtension(item);
            // getExtension signals "no extension" with "[n/a]". Inside the parentheses this
            // becomes a plain "n/a", so the key reads "Type (n/a)" rather than "Type ([n/a])".
            if (value.equals("[n/a]")) {
              value = "n/a";
            } else {
              // Extensions are shown with a leading dot and in lower case, for example "Text
              // (.txt)".
              value = "." + value;
            }
            categories.add(
                exclusionName + "\u001f" +
                item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          }
          break;
        case BATCH_LOAD_DATE:
          try {
            categories.add(
                FormattingUtils.dateTimeToLocalString(
                    item.getBatchLoadDetails().getLoaded().withZone(DateTimeZone.getDefault())));
          } catch (final RuntimeException e) {
            LOGGER.warn("Cannot get item " + item.getGuid() + " batchload details");
          }
          break;
        case CASE_NAME:
          categories.add(item.getCaseName());
          break;
        case CASE_NAME_EVIDENCE_CONTAINER:
          // Element 0 of the item's path is taken as the evidence container. An empty path throws
          // and is caught below as "[n/a]".
          categories.add(item.getCaseName() + "\u001f" + ((Item) item.getPath().get(0)).getName());
          break;
        case EVIDENCE_CONTAINER:
          categories.add(((Item) item.getPath().get(0)).getName());
          break;
        case EVIDENCE_CONTAINER_CUSTODIAN:
          value = item.getCustodian();
          if (value == null || value.length() == 0) {
            value = "[n/a]";
          }
          categories.add(((Item) item.getPath().get(0)).getName() + "\u001f" + value);
          break;
        case FILE_EXTENSION:
          value = getExtension(item);
          categories.add(value.toLowerCase());
          break;
        case IRREGULAR:
          // An item listed under several irregular categories gets one key per category. An item
          // in none of them gets no key.
          for (final String irregularCategory : irregularItems.keySet()) {
            if (irregularItems.get(irregularCategory).contains(item)) {
              categories.add(irregularCategory);
            }
          }
          break;
        case IRREGULAR_AND_TYPE:
          for (final String irregularCategory : irregularItems.keySet()) {
            if (irregularItems.get(irregularCategory).contains(item)) {
              categories.add(irregularCategory + "\u001f" + item.getType().getLocalisedName());
            }
          }
          break;
        case IRREGULAR_AND_TYPE_FILE_EXTENSION:
          // The extension is only looked up when at least one irregular category exists.
          if (irregularItems.keySet().size() > 0) {
            value = getExtension(item);
            if (value.equals("[n/a]")) {
              value = "n/a";
            } else {
              // Extension values are taken as the actual extension, so if found add a '.'
              value = "." + value;
            }
            for (final String irregularCategory : irregularItems.keySet()) {
              if (irregularItems.get(irregularCategory).contains(item)) {
                categories.add(
                    irregularCategory + "\u001f" +
                    item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
              }
            }
          }
          break;
        case IMAGE_WIDTH:
          if (item.getKind().getName().equals("image")) {
            try {
              final int size = (Integer) item.getProperties().get("Width");
              if (size > 5000) {
                categories.add("> 5000");
              } else if (size > 1000) {
                // Integer division floors the width into buckets of 1000. A width of 2345 gives
                // "2000 - 2999".
                final int lowerBound = size / 1000 * 1000;
                final int upperBound = lowerBound + 1000 - 1;
                categories.add(lowerBound + " - " + upperBound);
              } else {
                // Widths up to 1000 use buckets of 100. A width of 345 gives "300 - 399", and 1000
                // itself gives "1000 - 1099".
                final int lowerBound = size / 100 * 100;
                final int upperBound = lowerBound + 100 - 1;
                categories.add(lowerBound + " - " + upperBound);
              }
            } catch (final Exception e) {
              categories.add("[n/a]");
            }
          }
          break;
        case IMAGE_HEIGHT:
          if (item.getKind().getName().equals("image")) {
            try {
              final int size = (Integer) item.getProperties().get("Height");
              if (size > 5000) {
                categories.add("> 5000");
              } else if (size > 1000) {
                final int lowerBound = (int) Math.floor(size / 1000) * 1000;
                final int upperBound = lowerBound + 1000 - 1;
                categories.add(lowerBound + " - " + upperBound);
              } else {
                final int lowerBound = (int) Math.floor(size / 100) * 100;
                final int upperBound = lowerBound + 100 - 1;
                categories.add(lowerBound + " - " + upperBound);
              }
            } catch (final Exception e) {
              categories.add("[n/a]");
            }
          }
          break;
        case KIND:
          categories.add(item.getKind().getLocalisedName());
          break;
        case KIND_AND_TYPE:
          categories.add(
              item.getKind().getLocalisedName() +
              "\u001f" +
              item.getType().getLocalisedName());
          break;
        case KIND_AND_TYPE_FILE_EXTENSION:
          value = getExtension(item);
          if (value.equals("[n/a]")) {
            value = "n/a";
          } else {
            // Extension values are taken as the actual extension, so if found add a '.'
            value = "." + value;
          }
          categories.add(
              item.getKind().getLocalisedName() +
              "\u001f" +
              item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          break;
        case TYPE:
          categories.add(item.getType().getLocalisedName());
          break;
        case TYPE_FILE_EXTENSION:
          value = getExtension(item);
          if (value.equals("[n/a]")) {
            value = "n/a";
          } else {
            // Extension values are taken as the actual extension, so if found add a '.'
            value = "." + value;
          }
          categories.add(
              item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          break;
        case KIND_AND_FILE_EXTENSION:
          value = getExtension(item);
          categories.add(item.getKind().getLocalisedName() + "\u001f" + value.toLowerCase());
          break;
        case TAG:
          String tagName = reportViewFieldProperties.get("Name");
          tagName = executionContext.evalParameters(tagName, this);
          boolean match = false;
          // strip trailing tag separators
          while (tagName.endsWith("|")) {
            tagName = tagName.substring(0, tagName.length() - 1);
          }
          // Writes the stripped name back into the caller's map, so the map must be mutable. Later
          // calls then start from the stripped value.
          reportViewFieldProperties.put("Name", tagName);
          for (final String itemTags : item.getTags()) {
            if (tagName.equals(itemTags)) {
              categories.add("[root]");
              match = true;
            } else if (itemTags.startsWith(tagName + "|")) {
              match = true;
              categories.add(itemTags.substring(tagName.length() + 1));
            }
          }
          // The item gets "[n/a]" only if none of its tags equals the chosen tag or sits under it.
          if (!match) {
            categories.add("[n/a]");
          }
          break;
        case PROCESSING_STAGE:
          for (final String processingStageName : processingStagesItems.keySet()) {
            // processingStageNamesExcludedFromOverview must be set before this runs. If it is
            // null, the exception is caught below and the item gets "[n/a]".
            if (!processingStageNamesExcludedFromOverview.contains(processingStageName)) {
              if (processingStagesItems.get(processingStageName).contains(item)) {
                categories.add(processingStageName);
              }
            }
          }
          break;
        case TOP_LEVEL_YEAR:
          int startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          int endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          DateTime itemDateTime = getTopLevelDateTime(item);
          // Years outside 1970 to 2099 count as unknown and are rejected before the start and end
          // range is applied.
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            final int itemYear = itemDateTime.getYear();
            if (itemYear < startYear) {
              categories.add("[older]");
            } else if (itemYear > endYear) {
              categories.add("[newer]");
            } else {
              categories.add(String.valueOf(itemYear));
            }
          }
          break;
        case TOP_LEVEL_YEAR_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          int startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          int endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            // The start bound is inclusive. With a start of 2015-03, the month 2015-02 gives
            // "[older]" and 2015-03 gives "2015-03". Months are zero-padded so the keys sort as
            // text.
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              categories.add(itemYear + "-" + String.format("%02d", itemMonth));
            }
          }
          break;
        case TOP_LEVEL_MONTH:
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            categories.add(String.format("%02d", itemDateTime.getMonthOfYear()));
          }
          break;
        case TOP_LEVEL_DAY:
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            categories.add(String.format("%02d", itemDateTime.getDayOfMonth()));
          }
          break;
        case TOP_LEVEL_YEAR_AND_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            // The "[n/a]" is doubled so the key still has the two levels that a year and month key
            // has.
            categories.add("[n/a]" + "\u001f" + "[n/a]");
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              categories.add(itemYear + "\u001f" + String.format("%02d", itemMonth));
            }
          }
          break;
        case ITEM_YEAR:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            final int itemYear = itemDateTime.getYear();
            if (itemYear < startYear) {
              categories.add("[older]");
            } else if (itemYear > endYear) {
              categories.add("[newer]");
            } else {
              categories.add(String.valueOf(itemYear));
            }
          }
          break;
        case ITEM_YEAR_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              categories.add(itemYear + "-" + String.format("%02d", itemMonth));
            }
          }
          break;
        case ITEM_MONTH:
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            categories.add(String.format("%02d", itemDateTime.getMonthOfYear()));
          }
          break;
        case ITEM_DAY:
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add("[n/a]");
          } else {
            categories.add(String.format("%02d", itemDateTime.getDayOfMonth()));
          }
          break;
        // Metadata fields produce no key here.
        case METADATA:
          break;
        case LANGUAGE:
          value = item.getLanguage();
          if (value == null || value.length() == 0) {
            value = "[n/a]";
          } else {
            // The language code is shown by its display name in the JVM default locale.
            final ULocale uLocale = new ULocale(value);
            value = uLocale.getDisplayLanguage();
          }
          categories.add(value);
          break;
        case PRODUCTION_SET:
          final Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
          if (productionSetItems.isEmpty()) {
            categories.add("[n/a]");
          } else {
            for (final ProductionSetItem productionSetItem : productionSetItems) {
              // Production set names come from productionSetGuidToName, which must already hold
              // every set GUID the items refer to.
              final String productionSetName = productionSetGuidToName.get(productionSetItem.getProductionSetGuid());
              categories.add(productionSetName);
            }
          }
          break;
        case ITEMSET:
          Set<ItemSet> itemSets = item.getItemSets();
          if (itemSets.size() == 0) {
            categories.add("[n/a]");
          } else {
            for (final ItemSet itemSet : itemSets) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_ORIGINALS:
          final Set<ItemSet> itemSetOri = item.getItemSetsAsOriginal();
          if (itemSetOri.size() == 0) {
            categories.add("[n/a]");
          } else {
            for (final ItemSet itemSet : itemSetOri) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_DUPLICATES:
          final Set<ItemSet> itemSetDup = item.getItemSetsAsDuplicate();
          if (itemSetDup.size() == 0) {
            categories.add("[n/a]");
          } else {
            for (final ItemSet itemSet : itemSetDup) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_ORIGINALS_DUPLICATES:
          // Original and duplicate memberships both count as a match. "[n/a]" is added only when
          // the item is in no item set either way.
          match = false;
          itemSets = item.getItemSetsAsOriginal();
          for (final ItemSet itemSet : itemSets) {
            categories.add(itemSet.getName() + " (Originals)");
            match = true;
          }
          itemSets = item.getItemSetsAsDuplicate();
          for (final ItemSet itemSet : itemSets) {
            categories.add(itemSet.getName() + " (Duplicates)");
            match = true;
          }
          if (!match) {
            categories.add("[n/a]");
          }
          break;
        case ITEMSET_ORIGINALS_AND_DUPLICATES:
          match = false;
          itemSets = item.getItemSetsAsOriginal();
          for (final ItemSet itemSet : itemSets) {
            categories.add(
                itemSet.getName() + "\u001f" + "Originals");
            match = true;
          }
          itemSets = item.getItemSetsAsDuplicate();
          for (final ItemSet itemSet : itemSets) {
            categories.add(
                itemSet.getName() + "\u001f" + "Duplicates");
            match = true;
          }
          if (!match) {
            categories.add(
                "[n/a]" + "\u001f" + "[n/a]");
          }
          break;
        case ALL_DOMAINS:
          List<Address> allAddresses = new ArrayList<>();
          final Communication communication = item.getCommunication();
          // Non-communication items have no addresses and so end up as "[n/a]".
          if (communication != null) {
            allAddresses.addAll(communication.getTo());
            allAddresses.addAll(communication.getFrom());
            allAddresses.addAll(communication.getCc());
            allAddresses.addAll(communication.getBcc());
          }
          if (allAddresses.size() == 0) {
            categories.add("[n/a]");
          } else {
            categories.addAll(NuixEmailUtils.getDomains(allAddresses));
          }
          break;
        case SENDER_DOMAINS:
          final Communication senderCommunication = item.getCommunication();
          // Unlike the other domain cases, no "[n/a]" is added here when there is no
          // communication, so such items get no key.
          if (senderCommunication != null) {
            categories.addAll(NuixEmailUtils.getDomains(senderCommunication.getFrom()));
          }
          break;
        case RECIPIENT_DOMAINS:
          allAddresses = new ArrayList<>();
          final Communication recipientCommunication = item.getCommunication();
          if (recipientCommunication != null) {
            allAddresses.addAll(recipientCommunication.getTo());
            allAddresses.addAll(recipientCommunication.getBcc());
            allAddresses.addAll(recipientCommunication.getCc());
          }
          if (allAddresses.size() == 0) {
            categories.add("[n/a]");
          } else {
            categories.addAll(NuixEmailUtils.getDomains(allAddresses));
          }
          break;
        default:
          // should never reach this point
          LOGGER.error("Unsupported reporting category " + reportViewFieldType);
      }
    } catch (final Throwable e) {
      LOGGER.error("Cannot get stats for item " + item.getGuid(), e);
      categories.add("[n/a]");
    }
    return categories;
  }

}
