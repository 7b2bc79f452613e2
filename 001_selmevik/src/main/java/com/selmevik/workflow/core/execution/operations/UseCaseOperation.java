/*
 * Holds the settings for opening or creating a case: location, method, time zone, backend, lock
 * retry and backend properties. The predefined flag drives three rules: normalize copies the time
 * zone into the global options only when it is set, unattended runs and submissions require it,
 * and it chooses which feature the operation needs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.usecase.CaseBackend;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UseCaseOperation extends Operation {
  /**
   * When false, the operation needs NUIX_WORKSTATION instead of NUIX and is refused for unattended
   * runs and submissions.
   */
  @ExcludeFromPrintableOptions public boolean predefined;

  public String caseLocation;
  public String timeZoneId;
  public Method method;
  public boolean migrateCaseIfRequired;

  @ExcludeFromPrintableOptions public CaseType caseType;
  @ExcludeFromPrintableOptions public CaseBackend caseBackend;
  public boolean attemptReopenIfLocked;
  @ExcludeFromPrintableOptions public int attemptTimeout;

  @ExcludeFromPrintableOptions public List<Object[]> elasticProperties;

  /**
   * Returns true only when the backend is ELASTIC. It gates the elasticProperties table.
   */
  public boolean getDisplayElasticProperties() {
    return caseBackend.equals(CaseBackend.ELASTIC);
  }

  public UseCaseOperation() {
    requiresCase = false;

    predefined = true;

    caseLocation = "";
    method = Method.OPEN_CREATE;
    migrateCaseIfRequired = false;

    caseType = CaseType.SIMPLE;
    caseBackend = CaseBackend.CLASSIC;

    attemptReopenIfLocked = false;
    attemptTimeout = 1;

    // The time zone defaults to the value currently held in the global options.
    timeZoneId = Options.getInstance().getTimeZoneId();

    elasticProperties = new ArrayList<>();
    // Each entry is a key/value pair. The shard and replica counts start empty.
    elasticProperties.add(new String[] {"cluster.name", "localhost"});
    elasticProperties.add(new String[] {"nuix.transport.hosts", "127.0.0.1"});
    elasticProperties.add(new String[] {"index.number_of_shards", ""});
    elasticProperties.add(new String[] {"index.number_of_replicas", ""});
  }

  @Override
  public String getName() {
    return iu.getString("UseCaseOperation.Property.Name");
  }

  @Override
  public void normalize() {
    // The chosen time zone is pushed back into the global options only for a predefined case.
    if (predefined) {
      Options.getInstance().setTimeZoneId(timeZoneId);
    }
  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    List<String> prerequisites = new ArrayList<>();

    // Interactive activities accept a non-predefined case. Only the two unattended activities
    // reject it.
    if ((activity == PrerequisitesActivity.RUN_UNATTENDED
            || activity == PrerequisitesActivity.SUBMIT_UNATTENDED)
        && !predefined) {
      prerequisites.add(iu.getString("UseCaseOperation.Prerequisites.SettingRequiredUnattended"));
    }

    return prerequisites;
  }

  @Override
  public Set<Feature> getRequiredFeatures() {
    Set<Feature> features = new HashSet<>();

    // Exactly one feature is required, chosen by predefined.
    if (predefined) {
      features.add(Feature.NUIX);
    } else {
      features.add(Feature.NUIX_WORKSTATION);
    }

    return features;
  }
}
