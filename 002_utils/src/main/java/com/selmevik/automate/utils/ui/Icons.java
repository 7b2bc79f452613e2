/*
 * Holds one shared set of Swing icons for workflow operations and status displays, built once on
 * first use. The constructor first maps localized operation names to IconType values, then records
 * a classpath SVG path for each IconType and renders each one at every entry of sizes into a
 * size-keyed cache. Callers get the instance through getInstance, then look up icons by type and
 * pixel size, read resource paths, read resources as Base64 text, or ask for the platform's file
 * icon for an extension. Extension icons are cached lazily, while the other maps are filled once
 * by the constructor.
 */
package com.selmevik.automate.utils.ui;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.ui.SvgIcon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.commons.io.IOUtils;

/**
 * 
 * A class for managing all of the icons and icon paths
 *
 */
public class Icons {
    /** Logger for this class */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Icons.class);

    /**
     * Looks up strings in the "WorkflowText" bundle. Only initializeOperationIcons uses it, and
     * the strings it returns become the keys of operationIcons, so those keys follow whatever text
     * the bundle yields. Marked transient, so Java serialization skips it.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Created lazily by getInstance. Since getInstance is synchronized, concurrent first calls
     * still build only one instance.
     */
    private static Icons instance = null;

    /**
     * Cache of platform file icons keyed by lower-cased extension, so "PDF" and "pdf" share one
     * entry. Filled on demand by getExtensionIcon and never cleared.
     */
    private Map<String, Icon> extensionIcons = new HashMap<>();

    /**
     * Outer key is a pixel size taken from sizes; inner map goes from IconType to the rendered
     * icon. Size 0 holds icons built with the single-argument SvgIcon constructor, which is given
     * no width or height.
     */
    private Map<Integer, Map<IconType, Icon>> icons = new HashMap<>();

    /**
     * Classpath resource path for each IconType. Its key set also decides which types get
     * rendered, so a type with no entry here never gets an icon. Several types share one file, for
     * example UNKNOWN and PLACEHOLDER.
     */
    private Map<IconType, String> iconURLs = new HashMap<>();

    /**
     * Every registered type is rendered once per entry here. getIcon falls back to the 16 map for
     * any size not listed, so adding a size means adding it here.
     */
    private static final int[] sizes = new int[] {0, 16, 18, 80};

    /**
     * Maps operation names to their icon types
     */ 

    private final transient Map<String, IconType> operationIcons = new HashMap<>();

    /**
     * @return the operationIcons
     */
    public Map<String, IconType> getOperationIcons() {
        // Returns the field itself rather than a copy, so any change a caller makes is seen by
        // every other user of the singleton.
        return operationIcons;
    }

    /**
     * Registers every path first and then renders them, because the loop at the end walks
     * iconURLs.keySet(). A path added after the loop would be known to getIconUrl but would never
     * get a rendered icon.
     */
    private void initializeIconImages() {
        LOGGER.info("Initializing icons");

        // Evidence
        iconURLs.put(IconType.ADD_EVIDENCE, "/icons/EvidenceAdd.svg");
        iconURLs.put(IconType.EVIDENCE, "/icons/Evidence.svg");
        iconURLs.put(IconType.ADD_EVIDENCE_REPOSITORY, "/icons/EvidenceRepositoryAdd.svg");
        iconURLs.put(IconType.RESCAN_EVIDENCE_REPOSITORIES, "/icons/EvidenceRepositoryRescan.svg");

        // Tagging
        iconURLs.put(IconType.TAG, "/icons/TagAdd.svg");
        iconURLs.put(IconType.UNTAG, "/icons/TagRemove.svg");
        iconURLs.put(IconType.ASSIGN_CUSTODIAN, "/icons/CustodianAdd.svg");

        // Configuration
        iconURLs.put(IconType.CONFIGURATION, "/icons/Configuration.svg");

        // Production sets
        iconURLs.put(IconType.ADD_TO_PRODUCTION_SET, "/icons/ProductionSetAdd.svg");
        iconURLs.put(IconType.DELETE_PRODUCTION_SET, "/icons/ProductionSetDelete.svg");

        // Digest lists
        iconURLs.put(IconType.ADD_ITEMS_TO_DIGEST_LIST, "/icons/HashAdd.svg");
        iconURLs.put(IconType.REMOVE_ITEMS_FROM_DIGEST_LIST, "/icons/HashRemove.svg");
        iconURLs.put(IconType.MANAGE_DIGEST_LISTS, "/icons/HashSettings.svg");
        iconURLs.put(IconType.DELETE_DIGEST_LIST, "/icons/HashDelete.svg");
        iconURLs.put(IconType.DIGEST_LIST_EXPORT, "/icons/HashExport.svg");
        iconURLs.put(IconType.DIGEST_LIST_IMPORT, "/icons/HashImport.svg");

        // Filtering
        iconURLs.put(IconType.EXCLUDE, "/icons/ExclusionAdd.svg");
        iconURLs.put(IconType.INCLUDE, "/icons/ExclusionRemove.svg");

        // Exports
        iconURLs.put(IconType.EXPORT, "/icons/PackageExport.svg");

        // Item sets
        iconURLs.put(IconType.ADD_TO_ITEM_SET, "/icons/ItemSetAdd.svg");
        iconURLs.put(IconType.REMOVE_FROM_ITEM_SET, "/icons/ItemSetRemove.svg");
        iconURLs.put(IconType.DELETE_ITEM_SET, "/icons/ItemSetDelete.svg");

        // Items
        iconURLs.put(IconType.RELOAD_ITEMS, "/icons/EvidenceReload.svg");
        iconURLs.put(IconType.REPLACE_ITEMS, "/icons/EvidenceReplace.svg");
        iconURLs.put(IconType.DELETE_ITEMS, "/icons/EvidenceDelete.svg");

        // Cluster Runs
        iconURLs.put(IconType.ADD_ITEMS_TO_CLUSTER_RUN, "/icons/ClusterAdd.svg");

        // Alternate fields
        iconURLs.put(IconType.POPULATE_ALL_ALTERNATE_FIELDS, "/icons/Link.svg");
        iconURLs.put(IconType.DATE_RANGE_FILTER, "/icons/Calendar.svg");

        // OCR
        iconURLs.put(IconType.OCR, "/icons/Ocr.svg");
        iconURLs.put(IconType.OCR_CONFIGURATION, "/icons/OcrConfiguration.svg");

        // Text changes
        iconURLs.put(IconType.REMOVE_TEXT, "/icons/OcrRemove.svg");
        iconURLs.put(IconType.REPLACE_TEXT, "/icons/OcrReplace.svg");
        iconURLs.put(IconType.REDACT_TEXT, "/icons/OcrRedact.svg");

        // Reports
        iconURLs.put(IconType.REPORT, "/icons/Report.svg");
        
        // Notify
        iconURLs.put(IconType.NOTIFY, "/icons/Notify.svg");
        iconURLs.put(IconType.EMAIL_ADDRESS, "/icons/EmailAt.svg");

        // Scripts and external calls
        iconURLs.put(IconType.SCRIPT_GENERIC, "/icons/Run.svg");
        iconURLs.put(IconType.POWERSHELL, "/icons/PowerShell.svg");
        iconURLs.put(IconType.CALL_API, "/icons/CallApi.svg");
        // Shares Run.svg with SCRIPT_GENERIC, so the two types show the same picture but are
        // rendered as separate SvgIcon objects.
        iconURLs.put(IconType.RUN_EXTERNAL_APPLICATION, "/icons/Run.svg");

        // Misc
        iconURLs.put(IconType.SWITCH_LICENCE, "/icons/LicenceSwitch.svg");

        // Metadata
        iconURLs.put(IconType.METADATA_REMOVE, "/icons/MetadataRemove.svg");
        iconURLs.put(IconType.METADATA_IMPORT, "/icons/MetadataImport.svg");
        iconURLs.put(IconType.METADATA_EXPORT, "/icons/MetadataExport.svg");
        iconURLs.put(IconType.METADATA_TO_SQL, "/icons/MetadataToSql.svg");
        iconURLs.put(IconType.SQL_COMMAND, "/icons/SqlCommand.svg");
        iconURLs.put(IconType.METADATA_FROM_SQL, "/icons/MetadataFromSql.svg");
        iconURLs.put(IconType.EXPORT_ITEMS, "/icons/ExportItems.svg");

        // Other
        iconURLs.put(IconType.SEARCH, "/icons/Search.svg");

        iconURLs.put(IconType.LOGO, "/icons/Logo.svg");

        iconURLs.put(IconType.PRINT, "/icons/Print.svg");

        iconURLs.put(IconType.SIMPLE_CASE, "/icons/Case.svg");
        iconURLs.put(IconType.COMPOUND_CASE, "/icons/CaseCompoundAdd.svg");
        iconURLs.put(IconType.CASE_EXPORT, "/icons/CaseExport.svg");

        iconURLs.put(IconType.RELATIVITY, "/icons/Relativity.svg");

        // Discover
        iconURLs.put(IconType.DISCOVER, "/icons/Discover.svg");

        // Word lists
        iconURLs.put(IconType.WORD_LIST_EXPORT, "/icons/WordListExport.svg");
        iconURLs.put(IconType.FIND_ITEMS_WITH_WORDS, "/icons/FindItemsWithWords.svg");

        iconURLs.put(IconType.CLOSE_NUIX, "/icons/NuixClose.svg");

        iconURLs.put(IconType.CLOSE_CASE, "/icons/CaseClose.svg");

        iconURLs.put(IconType.POPULATE_BINARY_STORE, "/icons/Binary.svg");

        iconURLs.put(IconType.GOOGLE, "/icons/Google.svg");

        iconURLs.put(IconType.SCAN_STATISTICS, "/icons/ScanStatistics.svg");

        iconURLs.put(IconType.BRAINSPACE, "/icons/Brainspace.svg");
        iconURLs.put(IconType.BRAINSPACE_COMMAND, "/icons/BrainspaceCommand.svg");
        iconURLs.put(IconType.BRAINSPACE_IMPORT, "/icons/BrainspaceImport.svg");
        iconURLs.put(IconType.BRAINSPACE_EXPORT, "/icons/BrainspaceExport.svg");
        iconURLs.put(IconType.BRAINSPACE_SETTINGS, "/icons/BrainspaceSettings.svg");
        iconURLs.put(IconType.BRAINSPACE_TAG, "/icons/BrainspaceTag.svg");

        iconURLs.put(IconType.AZURE_CONTAINER_DOWNLOAD, "/icons/AzureContainerDownload.svg"); 

        iconURLs.put(IconType.CONVERT_PURVIEW_EXPORT, "/icons/ConvertPurviewExport.svg");

        // Generic
        iconURLs.put(IconType.UNKNOWN, "/icons/Placeholder.svg");
        // Placeholder.svg is also the path that the loop below puts in place of any non-SVG path.
        iconURLs.put(IconType.PLACEHOLDER, "/icons/Placeholder.svg");
        iconURLs.put(IconType.JOB_PAUSED, "/icons/JobPaused.svg");
        iconURLs.put(IconType.JOB_QUEUED, "/icons/JobQueued.svg");
        iconURLs.put(IconType.JOB_STARTED, "/icons/JobStarted.svg");
        iconURLs.put(IconType.JOB_STOPPED, "/icons/JobStopped.svg");
        iconURLs.put(IconType.CANCELLED, "/icons/Cancelled.svg");
        iconURLs.put(IconType.JOB_MODIFIED, "/icons/JobModified.svg");
        iconURLs.put(IconType.ERROR, "/icons/Error.svg");
        iconURLs.put(IconType.SOFT_ERROR, "/icons/SoftError.svg");
        iconURLs.put(IconType.SUCCESS, "/icons/Success.svg");
        iconURLs.put(IconType.WARNING, "/icons/Warning.svg");
        iconURLs.put(IconType.WARNING_RESOLVED, "/icons/WarningResolved.svg");
        iconURLs.put(IconType.INFO, "/icons/Info.svg");

        iconURLs.put(IconType.FILE, "/icons/File.svg");
        iconURLs.put(IconType.FOLDER, "/icons/Folder.svg");

        iconURLs.put(IconType.SELMEVIK_WORKFLOW_LOGO, "/icons/SelmevikWorkflowLogo.svg");

        // HashMap key order is unspecified, so icons load and failures are logged in no fixed
        // order. Results are unaffected because each type only writes its own entries.
        for (IconType iconType: iconURLs.keySet()) {
            // Declared outside the try so the catch block can log it. It is still null if the
            // failure happens before the lookup.
            String iconUrl = null;
            try {
                iconUrl = iconURLs.get(iconType);

                // Any path that does not end in ".svg" is replaced by the placeholder, since only
                // SVG files are passed to SvgIcon. Every path registered above already ends in
                // ".svg".
                if (!iconUrl.endsWith(".svg")) {
                    iconUrl = "/icons/Placeholder.svg";
                }

                // An exception at one size skips the remaining sizes for that type but keeps those
                // already stored. For example, if size 18 fails, the type has icons at 0 and 16,
                // and getIcon(type) returns null because the 18 map lacks the key.
                for (int size: sizes) {
                    Icon icon;
                    if (size == 0) {
                        // getResource returns null for a missing resource, so the chained toURI
                        // call throws NullPointerException, which the catch below handles.
                        icon = new SvgIcon(getClass().getResource(iconUrl).toURI().toString());
                    } else {
                        icon = new SvgIcon(getClass().getResource(iconUrl).toURI().toString(), size, size);
                    }

                    // Creates the inner map the first time a size is seen; later types add to the
                    // same map.
                    icons.putIfAbsent(size, new HashMap<>());

                    icons.get(size).put(iconType, icon);
                }                
            } catch (URISyntaxException | NullPointerException | TranscoderException e) {
                // The failing type is logged with its exception and left without icons at the
                // remaining sizes. The constructor carries on with the other types rather than
                // failing.
                LOGGER.info("Cannot load icon " + iconType + " from iconUrl " + iconUrl, e);
            }
        }
    }

    /**
     * Keys are bundle strings, not IconType names, so callers must look up using the same
     * localized text. If two keys resolve to the same string, the later put replaces the earlier
     * one. Many operations share a type, for example the Relativity ones.
     */
    private void initializeOperationIcons() {
        operationIcons.put(iu.getString("ConfigurationOperation.Property.Name"), IconType.CONFIGURATION);
        operationIcons.put(iu.getString("Placeholder.Property.Name"), IconType.PLACEHOLDER);
        operationIcons.put(iu.getString("AddEvidenceOperation.Property.Name"), IconType.ADD_EVIDENCE);
        operationIcons.put(iu.getString("AddEvidenceRepositoryOperation.Property.Name"), IconType.ADD_EVIDENCE_REPOSITORY);
        operationIcons.put(iu.getString("AddItemsToClusterRunOperation.Property.Name"), IconType.ADD_ITEMS_TO_CLUSTER_RUN);
        operationIcons.put(iu.getString("AddItemsToDigestListOperation.Property.Name"), IconType.ADD_ITEMS_TO_DIGEST_LIST);
        operationIcons.put(iu.getString("AddToCompoundCaseOperation.Property.Name"), IconType.COMPOUND_CASE);
        operationIcons.put(iu.getString("AddToItemSetOperation.Property.Name"), IconType.ADD_TO_ITEM_SET);
        operationIcons.put(iu.getString("AddToProductionSetOperation.Property.Name"), IconType.ADD_TO_PRODUCTION_SET);
        operationIcons.put(iu.getString("AssignCustomMetadataOperation.Property.Name"), IconType.METADATA_IMPORT);
        operationIcons.put(iu.getString("AssignDataSetMetadataOperation.Property.Name"), IconType.METADATA_IMPORT);
        operationIcons.put(iu.getString("AssociateGoogleVaultMetadata.Property.Name"), IconType.GOOGLE);
        operationIcons.put(iu.getString("CaseSubsetExportOperation.Property.Name"), IconType.CASE_EXPORT);
        operationIcons.put(iu.getString("CloseCaseOperation.Property.Name"), IconType.CLOSE_CASE);
        operationIcons.put(iu.getString("CloseNuixOperation.Property.Name"), IconType.CLOSE_NUIX);
        operationIcons.put(iu.getString("DateRangeFilterOperation.Property.Name"), IconType.DATE_RANGE_FILTER);
        operationIcons.put(iu.getString("DeleteDigestListOperation.Property.Name"), IconType.DELETE_DIGEST_LIST);
        operationIcons.put(iu.getString("DeleteItemSetOperation.Property.Name"), IconType.DELETE_ITEM_SET);
        operationIcons.put(iu.getString("DeleteItemsOperation.Property.Name"), IconType.DELETE_ITEMS);
        operationIcons.put(iu.getString("DeleteProductionSetOperation.Property.Name"), IconType.DELETE_PRODUCTION_SET);
        operationIcons.put(iu.getString("DetectAndAssignCustodiansOperation.Property.Name"), IconType.ASSIGN_CUSTODIAN);
        operationIcons.put(iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name"), IconType.EMAIL_ADDRESS);
        operationIcons.put(iu.getString("DigestListExportOperation.Property.Name"), IconType.DIGEST_LIST_EXPORT);
        operationIcons.put(iu.getString("DigestListImportOperation.Property.Name"), IconType.DIGEST_LIST_IMPORT);
        operationIcons.put(iu.getString("ExcludeItemsOperation.Property.Name"), IconType.EXCLUDE);
        operationIcons.put(iu.getString("ExportItemsOperation.Property.Name"), IconType.EXPORT_ITEMS);
        operationIcons.put(iu.getString("FilterEmailsOperation.Property.Name"), IconType.EMAIL_ADDRESS);
        operationIcons.put(iu.getString("FindItemsWithWordsOperation.Property.Name"), IconType.FIND_ITEMS_WITH_WORDS);
        operationIcons.put(iu.getString("GenerateDomainFieldsOperation.Property.Name"), IconType.EMAIL_ADDRESS);
        operationIcons.put(iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name"), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
        operationIcons.put(iu.getString("GenerateDuplicateFieldsOperation.Property.Name"), IconType.POPULATE_ALL_ALTERNATE_FIELDS);
        operationIcons.put(iu.getString("GeneratePrintedImagesOperation.Property.Name"), IconType.PRINT);
        operationIcons.put(iu.getString("IncludeItemsOperation.Property.Name"), IconType.INCLUDE);
        operationIcons.put(iu.getString("LegalExportOperation.Property.Name"), IconType.EXPORT);
        operationIcons.put(iu.getString("ListRelativityDocumentsOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("LogicalImageExportOperation.Property.Name"), IconType.EXPORT);
        operationIcons.put(iu.getString("ManageDigestListsOperation.Property.Name"), IconType.MANAGE_DIGEST_LISTS);
        operationIcons.put(iu.getString("MatchItemsOperation.Property.Name"), IconType.TAG);
        operationIcons.put(iu.getString("MetadataExportOperation.Property.Name"), IconType.METADATA_EXPORT);
        operationIcons.put(iu.getString("MetadataToSqlOperation.Property.Name"), IconType.METADATA_TO_SQL);
        operationIcons.put(iu.getString("NotifyOperation.Property.Name"), IconType.NOTIFY);
        operationIcons.put(iu.getString("OcrOperation.Property.Name"), IconType.OCR);
        operationIcons.put(iu.getString("NativeOcrImagesOperation.Property.Name"), IconType.OCR);
        operationIcons.put(iu.getString("NativeOcrItemsOperation.Property.Name"), IconType.OCR);
        operationIcons.put(iu.getString("ConfigureNativeOcrOperation.Property.Name"), IconType.OCR_CONFIGURATION);
        operationIcons.put(iu.getString("PopulateBinaryStoreOperation.Property.Name"), IconType.POPULATE_BINARY_STORE);
        operationIcons.put(iu.getString("ProcessingReportOperation.Property.Name"), IconType.REPORT);
        // NoClassDefFoundError is caught only around this entry, so such an error here drops just
        // the Discover mapping and the later entries are still added. The message appears only
        // when debug logging is on.
        try {
            operationIcons.put(iu.getString("PromoteToDiscoverOperation.Property.Name"), IconType.DISCOVER);
        } catch (NoClassDefFoundError e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get Promote to Discover icon. Missing dependencies");
            }
        }
        operationIcons.put(iu.getString("QueryFromSqlOperation.Property.Name"), IconType.METADATA_FROM_SQL);
        operationIcons.put(iu.getString("RedactTextOperation.Property.Name"), IconType.REDACT_TEXT);
        operationIcons.put(iu.getString("RelativityCreateFoldersOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityCsvOverlayOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityLoadfileUploadOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityMetadataOverlayOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityPropertyQueryOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("ReloadItemsOperation.Property.Name"), IconType.RELOAD_ITEMS);
        operationIcons.put(iu.getString("RemoveCustomMetadataOperation.Property.Name"), IconType.METADATA_REMOVE);
        operationIcons.put(iu.getString("RemoveFromItemSetOperation.Property.Name"), IconType.REMOVE_FROM_ITEM_SET);
        operationIcons.put(iu.getString("RemoveItemsFromDigestListOperation.Property.Name"), IconType.REMOVE_ITEMS_FROM_DIGEST_LIST);
        operationIcons.put(iu.getString("RemoveTextOperation.Property.Name"), IconType.REMOVE_TEXT);
        operationIcons.put(iu.getString("ReplaceItemsOperation.Property.Name"), IconType.REPLACE_ITEMS);
        operationIcons.put(iu.getString("ReplaceTextOperation.Property.Name"), IconType.REPLACE_TEXT);
        operationIcons.put(iu.getString("RescanEvidenceRepositoriesOperation.Property.Name"), IconType.RESCAN_EVIDENCE_REPOSITORIES);
        operationIcons.put(iu.getString("RunExternalApplicationOperation.Property.Name"), IconType.RUN_EXTERNAL_APPLICATION);
        operationIcons.put(iu.getString("ScanCaseStatistics.Property.Name"), IconType.SCAN_STATISTICS);
        operationIcons.put(iu.getString("UseBrainspaceDataset.Property.Name"), IconType.BRAINSPACE_SETTINGS);
        operationIcons.put(iu.getString("BrainspaceBuildDataset.Property.Name"), IconType.BRAINSPACE_COMMAND);
        operationIcons.put(iu.getString("BrainspaceLoadItems.Property.Name"), IconType.BRAINSPACE_EXPORT);
        operationIcons.put(iu.getString("BrainspaceRetrieveMetadata.Property.Name"), IconType.BRAINSPACE_IMPORT);
        operationIcons.put(iu.getString("BrainspacePropagateTagsOperation.Property.Name"), IconType.BRAINSPACE_TAG);
        operationIcons.put(iu.getString("AzureContainerDownloadOperation.Property.Name"), IconType.AZURE_CONTAINER_DOWNLOAD); 
        operationIcons.put(iu.getString("ConvertPurviewExportOperation.Property.Name"), IconType.CONVERT_PURVIEW_EXPORT);
        operationIcons.put(iu.getString("ScriptOperation.Property.Name"), IconType.SCRIPT_GENERIC);
        operationIcons.put(iu.getString("PowerShellOperation.Property.Name"), IconType.POWERSHELL);
        operationIcons.put(iu.getString("CallApiOperation.Property.Name"), IconType.CALL_API);
        operationIcons.put(iu.getString("SearchAndAssignCustodiansOperation.Property.Name"), IconType.ASSIGN_CUSTODIAN);
        operationIcons.put(iu.getString("SearchAndTagOperation.Property.Name"), IconType.SEARCH);
        operationIcons.put(iu.getString("SqlCommandOperation.Property.Name"), IconType.SQL_COMMAND);
        operationIcons.put(iu.getString("SwitchLicenceOperation.Property.Name"), IconType.SWITCH_LICENCE);
        operationIcons.put(iu.getString("TagItemsOperation.Property.Name"), IconType.TAG);
        operationIcons.put(iu.getString("TreeCountSizeReportOperation.Property.Name"), IconType.REPORT);
        operationIcons.put(iu.getString("UntagItemsOperation.Property.Name"), IconType.UNTAG);
        operationIcons.put(iu.getString("UseCaseOperation.Property.Name"), IconType.SIMPLE_CASE);
        // This Discover entry is outside any try, unlike the one above.
        operationIcons.put(iu.getString("UseDiscoverCaseOperation.Property.Name"), IconType.DISCOVER);
        operationIcons.put(iu.getString("UseRelativityWorkspaceOperation.Property.Name"), IconType.RELATIVITY);

        // Relativity operations
        operationIcons.put(iu.getString("RelativitySetWorkspaceOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityScriptOperation.Property.Name"), IconType.RELATIVITY);
        
        operationIcons.put(iu.getString("RelativityCreateClientOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityCreateMatterOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityCreateGroupOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityManageWorkspaceGroupsOperation.Property.Name"), IconType.RELATIVITY);
        
        operationIcons.put(iu.getString("RelativityCreateUsersOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityManageUsersOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityManageGroupUsersOperation.Property.Name"), IconType.RELATIVITY);

        operationIcons.put(iu.getString("RelativityImagesOverlayOperation.Property.Name"), IconType.RELATIVITY);

        operationIcons.put(iu.getString("RelativityDeleteScriptOperation.Property.Name"), IconType.RELATIVITY);
        operationIcons.put(iu.getString("RelativityAddScriptOperation.Property.Name"), IconType.RELATIVITY);

        operationIcons.put(iu.getString("RelativityDtSearchOperation.Property.Name"), IconType.RELATIVITY);

        operationIcons.put(iu.getString("WordListExportOperation.Property.Name"), IconType.WORD_LIST_EXPORT);
    }

    // Static method to implement the Singleton pattern
    public static synchronized Icons getInstance() {
        // The constructor does all the SVG rendering, so the first caller pays the full loading
        // cost while holding the class lock.
        if (instance == null) {
            instance = new Icons();
        }
        return instance;
    }

    /**
     * Field initializers run before this body, so iu is ready for initializeOperationIcons. The
     * two steps touch separate maps, so their order changes only the order of log output.
     */
    private Icons() {
        initializeOperationIcons();
        initializeIconImages();
    }

    /**
     * Returns the registered path, or null for a type with none. It does not show whether
     * rendering succeeded, so it can return a path whose icon failed to load.
     */
    public String getIconUrl(IconType iconType) {
        return iconURLs.get(iconType);
    }

    /**
     * The extension must be non-null, since toLowerCase is called on it first. To ask the platform
     * for a matching icon, the method creates a real empty temporary file with that extension,
     * takes its system icon, caches it under the lower-cased extension and deletes the file. After
     * an IOException nothing is cached, the final get returns null, and the next call tries again.
     */
    public Icon getExtensionIcon(String extension) {
        if (!extensionIcons.containsKey(extension.toLowerCase())) {
            Icon icon = null;
            try {
                // Create a temporary file with the desired extension
                File tempFile = File.createTempFile("temp" + Long.toString(System.nanoTime()), "." + extension);

                FileSystemView fileSystemView = FileSystemView.getFileSystemView();

                // Get the icon for the temporary file
                icon = fileSystemView.getSystemIcon(tempFile);

                // A null icon from the view is cached as well, and containsKey then finds the key,
                // so later calls for that extension return null without asking again.
                extensionIcons.put(extension.toLowerCase(), icon);

                // Delete the temporary file
                tempFile.delete();

                // Returns directly on a cache miss; the final get below serves cache hits and the
                // IOException path.
                return icon;
            } catch (IOException e) {
                LOGGER.warn("Cannot get icon for extension " + extension);
            }
        }

        return extensionIcons.get(extension.toLowerCase());
    }

    /**
     * 16 must stay in sizes, or this lookup falls back to the 16 map it was meant to use anyway.
     */
    public Icon getMenuIcon(IconType iconType) {
        // 16 x 16 for menu items
        return getIcon(iconType, 16);
    }

    /**
     * 18 is the size most callers get, so the 18 entry in sizes backs this default.
     */
    public Icon getIcon(IconType iconType) {
        // 18 x 18 by default
        return getIcon(iconType, 18);
    }

    /**
     * Picks the map for the requested size, or the 16 map if that size was never rendered. For
     * example, getIcon(type, 32) finds no 32 map and returns the 16-pixel icon. Returns null when
     * the chosen map has no icon for the type, for instance after a load failure.
     */
    public Icon getIcon(IconType iconType, int size) {
        Map<IconType, Icon> sizedIcons = icons.get(size);

        if (sizedIcons == null) {
            sizedIcons = icons.get(16);
        }

        if (sizedIcons.containsKey(iconType)) {
            return sizedIcons.get(iconType);
        } else {
            return null;
        }
    }

    /**
     * Reads the file registered for the type. A type with no path passes null to the String
     * overload, which then returns an empty string.
     */
    public String getImageBase64(IconType iconType) {
        return getImageBase64(iconURLs.get(iconType));
    }

    /**
     * Get the Base 64 string of a given resource
     * @param resourceUrl The resource path to read
     * @return The Base 64 string of the resource, or an empty string if it cannot be read
     */
    public String getImageBase64(String resourceUrl) {
        // getResourceAsStream returns null for a missing resource. Try-with-resources does not
        // close a null resource, and the NullPointerException from reading it is caught below.
        try (InputStream iconPngStream = getClass().getResourceAsStream(resourceUrl)) {
            byte[] iconByteArray = IOUtils.toByteArray(iconPngStream);

            // Encodes the whole file; Base64 output is about four thirds of the input, so a
            // 3000-byte SVG becomes 4000 characters.
            return Base64.getEncoder().encodeToString(iconByteArray);
        } catch (IOException | NullPointerException e) {
            // Logged as a warning without the exception. The path is included so the missing or
            // unreadable resource can be found.
            LOGGER.warn("Cannot get base64 content for " + resourceUrl);
        }

        // Only reached when the resource cannot be read. Callers get an empty string rather than null.
        return "";
    }
}
