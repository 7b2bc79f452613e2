/*
 * Settings holder for the text-removal operation, with only the search scope configurable.
 */
package com.selmevik.workflow.core.execution.operations;

public class RemoveTextOperation extends Operation {
    public String scope = "flag:audited flag:text_stripped NOT kind:document NOT kind:spreadsheet";

    @Override
    public String getName() {
        return iu.getString("RemoveTextOperation.Property.Name");
    }
}
