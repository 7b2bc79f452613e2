/*
 * Adds an evidence repository to the open Nuix case on a background worker thread, so
 * startTriggered returns as soon as the thread is started. The thread resolves parameters in the
 * source path and name prefix, then builds a parameter map for Processor.newEvidenceRepository
 * from the custodian mode, the naming mode, the optional prefix and, on Nuix 7.6.0 or later, the
 * time zone, charset and locale. Any failure sets executionState to ERROR and stores the
 * exception; only a successful call reaches trackFinished. Pause, resume and stop do nothing, and
 * no progress is tracked.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflow.core.execution.options.addevidencerepository.EvidenceNameMode;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.HashMap;
import java.util.Map;

import nuix.Processor;
import nuix.SimpleCase;

import org.joda.time.DateTimeZone;

public class AddEvidenceRepositoryOperationImplementation extends AddEvidenceRepositoryOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddEvidenceRepositoryOperation.class);

    @Override
    protected void startTriggered() throws Exception {
        // The worker overwrites the source and evidenceNamePrefix fields with their evaluated
        // values, so the unevaluated text is no longer kept on this object after a run.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();

                source = executionContext.evalParameters(source, this);
                evidenceNamePrefix = executionContext.evalParameters(evidenceNamePrefix, this);

                Processor processor;
                // A processor failure is recorded as a localized exception with ERROR state, and
                // the worker returns before any parameters are built.
                try {
                    final SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();
                } catch (final Exception e) {
                    LOGGER.error("Cannot create processor", e);
                    executionState = ExecutionState.ERROR;
                    this.exception = new Exception(iu.getString("AddEvidenceRepositoryOperation.Exception.CannotAccessNuixProcessor"));
                    return;
                }

                final Map<String, Object> parameters = new HashMap<>();
                // Custodian level -1 means no custodians, 1 assigns one per top-level file, and
                // CUSTODIAN_AT_LEVEL passes the configured level unchanged. Any other mode throws,
                // and the outer catch turns that into ERROR.
                if (custodianMode == CustodianMode.NO_CUSTODIANS) {
                    parameters.put("custodianLevel", -1);
                } else if (custodianMode == CustodianMode.CUSTODIAN_PER_FILE) {
                    parameters.put("custodianLevel", 1);
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.CustodianLevelOne"));
                } else if (custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL) {
                    parameters.put("custodianLevel", custodianLevel);
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.CustodianLevel", custodianLevel));
                } else {
                    throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedCustodianMode", custodianMode));
                }
                if (evidenceNameMode == EvidenceNameMode.FROM_CONTENT) {
                    parameters.put("evidenceContainerNaming", "content");
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeFromContent"));
                } else if (evidenceNameMode == EvidenceNameMode.NUMBERED) {
                    parameters.put("evidenceContainerNaming", "numbered");
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeNumbered"));
                } else {
                    throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedEvidenceNameMode", evidenceNameMode));
                }
                // When the prefix is not used, the key is still put with a null value rather than
                // left out of the map.
                if (evidenceNameUsePrefix) {
                    parameters.put("evidenceContainerNamingPrefix", evidenceNamePrefix);
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.NamingPrefix", evidenceNamePrefix));
                } else {
                    parameters.put("evidenceContainerNamingPrefix", null);
                }

                // If no data_timezone_id parameter is defined, evaluation returns the placeholder
                // text unchanged, and the existing timeZoneId is kept. For example, a value of
                // "Europe/Oslo" differs from the placeholder and is non-empty, so Joda parses it
                // and stores its canonical ID.
                String timezoneIdParameter = "{data_timezone_id}";
                String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter) && evaluatedTimezoneIdParameter.length() > 0) {
                    try {
                        final DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                        timeZoneId = dateTimeZone.getID();
                        LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                        addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SettingDataTimezoneFromParameter", "{data_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                    } catch (final Exception e) {
                        LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                        addWarning(iu.getFormattedString("AddEvidenceRepositoryOperation.Warning.ParameterValue", "{data_timezone_id}", evaluatedTimezoneIdParameter));
                    }
                }

                // Versions before 7.6.0 (for example 7.4.x, which compares as less) get a warning,
                // and timeZone, charset, language and countryCode are not passed at all.
                if (executionContext.nuixVersion.compareTo(new Version("7.6.0")) < 0) {
                    addWarning(iu.getString("AddEvidenceRepositoryOperation.Warning.EvidenceRepositoryTimeZone"));
                } else {
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceTimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                    parameters.put("timeZone", timeZoneId);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceEncoding", sourceEncoding));
                    parameters.put("charset", sourceEncoding);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleLanguage", sourceLanguageLocale));
                    parameters.put("language", sourceLanguageLocale);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleCountry", sourceLocalCountry));
                    parameters.put("countryCode", sourceLocalCountry);
                }

                // Only IllegalStateException is handled here. Any other exception from the call
                // falls through to the outer Throwable catch, which also sets ERROR.
                try {
                    processor.newEvidenceRepository(source, parameters);
                } catch (final IllegalStateException e) {
                    LOGGER.error("Cannot add evidence repository", e);
                    this.exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }
                trackFinished();
            } catch (final Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named after the operation so it can be identified in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Resume, pause and stop are no-ops, so a running repository import cannot be interrupted
     * through this operation.
     */
    @Override
    protected void resumeTriggered() {

    }

    @Override
    protected void pauseTriggered() {

    }

    @Override
    protected void stopTriggered() {

    }

    @Override
    public void updateState() {

    }

    /**
     * Always 0.0, because the processor's progress is never sampled.
     */
    @Override
    protected double getPercentageComplete() {
        return 0.0;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // When the normalized percentage is NaN the result is an empty string; otherwise, for
        // example, 0.5 prints as "50.00%".
        final double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        return result;
    }
}
