/*
 * Holds the settings for converting a Purview export folder into an NLI file, and the rules that
 * decide whether it may run; the conversion itself is done by the implementation subclass.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConvertPurviewExportOperation extends Operation {

  public String purviewExportLocation = "";
  public String resultingNliLocation = "C:\\Data\\purview.nli";

  public ConvertPurviewExportOperation() {

    // Lets the operation run without an open case.
    requiresCase = false;

  }

  @Override
  public String getName() {
    return iu.getString("ConvertPurviewExportOperation.Property.Name");
  }

  @Override
  public Set<Feature> getRequiredFeatures() {

    // No features are required; a new empty set is returned on each call.
    Set<Feature> features = new HashSet<>();

    return features;

  }

  @Override
  public OperationType getOperationType() {
    return OperationType.OTHER_NON_WORKER;
  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {

    List<String> prerequisites = new ArrayList<>();

    // The licence check applies only to interactive and unattended runs; other activities get an
    // empty list.
    if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)) {

      if (!getModuleLicensed(ModuleType.COLLECTIONS)) {

        prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresCorporateEdition"));

      }

    }

    return prerequisites;

  }

}
