/*
 * Holds the settings for connecting to a remote case service through an API endpoint and token.
 * They cover identifying the case, its file repository, optionally cloning it from a source case,
 * waiting for it to become active, and assigning the user to it or to a group. The getDisplay
 * methods each tie a dependent setting to the flag or choice it depends on. getPrerequisites
 * enforces the required identifiers and a module licence check for the clone and wait features.
 * The operation declares no required features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UseDiscoverCaseOperation extends Operation {
  public String connectApiUrl;
  @ExcludeFromPrintableOptions public String apiToken;
  @ExcludeFromPrintableOptions public DiscoverIdentifierType caseIdentifierType;
  public String caseIdentifier;
  public DiscoverFileRepositoryType discoverFileRepositoryType;
  @ExcludeFromPrintableOptions public String windowsFileRepository;
  public boolean cloneCaseIfNotExists;
  @ExcludeFromPrintableOptions public String clonedCaseDescription;
  @ExcludeFromPrintableOptions public String cloneSourceCaseIdentifier;
  @ExcludeFromPrintableOptions public String clonedCaseName;
  @ExcludeFromPrintableOptions public DiscoverIdentifierType cloneSourceCaseIdentifierType;
  @ExcludeFromPrintableOptions public String clonedCaseOrgIdentifier;
  @ExcludeFromPrintableOptions public DiscoverIdentifierType clonedCaseOrgIdentifierType;
  @ExcludeFromPrintableOptions public boolean clonedCaseScheduleMetrics;
  public boolean waitForCaseToBeActive;
  @ExcludeFromPrintableOptions public int waitForCaseToBeActiveTimeout;
  public boolean assignUserToCase;
  @ExcludeFromPrintableOptions public DiscoverUserCaseCategory assignUserToCaseCategory;
  public boolean assignUserToGroup;
  @ExcludeFromPrintableOptions public DiscoverIdentifierType caseUserGroupIdentifierType;
  @ExcludeFromPrintableOptions public String caseUserGroupIdentifier;

  /**
   * Putting the constant first makes a null repository type return false instead of throwing.
   */
  public boolean getDisplayWindowsFileRepository() {
    return DiscoverFileRepositoryType.WINDOWS.equals(discoverFileRepositoryType);
  }

  /**
   * This getter and the six after it all return cloneCaseIfNotExists, so all seven clone settings
   * depend on that single flag.
   */
  public boolean getDisplayClonedCaseDescription() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayCloneSourceCaseIdentifier() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayClonedCaseName() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayCloneSourceCaseIdentifierType() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayClonedCaseOrgIdentifier() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayClonedCaseOrgIdentifierType() {
    return cloneCaseIfNotExists;
  }

  public boolean getDisplayClonedCaseScheduleMetrics() {
    return cloneCaseIfNotExists;
  }

  /**
   * The timeout setting depends only on waitForCaseToBeActive. The category and group-type getters
   * below follow the same pattern with their own flags.
   */
  public boolean getDisplayWaitForCaseToBeActiveTimeout() {
    return waitForCaseToBeActive;
  }

  public boolean getDisplayAssignUserToCaseCategory() {
    return assignUserToCase;
  }

  public boolean getDisplayCaseUserGroupIdentifierType() {
    return assignUserToGroup;
  }

  /**
   * The defaults leave cloning, waiting and user assignment switched off, and the case identifier
   * blank.
   */
  public UseDiscoverCaseOperation() {
    requiresCase = false;

    connectApiUrl = "https://ringtail.us.nuix.com/ringtail-svc-portal/api/query";
    apiToken = "{discover_api_token_protected}";
    caseIdentifier = "";
    caseIdentifierType = DiscoverIdentifierType.NAME;
    discoverFileRepositoryType = DiscoverFileRepositoryType.AMAZON_S3;
    windowsFileRepository = "\\\\DISCOVER.local\\Repository\\Import\\{discover_case_name}";
    cloneCaseIfNotExists = false;
    clonedCaseDescription = "Case created by workflow";
    cloneSourceCaseIdentifier = "Template Case";
    cloneSourceCaseIdentifierType = DiscoverIdentifierType.NAME;
    clonedCaseOrgIdentifier = "";
    clonedCaseOrgIdentifierType = DiscoverIdentifierType.NAME;
    clonedCaseScheduleMetrics = false;
    waitForCaseToBeActive = false;
    waitForCaseToBeActiveTimeout = 60;
    // clonedCaseName starts empty. Switching on cloneCaseIfNotExists without naming the clone
    // therefore fails the prerequisites.
    clonedCaseName = "";
    assignUserToCase = false;
    assignUserToCaseCategory = DiscoverUserCaseCategory.ADMINISTRATOR;
    assignUserToGroup = false;
    caseUserGroupIdentifierType = DiscoverIdentifierType.NAME;
    caseUserGroupIdentifier = "Case Manager";
  }

  @Override
  public String getName() {
    return iu.getString("UseDiscoverCaseOperation.Property.Name");
  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    List<String> prerequisites = new ArrayList<>();

    // Null and whitespace-only identifiers are treated the same, so "  " is rejected like null.
    if (caseIdentifier == null || caseIdentifier.trim().length() == 0) {
      prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.CaseIdentifierRequired"));
    }

    // Both the source identifier and the clone name are checked only when cloning is enabled. When
    // both are missing, two messages are added.
    if (cloneCaseIfNotExists) {
      if (cloneSourceCaseIdentifier == null || cloneSourceCaseIdentifier.trim().length() == 0) {
        prerequisites.add(
            iu.getString("UseDiscoverCaseOperation.Prerequisites.SourceCaseIdentifierRequired"));
      }

      if (clonedCaseName == null || clonedCaseName.trim().length() == 0) {
        prerequisites.add(
            iu.getString("UseDiscoverCaseOperation.Prerequisites.ClonedCaseNameRequired"));
      }
    }

    // The licence check applies only to the two RUN activities, so submit activities pass without
    // it. It triggers when cloning or waiting is on and the REVIEW_ADVANCED module is not
    // licensed. It adds one message even when both options are on.
    if ((cloneCaseIfNotExists || waitForCaseToBeActive)
        && (activity == PrerequisitesActivity.RUN_INTERACTIVE
            || activity == PrerequisitesActivity.RUN_UNATTENDED)
        && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
      prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
    }

    return prerequisites;
  }

  @Override
  public Set<Feature> getRequiredFeatures() {
    // An empty set means that no feature is demanded.
    Set<Feature> features = new HashSet<>();

    return features;
  }
}
