/*
 * Holds a scope string and a list of two-element rows, each a display name followed by a search
 * query string, plus a localized operation name.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class SearchAndAssignCustodiansOperation extends Operation {
    public String scope = "";
    public List<Object[]> searches;

    public SearchAndAssignCustodiansOperation() {
        // The constructor seeds two sample rows, so a new instance never starts with an empty
        // list.
        searches = new ArrayList<>();
        searches.add(new String[] { "Smith, John", "path-name:\"jsmith.pst\"" });
        searches.add(new String[] { "Johnson, Emma", "path-guid:5468e8ff-7641-42de-984d-35d921b136fe" });
    }

    @Override
    public String getName() {
        return iu.getString("SearchAndAssignCustodiansOperation.Property.Name");
    }
}
