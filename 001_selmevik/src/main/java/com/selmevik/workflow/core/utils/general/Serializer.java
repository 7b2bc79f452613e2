/*
 * Converts workflow objects to and from XML with one XStream instance that the constructor
 * configures with short element aliases and a read permission for com.selmevik types. Writing runs
 * toXML and then formatXml, which re-indents the text and falls back to the raw text if that
 * fails; the File overload stores the result as UTF-8. Reading a File or a String first sends the
 * text through patchXml, which rewrites older element and class names to current ones, before
 * fromXML rebuilds the objects, while the URL overload hands the stream straight to XStream. The
 * constructor is package-private, and SerializerFactory is the code shown calling it.
 */
package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.PrintableOption;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflow.core.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflow.core.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflow.core.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflow.core.execution.operations.AddToItemSetOperation;
import com.selmevik.workflow.core.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflow.core.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AzureContainerDownloadOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceManageBuildOperation;
import com.selmevik.workflow.core.execution.operations.BrainspacePropagateTagsOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceRetrieveMetadataOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceUseDatasetOperation;
import com.selmevik.workflow.core.execution.operations.CallApiOperation;
import com.selmevik.workflow.core.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflow.core.execution.operations.CloseCaseOperation;
import com.selmevik.workflow.core.execution.operations.CloseNuixOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import com.selmevik.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.selmevik.workflow.core.execution.operations.ConvertPurviewExportOperation;
import com.selmevik.workflow.core.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflow.core.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflow.core.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflow.core.execution.operations.DeleteItemsOperation;
import com.selmevik.workflow.core.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflow.core.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflow.core.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflow.core.execution.operations.DigestListExportOperation;
import com.selmevik.workflow.core.execution.operations.DigestListImportOperation;
import com.selmevik.workflow.core.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflow.core.execution.operations.ExportItemsOperation;
import com.selmevik.workflow.core.execution.operations.FilterEmailsOperation;
import com.selmevik.workflow.core.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflow.core.execution.operations.IncludeItemsOperation;
import com.selmevik.workflow.core.execution.operations.LegalExportOperation;
import com.selmevik.workflow.core.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflow.core.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflow.core.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflow.core.execution.operations.MatchItemsOperation;
import com.selmevik.workflow.core.execution.operations.MetadataExportOperation;
import com.selmevik.workflow.core.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflow.core.execution.operations.NativeOcrImagesOperation;
import com.selmevik.workflow.core.execution.operations.NativeOcrItemsOperation;
import com.selmevik.workflow.core.execution.operations.NotifyOperation;
import com.selmevik.workflow.core.execution.operations.OcrOperation;
import com.selmevik.workflow.core.execution.operations.PlaceholderOperation;
import com.selmevik.workflow.core.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflow.core.execution.operations.PowerShellOperation;
import com.selmevik.workflow.core.execution.operations.ProcessingReportOperation;
import com.selmevik.workflow.core.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflow.core.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflow.core.execution.operations.RedactTextOperation;
import com.selmevik.workflow.core.execution.operations.RelativityAddScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateGroupOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityDeleteScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativityDtSearchOperation;
import com.selmevik.workflow.core.execution.operations.RelativityImagesOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageGroupUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageWorkspaceGroupsOperation;
import com.selmevik.workflow.core.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflow.core.execution.operations.RelativityRunScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetClientOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetMatterOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetWorkspaceOperation;
import com.selmevik.workflow.core.execution.operations.ReloadItemsOperation;
import com.selmevik.workflow.core.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflow.core.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflow.core.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflow.core.execution.operations.RemoveTextOperation;
import com.selmevik.workflow.core.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflow.core.execution.operations.ReplaceTextOperation;
import com.selmevik.workflow.core.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflow.core.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflow.core.execution.operations.SearchAndTagOperation;
import com.selmevik.workflow.core.execution.operations.SqlCommandOperation;
import com.selmevik.workflow.core.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflow.core.execution.operations.UntagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflow.core.execution.operations.WordListExportOperation;
import com.selmevik.workflow.core.execution.options.addevidence.SourceScope;
import com.selmevik.workflow.core.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import com.selmevik.workflow.core.execution.options.sorting.SortDirection;
import com.selmevik.workflow.core.execution.options.sorting.SortField;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.update.Library;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

