/*
 * Holds the options for removing custom metadata: a scope query, whether to remove all fields or
 * specific ones, and rows whose first element is a field name.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;

public class RemoveCustomMetadataOperation extends Operation 
{
	public String scope = "flag:audited";
	
	public ToInclude customMetadataFieldsToRemove = ToInclude.SPECIFIC;
	
	@ExcludeFromPrintableOptions
	public List<Object[]> customMetadataFieldNames = new ArrayList<>();
	
	{
        // Starts with one blank row. Blank names are skipped at run time, so this row removes
        // nothing.
        customMetadataFieldNames.add(new String[] { "", "" });   
	}
	    
	//-----------------------------------------------------------------------------------------------------
	
	@Override
	public String getName()
	{
		return iu.getString("RemoveCustomMetadataOperation.Property.Name");
	}
}
