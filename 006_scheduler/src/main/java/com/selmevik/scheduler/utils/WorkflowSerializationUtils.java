/*
 * Answers questions about a workflow given as XML: its name, its execution mode, whether it is
 * valid, whether it needs files in the execution profile, which profiles it references, and which
 * parameters to prompt for. Each public method parses the string itself with Workflow.fromXml, so
 * no parsed workflow is kept between calls and every result reflects only the XML passed in. Most
 * methods look only at enabled operations and test each one by its concrete operation type. Parse
 * errors propagate to the caller from every method except getWorkflowIsValid, which turns them
 * into false.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobRequiredProfile;
import com.selmevik.automate.utils.utils.SerializedOperationUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.ExportItemsOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflow.core.execution.operations.LegalExportOperation;
import com.selmevik.workflow.core.execution.operations.MetadataExportOperation;
import com.selmevik.workflow.core.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflow.core.execution.operations.OcrOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class WorkflowSerializationUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowSerializationUtils.class);
    /**
     * Message bundle used only to build the text of the inconsistent-regex error in
     * getConfigurationParameters.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private static WorkflowSerializationUtils instance;

    private SerializedOperationUtils operationUtils;

    private DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    private DocumentBuilder builder;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * constructor is still public, so separate instances can also be made.
     */
    public static WorkflowSerializationUtils getInstance() {
        if (instance == null) {
            instance = new WorkflowSerializationUtils();
        }
        return instance;
    }


    /**
     * If the parser factory cannot be configured, the stack trace is printed and builder stays
     * null, but construction still completes and operationUtils is still fetched.
     */
    public WorkflowSerializationUtils() {
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
        operationUtils = SerializedOperationUtils.getInstance();
    }

    /**
     * Unlike getWorkflowIsValid, a parse failure here is thrown to the caller rather than reported
     * as a result.
     */
    public synchronized String getWorkflowName(String workflowXml) throws Exception {
        Workflow workflow = Workflow.fromXml(workflowXml);
        return workflow.name;
    }

    /**
     * Never throws in practice: any exception, including malformed XML, is logged and gives false.
     * A workflow is rejected only when its mode is AUTOMATE_NUIX and it has no UseCaseOperation.
     * The disabled flag is not checked, so a disabled use case operation still counts.
     */
    public synchronized boolean getWorkflowIsValid(String workflowXml) throws Exception {
        try {
            Workflow workflow = Workflow.fromXml(workflowXml);

            // The loop stops at the first match, e.g. for operations [Configuration, UseCase, Ocr]
            // it sets true on the second and never looks at Ocr.
            boolean containsUseCase = false;
            for (Operation o : workflow.operations) {
                if (o instanceof UseCaseOperation) {
                    containsUseCase = true;
                    break;
                }
            }

            // getWorkflowExecutionMode parses the XML a second time. Any mode other than
            // AUTOMATE_NUIX passes, whatever operations the workflow has.
            if (getWorkflowExecutionMode(workflowXml) == ExecutionMode.AUTOMATE_NUIX && !containsUseCase) {
                LOGGER.error("Workflow runs in Automate Nuix mode but does not contain Use Case operation");
                return false;
            }

            return true;
        } catch (Exception e) {
            LOGGER.error("Workflow is not valid", e);
            return false;
        }
    }

    /**
     * Returns true as soon as one enabled ConfigurationOperation has the flag set. Disabled
     * operations are ignored, and a workflow with no operations gives false.
     */
    public boolean workflowRequiresFilesInExecutionProfile(String workflowXml) throws Exception {
        Workflow workflow = Workflow.fromXml(workflowXml);

        for (Operation op : workflow.operations) {
            if (!op.disabled) {
                if (op instanceof ConfigurationOperation) {
                    ConfigurationOperation configurationOperation = (ConfigurationOperation) op;
                    if (configurationOperation.requireFilesInExecutionProfile) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the enabled operations in order and appends one ProcessingJobRequiredProfile for each
     * profile an operation references, tagged with its library file type and marked via setMissing
     * against the execution profile's map. Entries are not de-duplicated, so two exports naming
     * the same metadata profile produce two entries, in operation order.
     */
    public List<ProcessingJobRequiredProfile> getProcessingJobRequiredProfiles(String workflowXml, Map<LibraryNuixFileType, Set<String>> executionProfileNuixProfiles) throws Exception {
        List<ProcessingJobRequiredProfile> requiredNuixProfiles = new ArrayList<>();
        Workflow workflow = Workflow.fromXml(workflowXml);

        // These are separate ifs rather than else-ifs, so an operation that is an instance of
        // several of these types adds an entry for each of them.
        for (Operation op : workflow.operations) {
            if (!op.disabled) {
                if (op instanceof ConfigurationOperation) {
                    ConfigurationOperation specializedOperation = (ConfigurationOperation) op;
                    // Configuration and OCR operations add a profile only when their use flag is
                    // true. The later types add theirs unconditionally, without checking the name
                    // for null or blank.
                    if (specializedOperation.useProcessingProfile) {
                        ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(
                                specializedOperation.processingProfileName, LibraryNuixFileType.PROCESSING_PROFILE);
                        profile.setMissing(executionProfileNuixProfiles);
                        requiredNuixProfiles.add(profile);
                    }
                }
                if (op instanceof OcrOperation) {
                    OcrOperation specializedOperation = (OcrOperation) op;
                    if (specializedOperation.useOcrProfile) {
                        ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(
                                specializedOperation.ocrProfileName, LibraryNuixFileType.OCR_PROFILE);
                        profile.setMissing(executionProfileNuixProfiles);
                        requiredNuixProfiles.add(profile);
                    }
                }
                if (op instanceof GenerateDuplicateFieldsOperation) {
                    GenerateDuplicateFieldsOperation specializedOperation = (GenerateDuplicateFieldsOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(
                            specializedOperation.fieldMetadataProfileName, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
                if (op instanceof GeneratePrintedImagesOperation) {
                    GeneratePrintedImagesOperation specializedOperation = (GeneratePrintedImagesOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.imagingProfile, LibraryNuixFileType.IMAGING_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
                if (op instanceof RelativityMetadataOverlayOperation) {
                    RelativityMetadataOverlayOperation specializedOperation = (RelativityMetadataOverlayOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
                // A legal export adds up to three entries. Its metadata profile is always added;
                // production and imaging profiles are added only when they are non-blank after
                // trimming. For example, production "  " and imaging "A" give two entries:
                // metadata and imaging.
                if (op instanceof LegalExportOperation) {
                    LegalExportOperation specializedOperation = (LegalExportOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);

                    if (specializedOperation.productionProfile != null && specializedOperation.productionProfile.trim().length() > 0) {
                        ProcessingJobRequiredProfile productionProfile = new ProcessingJobRequiredProfile(specializedOperation.productionProfile, LibraryNuixFileType.PRODUCTION_PROFILE);
                        productionProfile.setMissing(executionProfileNuixProfiles);
                        requiredNuixProfiles.add(productionProfile);
                    }

                    if (specializedOperation.imagingProfile != null && specializedOperation.imagingProfile.trim().length() > 0) {
                        ProcessingJobRequiredProfile imagingProfile = new ProcessingJobRequiredProfile(specializedOperation.imagingProfile, LibraryNuixFileType.IMAGING_PROFILE);
                        imagingProfile.setMissing(executionProfileNuixProfiles);
                        requiredNuixProfiles.add(imagingProfile);
                    }
                }
                if (op instanceof ExportItemsOperation) {
                    ExportItemsOperation specializedOperation = (ExportItemsOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
                if (op instanceof MetadataExportOperation) {
                    MetadataExportOperation specializedOperation = (MetadataExportOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
                if (op instanceof MetadataToSqlOperation) {
                    MetadataToSqlOperation specializedOperation = (MetadataToSqlOperation) op;
                    ProcessingJobRequiredProfile profile = new ProcessingJobRequiredProfile(specializedOperation.metadataProfile, LibraryNuixFileType.METADATA_PROFILE);
                    profile.setMissing(executionProfileNuixProfiles);
                    requiredNuixProfiles.add(profile);
                }
            }
        }

        return requiredNuixProfiles;
    }

    /**
     * Builds one Parameter for each static parameter of every enabled ConfigurationOperation
     * marked promptAtExecution, keeping same-named parameters as separate entries. It also checks
     * that parameters sharing a name use the same validation regex. All mismatches are gathered
     * and thrown together as one ParameterException after the loop, so a caller gets either the
     * full list or the exception, never a partial list.
     */
    public List<Parameter> getConfigurationParameters(String workflowXml) throws Exception {
        List<Parameter> configurationParameters = new ArrayList<>();
        Map<String, StaticParameter> staticParameters = new HashMap<String, StaticParameter>();
        String errorMessage = "";
        Workflow workflow = Workflow.fromXml(workflowXml);

        for (Operation op : workflow.operations) {
            if (op.disabled) {
                continue;
            }
            // Only the configuration operation is supported.
            if (op instanceof ConfigurationOperation) {
                ConfigurationOperation configurationOperation = (ConfigurationOperation) op;
                if (configurationOperation.promptAtExecution) {
                    for (StaticParameter staticParameter : configurationOperation.parameters) {
                        Parameter configurationParameter = new Parameter(staticParameter);
                        configurationParameters.add(configurationParameter);

                        // The map holds the most recently seen parameter under each name, so each
                        // new one is compared with the latest earlier occurrence rather than the
                        // first.
                        StaticParameter previousParameter = staticParameters.get(staticParameter.getName());

                        if (previousParameter != null) {
                            // A mismatch is reported only when both regexes are non-null, so null
                            // against "\\d+" is accepted, while "\\d+" against "[0-9]+" adds one
                            // message.
                            if (previousParameter.getRegex() != null && staticParameter.getRegex() != null) {
                                if (!previousParameter.getRegex().equals(staticParameter.getRegex())) {
                                    // Messages after the first are separated by newlines, giving
                                    // one line per conflicting occurrence.
                                    if (errorMessage.length() > 0) {
                                        errorMessage += "\n";
                                    }
                                    errorMessage += iu.getFormattedString("JobResource.InconsistentValidationRegexps", staticParameter.getName());
                                }
                            }
                        }
                        staticParameters.put(staticParameter.getName(), staticParameter);
                    }
                }
            }
        }

        if (errorMessage.length() > 0) {
            throw new ParameterException(errorMessage);
        }

        return configurationParameters;
    }

    /**
     * Parses the XML and returns the mode the Workflow reports. Exceptions propagate;
     * getWorkflowIsValid relies on this method as well.
     */
    public ExecutionMode getWorkflowExecutionMode(String workflowXml) throws Exception {
        Workflow workflow = Workflow.fromXml(workflowXml);
        return workflow.getExecutionMode();
    }

}
