/*
 * Holds the settings of an operation that filters items by date. They cover the item scope query,
 * whether named date properties or the item date are tested, the interval and its bounds, and
 * whether matches are tagged or excluded under a named action. The constructor sets defaults that
 * cover the current calendar year. getPrerequisites rejects a blank action name, and an empty
 * property list when properties are the criteria.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.daterangefilter.DateCriteria;
import com.selmevik.workflow.core.execution.options.daterangefilter.DateFilterIntervalType;
import com.selmevik.workflow.core.execution.options.daterangefilter.FilterActionType;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DateRangeFilterOperation extends Operation {

  public String scope = "flag:audited";

  @ExcludeFromPrintableOptions
  public String actionName = iu.getString("DateRangeFilterOperation.Property.ActionName");

  /**
   * The LinkedHashSet keeps properties in insertion order and drops duplicates; it starts with
   * "File Created".
   */
  public Set<String> datePropertyNames = new LinkedHashSet<>();

  public FilterActionType filterActionType;

  public MatchScope filterActionScope;

  public DateCriteria dateCriteria;

  public DateFilterIntervalType dateFilterIntervalType;

  public Date dateAfter;
  public Date dateBefore;

  public DateRangeFilterOperation() {

    datePropertyNames.add("File Created");

    filterActionType = FilterActionType.TAG;
    filterActionScope = MatchScope.MATCHES;

    dateCriteria = DateCriteria.ITEM_DATE;

    dateFilterIntervalType = DateFilterIntervalType.BETWEEN;

    // The year is left at the current one, so the defaults span 1 January 00:00:00 to 31 December
    // 23:59:00 of the year the object is built; milliseconds are not reset and keep the current
    // clock value.
    Calendar calendar = Calendar.getInstance();

    calendar.set(Calendar.MONTH, 0);
    calendar.set(Calendar.DATE, 1);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);

    dateAfter = calendar.getTime();

    calendar.set(Calendar.MONTH, 11);
    calendar.set(Calendar.DATE, 31);
    calendar.set(Calendar.HOUR_OF_DAY, 23);
    calendar.set(Calendar.MINUTE, 59);
    calendar.set(Calendar.SECOND, 0);

    dateBefore = calendar.getTime();

  }

  @Override
  public String getName() {
    return iu.getString("DateRangeFilterOperation.Property.Name");
  }

  /**
   * Word placed in the blank-name message: "Tag" for TAG and "Exclusion" for any other action
   * type.
   */
  protected String getActionName() {

    return filterActionType == FilterActionType.TAG ? "Tag" : "Exclusion";

  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {

    List<String> prerequisites = new ArrayList<>();

    if (actionName.trim().length() == 0) {

      prerequisites.add(iu.getFormattedString("DateRangeFilterOperation.Prerequisites.NameCannotBeBlank", getActionName()));

    }

    // Property names matter only for DATE_PROPERTIES, so an empty set is allowed with the other
    // criteria.
    if (dateCriteria == DateCriteria.DATE_PROPERTIES && datePropertyNames.size() == 0) {

      prerequisites.add(iu.getString("DateRangeFilterOperation.Prerequisites.DatePropertiesCantBeBlank"));

    }

    return prerequisites;

  }

}
