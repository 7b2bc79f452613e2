/*
 * Holds the options for including items: a search scope, which exclusions to include, and a
 * default list of three localized inclusion names.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.general.ToInclude;

import java.util.ArrayList;
import java.util.List;

public class IncludeItemsOperation extends Operation {
	public String scope;
	public ToInclude exclusionsToInclude;

	public List<Object[]> inclusions;

	public IncludeItemsOperation() {
		super();

		this.scope = "flag:audited";
		this.exclusionsToInclude = ToInclude.SPECIFIC;
		this.inclusions = new ArrayList<Object[]>();

		// Each default entry is a one-element String array holding a localized name.
		inclusions.add(new String[] { iu.getString("IncludeItemsOperation.Property.LogoImagesInclusion") });
		inclusions.add(new String[] { iu.getString("IncludeItemsOperation.Property.InaccessibleInclusion") });
		inclusions.add(new String[] { iu.getString("IncludeItemsOperation.Property.UnrecognisedInclusion") });
	}

	@Override
	public String getName() {
		return iu.getString("IncludeItemsOperation.Property.Name");
	}
}
