/*
 * Maps the serialized keys of workflow operations to display names read from the WorkflowText
 * resources through InternationalizationUtils. The constructor gets the resource accessor, creates
 * the map and fills it in one pass, so every translated string is fixed when the object is built.
 * getTranslatedOperationName looks a key up and falls back to the key itself when it is unknown.
 * getInstance hands out one lazily created shared object, but the public constructor still allows
 * separate instances, each with its own map.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds names of workflow operations, provides for them translated names
 */
public class SerializedOperationUtils {
    /**
     * transient excludes the accessor from Java serialization and, by default, from Gson; lookups
     * after construction read only the map, not iu.
     */
    protected transient InternationalizationUtils iu;
    /**
     * Keys are serialized operation names and values the resolved display strings; the shown code
     * fills it once in the constructor and only reads it afterwards.
     */
    protected Map<String, String> serializedNameToTranslation;
    private  static SerializedOperationUtils instance;

    public static SerializedOperationUtils getInstance()
    {
        // The first call builds the instance and later calls return that same object, so its
        // translations are the ones resolved on that first call.
        if (instance == null) {
            instance = new SerializedOperationUtils();
        }
        return instance;
    }

    public SerializedOperationUtils() {
        // iu must be set and the map created before the initializer runs, since it calls
        // iu.getString and put; in any other order it throws NullPointerException.
        iu = InternationalizationUtils.getInstance("WorkflowText");
        this.serializedNameToTranslation = new HashMap<>();
        initializeSerializedNameToTranslationMap();
    }

