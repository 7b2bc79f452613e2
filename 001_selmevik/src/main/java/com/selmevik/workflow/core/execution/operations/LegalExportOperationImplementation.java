package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.WinDPAPIEncyptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.legalexport.ExportMode;
import com.selmevik.workflow.core.execution.options.legalexport.ExportScheme;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;
import com.selmevik.workflow.core.utils.relativity.mapping.Field;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.ItemEventInfo;
import nuix.LicenceException;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.profile.FileNamingStrategy;
import nuix.profile.ImagingProfile;
import nuix.profile.ProductionProfile;

import org.apache.commons.io.FilenameUtils;

/**
 * Keeps all per-run state in transient fields. startTriggered must run before exportItems or
 * queueLoadLoadfile, because it creates the worker list, the semaphore and the two counters, and
 * those methods use them without checking for null.
 */
public class LegalExportOperationImplementation extends LegalExportOperation implements RemoteWorkerBasedOperation
{
    /**
     * The logger is obtained for the parent class, so messages from this implementation appear
     * under the LegalExportOperation logger name.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalExportOperation.class);

    transient double maxPercentage = 0;
    private transient ExportProcessingJob exportProcessingJob;
    /**
     * Fraction of the current production set's in-scope items that come before the part being
     * exported, for example 0.5 when part 2 starts at item 100 of 200. getPercentageComplete
     * scales the job's progress by partSizePercentage and adds this offset.
     */
    private transient double partStartPercentage;
    /**
     * Fraction of the in-scope items that belong to the current part. startTriggered sets it to
     * 1.0 with a start of 0, so that an export which is not split maps the job's progress one to
     * one onto the set's progress.
     */
    private transient double partSizePercentage;
    /**
     * Number of the part currently being exported during a split export, counted from 1. It also
     * names the PartN folder, the consolidated loadfile_N.dat file and the part shown in the
     * progress text.
     */
    private transient int exportPart;
    /**
     * Part number of the load running on the loader thread, copied from the queued details so that
     * the progress text can show the load part separately from the export part.
     */
    private transient int loadPart;
    /**
     * Running total of failed items reported by finished jobs. Callers record it before
     * exportItems and subtract afterwards to get the failures for one part.
     */
    private transient long failedExportItemCount;
    /**
     * Items to tag with failedItemTagName, rebuilt for each production set. itemProcessed adds
     * items whose export failed, and the Relativity error positions are added after the loads
     * finish.
     */
    private transient Set<Item> failedItems;
    private transient Set<Item> itemsToUntag;
    /**
     * Number of items selected for the current production set after the scope query. It is the
     * denominator of the load share of progress, and a difference from itemsInProductionSet
     * triggers the partial export warning.
     */
    private transient long itemsInScopeCount;
    private transient long itemsInProductionSet;
    /**
     * Remote worker groups that were added to the export job, appended only by the workflow broker
     * loop in exportItems.
     */
    private transient List<AddedWorkers> addedWorkersList;
    /**
     * Maps each expected job stage name to its position in stageNames, and the map size is the
     * number of stages. getPercentageComplete looks up the job's current stage here to turn it
     * into a step of overall progress.
     */
    transient Map<String, Integer> stageNameToId;
    /**
     * Temporary JSON settings file written once per RELATIVITY production set, whose absolute path
     * is passed as one argument to every load of that set.
     */
    private transient File settingsFile;
    private transient String relativityUsername;
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityFolderId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient String relativityPatchInvalidEntries;
    /**
     * Highest progress count reported by the running load, reset to 0 when each load starts. The
     * total adds the items of earlier loads of the same set and feeds the load share of progress.
     */
    private transient int itemsLoadedIntoRelativity;
    private transient int totalItemsLoadedIntoRelativity;
    /**
     * Global positions in itemsInScope of items whose load reported an error. The set is kept
     * across the loads of one production set and rebuilt for each set.
     */
    private transient Set<Integer> relativityLoadItemIdsWithErrors;
    /**
     * Items of the current production set in export order, after the scope filter. Relativity
     * error positions index into this list when failed items are tagged.
     */
    private transient List<Item> itemsInScope;
    /**
     * Non-null only while a client process is running. The progress text shows the load stage only
     * then, and stopLoad and the loader thread use it to destroy the process.
     */
    private transient Process relativityLoadProcess;
    private transient Thread relativityLoadQueueThread;
    /**
     * Starts with zero permits, and the loader thread releases one after each load whether it
     * succeeded, failed or was interrupted. waitForRelativityLoad acquires one permit per queued
     * load.
     */
    private transient Semaphore relativityLoadsPending;
    /**
     * Counts the loads ever queued, while the completed counter is advanced only by
     * waitForRelativityLoad after each permit it acquires; the two counters are compared to know
     * when all loads are done.
     */
    private transient AtomicLong relativityLoadsQueued;
    private transient AtomicLong relativityLoadsCompleted;
    /**
     * FIFO of pending loads created on first use and kept afterwards. The single loader thread
     * takes from it, so load files are loaded in the order their parts finished exporting.
     */
    private transient BlockingQueue<RelativityLoadDetails> relativityLoadQueue;
    /**
     * Zero-based index of the production set being exported. getPercentageComplete adds it to the
     * set's own fraction and divides by the total, for example set 1 of 3 at 0.5 done gives 0.5.
     */
    private transient int exportProductionSetAt=0;
    private transient int exportProductionSetTotal=1;
    /**
     * Counts the production sets that finished with their loads waited on. In ANY_PRODUCTION_SET
     * mode a non-zero value lets later sets write into an export folder that is already non-empty.
     */
    private transient int exportedProductionSets=0;
    /**
     * Set once any load reports a fatal error line and not reset in this code; it selects the
     * wording of the final warning about items that could not be loaded.
     */
    private transient boolean relativityFatalErrorEncountered;
    /**
     * Remote workers still to be added to the current job, started from workflowBrokerWorkersCount
     * and reduced as each group of workers joins.
     */
    private transient int workersPendingCount;
    /**
     * Remembers whether the job was last seen paused, so that updateState adds the pause and
     * resume notices once per transition rather than on every poll.
     */
    private transient boolean isPaused;
    //Configuration profile related variables
    private transient boolean isProductionProfileExportOptionsUsed;
    /**
     * Set from the production profile for each production set: whether the profile exports output
     * itself, whether its file naming map has a NATIVE entry, and which export type it uses.
     */
    private transient boolean isProductionProfileExportingNative;
    private transient String productionProfileExportType;
    /**
     * Threads that drain the client's standard output and standard error streams during a load,
     * created again for each load.
     */
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;

    /**
     * Returns the live list of the current production set, or a fresh empty list that is not
     * stored when no set has been selected yet.
     */
    public List<Item> getItemsInScope() {
        if (itemsInScope != null) {
            return itemsInScope;
        }

        return new ArrayList<>();
    }

    /**
     * Exports one batch of items from productionSet into exportFolder and returns after the Nuix
     * job has ended. With a non-null consolidateToFolder, the part folder is merged into that
     * folder and its load file is renamed loadfile_<part>.dat there. For RELATIVITY the resulting
     * load file is then queued for loading, and the failed count of the job is added to
     * failedExportItemCount.
     */
    private void exportItems(String exportFolder, String consolidateToFolder, ProductionSet productionSet, List<Item> items) throws IOException, InterruptedException {
        String effectiveLegalExportType = legalExportType.toNuixString();
        String effectiveLegalExportName = legalExportType.toString();

        // A RELATIVITY export produces a Concordance export, and the loadfile.dat it writes is
        // what queueLoadLoadfile later hands to the client.
        if(legalExportType.equals(LegalExportType.RELATIVITY)) {
            effectiveLegalExportType = LegalExportType.CONCORDANCE.toNuixString();
            effectiveLegalExportName = LegalExportType.CONCORDANCE.toString();
        }

        // A new exporter is created on every call, so products, load file and parallel settings
        // are configured again for each part.
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
        ConfigurationParser configurationParser = new ConfigurationParser();
        // Records the stages expected for the chosen products in the order they are added here.
        // The position of each stage becomes its progress step, so the order of these add calls
        // directly affects the reported percentage.
        List<String> stageNames = new ArrayList<>();
        stageNames.add("work_queue");
        Map<String, Object> numberingOptions;

        // If the numbering options cannot be read, an empty map is used. All three scheme flags
        // then stay false and no naming scheme is checked or replaced below.
        try {
            numberingOptions = productionSet.getNumberingOptions();
        } catch(Exception e) {
            numberingOptions = new HashMap<>();
            addWarning(iu.getString("LegalExportOperation.Warning.CouldNotDetectProductionSetNumberingOptions"));
            LOGGER.error("Could not detect Production Set numbering options", e);
        }

        boolean numberingSchemeDocumentIdBased = false;
        boolean numberingSchemePageBased = false;
        boolean numberingSchemeFolderBased = false;
        LOGGER.info("Production " + productionSet.getName() + " numbering options:");

        // Only the presence of a key sets a flag; the value is just logged. If several keys are
        // present, the document id branch below wins.
        for (String numberingOptionName : numberingOptions.keySet()) {
            LOGGER.info("# " + numberingOptionName + ": " + numberingOptions.get(numberingOptionName));

            switch (numberingOptionName) {
                case "documentId":
                    numberingSchemeDocumentIdBased = true;
                    break;
                case "page":
                    numberingSchemePageBased = true;
                    break;
                case "folder":
                    numberingSchemeFolderBased = true;
                    break;
            }

        }

        // Lists the naming schemes accepted for each product under the detected numbering,
        // together with the default that replaces an unaccepted one.
        Set<String> allowedNamingSchemes = new HashSet<>();
        String defaultNamingScheme = "";

        if(numberingSchemeDocumentIdBased) {
            LOGGER.info("Setting document_id product naming restrictions");
            allowedNamingSchemes.add("document_id");
            allowedNamingSchemes.add("document_id_with_page");
            allowedNamingSchemes.add("guid");
            allowedNamingSchemes.add("md5");
            allowedNamingSchemes.add("item_name");
            allowedNamingSchemes.add("item_name_with_path");
            defaultNamingScheme = "document_id";
        } else if(numberingSchemePageBased || numberingSchemeFolderBased) {
            LOGGER.info("Setting page product naming restrictions");
            allowedNamingSchemes.add("page_only");
            allowedNamingSchemes.add("full");
            allowedNamingSchemes.add("full_with_periods");
            allowedNamingSchemes.add("item_name");
            allowedNamingSchemes.add("item_name_with_path");
            allowedNamingSchemes.add("guid");
            allowedNamingSchemes.add("md5");
            // Folder-based numbering defaults to full_with_periods and page-based numbering
            // defaults to full. The products below only check the scheme for document id or page
            // numbering, so with folder numbering alone the configured scheme passes through
            // unchanged.
            if(numberingSchemeFolderBased){
                defaultNamingScheme = "full_with_periods";
            }else{
                defaultNamingScheme = "full";
            }

        }

        // The stored native file naming strategy is read from the user preferences, with "x" when
        // it is absent, and is only written to the debug log.
        String nodePath = "com/nuix/investigator/export/legal/Concordance";
        Preferences node = Preferences.userRoot().node(nodePath);
        String namingStrategy = node.get("nativeFileNamingStrategy", "x");
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("Strategy before export: " + namingStrategy);
        }

