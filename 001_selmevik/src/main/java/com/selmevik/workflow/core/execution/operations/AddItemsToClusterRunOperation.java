/*
 * Holds the user-editable options for adding items to a named cluster run, with defaults set in
 * the field initializers and constructor. getPrerequisites validates them and returns a list of
 * localized messages, where an empty list means the options are acceptable.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

import java.util.ArrayList;
import java.util.List;

public class AddItemsToClusterRunOperation extends Operation {

    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddItemsToClusterRunOperation.class);

    public String clusterRunName;
    /**
     * Must stay within 0.0 to 1.0 inclusive, as getPrerequisites checks.
     */
    public double resemblanceThreshold = 0.85;
    public boolean useChainedNearDuplicates;
    public boolean useEmailThreads;

    /**
     * Hidden from the printable option list, but still used by the implementation to decide
     * whether a missing run is created or reported as an error.
     */
    @ExcludeFromPrintableOptions
    public boolean createIfNotExists;

    /**
     * The default scope uses a parameter placeholder that is evaluated at run time.
     */
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited";

    //Setting default values when the object is created
    public AddItemsToClusterRunOperation() {
        clusterRunName = "Cluster run";
        createIfNotExists = true;
        useChainedNearDuplicates = true;
        useEmailThreads = false;
    }

    @Override
    public String getName() {
        return iu.getString("AddItemsToClusterRunOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        final List<String> prerequisites = new ArrayList<>();

        // Check if the cluster run name was inputted
        if (clusterRunName.trim().length() == 0) {
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ClusterRunNameMustBeSpecified"));
        }
        // At least one of the two grouping options must be on, otherwise there is nothing to
        // cluster by.
        if  (!useEmailThreads && !useChainedNearDuplicates) {
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.AtLeastOneOptionMustBeSelected"));
        }
        if (resemblanceThreshold > 1.0 || resemblanceThreshold < 0.0) {
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ThresholdMustBeBetween"));
        }

        return prerequisites;
    }

}
