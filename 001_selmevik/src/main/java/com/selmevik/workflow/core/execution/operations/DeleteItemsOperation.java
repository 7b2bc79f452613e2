/*
 * Holds the item search query, which defaults to items tagged "Items to delete".
 */
package com.selmevik.workflow.core.execution.operations;

public class DeleteItemsOperation extends Operation {

    @Override
    public String getName() {
        return iu.getString("DeleteItemsOperation.Property.Name");
    }

    public String scope = "tag:\"Items to delete\"";

}