        // When the production profile does not export output itself, every product, the stage list
        // and the load file are configured here from the configuration parser and the operation's
        // file type flags.
        if(!isProductionProfileExportOptionsUsed) {
            // Export options from profiles are not being used, so the products are configured here

            if(exportFileTypeNative) {
                // Properties come from the configuration for the effective export name and product
                // key. The naming entry is checked against the numbering restrictions before the
                // product is added.
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "native");
                String namingScheme = (String) productOptions.get("naming");
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Strategy actual: " + namingScheme);
                }
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    // For example, with page numbering and a configured scheme of document_id,
                    // which is not in the page set, the product's naming becomes full. A warning
                    // is added only when {wfn_use_configuration_profile} evaluates to true, and a
                    // ParameterException skips the warning but still applies the default.
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedNativeNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}

                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                if(mailTypeEnabled){
                    productOptions.put("mailFormat", mailType.toNuixString());
                    LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat", mailType.toString()));
                }
                if(exportSchemeEnabled){
                    // includeAttachments is true only for LEAVE_ATTACHMENTS_ON_EMAILS; every other
                    // export scheme stores false.
                    productOptions.put("includeAttachments", exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
                    LOGGER.info("Export scheme: " + exportScheme.name());
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme", exportScheme.toString()));
                }
                batchExporter.addProduct("native", productOptions);
                // The stage names added for each product are the job stages that
                // getPercentageComplete expects to see while that product is produced.
                stageNames.add("native");
                stageNames.add("stored_email_fixup");
            }

            if(exportFileTypePdf) {
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "pdf");
                String namingScheme = (String) productOptions.get("naming");
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedPDFNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}
                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                batchExporter.addProduct("pdf", productOptions);
                // The stamping stage is added for both PDF and image products. When both are
                // enabled the name appears twice, and the map built below keeps the later
                // position.
                stageNames.add("stamping");
                stageNames.add("pdf");
            }

            // These stages are recorded whatever products are chosen, in their fixed place between
            // the PDF and the thumbnail stages.
            stageNames.add("numbering");
            stageNames.add("binary_store");
            stageNames.add("print_store");

            if(exportFileTypeThumbnail) {
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "thumbnail");
                String namingScheme = (String) productOptions.get("naming");
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedThumbnailNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}

                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                batchExporter.addProduct("thumbnail", productOptions);
                stageNames.add("thumbnails");
            }

            stageNames.add("markup");

            if(exportFileTypeText) {
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "text");
                String namingScheme = (String) productOptions.get("naming");
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedTextNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}

                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                batchExporter.addProduct("text", productOptions);
                stageNames.add("text");
            }

            if(exportFileTypeImage) {
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "image");
                String namingScheme = (String) productOptions.get("naming");
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedImageNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}

                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                // The product is registered under the key tiff, while its properties come from the
                // image entry of the configuration.
                batchExporter.addProduct("tiff", productOptions);
                stageNames.add("stamping");
                stageNames.add("image");
            }

            stageNames.add("file_naming");
            stageNames.add("set_file_times");
            stageNames.add("digest");

            if(exportFileTypeXhtmlReport) {
                Map<String, Object> productOptions = configurationParser.getExportProductProperties(effectiveLegalExportName, "xhtmlItem");
                String namingScheme = (String) productOptions.get("naming");
                if(numberingSchemeDocumentIdBased || numberingSchemePageBased) {
                    if (!allowedNamingSchemes.contains(namingScheme)) {
                        try {
                            if (executionContext.evalParameters("{wfn_use_configuration_profile}", this).equalsIgnoreCase("true")) {
                                addWarning(iu.getFormattedString("LegalExportOperation.Warning.ProfileSpecifiedXHTMLNamingScheme", namingScheme, productionSetName, defaultNamingScheme));
                            }
                        } catch (ParameterException e) {}

                        productOptions.put("naming", defaultNamingScheme);
                    } else {
                        productOptions.put("naming", namingScheme);
                    }
                }
                batchExporter.addProduct("xhtml_report", productOptions);
                stageNames.add("xhtml_reports");
            }

            // The thumbnail report stage is recorded separately from the thumbnails stage, after
            // the XHTML report stage.
            if(exportFileTypeThumbnail) {
                stageNames.add("thumbnail_report");
            }

            stageNames.add("load_files");

            // Map each stage name to its position, used to compute the progress
            stageNameToId = new HashMap<>();
            int id = 0;

            for (String stageName : stageNames) {
                stageNameToId.put(stageName, id);
                id++;
            }

            //LoadFile:
            Map<String, Object> loadFileOptions = new HashMap<>();
            // If the named metadata profile cannot be found, a warning is added and the default
            // profile is passed by name, a String, instead of as a profile object.
            MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);

            if (mp != null) {
                loadFileOptions.put("metadataProfile", mp);
            } else {
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.MetadataProfile", metadataProfile));
                loadFileOptions.put("metadataProfile", NuixUtils.getDefaultMetadataProfileName());
            }

            // check if Ringtail settings exists and put the settings in our load file options dict
            if (legalExportType.equals(LegalExportType.RINGTAIL)) {
                Map<String, Object> ringtailExportSettings = configurationParser.getRingtailExportSettings();

                // A version of L2005 in the Ringtail settings is rewritten to 2005 before the
                // settings are merged into the load file options.
                if (ringtailExportSettings.get("version").equals("L2005")) {
                    ringtailExportSettings.put("version", "2005");
                }

                // log the ringtail settings
                for (String propertyName : ringtailExportSettings.keySet()) {
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Ringtail property " + propertyName + ":\t" + ringtailExportSettings.get(propertyName) + "\t(" + ringtailExportSettings.get(propertyName).getClass().toString() + ")");
                    }
                }

                loadFileOptions.putAll(ringtailExportSettings);

                // The mapping file is passed only when the configured path is not blank after
                // trimming.
                if (metadataMappingFile.trim().length() > 0) {
                    loadFileOptions.put("mappingLocation", metadataMappingFile);
                }
            }

            // The load file uses the effective export type, so a RELATIVITY export writes a
            // Concordance load file.
            batchExporter.addLoadFile(effectiveLegalExportType, loadFileOptions);

        } else {
            // In this branch the production profile defines the products and the load file. The
            // operation's file type flags are not applied, and the stage map is not rebuilt.
            addExecutionLog(iu.getString("LegalExportOperation.Log.UsedProductionProfileExportOptions"));

            if (exportFileTypeNative || exportFileTypePdf || exportFileTypeText ||
                    exportFileTypeImage || exportFileTypeXhtmlReport || exportFileTypeThumbnail) {
                addWarning(iu.getString("LegalExportOperation.Warning.ProductionProfileExportOptionsTakePrecedenceOverSelectedOperationFiletypes"));
            }

            // In case native is indeed being exported and mail or export options is used
            // the naming scheme parsed from the production profile will be overridden.
            // the mailTypeEnabled and exportSchemeEnabled should only be used in this case.
            if ((mailTypeEnabled || exportSchemeEnabled) && isProductionProfileExportingNative &&
                    productionProfile != null && productionProfile.length() > 0) {

                ProductionProfile profile = NuixUtils.getProductionProfile(executionContext.nuixCase, executionContext.nuixUtilities, productionProfile);

                if (profile != null) {
                    Map<String, Object> productOptions = new HashMap<>();
                    // The subfolder, naming type and suffix are copied from the profile's NATIVE
                    // naming strategy, so the added native product keeps the profile's file layout
                    // while taking the mail and attachment options.
                    productOptions.put("path" , ((FileNamingStrategy) profile.getFileNamingMap().get("NATIVE")).getSubFolder());
                    productOptions.put("naming", configurationParser.getNamingStrategyFromType(((FileNamingStrategy) profile.getFileNamingMap().get("NATIVE")).getNamingType()));
                    productOptions.put("suffix", ((FileNamingStrategy) profile.getFileNamingMap().get("NATIVE")).getFileNameSuffix());

                    if(mailTypeEnabled){
                        productOptions.put("mailFormat", mailType.toNuixString());
                        LOGGER.info("Converting mail, contacts, calendars to: " + mailType.name());
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MailFormat", mailType.toString()));
                    }
                    if(exportSchemeEnabled){
                        productOptions.put("includeAttachments", exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
                        LOGGER.info("Export scheme: " + exportScheme.name());
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportScheme", exportScheme.toString()));
                    }

                    batchExporter.addProduct("native", productOptions);
                }
            }

            //LoadFile:
            if (legalExportType == LegalExportType.RELATIVITY && !productionProfileExportType.equals(LegalExportType.RELATIVITY.name()) &&
                    !productionProfileExportType.equals(LegalExportType.CONCORDANCE.name())) {
                throw new IllegalArgumentException(
                        iu.getFormattedString("LegalExportOperation.Exception.ExportType",
                                legalExportType, LegalExportType.RELATIVITY, LegalExportType.CONCORDANCE));
            }
        }

        // Setting the parallel processing settings from the configuration
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

        //Here we check against workflow-defined evaluated parameters which means we are allowed to override the
        //local worker count and memory allocation
        if (executionContext.workflowParallelSettings){
            LOGGER.info("Setting workflow-defined parallel settings");
            Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();
            // A local worker count of zero turns local workers off, adds a warning and still sets
            // workerCount to 1 in the settings.
            if(executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                parallelSettings.put("workerCount", 1);
            }
            else{
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                //Cap the local worker count to what the licence allows
                parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
            }
            try {
                // The worker temp folder is created before it is handed to the exporter. Any
                // failure is rethrown as an IOException, which ends this export call.
                Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
            } catch(Throwable t) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder"), t);
            }

            parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
            parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
            // The workflow broker address is set only when a positive number of broker workers was
            // requested.
            if(executionContext.workflowBrokerWorkersCount > 0)
                parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);

            try {
                batchExporter.setParallelProcessingSettings(parallelSettings);
            } catch(Throwable t) {
                throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        }
        // If no worker overrides are provided anywhere we need to make sure the selected profile has sensible ones
        else{
            //Here we check if we might be trying to run an operation with a profile configured only to use remote workers
            //while we wouldn't be using remote workers
            if(Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)){
                addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                executionContext.workflowBrokerWorkersCount = 10;
                executionContext.workflowParallelSettings = true;
            }
        }

        // Since Nuix might just provide us with a default profile or a user-provided one, we will make sure to display the logs
        // for what parallel settings are we using
        Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
        if(runLocalWorkers== null) {
            batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
            batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }
        if (Boolean.TRUE.equals(runLocalWorkers)){
            // The logged local worker count is capped by the licence, for example 6 configured
            // with a licence of 4 logs 4; the stored setting itself is not changed here.
            Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
            if( configurationWorkerCount != null){
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers",Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount )));
            }

            Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
            // A nuix.worker.tmpdir system property replaces any worker temp folder from the
            // profile or the workflow.
            String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
            if(commandLineWorkerTemp != null) {
                LOGGER.warn("Setting worker temp from command line");
                batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
                workerTemp = commandLineWorkerTemp;
            }

            if(workerTemp != null) {
                addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp",workerTemp));
            } else {
                addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
            }
        }
        //But if we have a job remote broker provided we will add a line in the logs
        if(executionContext.jobBrokerIp!=null) {
            addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
            batchExporter.getParallelProcessingSettings().put("workerBrokerAddress",executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
        }

        // Production set section
        //ImagingProfile:
        if (imagingProfile != null && imagingProfile.length() > 0) {
            ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);

            if (imagingProfileObject != null) {
                productionSet.setImagingProfileObject(imagingProfileObject);
            } else {
                LOGGER.warn("Cannot use imaging profile. Does not exist on system");
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
            }
        }

        // A production profile that cannot be applied is reported as a warning, and the export
        // continues with the set's own settings.
        if (productionProfile != null && productionProfile.length() > 0) {
            try {
                productionSet.setProductionProfile(productionProfile);
                productionSet.setProductionSettingsSource("PRODUCTION_PROFILE");
            } catch (Exception e) {
                LOGGER.warn("Cannot use production profile.", e);
                addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile", e.getLocalizedMessage()));
            }
        }

        // Every item event of the job goes to itemProcessed, which logs the stage, counts failures
        // and collects failed items for tagging.
        batchExporter.whenItemEventOccurs(this::itemProcessed);

        // An empty production set starts no job, so exportProcessingJob keeps its previous value
        // and only a warning is added.
        if (productionSet.getItems().size() > 0) {
            // A stop requested while the exporter was being configured ends the call before any
            // job is started.
            if (stopRequested) {
                trackStopped();
                return;
            }

            // The production set modes export through the set itself. The other modes export the
            // item list with the set's numbering, so the set must be frozen first.
            if (exportMode == ExportMode.PRODUCTION_SET || exportMode == ExportMode.ANY_PRODUCTION_SET) {

                exportProcessingJob = batchExporter.exportItemsAsync(productionSet, items);

            } else {
                if (!productionSet.isFrozen()) {
                    productionSet.freeze();
                }

                // Numbering options
                batchExporter.setNumberingOptions(productionSet.getNumberingOptions());

                // Traversal options
                Map<String, Object> traversalOptions = new HashMap<>();
                // No reordering is requested, so the exported order follows the items list, which
                // keeps production set order.
                traversalOptions.put("sortOrder", "none");

                if (imagingProfile != null && imagingProfile.length() > 0) {
                    ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, imagingProfile);

                    if (imagingProfileObject != null) {
                        batchExporter.setImagingProfileObject(imagingProfileObject);
                    } else {
                        LOGGER.warn("Cannot use imaging profile. Does not exist on system");
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseImagingProfile", iu.getFormattedString("General.Warning.ProfileNotExist", imagingProfile)));
                    }
                }

                if (productionProfile != null && productionProfile.length() > 0) {
                    try {
                        batchExporter.setProductionProfile(productionProfile);
                    } catch (Exception e) {
                        LOGGER.warn("Cannot use production profile.", e);
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotUseProductionProfile", e.getLocalizedMessage()));
                    }
                }

                // PRODUCTION_SET_ITEMS exports only the listed items, and
                // PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS expands them; any other mode
                // leaves the traversal strategy unset.
                if (exportMode == ExportMode.PRODUCTION_SET_ITEMS) {
                    traversalOptions.put("strategy", "items");
                } else if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS) {
                    traversalOptions.put("strategy", "top_level_items_and_descendants");
                }

                batchExporter.setTraversalOptions(traversalOptions);

                exportProcessingJob = batchExporter.exportItemsAsync(items);
            }


                // The job GUID without dashes is only written to the log.
                String processingJobGuid = exportProcessingJob.getJobGuid().replace("-","");
                LOGGER.info("Processing Job Guid: " + processingJobGuid);

                // While the job runs, broker workers are requested until the requested number has
                // joined, the job ends, or a stop is requested.
                if (executionContext.workflowParallelSettings){
                    workersPendingCount = executionContext.workflowBrokerWorkersCount;
                    int failedAttemptsToAddWorkers = 0;
                    while (true) {
                        try {
                            // Any of the four conditions failing breaks the loop: no job, a
                            // finished job, a requested stop, or no workers pending.
                            if (exportProcessingJob != null && !exportProcessingJob.hasFinished() && !stopRequested && workersPendingCount > 0) {

                                LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                                // The full pending count is asked for each time, and only the
                                // count actually added is subtracted. For example, 8 requested
                                // with 3 added leaves 5 for the next attempt.
                                AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
                                LOGGER.info("Added " + addedWorkers.getCount() + " workers on " + addedWorkers.getAddress());
                                int workersAddedCount = addedWorkers.getCount();

                                if (workersAddedCount > 0) {
                                    InetAddress workersAddress = addedWorkers.getAddress();
                                    if (workersAddress != null) {
                                        LOGGER.info("Added " + workersAddedCount + " workers on " + addedWorkers.getAddress());
                                        addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", workersAddedCount, addedWorkers.getAddress().toString()));
                                    }
                                    addedWorkersList.add(addedWorkers);
                                    workersPendingCount-=addedWorkers.getCount();
                                } else {
                                    failedAttemptsToAddWorkers++;
                                    // The warning is added once, on exactly the tenth attempt that
                                    // added no workers. With 8 requested and 3 joined, the count
                                    // rendered is only 3.
                                    if (failedAttemptsToAddWorkers == 10) {
                                        int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                        String countAvailableRendering;
                                        if(countAvailable == 0){
                                            countAvailableRendering = "none";
                                        }
                                        else if(countAvailable == 1){
                                            countAvailableRendering = "only 1";
                                        }
                                        else{
                                            countAvailableRendering = "only " + countAvailable;
                                        }
                                        addWarning(iu.getFormattedString("General.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                                    }
                                }
                                LOGGER.info(workersPendingCount + " remote workers remain to be added");
                                // The loop waits only while workers are still pending, for one
                                // second after each of the first 60 failed attempts and for one
                                // minute afterwards.
                                if(workersPendingCount>0){
                                    if(failedAttemptsToAddWorkers<60){
                                        //Wait one second for the first 60 failed attempts, then one minute
                                        Thread.sleep(1000);
                                    }
                                    else{
                                        Thread.sleep(60000);
                                    }
                                }
                            } else {
                                break;
                            }
                        } catch (LicenceException e) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException ex) {
                                LOGGER.error("Unexpected error", ex);
                            }
                        } catch (Exception e) {
                            if (!ExceptionUtils.isCausedByInterrupt(e)) {
                                LOGGER.warn("Cannot add remote workers", e);
                                Thread.sleep(5000);
                            }
                        }
                    }
                    // The final warning reports how many of the requested workers joined. For
                    // example, 8 requested with 3 joined renders only 3 were, and none joined
                    // renders none were.
                    if (!stopRequested && workersPendingCount>0){
                        int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                        String countAvailableRendering;
                        if(countAvailable == 0){
                            countAvailableRendering = "none were";
                        }
                        else if(countAvailable == 1){
                            countAvailableRendering = "only 1 was";
                        }
                        else{
                            countAvailableRendering = "only " + countAvailable  + " were";
                        }
                        addWarning(iu.getFormattedString("General.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                    }
                }

                // With a job broker, groups of up to 16 workers are requested for as long as the
                // job runs, with no target count. The loop ends only when the job finishes, a stop
                // is requested, or the thread is interrupted.
                if (executionContext.jobBrokerIp != null) {
                    while (true) {
                        try {
                            if (exportProcessingJob == null || exportProcessingJob.hasFinished() || stopRequested)
                                break;

                            // Raising InterruptedException here is caught by the catch below,
                            // which logs it and rethrows it, ending exportItems.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
                            }
                            AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                            InetAddress addedWorkersAddress = addedWorkers.getAddress();
                            int addedWorkersCount = addedWorkers.getCount();
                            if(addedWorkersCount>0){
                                workersPendingCount -= addedWorkersCount;
                                if(addedWorkersAddress!=null) {
                                    addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",
                                            addedWorkersCount, addedWorkersAddress.toString()));
                                }
                                // A successful request resets the retry delay. An empty result or
                                // an error increases it before sleeping, so the requests slow down
                                // while the broker has no workers to give.
                                resetCurrentWorkerDelay();
                            } else {
                                increaseCurrentWorkerDelay();
                                Thread.sleep(currentRemoteWorkerDelay);
                            }
                        } catch(LicenceException e) {
                            Thread.sleep(currentRemoteWorkerDelay);
                            increaseCurrentWorkerDelay();
                        } catch(InterruptedException e) {
                            LOGGER.info("Interrupted ", e);
                            throw e;
                        } catch(Exception e) {
                            if(!ExceptionUtils.isCausedByInterrupt(e)) {
                                LOGGER.warn("Cannot add remote workers", e);
                                increaseCurrentWorkerDelay();
                                Thread.sleep(currentRemoteWorkerDelay);
                            }
                        }
                    }
                }

            // Blocks until the job ends, so the consolidation and queued load below see the
            // complete export.
            NuixUtils.waitForProcessingJobToComplete(exportProcessingJob);

            // A stop during the export also stops any Relativity load that is running, and nothing
            // is consolidated or queued.
            if (executionState == ExecutionState.STOPPING) {
                stopLoad();
                trackStopped();
            } else {
                try {
                    Path loadfilePath;

                    // The part's files are moved into the main export folder with the part number
                    // added to their names. The load file to queue is therefore
                    // loadfile_<part>.dat in the main folder, not loadfile.dat in the part folder.
                    if (consolidateToFolder != null) {
                        LOGGER.info("Consolidating part " + exportPart);
                        Path partialExportPath = Paths.get(exportFolder);
                        Path mainExportPath = Paths.get(consolidateToFolder);
                        consolidateExportPart(mainExportPath, partialExportPath, exportPart);
                        loadfilePath = mainExportPath.resolve("loadfile_" + exportPart + ".dat");
                    } else {
                        loadfilePath = Paths.get(exportFolder, "loadfile.dat");
                    }

                    // Loading is only queued here, so the next part can start exporting while the
                    // loader thread works on this one.
                    if(legalExportType.equals(LegalExportType.RELATIVITY)) {
                        queueLoadLoadfile(loadfilePath.toAbsolutePath().toString(), exportPart, items.size());
                    }

                    // In this mode the job traverses descendants, so its total item count can
                    // differ from the number of items passed in, and that count is logged.
                    if (exportMode == ExportMode.PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS)
                    {
                        addExecutionLog(iu.getNumeralString("LegalExportOperation.Log.TraversedCount", exportProcessingJob.getTotalItemCount()));
                    }
                } catch (Exception e) {
                    LOGGER.warn("Cannot finalize export part", e);
                    addWarning(FormattingUtils.getExceptionPrintableMessage(e));
                }
            }
        }
        else
        {
            addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction", productionSetName));
            LOGGER.warn("No items were found in production " + productionSetName);
        }

        // The job's failed count is added to the running total. Any exception while reading it is
        // only logged, so the total then stays unchanged for this call.
        try {
            failedExportItemCount += exportProcessingJob.getFailedItemCount();
        } catch (Exception e) {
            LOGGER.warn("Cannot get job failed items", e);
        }
    }

    /**
     * Adds one load to the queue and makes sure a loader thread is running. It runs on the
     * operation thread after each exported part.
     */
    private void queueLoadLoadfile(String loadfilePath, int exportPart, int itemsCount){
        //If queue does not exist yet - create it
        if (relativityLoadQueue == null)
        {
            LOGGER.info("Queuing first load");
            relativityLoadQueue = new LinkedBlockingQueue<>();
        }

        LOGGER.info("Queuing load " + exportPart + " with " + itemsCount + " items from " + loadfilePath);

        RelativityLoadDetails relativityLoadDetails = new RelativityLoadDetails(loadfilePath, exportPart, itemsCount);

        // The queued counter is what waitForRelativityLoad compares with its completed counter to
        // know how many permits to wait for.
        relativityLoadsQueued.incrementAndGet();
        relativityLoadQueue.add(relativityLoadDetails);

        LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());

        // A loader thread is started only when none is recorded. waitForRelativityLoad clears the
        // field, so each production set gets a new thread.
        if(relativityLoadQueueThread == null) {
            relativityLoadQueueThread = new Thread(this::relativityLoad);
            relativityLoadQueueThread.setName("Selmevik - Operation " + getName() + " - Relativity Load Queue");
            relativityLoadQueueThread.start();
        }
    }

    /**
     * Loader thread body: it takes queued loads one at a time and runs each through loadLoadfile.
     * It returns when interrupted while waiting on the queue, which is how waitForRelativityLoad
     * ends it, or when interrupted during a load.
     */
    private void relativityLoad(){
        // Offset of the current load within itemsInScope. It starts at 0 in each new thread, and
        // so for each production set; for example, after a first part of 103 items the second load
        // starts at 103.
        int previousTotalItemsLoadedIntoRelativity = 0;
        while (true)
        {
            RelativityLoadDetails relativityLoadDetails;
            try {
                // This call blocks until a load is queued. An interrupt while waiting is the
                // normal end of the thread once all loads have completed.
                relativityLoadDetails = relativityLoadQueue.take();
            } catch(InterruptedException e){
                LOGGER.info("Received interrupt while waiting for queue");
                return;
            }

            loadPart = relativityLoadDetails.exportPart;
            String loadfilePath = relativityLoadDetails.loadfilePath;
            LOGGER.info("Starting loading part " + loadPart + " to Relativity");

            try {
                // The size of the error set is taken before and after the load, so that only the
                // positions added by this load are reported for the part.
                long beforeLoadItemsFailedCount = 0;
                if(relativityLoadItemIdsWithErrors!=null) {
                    beforeLoadItemsFailedCount = relativityLoadItemIdsWithErrors.size();
                }

                loadLoadfile(loadfilePath, previousTotalItemsLoadedIntoRelativity, relativityLoadDetails.itemsCount);

                long afterLoadItemsFailedCount = 0;
                if(relativityLoadItemIdsWithErrors!=null) {
                    afterLoadItemsFailedCount = relativityLoadItemIdsWithErrors.size() - beforeLoadItemsFailedCount;
                }

                // The partial load warning is only added for numbered parts, loadPart above 0; the
                // whole-set warning comes later from the operation thread.
                if (afterLoadItemsFailedCount > 0 && loadPart > 0) {
                    if (exportConsolidateSplits) {
                        addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoadedErrorReport", afterLoadItemsFailedCount, loadPart));
                    }
                    else {
                        addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.CouldNotBeFullyLoaded", afterLoadItemsFailedCount, loadPart));
                    }
                }

                // The offset advances by the number of items that were queued, not by the progress
                // the client reported, so positions in the next part stay aligned with
                // itemsInScope.
                previousTotalItemsLoadedIntoRelativity += relativityLoadDetails.itemsCount;
            } catch(InterruptedException e) {
                LOGGER.info("Received interrupt while waiting for load to complete");
                LOGGER.info("Attempting to destroy load process");
                Process loadProcess = relativityLoadProcess.destroyForcibly();
                LOGGER.info("Waiting for load process to be destroyed");
                try {
                    int returnCode = loadProcess.waitFor();
                    LOGGER.info("Load process destroyed with code " + returnCode);
                } catch (InterruptedException e1) {
                    LOGGER.error("Cannot wait for load process to be destroyed", e1);
                }
                return;
            } catch(Exception e) {
                LOGGER.error("Cannot load to Relativity", e);
                if(executionState!=ExecutionState.STOPPED) {
                    addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalError",
                            ExceptionUtils.getExceptionPrintableMessage(e)));
                }
            } finally {
                // Release even in case of interruption or errors
                relativityLoadsPending.release();
            }
            LOGGER.info("Finished loading part " + loadPart + " to Relativity");
        }
    }

    /**
     * Blocks the operation thread until every queued load has finished, then shuts down the loader
     * thread.
     */
    private void waitForRelativityLoad(){
        if(relativityLoadQueueThread != null) {
            LOGGER.info("Waiting for Relativity load thread to complete, queue size: " + relativityLoadQueue.size());
            try {
                // Acquires one permit per load still outstanding. For example, with 3 queued and 1
                // already counted, it waits for two more releases before it stops waiting.
                while (relativityLoadsCompleted.get() < relativityLoadsQueued.get())
                {
                    LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
                    LOGGER.info("Waiting for a load to complete");
                    relativityLoadsPending.acquire();
                    LOGGER.info("Finished waiting for load to complete");
                    relativityLoadsCompleted.incrementAndGet();
                }
            } catch(InterruptedException e) {
                LOGGER.warn("Interrupted while waiting for Relativity upload to complete");
            }
            LOGGER.info("Load queue: " + relativityLoadQueue.size() + ", Total queued: " + relativityLoadsQueued.get() + ", Total completed: " + relativityLoadsCompleted.get());
            LOGGER.info("Loads completed, interrupting Relativity load thread");
            // After the last load the loader thread is blocked on the empty queue, and this
            // interrupt makes it return.
            relativityLoadQueueThread.interrupt();
            try {
                relativityLoadQueueThread.join();
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for Relativity load thread to complete", e);
            }
        }
        // The field is cleared, so the next queued load starts a new loader thread with its offset
        // back at 0.
        relativityLoadQueueThread = null;
    }

    /**
     * Interrupts the loader thread and forcibly destroys any running client process, then waits
     * for the thread to end; if the thread is already dead, nothing is changed.
     */
    private void stopLoad(){
        if(relativityLoadQueueThread != null){
            LOGGER.info("Stopping Relativity load");

            if(relativityLoadQueueThread.isAlive()){
                LOGGER.info("Relativity Load thread is alive, interrupting");
                relativityLoadQueueThread.interrupt();

                if(relativityLoadProcess != null) {
                    LOGGER.info("Attempting to destroy Relativity load process");
                    try {
                        relativityLoadProcess.destroyForcibly();
                    } catch (Exception e){
                        LOGGER.error("Cannot destroy Relativity load process", e);
                    }
                }

                LOGGER.info("Waiting for Relativity load thread to complete");

                try {
                    relativityLoadQueueThread.join();
                    relativityLoadQueueThread = null;
                    LOGGER.info("Relativity load thread completed");
                } catch (InterruptedException e) {
                    LOGGER.error("Cannot wait for Relativity Load thread to complete", e);
                }
            }
            else {
                LOGGER.info("Relativity Load thread is already stopped");
            }
        }
    }

    /**
     * Parses the client's standard output line by line until the stream ends, while the loader
     * thread waits for the process. It updates load progress, records the itemsInScope positions
     * of failed lines, turns fatal errors and unmapped fields into warnings, and logs the transfer
     * mode.
     */
    private void readOutputStream(BufferedReader standardInputReader, int previousTotalItemsLoadedIntoRelativity, int itemsCount) throws IOException {
        String line;
        boolean fatalErrorEncountered = false;
        int lastObservedProgress = 0;
        String notMapped = "[NOT MAPPED";
        String ignoreNotMapped = "Source field [parent folder identifier]";
        // The three patterns capture the progress count, the load file line number of a failed
        // record, and the name of the transfer client chosen by the client.
        Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
        Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
        Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
        boolean transferModePatternPrinted = false;

        while ((line = standardInputReader.readLine()) != null)
        {
            LOGGER.info(line);

            Matcher progressMatcher = progressPattern.matcher(line);
            if(progressMatcher.find()) {
                try {
                    // For example, a line containing [Progress Info: 57 sets the last observed
                    // progress to 57. With an offset of 100 the total loaded becomes 157, unless
                    // an earlier line of this load reported more.
                    lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
                    itemsLoadedIntoRelativity = Math.max(itemsLoadedIntoRelativity, Integer.parseInt(progressMatcher.group(1)));
                    totalItemsLoadedIntoRelativity = previousTotalItemsLoadedIntoRelativity + itemsLoadedIntoRelativity;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Progress: " + lastObservedProgress + ", Max: " + itemsLoadedIntoRelativity + ", Total: " + totalItemsLoadedIntoRelativity);
                    }
                } catch (Exception e){
                    LOGGER.warn("Cannot extract progress from line", e);
                }
            }

            Matcher errorMatcher = errorLinePattern.matcher(line);
            if(errorMatcher.find()){
                try {
                    // Load file lines are counted from 1 and positions from 0. For example, error:
                    // line: 5 with an offset of 200 records position 204.
                    int lineId = Integer.parseInt(errorMatcher.group(1));
                    if(relativityLoadItemIdsWithErrors == null){
                        relativityLoadItemIdsWithErrors = new HashSet<>();
                    }
                    int itemId = previousTotalItemsLoadedIntoRelativity + (lineId -1);
                    relativityLoadItemIdsWithErrors.add(itemId);
                    LOGGER.info("Detected error on itemId " + itemId);
                } catch(Exception e){
                    LOGGER.warn("Cannot extract line with error", e);
                }
            }

            // Only the first fatal line of a load marks the remaining items and sets the shared
            // fatal flag. Later fatal lines of the same load only add their text as warnings.
            if(line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")) {
                if(!fatalErrorEncountered){
                    if(relativityLoadItemIdsWithErrors == null){
                        relativityLoadItemIdsWithErrors = new HashSet<>();
                    }
                    // Marks the items after the last observed progress up to the item count. With
                    // offset 0, progress 120 and 200 items, that is lines 121 to 200, recorded as
                    // ids 120 to 199.
                    for(int lineId= lastObservedProgress;lineId< itemsCount; lineId++){
                        int itemId = previousTotalItemsLoadedIntoRelativity + lineId;
                        relativityLoadItemIdsWithErrors.add(itemId);
                    }
                    fatalErrorEncountered = true;
                    relativityFatalErrorEncountered = true;
                    // The warning text starts at the first colon of the line, and the colon itself
                    // is included.
                    addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredFatalErrorExplained", line.substring(line.indexOf(':'))));
                }
                else {
                    addWarning(line.substring(line.indexOf(':')));
                }
            }

            // Only the first transfer client line of each load is added to the execution log.
            if(!transferModePatternPrinted) {
                Matcher transferModeMatcher = transferModePattern.matcher(line);
                if(transferModeMatcher.find()) {
                    addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
                    transferModePatternPrinted = true;
                }
            }

            // Unmapped field lines become transient warnings, except those naming the parent
            // folder identifier source field.
            if (line.contains(notMapped) && !line.contains(ignoreNotMapped)) {
                addTransientWarning(line, false);
            }
        }
    }

    /**
     * Drains the client's standard error stream until it ends. Lines that are not blank and do not
     * start with a space become warnings, and every line is logged.
     */
    private void readErrorStream(BufferedReader errorReader) throws IOException {
        String line;
        while ((line = errorReader.readLine()) != null)
        {
            if (line.trim().length() > 0 && !line.startsWith(" "))
            {
                addWarning(line);
            }

            LOGGER.warn(line);
        }
    }

    /**
     * Runs the client once for a single load file and returns only after the process has exited
     * and both of its output streams have been fully read. An interrupt while waiting propagates
     * to relativityLoad, which then destroys the process.
     */
    private void loadLoadfile(String loadfilePath, int previousTotalItemsLoadedIntoRelativity, int itemsCount) throws IOException, InterruptedException, ParameterException {
        itemsLoadedIntoRelativity = 0;
        LOGGER.info("Loading loadfile " + loadfilePath);

        // The service endpoint and client version are evaluated again for each load. The version
        // selects the client executable's folder under the fixed install path.
        String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
        String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
        List<String> command = new ArrayList<>();
        command.add("C:\\Program Files\\Selmevik\\Automate\\bin\\RelativityClient\\Versions\\" +
                relativityClientVersion +
                "\\bin\\RelativityClient.exe");
        // The client reads its arguments by position, so the order of these add calls must match
        // what the client expects.
        command.add("import");
        command.add(relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint);
        command.add(relativityUsername);
        command.add(relativityPassword);
        // An empty mapping location is passed as the literal none, so that the argument is never
        // empty.
        command.add(relativityMappingLocation.length()>0? relativityMappingLocation:"none");
        command.add(settingsFile.getAbsolutePath());
        command.add(loadfilePath);
        command.add(relativityWorkspaceId);
        command.add(relativityFolderId);
        command.add(relativityImportThreads);
        command.add(relativityImportThreadTimeout);
        command.add(relativityImportThreadRetries);
        command.add(relativityPatchInvalidEntries);
        // The joined string is used only for the log line. ProcessBuilder receives the list, so an
        // argument containing spaces stays a single argument.
        String commandLine = String.join(" ", command);

        // Print command line without the password
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));

        // Standard output and standard error are read on separate threads while this thread waits
        // for the process.
        relativityLoadProcess = new ProcessBuilder(command).start();
        final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));

        final BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));

        readStandardOutputThread = new Thread(() -> {
            try{
                readOutputStream(standardInputReader, previousTotalItemsLoadedIntoRelativity, itemsCount);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard output stream", e);
                addWarning(e.getLocalizedMessage());
            }finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardOutputThread.setName("Selmevik Relativity Standard Output Thread");
        readStandardOutputThread.start();

        readStandardErrorThread = new Thread(() -> {
            try{
                readErrorStream(errorReader);
            } catch (IOException e) {
                LOGGER.error("Cannot read standard error stream", e);
                addWarning(e.getLocalizedMessage());
            }finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
        readStandardErrorThread.start();

        // The reader threads are joined after the exit, so every output line has been parsed, and
        // every error recorded, before the loader counts this load as done.
        int returnCode = relativityLoadProcess.waitFor();
        readStandardOutputThread.join();
        readStandardErrorThread.join();
        if(returnCode!=0) {
            addWarning(iu.getFormattedString("LegalExportOperation.Warning.LoadingToRelativityEncounteredErrorCode", returnCode));
        }
        // Clearing the process removes the load stage from the progress text and tells stopLoad
        // that no process needs destroying.
        relativityLoadProcess = null;
        LOGGER.info("Finished queuing loadfile " + loadfilePath);
    }

    /**
     * Resets the per-run state, evaluates parameters, logs the configuration and applies worker
     * overrides to the shared execution context, then starts the thread that does the export. It
     * returns as soon as that thread has started.
     */
    @Override
    public void startTriggered() throws Exception {
        addedWorkersList = new ArrayList<>();
        partStartPercentage = 0;
        partSizePercentage = 1.0;
        failedExportItemCount = 0;
        // The semaphore and counters are created here for the whole run and are never replaced
        // afterwards, so loads queued across all production sets are counted together.
        relativityLoadsPending = new Semaphore(0);
        relativityLoadsQueued = new AtomicLong(0);
        relativityLoadsCompleted = new AtomicLong(0);

        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
        scope = executionContext.evalParameters(scope, this);

        if(exportMode != ExportMode.PRODUCTION_SET) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportMode", exportMode));
        }

        if(scope.trim().length()>0) {
           addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ScopeQuery", scope));
        }

        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFormat", legalExportType.toString()));
        if (legalExportType == LegalExportType.RELATIVITY) {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityMappingFile", relativityMappingLocation));
        }

        // If evaluating the placeholder returns it unchanged, the parameter is treated as
        // undefined and the configured metadata profile is kept.
        String metadataProfileParameterName = "{metadata_profile}";
        String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
        if(!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            metadataProfile = evaluatedMetadataProfileParameter;
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
        } else {
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.MetadataProfile", metadataProfile));
        }

        List<String> fileTypes = new ArrayList<>();
        if(exportFileTypeNative) {
            fileTypes.add("Native");
        }

        if(exportFileTypeText) {
            fileTypes.add("Text");
        }

        if(exportFileTypePdf) {
            fileTypes.add("PDF");
        }

        if(exportFileTypeImage) {
            fileTypes.add("Images");
        }

        if(exportFileTypeXhtmlReport) {
            fileTypes.add("XHTML Report");
        }

        if(exportFileTypeThumbnail) {
            fileTypes.add("Thumbnail");
        }

        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.FileTypes", String.join("; ", fileTypes)));


        // The profile names are evaluated only when set; empty or null names are left as they are.
        if (imagingProfile != null && imagingProfile.length() > 0) {
            imagingProfile = executionContext.evalParameters(imagingProfile, this);
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ImagingProfile", imagingProfile));
        }

        if (productionProfile != null && productionProfile.length() > 0) {
            productionProfile = executionContext.evalParameters(productionProfile, this);
            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ProductionProfile", productionProfile));
        }

        // This is important to do before even setting the locals so we can properly set them
        // if there are any overrides present in the workflow definition

        try{

            // Each override that parses as an integer sets workflowParallelSettings, which makes
            // exportItems apply the workflow worker settings. A value that does not parse throws,
            // and the empty catch leaves the context unchanged.
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters(
                    "{local_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));

        }catch(Exception e) {
        }

        try{
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters(
                    "{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));

        }catch(Exception e) {
        }

        try {
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        } catch(Exception e) {}

        // The job remote broker is skipped when a broker worker count is set
        try {
            // The job broker port and address are read together. Because the broker worker count
            // was read just above, a positive count clears both values again, so only one way of
            // adding remote workers is active.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);

            if(executionContext.workflowBrokerWorkersCount > 0) {
                executionContext.jobBrokerPort = 0;
                executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        } catch(Exception e) {}
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

        executionContext.closeAllTabs();

        // Everything below runs on this thread. Any Throwable puts the operation in the ERROR
        // state; for RELATIVITY the stored exception keeps only a message with the password
        // masked.
        startTriggerThread = new Thread(() -> {
            try {
                List<ProductionSet> productionSetsInScope = new ArrayList<>();

                // The label lets the break below leave the if block. Finding the named set skips
                // the throw, while running out of sets reaches it.
                loop:
                if(exportMode != ExportMode.ANY_PRODUCTION_SET) {
                    productionSetName = executionContext.evalParameters(productionSetName, this);

                    // Only the first production set whose name equals the evaluated name is used.
                    for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
                        if (productionSet.getName().equals(productionSetName)) {
                            productionSetsInScope.add(productionSet);
                            LOGGER.info("Got production set " + productionSet);
                            break loop;
                        }
                    }
                    throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", productionSetName));
                } else {
                    productionSetsInScope.addAll(executionContext.nuixCase.getProductionSets());
                }

                exportedProductionSets = 0;

                // The export folder template is kept unevaluated so that it can be evaluated again
                // for each set, after {export_production_set_name} has been updated.
                String unevaluatedExportFolder = exportFolder;
                exportProductionSetTotal = productionSetsInScope.size();
                // Starts at -1 so that the increment at the top of the loop makes the first set 0;
                // the separator is logged only from the second set on.
                exportProductionSetAt = -1;

                for (ProductionSet exportProductionSet : productionSetsInScope) {
                    exportProductionSetAt++;

                    if (exportProductionSetAt > 0) {
                        addExecutionLog(iu.getString("LegalExportOperation.Log.Separator"));
                    }

                    //Here we put the name of the current production set being exported as a built-in parameter
                    productionSetName = exportProductionSet.getName();
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{export_production_set_name}", productionSetName));

                    // Each set evaluates the template again, so a template containing
                    // {export_production_set_name} gives each set its own folder.
                    exportFolder = executionContext.evalParameters(unevaluatedExportFolder, this);

                    //We will parse the production profile in case that will have export output enabled.
                    //That eventually could affect the various export type options.
                    if (productionProfile != null && productionProfile.length() > 0) {
                        ProductionProfile profile = NuixUtils.getProductionProfile(executionContext.nuixCase, executionContext.nuixUtilities, productionProfile);

                        if (profile != null) {
                            isProductionProfileExportOptionsUsed = profile.isExportOutputEnabled();
                            productionProfileExportType = profile.getExportType();
                            isProductionProfileExportingNative = profile.getFileNamingMap().containsKey("NATIVE");

                        }
                    }

                    failedItemTagName = executionContext.evalParameters(failedItemTagName, this);

                    //Here we put the tag name of the failed items as a built-in parameter
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));

                    // Get the canonical path in case the export folder is a symlink or something similar
                    File exportFolderFile = new File(exportFolder);

                    // The canonical path is what gets stored as {last_export_folder} and passed to
                    // exportItems.
                    exportFolder = exportFolderFile.getCanonicalPath();

                    LOGGER.info("Canonical export folder: " + exportFolder);

                    //Here we put the canonical path of the export folder as a builtin parameters
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}",exportFolder));

                    // The failed items, the items to untag and the Relativity error positions
                    // start empty for each production set, since positions refer to that set's
                    // itemsInScope.
                    failedItems = new HashSet<>();
                    itemsToUntag = new HashSet<>();
                    relativityLoadItemIdsWithErrors = new HashSet<>();

                    // The connection settings and settings file are prepared once per production
                    // set, and every load of the set reuses them.
                    if (legalExportType.equals(LegalExportType.RELATIVITY)) {
                        relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                        relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
                        relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
                        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
                        relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                        relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
                        relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
                        relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
                        relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
                        relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
                        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
                        // The protected password is passed through WinDPAPIEncyptor.encrypt before
                        // it goes on the client command line; if encryption throws IOException, a
                        // warning is logged and the evaluated value is kept.
                        relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
                        try {
                            relativityPassword = new WinDPAPIEncyptor().encrypt(relativityPassword);
                        } catch (IOException e) {
                            LOGGER.warn("Cannot encrypt password", e);
                        }

                        String nativeSettings = "\"NativeCopyMode\":\"CopyFiles\"," ;

                        boolean customNativeSettings = false;
                        String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
                        String relativityNativeCopyMode = executionContext.evalParameters(relativityNativeCopyModeParameterName, this);
                        // A defined {relativity_native_copy_mode} replaces CopyFiles, and it also
                        // counts as asking for native files when no mapping file is used.
                        if(!relativityNativeCopyMode.equals(relativityNativeCopyModeParameterName)) {
                            customNativeSettings = true;
                            nativeSettings = "\"NativeCopyMode\":\"" + relativityNativeCopyMode + "\",";
                            addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.RelativityNativeCopyMode", relativityNativeCopyMode));
                        }

                        boolean useNativeFiles = true;
                        // With a mapping file, native settings are sent only when the mapping has
                        // a File field; if the mapping file cannot be parsed, the default of true
                        // stays. Without a mapping file, they are sent when natives are exported
                        // or a copy mode was given.
                        if (relativityMappingLocation.length()>0)
                        {
                            try {
                                Map<String, Field> fields = RelativityUtils.getInstance().parseFieldMappingFile(Paths.get(relativityMappingLocation));
                                useNativeFiles = fields.containsKey("File");
                            } catch (Exception e) {
                                LOGGER.error("Cannot parse mapping file", e);
                            }
                        }
                        else
                        {
                            useNativeFiles = exportFileTypeNative || customNativeSettings;
                        }

                        // A new temporary file is created for each set, and settingsFile points to
                        // the latest one.
                        settingsFile = File.createTempFile("SelmevikRelativitySettings",".json");
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(settingsFile.toPath()), StandardCharsets.UTF_8));

                        String overwriteMode = "Append";
                        String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
                        String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);

                        if(!relativityOverwriteMode.equals(relativityOverwriteModeParameterName)) {
                            overwriteMode = relativityOverwriteMode;
                            addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
                        }

                        // For example, with native files and the default modes the settings are
                        // {"NativeCopyMode":"CopyFiles","OverwriteMode":"Append","SendEmailOnCompletion":"False","TextFieldIsFilePath":"True"}.
                        String settings = "{" + (useNativeFiles ? nativeSettings : "") +
                                "\"OverwriteMode\":\"" +  overwriteMode +"\"," +
                                "\"SendEmailOnCompletion\":\"False\"," +
                                "\"TextFieldIsFilePath\":\"True\"" +
                                "}";

                        bufferedWriter.write(settings);
                        bufferedWriter.close();
                        LOGGER.info("Relativity settings: " + settings);
                    }

                    if (exportProductionSet == null) {
                        throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", productionSetName));
                    }

                    // A non-empty export folder fails the operation before anything is exported.
                    // In ANY_PRODUCTION_SET mode only the first set is checked, so later sets may
                    // write into a folder that earlier sets already filled.
                    if (exportFolderFile.exists() && exportFolderFile.list().length > 0 && (exportMode != ExportMode.ANY_PRODUCTION_SET || exportedProductionSets == 0)) {
                        exception = new IOException(iu.getFormattedString("General.Exception.FolderNotEmpty", exportFolderFile.getCanonicalPath()));
                        LOGGER.error("Folder has " + exportFolderFile.list().length + " items", exception);
                        executionState = ExecutionState.ERROR;
                        return;
                    }

                    List<Item> sortedItemsToExport = new ArrayList<>();

                    // Without a scope all items of the set are used. With a scope, the set's items
                    // that match the query are kept in the set's own order, because the search
                    // result is unsorted.
                    if (scope.trim().length() == 0) {
                        LOGGER.info("Getting all items from production set");
                        sortedItemsToExport = exportProductionSet.getItems();
                        itemsInProductionSet = sortedItemsToExport.size();
                    } else {
                        itemsInProductionSet = executionContext.nuixCase.count("production-set:\"" + productionSetName + "\"");
                        String itemsToExportQuery = NuixUtils.addAndQuery("production-set:\"" + productionSetName + "\"", scope);
                        LOGGER.info("Getting items " + itemsToExportQuery);
                        Set<Item> itemsToExport = executionContext.nuixCase.searchUnsorted(itemsToExportQuery);
                        for (Item productionSetItem : exportProductionSet.getItems()) {
                            if (itemsToExport.contains(productionSetItem)) {
                                sortedItemsToExport.add(productionSetItem);
                            }
                        }
                    }

                    itemsInScopeCount = sortedItemsToExport.size();

                    addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName", productionSetName));
                    addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount", itemsInProductionSet));
                    addExecutionLog(iu.getNumeralString("General.Log.ScopeCount", itemsInScopeCount));

                    // Only single-set modes warn that the scope exports fewer items than the
                    // production set holds.
                    if (exportMode != ExportMode.ANY_PRODUCTION_SET && itemsInScopeCount != itemsInProductionSet) {
                        addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.PerformingPartialExportOf", itemsInScopeCount, iu.getNumeralString("LegalExportOperation.Warning.ItemsInProductionSet", itemsInProductionSet)));
                    }

                    // A set with no items in scope is skipped. Its loads are not waited on and it
                    // is not counted in exportedProductionSets.
                    if (itemsInScopeCount == 0) {
                        continue;
                    }

                    itemsInScope = new ArrayList<>(sortedItemsToExport);

                    // Splitting happens only when the scope holds more items than exportSplitAt.
                    // For example, 250 items at 100 are exported in about three parts.
                    if (exportSplit && itemsInScopeCount > exportSplitAt) {
                        addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt", exportSplitAt));
                        if(exportConsolidateSplits) {
                            addExecutionLog(iu.getString("LegalExportOperation.Log.ConsolidateExportParts"));
                        }

                        LOGGER.info("Exporting in parts");
                        int addedForExport = 0;
                        exportPart = 0;

                        while (addedForExport < itemsInScope.size()) {
                            if (stopRequested) {
                                stopLoad();
                                trackStopped();
                                return;
                            }

                            List<Item> partProductionSetItems = new ArrayList<>();

                            // The part's start is recorded before the part is sized. For example,
                            // after 103 of 250 items the start is 0.412.
                            partStartPercentage = addedForExport / (double) itemsInScope.size();

                            LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());

                            exportPart++;

                            // The part first takes up to exportSplitAt items, or fewer if the list
                            // ends first.
                            int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());

                            partProductionSetItems.addAll(itemsInScope.subList(addedForExport, nextItemId));

                            LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId - 1));

                            addedForExport = nextItemId;
                            LOGGER.info("Added to export: " + addedForExport);

                            // The part is then extended while the next items share the top-level
                            // item of its last item. For example, if items 100 to 102 belong to
                            // the same top-level item as item 99, part 1 covers items 0 to 102 and
                            // part 2 starts at 103.
                            String lastTlGuid = partProductionSetItems.get(partProductionSetItems.size()-1).getTopLevelItem().getGuid();
                            LOGGER.info("Last TL Guid: " + lastTlGuid);

                            while(itemsInScope.size() > addedForExport){
                                Item nextItem = itemsInScope.get(addedForExport);
                                String nextTlGuid = nextItem.getTopLevelItem().getGuid();
                                LOGGER.info("Next TL Guid: " + nextTlGuid);
                                if(!lastTlGuid.equals(nextTlGuid)){
                                    break;
                                }
                                partProductionSetItems.add(nextItem);
                                addedForExport++;
                                LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
                            }

                            // The part's share is its end fraction minus its start, for example
                            // 103 of 250 gives 0.412 - 0 = 0.412.
                            double trancheEndPercentage = addedForExport / (double) itemsInScope.size();

                            partSizePercentage = trancheEndPercentage - partStartPercentage;

                            LOGGER.info("Exporting part " + exportPart);
                            addExecutionLog(iu.getNumeralFormattedString("General.Log.ExportFolderParts", partProductionSetItems.size(), exportFolder, exportPart));

                            long oldItemsFailedCount = failedExportItemCount;

                            // When consolidating, exportItems merges each PartN folder into the
                            // main folder; otherwise each part keeps its own folder and
                            // loadfile.dat.
                            if(exportConsolidateSplits) {
                                exportItems(exportFolder + "/Part" + exportPart, exportFolder, exportProductionSet, partProductionSetItems);
                            }
                            else
                            {
                                exportItems(exportFolder + "/Part" + exportPart, null, exportProductionSet, partProductionSetItems);
                            }

                            long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
                            if(itemsFailedInPart>0) {
                                if (exportConsolidateSplits) {
                                    addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartExplained", itemsFailedInPart, exportPart));
                                }
                                else
                                {
                                    addWarning(iu.getNumeralFormattedString("LegalExportOperation.Warning.FailedExportingPartDetailed", itemsFailedInPart, exportPart));
                                }
                            }
                        }

                        LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
                    } else {
                        addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.ExportFolder", exportFolder));
                        long oldItemsFailedCount = failedExportItemCount;
                        exportItems(exportFolder, null, exportProductionSet, itemsInScope);

                        if(failedExportItemCount - oldItemsFailedCount > 0) {
                            addWarning(iu.getNumeralString("LegalExportOperation.Warning.FailedExportingPart", failedExportItemCount - oldItemsFailedCount));
                        }
                    }

                    // All loads of this set must finish before the error positions are read,
                    // because the loader thread adds to them while it runs.
                    if(!stopRequested) {
                        waitForRelativityLoad();

                        if(relativityLoadItemIdsWithErrors == null) {
                            relativityLoadItemIdsWithErrors = new HashSet<>();
                        }

                        if(relativityLoadItemIdsWithErrors.size() > 0 || relativityFatalErrorEncountered) {
                            if (relativityFatalErrorEncountered) {
                                addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded", relativityLoadItemIdsWithErrors.size()));
                            } else {
                                addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded", relativityLoadItemIdsWithErrors.size()));
                            }

                            // Each recorded position is an index into itemsInScope, so failed
                            // loads are turned back into items of this set for tagging.
                            if(tagFailedItems) {
                                for(int lineId: relativityLoadItemIdsWithErrors) {
                                    Item failedItem = itemsInScope.get(lineId);
                                    if(failedItem!=null) {
                                        failedItems.add(failedItem);
                                    }
                                }
                            }
                        }

                        // The tag is applied to the items that failed in export and those that
                        // failed in the Relativity load, together in one bulk call.
                        if (tagFailedItems && failedItems.size()>0) {
                            // Place items into relativity failed tags
                            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
                            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                            bulkAnnotater.addTag(failedItemTagName, failedItems);
                            addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged", failedItems.size(), failedItemTagName));
                        }

                        // Items of this production set that already carry the failed tag but did
                        // not fail this time have the tag removed.
                        if (tagFailedItems && untagSuccessfulItems) {
                            // Untag items previously failed that are now succeeded
                            String query = "tag:\"" + failedItemTagName + "\" and production-set:\"" + productionSetName + "\"";
                            LOGGER.info("Searching: " + query);
                            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
                            itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);

                            if (itemsToUntag.size()>0) {
                                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);

                                addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged", itemsToUntag.size(), failedItemTagName));
                            }
                        }
                        exportedProductionSets++;
                    } else {
                        stopLoad();
                        trackStopped();
                        return;
                    }
                }

                if(stopRequested) {
                    trackStopped();
                    return;
                }

                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                if (legalExportType == LegalExportType.RELATIVITY) {
                    String message = ExceptionUtils.getExceptionPrintableMessage(e);
                    if (message != null && relativityPassword != null) {
                        message =  message.replace(relativityPassword, "**********");
                    }

                    exception = new Exception(message);
                } else {
                    exception = e;
                }
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Moves the contents of one part folder into the main export folder and then deletes the part
     * folder. Failures are added as warnings; the part folder is deleted even when some individual
     * moves failed.
     */
    private void consolidateExportPart(Path mainExportPath, Path partExportPath, int exportPart) {
        try {
            Files.createDirectories(mainExportPath);
        } catch (IOException e) {
            LOGGER.warn("Cannot create main export path folder", e);
        }

        try {
            // The listing is collected first, so files are moved only after the directory has been
            // read completely.
            Stream<Path> filesList = Files.list(partExportPath);
            for (Path path : filesList.collect(Collectors.toList())) {
                // folders are merged into the main export folder
                if (Files.isDirectory(path)) {
                    Path destinationPath = Paths.get(mainExportPath.toString(), path.getFileName().toString());

                    try {
                        FileUtils.moveMergeDirectories(path, destinationPath);
                    } catch (IOException e) {
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.error("Cannot consolidate partial export " + exportPart  + " folder " + path.toString(), e);
                    }
                } else {
                    File exportFile = path.toFile();
                    String extension = FilenameUtils.getExtension(exportFile.getName());
                    String filename = exportFile.getName();
                    // The part number goes before the extension, so loadfile.dat from part 3
                    // becomes loadfile_3.dat, the name exportItems then queues for loading.
                    String filenameWithPart = filename.substring(0, filename.length() - extension.length() - 1) + "_" + exportPart + "." + extension;
                    Path destinationPath = Paths.get(mainExportPath.toString(), filenameWithPart);

                    try {
                        Files.move(path, destinationPath);
                    } catch (IOException e) {
                        addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.error("Cannot consolidate partial export " + exportPart  + " file " + exportFile.toString(), e);
                    }
                }
            }
            filesList.close();

            LOGGER.info("Deleting partial export folder " + partExportPath);
            org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
        } catch (IOException e) {
            addWarning(iu.getFormattedString("LegalExportOperation.Warning.CannotConsolidatePartialExport", exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
            LOGGER.error("Cannot consolidate partial export " + exportPart, e);
        }
    }

    /**
     * Starts a thread that sends a stop to the current job every second, and for RELATIVITY also
     * stops the load, for as long as the state stays STOPPING. A licence error switches the state
     * to ERROR, which ends the loop.
     */
    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");

        Thread thread = new Thread(() -> {
            while (executionState == ExecutionState.STOPPING) {
                try {
                    if (exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                        exportProcessingJob.stop();
                    }
                } catch (LicenceException e) {
                    exception = e;
                    executionState = ExecutionState.ERROR;
                } catch (Exception e) {
                    LOGGER.warn("Cannot stop job");
                }

                if (legalExportType.equals(LegalExportType.RELATIVITY)) {
                    stopLoad();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        });

        thread.setName("Selmevik - Operation " + getName() + " Stop request");
        thread.start();
    }

    /**
     * Polled to follow the job. It adds the disk space notice when the job pauses and passes the
     * same notice with true when the job resumes. It also marks the operation stopped once a
     * stopping job has finished.
     */
    @Override
    public synchronized void updateState() {
        if (exportProcessingJob != null) {
            // If a job just paused
            if (!isPaused && exportProcessingJob.hasPaused()) {
                isPaused = true;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
            }

            // If a job just continued
            if (isPaused && !exportProcessingJob.hasPaused()) {
                isPaused = false;
                addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
            }

            if(exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING)
                trackStopped();
        }
    }

    /**
     * Combines the job's stage progress with the part's share, then the Relativity load progress,
     * then the production set position. Any exception while reading the job leaves the job share
     * at 0.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if (exportProcessingJob != null) {
            try {
                int currentStage = 0;
                long itemsExported = 0;
                long itemsCount = 0;

                // Total number of stages = from NuixExportType to LoadFile
                int stageCount = stageNameToId.size();

                // If the operation is exporting to Relativity then
                // it needs to count the ultimate step of loading
                // into Relativity itself
                if (legalExportType.equals(LegalExportType.RELATIVITY))
                {
                    // For RELATIVITY one more step is counted, so that a finished export is not
                    // shown as complete while its load may still be running.
                    stageCount = stageCount + 1;
                }

                itemsCount = exportProcessingJob.getTotalItemCount();
                String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();

                // get current stage id to compute the progress
                if (stageNameToId.containsKey(exportStage)) {
                    currentStage = stageNameToId.get(exportStage);
                }

                itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

                double stageExportPercentageComplete = 0.0;
                if (itemsCount > 0) {
                    stageExportPercentageComplete = itemsExported / (double) itemsCount;
                }

                // For example, with 10 stages, the current stage at position 3 and 50 of 200 items
                // done, the result is (0.25 + 3) / 10 = 0.325.
                percentageComplete = (stageExportPercentageComplete + (double) currentStage) / stageCount;
            } catch (Exception e) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get progress.", e);
                }
            }
        }

        // If we exported in parts, calculate the overall percentage based on the currently exported part
        if (partSizePercentage > 0) {
            // For example, a part starting at 0.5 with a share of 0.25 turns 0.325 into 0.325 *
            // 0.25 + 0.5 = 0.58125.
            percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
        }

        // The export share and the load share each count for half, the load share being the items
        // loaded divided by the items in scope. For example, 0.58 exported with 100 of 250 loaded
        // gives (0.58 + 0.4) / 2 = 0.49.
        if (legalExportType.equals(LegalExportType.RELATIVITY)) {
            double loadPercentageComplete = 0.0;
            if (itemsInScopeCount > 0) {
                loadPercentageComplete = (double) totalItemsLoadedIntoRelativity / itemsInScopeCount;
            }

            percentageComplete = (percentageComplete + loadPercentageComplete) / 2.0;
        }

        // Each production set takes an equal slice, so the second of two sets at 0.49 reports
        // (0.49 + 1) / 2 = 0.745.
        return (percentageComplete + exportProductionSetAt) / exportProductionSetTotal;
    }

    /**
     * Returns the progress percentage together with the current export and Relativity load stages.
     * @return string with percentage
     */
    @Override
    public String getPrintablePercentageComplete() {
        // Builds text such as 45.20% / followed by the part, the stage and the items processed;
        // the percentage is left out when it is not a number.
        String result = "";

        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }

        if (exportProcessingJob != null) {
            try {
                String exportStage = "";

                // Once the job has finished, and unless the operation was stopped, no export stage
                // is shown, so only a running load can add text after the percentage.
                if(exportProcessingJob.hasFinished() && executionState != ExecutionState.STOPPED) {
                    exportStage = "";
                } else {
                    if (exportPart > 0) {
                        exportStage = iu.getFormattedString("General.Progress.Part", exportPart);
                    }

                    try {
                        exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
                    } catch(Exception e) {
                        exportStage += iu.getString("General.Progress.Discovering");
                    }

                    exportStage += iu.getNumeralString("General.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
                }

                // While a client process runs, the load part and its item count are put in front
                // of the export stage, separated by a bar.
                if (relativityLoadProcess != null) {
                    String loadStage = "";
                    if (loadPart > 0) {
                        loadStage += iu.getFormattedString("General.Progress.Part", loadPart);
                    }

                    loadStage += iu.getString("LegalExportOperation.Progress.Loading");
                    loadStage += iu.getNumeralString("General.Progress.ItemsProcessed", itemsLoadedIntoRelativity);
                    if (exportStage.length()>0) {
                        exportStage = loadStage + " | " + exportStage;
                    } else {
                        exportStage = loadStage;
                    }
                }

                if (result.length()>0 && exportStage.length()>0) {
                    result += " / ";
                }

                result += exportStage;
            } catch (Exception e) {
                // In some of the stages the program is in it is impossible to get the current stage. For that case avoid to throw an Exception
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Cannot get job stage.", e);
                }
            }
        } else {
            String exportStage = iu.getString("General.Progress.Initializing");
            if (result.length()>0) {
                result += " / ";
            }
            result += exportStage;
        }

        return result;
    }

    /**
     * Returns the number of the last part exported, which stays 0 when no export was split.
     */
    public int getExportParts() {
        return exportPart;
    }

    /**
     * The query adds has-exclusion:0 to the scope in every mode. Outside ANY_PRODUCTION_SET it
     * also restricts the query to the current production set by name.
     */
    @Override
    public String getUtilizationScopeQuery() {
        String query;

        if (exportMode == ExportMode.ANY_PRODUCTION_SET) {
            query = scope;
            query = NuixUtils.addAndQuery(query, "has-exclusion:0");
        }
        else
        {
            query = scope;
            query = NuixUtils.addAndQuery(query, "production-set:\"" + productionSetName + "\"");
            query = NuixUtils.addAndQuery(query, "has-exclusion:0");
        }

        return query;
    }

    @Override
    public String getProcessingJobGuid() {
        if (exportProcessingJob != null) {
            return exportProcessingJob.getJobGuid();
        }

        return null;
    }
    /**
     * Callback for every item event of the export job. It logs the translated stage and the item's
     * path, then counts the event as failed when the event carries a failure. A null stage is
     * treated as exported, and a null item is logged with an unknown type and a path of N/A.
     */
    public void itemProcessed(ItemEventInfo itemEventInfo) {

        Item processedItem = itemEventInfo.getItem();
        String mimeType = "unknown";
        String pathName="N/A";
        if (processedItem != null) {
            pathName = String.join("/", processedItem.getPathNames());
            mimeType = processedItem.getType().getName();
        }

        String stage = itemEventInfo.getStage() == null ? "exported" : itemEventInfo.getStage();
        String translatedStage = iu.getString("MimeType.Stage." + stage);
        addOperationRunningLog(iu.getFormattedString("OperationStats.ExportedStage", translatedStage, pathName));

        trackItemProcessedFailed(mimeType, stage, itemEventInfo.getFailure() != null);

        // Failed items are collected only when tagging is enabled. The set is the one created for
        // the current production set, so tags are applied after that set's loads finish.
        if (tagFailedItems && itemEventInfo.getFailure() != null)
            failedItems.add(itemEventInfo.getItem());
    }
}
