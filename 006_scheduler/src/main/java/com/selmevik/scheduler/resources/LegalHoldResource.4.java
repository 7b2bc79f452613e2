package com.selmevik.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.legalhold.CollectionEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldRole;
import com.selmevik.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.selmevik.automate.utils.models.api.notice.FormElementType;
import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.NoticeEvent;
import com.selmevik.automate.utils.models.api.notice.NoticeInfo;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.NoticeHtmlBuilder;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces("application/json")
@Consumes("application/json")
public class LegalHoldResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);

    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private final SchedulerApplication schedulerApplication;

    private Response getLegalHoldResponsesAsCsvInternal(BearerUser user, String legalHoldId, LegalHoldExportOptions noticeExportOptions) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertEditionOrHigher(Edition.CORPORATE);

        LegalHold legalHold = getLegalHold(legalHoldId);
        if (legalHold == null) {
            return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{ put("legalHoldId", legalHoldId); }}, Response.Status.BAD_REQUEST);
        }

        // Set the user permissions on the retrieved legal hold
        final LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

        // Check if the user has the permissions to view the results
        if (!result.getUserPermissions().contains(Permission.VIEW_SENSITIVE) && !result.getUserPermissions().contains(Permission.MANAGE)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }

        StreamingOutput streamingOutput = new StreamingOutput() {
            Set<String> noticeIds;

            Map<String, List<NoticeEvent>> noticeIdToEvents;

            Map<String, List<NoticeDatasetEvent>> userToNoticeDatasetEvents;

            Map<String, List<CollectionEvent>> userToCollectionEvents;

            List<LegalHoldParticipation> custodianParticipations;

            @Override
            public void write(OutputStream outputStream) throws WebApplicationException {
                try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
                    if (noticeExportOptions.getExportCustodiansOverview() || noticeExportOptions.getExportDatasetsOverview()) {
                        custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);

                        // Build the user to notice dataset events map
                        userToNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);

                        // Build the user to collection events map
                        userToCollectionEvents = new HashMap<>();
                        for (CollectionEvent collectionEvent : schedulerApplication.getSchedulerConfigurationDao().getLegalHoldCollectionEvents(legalHoldId)) {
                            userToCollectionEvents.computeIfAbsent(collectionEvent.getUserId(), k -> new ArrayList<>()).add(collectionEvent);
                        }
                    }

                    if (noticeExportOptions.getExportNoticesOverview() || noticeExportOptions.getExportNoticeResponses() || noticeExportOptions.getExportUserNoticeHtml()) {
                        // Only use the IDs of the notices that still exist (were not deleted)
                        noticeIds = noticeExportOptions.getNoticeIds().stream().filter(id -> schedulerApplication.getNoticeResource().getNotice(id) != null).collect(Collectors.toSet());
                        noticeIdToEvents = noticeIds.stream().collect(Collectors.toMap(noticeId -> noticeId, noticeId -> schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeId)));
                    }

                    if (noticeExportOptions.getExportCustodiansOverview()) {
                        writeCustodiansOverview(zipOutputStream);
                    }

                    if (noticeExportOptions.getExportDatasetsOverview()) {
                        writeDatasetsOverview(zipOutputStream);
                    }

                    if (legalHold.getSilent() != Boolean.TRUE) {
                        if (noticeExportOptions.getExportNoticesOverview()) {
                            writeNoticesOverview(zipOutputStream);
                        }

                        if (noticeExportOptions.getExportNoticeResponses()) {
                            writeNoticeResponses(zipOutputStream);
                        }

                        if (noticeExportOptions.getExportUserNoticeHtml()) {
                            writeUserNoticeHtmls(zipOutputStream);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error during legal hold export: " + legalHoldId, e);
                }
            }

            private void writeCustodiansOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Status", "Name", "Email", "Has Uploaded Data", "Has Collected Data", "Has Collections"};
                    csvWriter.writeNext(overviewHeaders);

                    for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
                        String[] values = new String[6];

                        values[0] = iu.getString("CustodianState." + custodianParticipation.getCustodianState());

                        // First try to get the name of the user and fall back to the user ID if the user account cannot be retrieved
                        String userId = custodianParticipation.getUserId();

                        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);
                        if (userAccount != null) {
                            values[1] = userAccount.getName();
                            values[2] = userAccount.getEmail();
                        } else {
                            values[1] = custodianParticipation.getUserId();
                            values[2] = "";
                        }

                        boolean hasUploadedData = userToNoticeDatasetEvents.containsKey(userId);
                        values[3] = iu.getString("LegalHoldResource.Boolean." + hasUploadedData);

                        boolean hasCollections = false, hasCollectedData = false;
                        List<CollectionEvent> collectionEvents = userToCollectionEvents.get(userId);
                        if (collectionEvents != null && collectionEvents.size() > 0) {
                            hasCollections = true;
                            for (CollectionEvent collectionEvent : collectionEvents) {
                                if (collectionEvent.getDatasetIds() != null && collectionEvent.getDatasetIds().size() > 0) {
                                    hasCollectedData = true;
                                    break;
                                }
                            }
                        }
                        values[4] = iu.getString("LegalHoldResource.Boolean." + hasCollectedData);
                        values[5] = iu.getString("LegalHoldResource.Boolean." + hasCollections);

                        csvWriter.writeNext(values);
                    }

                    String custodiansOverviewCsvName = "Custodians Overview.csv";
                    zipOutputStream.putNextEntry(new ZipEntry(custodiansOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing custodians overview info CSV", e);
                }
            }

            private void writeDatasetsOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Name", "Email", "Dataset ID", "Dataset Type", "Dataset Name", "Collection ID", "Collection Name"};
                    csvWriter.writeNext(overviewHeaders);

                    for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
                        String userId = custodianParticipation.getUserId();

                        // First try to get the name of the user and fall back to the user ID if the user account cannot be retrieved
                        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(userId);

                        // Add a record for each notice dataset event
                        List<NoticeDatasetEvent> noticeDatasetEvents = userToNoticeDatasetEvents.get(custodianParticipation.getUserId());
                        if (noticeDatasetEvents != null) {
                            for (NoticeDatasetEvent noticeDatasetEvent : noticeDatasetEvents) {
                                String[] values = buildDatasetEvent(userAccount, userId, noticeDatasetEvent.getDatasetId(), null);
                                csvWriter.writeNext(values);
                            }
                        }

                        // Add a record for each collection event
                        List<CollectionEvent> collectionEvents = userToCollectionEvents.get(custodianParticipation.getUserId());
                        if (collectionEvents != null) {
                            for (CollectionEvent collectionEvent : collectionEvents) {
                                if (collectionEvent.getDatasetIds() != null) {
                                    for (String datasetId : collectionEvent.getDatasetIds()) {
                                        String[] values = buildDatasetEvent(userAccount, userId, datasetId, collectionEvent.getCollectionId());
                                        csvWriter.writeNext(values);
                                    }
                                }
                            }
                        }
                    }

                    String datasetsOverviewCsvName = "Datasets Overview.csv";
                    zipOutputStream.putNextEntry(new ZipEntry(datasetsOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing datasets overview info CSV", e);
                }
            }

            private String[] buildDatasetEvent(UserAccount userAccount, String userId, String datasetId, String collectionId) {
                String[] values = new String[7];

                if (userAccount != null) {
                    values[0] = userAccount.getName();
                    values[1] = userAccount.getEmail();
                } else {
                    values[0] = userId;
                    values[1] = "";
                }

                values[2] = datasetId;

                Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
                if (dataset != null) {
                    values[3] = LocalizableEnumUtils.getLocalizedString("SchedulerText", dataset.getType());
                    values[4] = dataset.getName();
                }

                com.selmevik.automate.utils.models.api.collection.Collection collection = null;
                if (collectionId != null) {
                    values[5] = collectionId;
                    collection = schedulerApplication.getCollectionResource().getCollection(collectionId);
                } else {
                    values[5] = "";
                }
                if (collection != null) {
                    values[6] = collection.getName();
                } else {
                    values[6] = "";
                }

                return values;
            }

            private void writeNoticesOverview(ZipOutputStream zipOutputStream) {
                try (Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                    String[] overviewHeaders = {"Type", "Subject", "Sent", "Viewed", "Responded", "Escalated"};
                    csvWriter.writeNext(overviewHeaders);

                    for (String noticeId : noticeIds) {
                        com.selmevik.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

                        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

                        NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeIdToEvents.get(noticeId));
                        noticeInfo.evaluateParameters(noticeParameters);

                        String[] values = {
                                LocalizableEnumUtils.getLocalizedString("SchedulerText", noticeInfo.getType()),
                                noticeInfo.getSubject(),
                                String.valueOf(noticeInfo.getEventsCount()),
                                String.valueOf(noticeInfo.getViewedCount()),
                                String.valueOf(noticeInfo.getRespondedCount()),
                                String.valueOf(noticeInfo.getEscalatedCount()),
                        };
                        csvWriter.writeNext(values);
                    }

                    String noticesOverviewCsvName = "Notices Overview.csv";
                    zipOutputStream.putNextEntry(new ZipEntry(noticesOverviewCsvName));
                    zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    LOGGER.error("Error writing notices overview info CSV", e);
                }
            }

            private void writeNoticeResponses(ZipOutputStream zipOutputStream) {
                DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));


                for (String noticeId : noticeIds) {
                    com.selmevik.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

                    if (!noticeModel.hasSurveyFormOptions()) {
                        continue;
                    }

                    Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

                    try(Writer writer = new StringWriter(); CSVWriter csvWriter = new CSVWriter(writer)) {
                        List<String> responseHeaders = Arrays.asList("Custodian", "Response Date", "Escalated Date");
                        List<String> headers = new ArrayList<>(responseHeaders);

                        // Copy the survey form options of the notice
                        List<FormOption> formOptions = new ArrayList<>(noticeModel.getSurveyFormOptions());
                        // Remove any header elements
                        formOptions.removeIf(formOption -> formOption.getType() == FormElementType.HEADER);
                        for (FormOption formOption : formOptions) {
                            String description;
                            switch (formOption.getType()) {
                                case DATA_UPLOAD:
                                case CHECKBOX: {
                                    description = formOption.getLabel();
                                    break;
                                }
                                default: {
                                    description = formOption.getDescription();
                                    break;
                                }
                            }

                            // Evaluate the description in case it has any parameters as well for this notice
                            description = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, description);
                            headers.add(description);
                        }
                        csvWriter.writeNext(headers.toArray(new String[0]));

                        // Write the notice responses to the currently open CSV
                        for (NoticeEvent noticeEventModel : noticeIdToEvents.get(noticeId)) {
                            String[] values = new String[headers.size()];

                            UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEventModel.getUserId());

                            Long respondedDate = noticeEventModel.getLastRespondedDate();
                            Long escalatedDate = noticeEventModel.getEscalatedDate();

                            if (noticeEventUser != null) {
                                values[0] = noticeEventUser.getName();
                            } else {
                                values[0] = "N/A";
                            }
                            if (respondedDate != null) {
                                values[1] = excelDateTimeFormatter.format(Instant.ofEpochMilli(respondedDate));
                            } else {
                                values[1] = "N/A";
                            }
                            if (escalatedDate != null) {
                                values[2] = excelDateTimeFormatter.format(Instant.ofEpochMilli(escalatedDate));
                            } else {
                                values[2] = "";
                            }

                            Map<String, String> surveyFormValues = noticeEventModel.getSurveyFormValues();

                            for (int i = 0; i < formOptions.size(); i++) {
                                FormOption formOption = formOptions.get(i);

                                if (respondedDate != null && surveyFormValues != null && surveyFormValues.get(formOption.getKey()) != null) {
                                    String value = surveyFormValues.get(formOption.getKey());

                                    if (formOption.getType() == FormElementType.CHECKBOX) {
                                        // For checkbox, use checked/unchecked
                                        if (Boolean.parseBoolean(value)) {
                                            value = iu.getString("LegalHoldResource.SurveyValue.Checked");
                                        } else {
                                            value = iu.getString("LegalHoldResource.SurveyValue.Unchecked");
                                        }
                                    }


                                    if (formOption.getType() == FormElementType.DATA_UPLOAD) {
                                        List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(value);
                                        // Join the file infos of the dataset, one per line
                                        value = datasetFileInfos.stream().map(fileInfo -> {
                                            String relativePath = fileInfo.getRelativePath();
                                            if (relativePath == null) {
                                                relativePath = "N/A";
                                            }
                                            return relativePath+" / "+FormattingUtils.sizeToDisplaySize(fileInfo.getSize());
                                        }).collect(Collectors.joining("\n"));
                                    }
                                    values[i + responseHeaders.size()] = value;
                                } else {
                                    values[i + responseHeaders.size()] = "";
                                }
                            }

                            csvWriter.writeNext(values);
                        }

                        String noticeModelCsvName = getNoticeFolderName(noticeModel, noticeParameters)+"/Responses.csv";
                        zipOutputStream.putNextEntry(new ZipEntry(noticeModelCsvName));
                        zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        LOGGER.error("Error writing notice CSV for "+noticeId, e);
                    }
                }
            }

            private void writeUserNoticeHtmls(ZipOutputStream zipOutputStream) throws IOException {
                NoticeHtmlBuilder noticeHtmlBuilder = new NoticeHtmlBuilder(schedulerApplication, user, noticeExportOptions);

                // Add the CSS inline if the config is set to, otherwise add it to the zip as a separate file
                try (InputStream stylesInputStream = getClass().getResourceAsStream("/templates/userNoticeStyles.css")) {
                    if (schedulerApplication.getConfiguration().getInlineUserNoticeCss()) {
                        String cssText = IOUtils.toString(stylesInputStream, StandardCharsets.UTF_8);
                        noticeHtmlBuilder.addStyleElement(cssText);
                    } else {
                        zipOutputStream.putNextEntry(new ZipEntry("styles.css"));

                        ReadableByteChannel stylesReadableChannel = Channels.newChannel(stylesInputStream);
                        WritableByteChannel zipWriteableChannel = Channels.newChannel(zipOutputStream);

                        ByteBuffer buffer = ByteBuffer.allocate(8192);

                        while (stylesReadableChannel.read(buffer) != -1) {
                            buffer.flip();

                            while (buffer.hasRemaining()) {
                                zipWriteableChannel.write(buffer);
                            }

                            buffer.compact();
                        }

                        noticeHtmlBuilder.linkStyleSheet("../../styles.css");
                    }
                } catch(Exception e) {
                    LOGGER.error("Cannot add HTML notice CSS", e);
                }

                for (String noticeId : noticeIds) {
                    com.selmevik.automate.utils.models.api.notice.Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);

                    noticeHtmlBuilder.imprintNotice(notice);

                    for (NoticeEvent noticeEvent : noticeIdToEvents.get(noticeId)) {
                        String htmlResult = noticeHtmlBuilder.printNoticeEvent(noticeEvent);

                        Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeEventParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);

                        // Evaluate any remaining parameters in the HTML
                        String html = schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventParameters, htmlResult);

                        UserAccount noticeEventUser = schedulerApplication.getUsersResource().getUser(noticeEvent.getUserId());
                        String username = noticeEventUser != null ? noticeEventUser.getName() : noticeEvent.getId();
                        username = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(username);
                        String userNoticeHtmlName = getNoticeFolderName(notice, noticeEventParameters)+"/HTML/"+username+" ("+noticeEvent.getId().substring(0, 5)+").html";

                        zipOutputStream.putNextEntry(new ZipEntry(userNoticeHtmlName));
                        zipOutputStream.write(html.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }

            private String getNoticeFolderName(com.selmevik.automate.utils.models.api.notice.Notice noticeModel, Map<String, com.selmevik.automate.utils.models.api.processingjob.Parameter> noticeParameters) {
                String folderName = noticeModel.getSubject()+" ("+noticeModel.getId().substring(0, 5)+")";

                // Evaluate any parameters in the subject
                String evaluatedFolderName = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, folderName);

                return com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(evaluatedFolderName);
            }
        };

        // Create the file name using the format "yyyyMMdd legalHoldName (shortId).zip"
        DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
        String fileName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) + " " + legalHold.getName() + " (" + legalHold.getId().substring(0, 5) + ")");
        return Response.status(Response.Status.OK)
                .type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\""+fileName+".zip\"")
                .entity(streamingOutput)
                .build();
    }
}