public class Serializer {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Serializer.class);

  /**
   * Configured once by the constructor and then used by every serialize and deserialize call on
   * this instance. PureJavaReflectionProvider builds objects through a class's no-argument
   * constructor where one exists, so defaults set there or in field initializers survive for
   * fields the XML leaves out.
   */
  private XStream xstream = new XStream(new PureJavaReflectionProvider());

  /**
   * Every alias and the type permission are registered here, before the instance is returned to
   * callers, so each later toXML and fromXML call sees the complete mapping.
   */
  Serializer() {
    LOGGER.info("Initializing XStream");
    // An element with no matching field is skipped instead of failing the read, so a file carrying
    // extra elements still loads. A renamed field therefore quietly keeps its default unless
    // patchXml maps the old element name.
    this.xstream.ignoreUnknownElements();
    // XStream's type permissions reject any class outside com.selmevik.** when reading, unless
    // XStream already allows it by default, such as String.
    this.xstream.allowTypesByWildcard(new String[] {
        "com.selmevik.**"
    });

    // Each alias works both ways: toXML writes the short name instead of the fully qualified class
    // name, and fromXML maps that name back to the class. Changing an alias string means files
    // holding the old name no longer map to the class unless patchXml rewrites it.
    this.xstream.alias("addEvidence", AddEvidenceOperation.class);
    this.xstream.alias("addEvidenceRepository", AddEvidenceRepositoryOperation.class);
    this.xstream.alias("rescanEvidenceRepositories", RescanEvidenceRepositoriesOperation.class);
    this.xstream.alias("addToCompoundCase", AddToCompoundCaseOperation.class);

    // Option types are aliased as well as operations, so wherever XStream has to name their class,
    // such as inside a collection, the short name appears.
    this.xstream.alias("sourceScope", SourceScope.class);

    this.xstream.alias("addItemsToClusterRun", AddItemsToClusterRunOperation.class);
    // The alias spells Itemset while the classes spell ItemSet; the alias string, not the class
    // name, is what saved files contain.
    this.xstream.alias("addToItemset", AddToItemSetOperation.class);
    this.xstream.alias("removeFromItemset", RemoveFromItemSetOperation.class);
    this.xstream.alias("deleteItemset", DeleteItemSetOperation.class);

    this.xstream.alias("addItemsToDigestList", AddItemsToDigestListOperation.class);
    this.xstream.alias("removeItemsFromDigestList", RemoveItemsFromDigestListOperation.class);
    this.xstream.alias("manageDigestLists", ManageDigestListsOperation.class);
    this.xstream.alias("deleteDigestList", DeleteDigestListOperation.class);
    this.xstream.alias("digestListExport", DigestListExportOperation.class);
    this.xstream.alias("digestListImport", DigestListImportOperation.class);
    this.xstream.alias("digestLocation", DigestLocation.class);

    this.xstream.alias("addToProductionSet", AddToProductionSetOperation.class);

    // SortField and SortDirection are option values rather than operations and get short names in
    // the same way.
    this.xstream.alias("sortField", SortField.class);
    this.xstream.alias("sortDirection", SortDirection.class);

    this.xstream.alias("assignCustomMetadata", AssignCustomMetadataOperation.class);
    this.xstream.alias("assignDataSetMetadata", AssignDataSetMetadataOperation.class);
    this.xstream.alias("removeCustomMetadata", RemoveCustomMetadataOperation.class);

    this.xstream.alias("configuration", ConfigurationOperation.class);
    this.xstream.alias("passwordSettings", PasswordSettingsType.class);
    this.xstream.alias("closeCase", CloseCaseOperation.class);
    this.xstream.alias("closeNuix", CloseNuixOperation.class);

    this.xstream.alias("deleteProductionSet", DeleteProductionSetOperation.class);

    // This alias does not follow its class name: files use assignCustodian for
    // DetectAndAssignCustodiansOperation, so neither name can be derived from the other.
    this.xstream.alias("assignCustodian", DetectAndAssignCustodiansOperation.class);
    this.xstream.alias("detectThreadingAttachmentImplied", DetectThreadingAttachmentImpliedOperation.class);

    this.xstream.alias("excludeItems", ExcludeItemsOperation.class);
    this.xstream.alias("includeItems", IncludeItemsOperation.class);

    // Singular in the XML (filterEmail) but plural in the class name (FilterEmailsOperation).
    this.xstream.alias("filterEmail", FilterEmailsOperation.class);

    this.xstream.alias("generateDuplicateFields", GenerateDuplicateFieldsOperation.class);
    this.xstream.alias("populateBinaryStore", PopulateBinaryStoreOperation.class);

    this.xstream.alias("dateRangeFilter", DateRangeFilterOperation.class);

    this.xstream.alias("generateDuplicateCustodiansField", GenerateDuplicateCustodiansFieldOperation.class);

    // patchXml rewrites an older fully qualified class name to this alias, so files written with
    // that name are also read as GenerateDomainFieldsOperation.
    this.xstream.alias("generateDomainFields", GenerateDomainFieldsOperation.class);
    this.xstream.alias("generatePrintedImages", GeneratePrintedImagesOperation.class);

    this.xstream.alias("useDiscoverCase", UseDiscoverCaseOperation.class);
    this.xstream.alias("promoteToDiscover", PromoteToDiscoverOperation.class);

    // The Brainspace aliases put the action first (useBrainspaceDataset), while the class names
    // start with Brainspace.
    this.xstream.alias("useBrainspaceDataset", BrainspaceUseDatasetOperation.class);
    this.xstream.alias("brainspaceBuildDataset", BrainspaceManageBuildOperation.class);
    this.xstream.alias("loadItemsToBrainspace", BrainspaceLoadItemsOperation.class);
    this.xstream.alias("retrieveMetadataFromBrainspace", BrainspaceRetrieveMetadataOperation.class);
    this.xstream.alias("propagateTagsToBrainspace", BrainspacePropagateTagsOperation.class);

    // Also the target of patchXml's setRelativityWorkspaceAndFolder rewrite, so both element names
    // are read as ConfigureRelativityConnectionOperation.
    this.xstream.alias("configureRelativityConnection", ConfigureRelativityConnectionOperation.class);
    this.xstream.alias("setRelativityWorkspace", RelativitySetWorkspaceOperation.class);
    this.xstream.alias("listRelativityDocuments", ListRelativityDocumentsOperation.class);
    this.xstream.alias("createRelativityFolders", RelativityCreateFoldersOperation.class);
    this.xstream.alias("relativityMetadataOverlay", RelativityMetadataOverlayOperation.class);
    this.xstream.alias("relativityCsvOverlay", RelativityCsvOverlayOperation.class);
    this.xstream.alias("relativityLoadfileUpload", RelativityLoadfileUploadOperation.class);
    this.xstream.alias("relativityImagesOverlay", RelativityImagesOverlayOperation.class);
    this.xstream.alias("relativityPropertyQuery", RelativityPropertyQueryOperation.class);
    this.xstream.alias("relativityRunScript", RelativityRunScriptOperation.class);
    // relativitySetClient and relativitySetMatter are the targets of patchXml's
    // relativityCreateClient and relativityCreateMatter rewrites.
    this.xstream.alias("relativitySetClient", RelativitySetClientOperation.class);
    this.xstream.alias("relativitySetMatter", RelativitySetMatterOperation.class);

    this.xstream.alias("relativityCreateGroup", RelativityCreateGroupOperation.class);
    this.xstream.alias("relativityDeleteScript", RelativityDeleteScriptOperation.class);
    this.xstream.alias("relativityAddScript", RelativityAddScriptOperation.class);
    this.xstream.alias("relativityManageDtSearch", RelativityDtSearchOperation.class);
    this.xstream.alias("relativityManageWorkspaceGroups", RelativityManageWorkspaceGroupsOperation.class);
    this.xstream.alias("relativityCreateUsers", RelativityCreateUsersOperation.class);
    this.xstream.alias("relativityManageUsers", RelativityManageUsersOperation.class);
    this.xstream.alias("relativityManageGroupUsers", RelativityManageGroupUsersOperation.class);

    this.xstream.alias("legalExport", LegalExportOperation.class);
    this.xstream.alias("caseSubsetExport", CaseSubsetExportOperation.class);
    this.xstream.alias("logicalImageExport", LogicalImageExportOperation.class);
    this.xstream.alias("exportItems", ExportItemsOperation.class);
    this.xstream.alias("metadataExport", MetadataExportOperation.class);
    this.xstream.alias("metadataToSql", MetadataToSqlOperation.class);

    this.xstream.alias("queryFromSql", QueryFromSqlOperation.class);
    this.xstream.alias("sqlCommand", SqlCommandOperation.class);

    // Short aliases such as match, and report below, stand for longer class names:
    // MatchItemsOperation and ProcessingReportOperation.
    this.xstream.alias("match", MatchItemsOperation.class);

    this.xstream.alias("notify", NotifyOperation.class);
    this.xstream.alias("ocr", OcrOperation.class);
    this.xstream.alias("nativeOcrImages", NativeOcrImagesOperation.class);
    this.xstream.alias("configureNativeOcr", ConfigureNativeOcrOperation.class);
    this.xstream.alias("nativeOcrItems", NativeOcrItemsOperation.class);

    this.xstream.alias("report", ProcessingReportOperation.class);

    this.xstream.alias("reloadItems", ReloadItemsOperation.class);
    // Files that spell the element replacetems reach this alias through patchXml.
    this.xstream.alias("replaceItems", ReplaceItemsOperation.class);
    this.xstream.alias("deleteItems", DeleteItemsOperation.class);
    this.xstream.alias("scanCaseStatistics", ScanCaseStatisticsOperation.class);

    this.xstream.alias("removeText", RemoveTextOperation.class);
    this.xstream.alias("replaceText", ReplaceTextOperation.class);
    this.xstream.alias("redactText", RedactTextOperation.class);

    this.xstream.alias("script", ScriptOperation.class);
    this.xstream.alias("powerShell", PowerShellOperation.class);
    this.xstream.alias("callApi", CallApiOperation.class);
    this.xstream.alias("runExternalApplication", RunExternalApplicationOperation.class);

    this.xstream.alias("searchAndAssignCustodian", SearchAndAssignCustodiansOperation.class);
    this.xstream.alias("searchAndTag", SearchAndTagOperation.class);

    this.xstream.alias("switchLicence", SwitchLicenceOperation.class);

    this.xstream.alias("tagItems", TagItemsOperation.class);
    // Files that use the older removeTag element are rewritten to untagItems by patchXml and end
    // up here.
    this.xstream.alias("untagItems", UntagItemsOperation.class);

    this.xstream.alias("treeCountSizeReport", TreeCountSizeReportOperation.class);

    this.xstream.alias("useCase", UseCaseOperation.class);

    this.xstream.alias("placeholder", PlaceholderOperation.class);

    this.xstream.alias("wordListExport", WordListExportOperation.class);

    this.xstream.alias("findItemsWithWords", FindItemsWithWordsOperation.class);

    this.xstream.alias("associateGoogleVaultMetadata", AssociateGoogleVaultMetadataOperation.class);
    this.xstream.alias("azureContainerDownload", AzureContainerDownloadOperation.class);
    this.xstream.alias("convertPurviewExport", ConvertPurviewExportOperation.class);

    this.xstream.alias("legalExportType", LegalExportType.class);

    // A saved workflow file has <workflow> as its root element, which fromXML turns into a
    // Workflow; deserialize returns it typed as Object for the caller to cast.
    this.xstream.alias("workflow", Workflow.class);

    // Aliasing String makes every string XStream writes as its own element, such as an entry in a
    // list of strings, appear as <item> instead of <string>, and <item> is read back as a String.
    this.xstream.alias("item", String.class);

    this.xstream.alias("reportView", ReportView.class);

    this.xstream.alias("sizeMethod", SizeMethod.class);
    this.xstream.alias("sizeUnit", SizeUnit.class);

    this.xstream.alias("library", Library.class);
    // The fully qualified name is needed because Package on its own would resolve to
    // java.lang.Package, which is always in scope.
    this.xstream.alias("package", com.selmevik.workflow.core.update.Package.class);

    // Types from the shared automate utils package are covered by the com.selmevik.** permission
    // above, which is why they can be read.
    this.xstream.alias("parameter", StaticParameter.class);
    this.xstream.alias("option", PrintableOption.class);
  }

  /**
   * Pretty-prints by running the text through an identity Transformer with indentation on and a
   * step of two spaces, so <a><b>x</b></a> comes back with <b> on its own line, indented two
   * spaces. Any failure, including input that does not parse, returns the input unchanged, so
   * formatting cannot stop a save.
   */
  public static String formatXml(String xml) {
    try {
      Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      // The text reaches the parser as UTF-8 bytes, and the output bytes are decoded as UTF-8
      // below, which matches the transformer's default output encoding.
      Source xmlSource = new SAXSource(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
      StreamResult result = new StreamResult(new ByteArrayOutputStream());

      serializer.transform(xmlSource, result);

      // The cast holds because the StreamResult was built around a ByteArrayOutputStream two lines
      // up.
      return new String(((ByteArrayOutputStream) result.getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
    } catch (Exception ex) {
      // Catching Exception also covers transformer configuration errors, not only parse errors.
      return xml;
    }
  }

  /**
   * Writes the formatted XML in UTF-8; Files.newOutputStream with no options creates the file or
   * truncates an existing one.
   */
  public void serialize(Object object, File file) throws IOException {
    String xmlText = this.xstream.toXML(object);
    xmlText = formatXml(xmlText);

    // Closing the writer at the end of the block flushes the BufferedWriter; without it, buffered
    // text would never reach the file.
    try (BufferedWriter bufferedWriter = new BufferedWriter(
        new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8))) {
      bufferedWriter.write(xmlText);
    }
  }

  /**
   * Produces the same formatted text as the File overload, returned instead of written.
   */
  public String serialize(Object object) throws IOException {
    String xmlText = this.xstream.toXML(object);
    xmlText = formatXml(xmlText);
    return xmlText;
  }

  /**
   * Decoding the bytes is left to FileUtils.readFileWithAutodetectEncoding; the resulting text
   * then takes the String path, including patchXml.
   */
  public Object deserialize(File file) throws IOException {
    String xml = FileUtils.readFileWithAutodetectEncoding(file);
    return deserialize(xml);
  }

  /**
   * patchXml runs before parsing, so legacy names are already current when XStream looks up
   * aliases; the result is whatever class the root element maps to.
   */
  public Object deserialize(String xml) throws IOException {
    return this.xstream.fromXML(patchXml(xml));
  }

  /**
   * XStream reads the URL's stream itself here, so patchXml is not applied and legacy names in
   * that XML stay as they are.
   */
  public Object deserialize(URL url) throws IOException {
    return this.xstream.fromXML(url);
  }

  // Rewrites legacy class and element names to their current equivalents
  private String patchXml(String xml) {
    // String.replace swaps every literal occurrence without regex, so opening tags, closing tags
    // and any attribute holding this class name all become the generateDomainFields alias.
    xml = xml.replace("com.selmevik.rfn.scheduler.operations.GenerateDomainFieldsOperation", "generateDomainFields");

    // Matching is on the whole literal tag, so tags written without attributes are rewritten:
    // <replacetems>...</replacetems> becomes <replaceItems>...</replaceItems>, which the
    // replaceItems alias maps to ReplaceItemsOperation.
    xml = xml.replace("<replacetems>", "<replaceItems>");
    xml = xml.replace("</replacetems>", "</replaceItems>");

    // This renames a field element, not an operation. Without it, ignoreUnknownElements would drop
    // the old element and the field would keep its default value.
    xml = xml.replace("<promptForPlaceholdersAtExecution>", "<promptAtExecution>");
    xml = xml.replace("</promptForPlaceholdersAtExecution>", "</promptAtExecution>");

    // <removeTag> becomes <untagItems>, read as UntagItemsOperation.
    xml = xml.replace("<removeTag>", "<untagItems>");
    xml = xml.replace("</removeTag>", "</untagItems>");

    // The old element is read as ConfigureRelativityConnectionOperation, so its child elements
    // load only where they match that class's fields; any others are skipped.
    xml = xml.replace("<setRelativityWorkspaceAndFolder>", "<configureRelativityConnection>");
    xml = xml.replace("</setRelativityWorkspaceAndFolder>", "</configureRelativityConnection>");

    // Old create names become the current set names, read as RelativitySetClientOperation and
    // RelativitySetMatterOperation.
    xml = xml.replace("<relativityCreateClient>", "<relativitySetClient>");
    xml = xml.replace("</relativityCreateClient>", "</relativitySetClient>");

    xml = xml.replace("<relativityCreateMatter>", "<relativitySetMatter>");
    xml = xml.replace("</relativityCreateMatter>", "</relativitySetMatter>");

    // No rule's output contains another rule's input, so the order of the replacements above does
    // not change the result.
    return xml;
  }
}
