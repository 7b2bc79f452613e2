/*
 * Declares an operation that downloads from an Azure storage container to a download location, set
 * up by a SAS token, a container URL and a target path. It needs no open case and asks for no
 * features. It reports itself as a transfer with zero volume and no MIME type volumes, and
 * licensing is checked through its prerequisites.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AzureContainerDownloadOperation extends NativeMimeTypeVolumesUtilizationOperation {
  public String storageAccountSasToken = "{azure_storage_account_sas_token_protected}";
  public String storageContainerUrl = "{azure_storage_container_url}";
  public String downloadLocation = "{azure_storage_download_location}";

  public AzureContainerDownloadOperation() {
    super();
    // Cleared so the operation can run without an open case.
    this.requiresCase = false;
  }

  @Override
  public String getName() {
    return iu.getString("AzureContainerDownloadOperation.Property.Name");
  }

  @Override
  public Set<Feature> getRequiredFeatures() {
    Set<Feature> features = new HashSet<Feature>();
    return features;
  }

  @Override
  public List<MimeTypeVolume> getMimeTypeVolumes() {
    return null;
  }

  @Override
  public Activity getActivity() {
    return Activity.TRANSFER;
  }

  @Override
  public OperationType getOperationType() {
    return OperationType.TRANSFER;
  }

  @Override
  public long getVolume(WorkflowExecution workflowExecution) {
    return 0;
  }

  @Override
  public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
    List<String> prerequisites = new ArrayList<String>();
    // Only interactive and unattended runs need the Collections module; every other activity gets
    // an empty list.
    if ((activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.COLLECTIONS)) {
      prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresCorporateEdition"));
    }
    return prerequisites;
  }
}