    /**
     * Each entry pairs a serialized key with a resource key of the form
     * <Name>Operation.Property.Name. The resource key cannot be derived from the serialized key,
     * because case, plural and word order differ, so each new operation needs its own explicit
     * line with both names. A key put twice keeps only the later value.
     */
    private void initializeSerializedNameToTranslationMap() {
        this.serializedNameToTranslation.put("addEvidence", this.iu.getString("AddEvidenceOperation.Property.Name"));
        this.serializedNameToTranslation.put("addEvidenceRepository", this.iu.getString("AddEvidenceRepositoryOperation.Property.Name"));
        this.serializedNameToTranslation.put("rescanEvidenceRepositories", this.iu.getString("RescanEvidenceRepositoriesOperation.Property.Name"));
        this.serializedNameToTranslation.put("addToCompoundCase", this.iu.getString("AddToCompoundCaseOperation.Property.Name"));
        this.serializedNameToTranslation.put("addItemsToClusterRun", this.iu.getString("AddItemsToClusterRunOperation.Property.Name"));
        // The serialized key writes Itemset with a lower-case s while the resource key uses
        // ItemSet; lookups are case-sensitive, so both spellings must stay exactly as written.
        this.serializedNameToTranslation.put("addToItemset", this.iu.getString("AddToItemSetOperation.Property.Name"));
        this.serializedNameToTranslation.put("removeFromItemset", this.iu.getString("RemoveFromItemSetOperation.Property.Name"));
        this.serializedNameToTranslation.put("deleteItemset", this.iu.getString("DeleteItemSetOperation.Property.Name"));
        // Here the pattern holds: the resource key is the serialized key capitalized plus
        // Operation, e.g. addItemsToDigestList and AddItemsToDigestListOperation.
        this.serializedNameToTranslation.put("addItemsToDigestList", this.iu.getString("AddItemsToDigestListOperation.Property.Name"));
        this.serializedNameToTranslation.put("removeItemsFromDigestList", this.iu.getString("RemoveItemsFromDigestListOperation.Property.Name"));
        this.serializedNameToTranslation.put("manageDigestLists", this.iu.getString("ManageDigestListsOperation.Property.Name"));
        this.serializedNameToTranslation.put("deleteDigestList", this.iu.getString("DeleteDigestListOperation.Property.Name"));
        this.serializedNameToTranslation.put("digestListExport", this.iu.getString("DigestListExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("digestListImport", this.iu.getString("DigestListImportOperation.Property.Name"));
        this.serializedNameToTranslation.put("addToProductionSet", this.iu.getString("AddToProductionSetOperation.Property.Name"));
        this.serializedNameToTranslation.put("assignCustomMetadata", this.iu.getString("AssignCustomMetadataOperation.Property.Name"));
        this.serializedNameToTranslation.put("assignDataSetMetadata", this.iu.getString("AssignDataSetMetadataOperation.Property.Name"));
        this.serializedNameToTranslation.put("removeCustomMetadata", this.iu.getString("RemoveCustomMetadataOperation.Property.Name"));
        this.serializedNameToTranslation.put("configuration", this.iu.getString("ConfigurationOperation.Property.Name"));
        this.serializedNameToTranslation.put("closeCase", this.iu.getString("CloseCaseOperation.Property.Name"));
        this.serializedNameToTranslation.put("closeNuix", this.iu.getString("CloseNuixOperation.Property.Name"));
        this.serializedNameToTranslation.put("deleteProductionSet", this.iu.getString("DeleteProductionSetOperation.Property.Name"));
        // An exception to the pattern: assignCustodian resolves to
        // DetectAndAssignCustodiansOperation, not to an AssignCustodian resource.
        this.serializedNameToTranslation.put("assignCustodian", this.iu.getString("DetectAndAssignCustodiansOperation.Property.Name"));
        this.serializedNameToTranslation.put("detectThreadingAttachmentImplied", this.iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name"));
        this.serializedNameToTranslation.put("excludeItems", this.iu.getString("ExcludeItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("includeItems", this.iu.getString("IncludeItemsOperation.Property.Name"));
        // filterEmail resolves to the plural FilterEmailsOperation, another case where the
        // resource key is not simply the key capitalized.
        this.serializedNameToTranslation.put("filterEmail", this.iu.getString("FilterEmailsOperation.Property.Name"));
        this.serializedNameToTranslation.put("generateDuplicateFields", this.iu.getString("GenerateDuplicateFieldsOperation.Property.Name"));
        this.serializedNameToTranslation.put("populateBinaryStore", this.iu.getString("PopulateBinaryStoreOperation.Property.Name"));
        this.serializedNameToTranslation.put("dateRangeFilter", this.iu.getString("DateRangeFilterOperation.Property.Name"));
        this.serializedNameToTranslation.put("generateDuplicateCustodiansField", this.iu.getString("GenerateDuplicateCustodiansFieldOperation.Property.Name"));
        this.serializedNameToTranslation.put("generateDomainFields", this.iu.getString("GenerateDomainFieldsOperation.Property.Name"));
        this.serializedNameToTranslation.put("generatePrintedImages", this.iu.getString("GeneratePrintedImagesOperation.Property.Name"));
        this.serializedNameToTranslation.put("useDiscoverCase", this.iu.getString("UseDiscoverCaseOperation.Property.Name"));
        this.serializedNameToTranslation.put("promoteToDiscover", this.iu.getString("PromoteToDiscoverOperation.Property.Name"));
        // In this block of five entries the resource keys put their shared prefix first, while the
        // serialized keys place it in the middle or at the end.
        this.serializedNameToTranslation.put("useBrainspaceDataset", this.iu.getString("BrainspaceUseDatasetOperation.Property.Name"));
        this.serializedNameToTranslation.put("brainspaceBuildDataset", this.iu.getString("BrainspaceManageBuildOperation.Property.Name"));
        this.serializedNameToTranslation.put("loadItemsToBrainspace", this.iu.getString("BrainspaceLoadItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("retrieveMetadataFromBrainspace", this.iu.getString("BrainspaceRetrieveMetadataOperation.Property.Name"));
        this.serializedNameToTranslation.put("propagateTagsToBrainspace", this.iu.getString("BrainspacePropagateTagsOperation.Property.Name"));
        // This block mixes both orders: some resource keys keep the serialized word order, others
        // move the shared prefix before the verb, so each pair has to be checked on its own.
        this.serializedNameToTranslation.put("configureRelativityConnection", this.iu.getString("ConfigureRelativityConnectionOperation.Property.Name"));
        this.serializedNameToTranslation.put("setRelativityWorkspace", this.iu.getString("RelativitySetWorkspaceOperation.Property.Name"));
        this.serializedNameToTranslation.put("listRelativityDocuments", this.iu.getString("ListRelativityDocumentsOperation.Property.Name"));
        this.serializedNameToTranslation.put("createRelativityFolders", this.iu.getString("RelativityCreateFoldersOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityMetadataOverlay", this.iu.getString("RelativityMetadataOverlayOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityCsvOverlay", this.iu.getString("RelativityCsvOverlayOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityLoadfileUpload", this.iu.getString("RelativityLoadfileUploadOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityImagesOverlay", this.iu.getString("RelativityImagesOverlayOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityPropertyQuery", this.iu.getString("RelativityPropertyQueryOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityRunScript", this.iu.getString("RelativityRunScriptOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativitySetClient", this.iu.getString("RelativitySetClientOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativitySetMatter", this.iu.getString("RelativitySetMatterOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityCreateGroup", this.iu.getString("RelativityCreateGroupOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityDeleteScript", this.iu.getString("RelativityDeleteScriptOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityAddScript", this.iu.getString("RelativityAddScriptOperation.Property.Name"));
        this.serializedNameToTranslation.put("relativityManageDtSearch", this.iu.getString("RelativityDtSearchOperation.Property.Name"));
        this.serializedNameToTranslation.put("legalExport", this.iu.getString("LegalExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("caseSubsetExport", this.iu.getString("CaseSubsetExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("logicalImageExport", this.iu.getString("LogicalImageExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("exportItems", this.iu.getString("ExportItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("metadataExport", this.iu.getString("MetadataExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("metadataToSql", this.iu.getString("MetadataToSqlOperation.Property.Name"));
        this.serializedNameToTranslation.put("queryFromSql", this.iu.getString("QueryFromSqlOperation.Property.Name"));
        this.serializedNameToTranslation.put("sqlCommand", this.iu.getString("SqlCommandOperation.Property.Name"));
        // A short key can resolve to a longer resource name, here MatchItemsOperation, so the
        // displayed name may read quite differently from the key.
        this.serializedNameToTranslation.put("match", this.iu.getString("MatchItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("notify", this.iu.getString("NotifyOperation.Property.Name"));
        // The plain ocr key and the three native OCR keys are separate entries, each with its own
        // resource string.
        this.serializedNameToTranslation.put("ocr", this.iu.getString("OcrOperation.Property.Name"));
        this.serializedNameToTranslation.put("nativeOcrImages", this.iu.getString("NativeOcrImagesOperation.Property.Name"));
        this.serializedNameToTranslation.put("configureNativeOcr", this.iu.getString("ConfigureNativeOcrOperation.Property.Name"));
        this.serializedNameToTranslation.put("nativeOcrItems", this.iu.getString("NativeOcrItemsOperation.Property.Name"));
        // report resolves to ProcessingReportOperation, so the serialized key names only part of
        // the resource.
        this.serializedNameToTranslation.put("report", this.iu.getString("ProcessingReportOperation.Property.Name"));
        this.serializedNameToTranslation.put("reloadItems", this.iu.getString("ReloadItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("replaceItems", this.iu.getString("ReplaceItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("deleteItems", this.iu.getString("DeleteItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("scanCaseStatistics", this.iu.getString("ScanCaseStatisticsOperation.Property.Name"));
        this.serializedNameToTranslation.put("removeText", this.iu.getString("RemoveTextOperation.Property.Name"));
        this.serializedNameToTranslation.put("replaceText", this.iu.getString("ReplaceTextOperation.Property.Name"));
        this.serializedNameToTranslation.put("redactText", this.iu.getString("RedactTextOperation.Property.Name"));
        this.serializedNameToTranslation.put("script", this.iu.getString("ScriptOperation.Property.Name"));
        this.serializedNameToTranslation.put("runExternalApplication", this.iu.getString("RunExternalApplicationOperation.Property.Name"));
        // Resolves to the plural SearchAndAssignCustodiansOperation, a different resource from the
        // one used for the assignCustodian key.
        this.serializedNameToTranslation.put("searchAndAssignCustodian", this.iu.getString("SearchAndAssignCustodiansOperation.Property.Name"));
        this.serializedNameToTranslation.put("searchAndTag", this.iu.getString("SearchAndTagOperation.Property.Name"));
        this.serializedNameToTranslation.put("switchLicence", this.iu.getString("SwitchLicenceOperation.Property.Name"));
        this.serializedNameToTranslation.put("tagItems", this.iu.getString("TagItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("untagItems", this.iu.getString("UntagItemsOperation.Property.Name"));
        this.serializedNameToTranslation.put("treeCountSizeReport", this.iu.getString("TreeCountSizeReportOperation.Property.Name"));
        this.serializedNameToTranslation.put("useCase", this.iu.getString("UseCaseOperation.Property.Name"));
        this.serializedNameToTranslation.put("placeholder", this.iu.getString("PlaceholderOperation.Property.Name"));
        this.serializedNameToTranslation.put("wordListExport", this.iu.getString("WordListExportOperation.Property.Name"));
        this.serializedNameToTranslation.put("findItemsWithWords", this.iu.getString("FindItemsWithWordsOperation.Property.Name"));
        // Last entry; a key not put in this method is absent from the map and falls back to its
        // own text on lookup.
        this.serializedNameToTranslation.put("associateGoogleVaultMetadata", this.iu.getString("AssociateGoogleVaultMetadataOperation.Property.Name"));
    }

    /**
     * Returns the stored translation or, when none is found, serializedName itself; e.g. "ocr"
     * gives the string resolved for OcrOperation.Property.Name, and "unknownOp" gives "unknownOp".
     * A key whose stored value is null also falls back to the key, and a null argument returns
     * null.
     */
    public String getTranslatedOperationName(String serializedName) {
        String translatedName = this.serializedNameToTranslation.get(serializedName);

        // return original name in case not in map
        return (translatedName == null) ? serializedName : translatedName;
    }
}
