/*
 * Operation that needs no case, leaves any case unmodified and declares an empty set of required
 * features. It supplies only a localized name; PlaceholderOperationImplementation adds the
 * run-time behaviour.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

public class PlaceholderOperation extends Operation {

    public PlaceholderOperation() {
        this.requiresCase = false;
        this.modifiesNuixCase = false;
    }

    @Override
    public String getName() {
        return iu.getString("Placeholder.Property.Name");
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }

}
