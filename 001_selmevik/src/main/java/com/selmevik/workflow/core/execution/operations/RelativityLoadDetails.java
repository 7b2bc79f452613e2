/*
 * Holds a loadfile path with its export part number and item count as public mutable fields.
 */
package com.selmevik.workflow.core.execution.operations;

public class RelativityLoadDetails {
	public String loadfilePath;
	public int exportPart;
	public int itemsCount;

	public RelativityLoadDetails(String loadfilePath, int exportPart, int itemsCount) {
		super();
		this.loadfilePath = loadfilePath;
		this.exportPart = exportPart;
		this.itemsCount = itemsCount;
	}
}
