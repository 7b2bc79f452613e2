/*
 * Holds the options of an email filter step: a scope query, which address part to compare, which
 * header fields to read, a contains or does-not-contain test against a list of strings, conditions
 * on how many addresses must match, and the tag for matching items.
 * FilterEmailsOperationImplementation reads these fields. getCountSingular and getFieldsSingular
 * choose singular or plural wording for its printable summary.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.filteremails.AddressType;

import java.util.ArrayList;
import java.util.List;

public class FilterEmailsOperation extends Operation {
    public String scope = "has-communication:1";

    /**
     * Count conditions are independent flags; the implementation requires every enabled one to
     * hold, and by default only "at least 1" is on.
     */
    @ExcludeFromPrintableOptions
    public Boolean countAll = false;

    @ExcludeFromPrintableOptions
    public Boolean countAtLeast = true;

    @ExcludeFromPrintableOptions
    public int countAtLeastValue = 1;

    @ExcludeFromPrintableOptions
    public Boolean countExactly = false;

    @ExcludeFromPrintableOptions
    public int countExactlyValue = 1;

    @ExcludeFromPrintableOptions
    public Boolean countAtMost = false;

    @ExcludeFromPrintableOptions
    public int countAtMostValue = 10;

    @ExcludeFromPrintableOptions
    public Boolean countNo = false;

    public AddressType addressType = AddressType.DOMAIN_NAME;

    public Boolean fieldFrom = true;

    public Boolean fieldTo = true;

    public Boolean fieldCc = true;

    public Boolean fieldBcc = true;

    public Boolean criteriaContains = true;

    public Boolean criteriaContainsAny = true;

    /**
     * Used only when criteriaContains is on and criteriaContainsAny is off: the number of distinct
     * list entries that must be found.
     */
    public int criteriaContainsAtLeastValue  = 1;

    @ExcludeFromPrintableOptions
    public Boolean listOrEmpty = false;

    public List<String> addressesList;

    public String tagPredefinedName;

    public FilterEmailsOperation () {
        this.addressesList = new ArrayList<>();
        this.addressesList.add("domain_of_interest.com");

        this.tagPredefinedName = "Emails of Interest";
    }

    @Override
    public String getName() {
        return iu.getString("FilterEmailsOperation.Property.Name");
    }

    /**
     * Later flags override earlier ones: with countAtLeast at 1 and countAtMost at 10 both set,
     * the result is false, taken from countAtMost, so the last enabled condition decides.
     */
    public boolean getCountSingular() {
        boolean singular = true;
        if (countAll) {
            singular = false;
        }
        if (countAtLeast) {
            singular = (countAtLeastValue == 1);
        }
        if (countExactly) {
            singular = (countExactlyValue == 1);
        }
        if (countAtMost) {
            singular = (countAtMostValue == 1);
        }
        if (countNo) {
            singular = true;
        }
        return singular;
    }

    public Boolean getFieldsSingular() {
        int countFields = 0;
        if (fieldFrom) {
            countFields ++;
        }
        if (fieldTo) {
            countFields ++;
        }
        if (fieldCc) {
            countFields ++;
        }
        if (fieldBcc) {
            countFields ++;
        }
        // No field selected also gives false, so the wording is then plural.
        return countFields == 1;
    }
}
