/*
 * Carries one export part: its folder, part number and items, its start and size as shares of
 * overall progress, and a failed-item counter that starts at zero and is public for callers to
 * raise.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.List;

import nuix.Item;

public class DiscoverLoadDetails {
    public String exportFolder;
    public int exportPart;
    public List<Item> items;
    public double partSizePercentage;
    public double partStartPercentage;
    public int failedItems;

    public DiscoverLoadDetails(String exportFolder, int exportPart, List<Item> items, double partSizePercentage, double partStartPercentage) {
        this.exportFolder = exportFolder;
        this.exportPart = exportPart;
        this.items = items;
        this.partSizePercentage = partSizePercentage;
        this.partStartPercentage = partStartPercentage;
        failedItems = 0;
    }
}
