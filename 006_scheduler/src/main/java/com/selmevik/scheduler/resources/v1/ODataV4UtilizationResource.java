/*
 * Serves scheduler utilization data over HTTP GET as a read-only OData v4 style service: a service
 * root that lists entity sets, an XML metadata document, and one JSON endpoint for each entity
 * set. Every handler first resolves the bearer user from the request header and returns the
 * authentication failure response unchanged. It then asserts the SCHEDULER and DASHBOARD licences
 * and reads rows from the application's version 1 utilization DAO. Most handlers also keep only
 * the rows the security policy lets the user see. JSON responses wrap the rows in a Hashtable with
 * an @odata.context URL that points into $metadata and carry an OData-Version 4.0 header. Per-day
 * rows come from getDayInfo, which spreads each batch's license worker days over the calendar days
 * it covers.
 */
package com.selmevik.scheduler.resources.v1;

import com.selmevik.automate.utils.exceptions.AuthenticationResponseException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchMimeTypesUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.CaseUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ClientUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.DayInfoUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.EngineUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobParametersUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.JobUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.MatterUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ResourcePoolUtilizationModel;
import com.selmevik.automate.utils.utilization.legacy.v1.ServerUtilizationModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.DurationFieldType;

/**
 * Serves utilization data as OData v4 entity sets.
 */
@Path("/v1/scheduler/utilization/odata")
@Produces(MediaType.APPLICATION_JSON)
public class ODataV4UtilizationResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ODataV4UtilizationResource.class);
    private SchedulerConfiguration schedulerConfiguration;
    /**
     * Every collaborator the handlers use comes from this reference: the authentication util, the
     * licence utils, the utilization DAO and the security policy util. Each is fetched again
     * through a getter on every request.
     */
    private SchedulerApplication schedulerApplication;

    /**
     * getConfiguration is called once here, at construction. Everything else is read from the
     * application on each request.
     */
    public ODataV4UtilizationResource(final SchedulerApplication schedulerApplication) {
        this.schedulerConfiguration = schedulerApplication.getConfiguration();
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Returns the OData root document.
     *
     * @return OData root document.
     */
    @GET
    public Response getServiceRoot(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        // The returned user is discarded because the service root is the same for every caller.
        // The call still runs, so an unauthenticated request short-circuits with the response
        // carried by the exception.
        try {
            schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        // Licence checks run only after authentication has passed. Nothing here branches on their
        // outcome. The same two checks, in the same order, follow authentication in every handler
        // of this class.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // Hashtable rejects null keys and values, so every value put into this response must be
        // non-null. It also keeps no insertion order.
        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        // The context URL is built from the request's base URI, so its host and prefix follow the
        // address the request arrived on. It points at the $metadata handler of this class.
        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata");

        // The list is put into the response before it is filled. The Hashtable holds the same list
        // reference, so the entries added below still appear in the output.
        final List<Dictionary<String, String>> values = new ArrayList<Dictionary<String, String>>();
        response.put("value", values);

        Dictionary<String, String> dictionary;

        // Each entry names one entity set and uses the same text as its url, which resolves
        // relative to the service root. Each of the twelve names added here matches a @Path
        // handler in this class.
        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Batches");
        dictionary.put("url", "Batches");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "BatchesInfo");
        dictionary.put("url", "BatchesInfo");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "DaysInfo");
        dictionary.put("url", "DaysInfo");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "MimeTypes");
        dictionary.put("url", "MimeTypes");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Cases");
        dictionary.put("url", "Cases");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Jobs");
        dictionary.put("url", "Jobs");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "JobParameters");
        dictionary.put("url", "JobParameters");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "ResourcePools");
        dictionary.put("url", "ResourcePools");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Servers");
        dictionary.put("url", "Servers");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Engines");
        dictionary.put("url", "Engines");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Matters");
        dictionary.put("url", "Matters");
        values.add(dictionary);

        dictionary = new Hashtable<String, String>();
        dictionary.put("name", "Clients");
        dictionary.put("url", "Clients");
        values.add(dictionary);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        // The OData-Version header is added through the built response's header map rather than
        // through the builder. The other JSON handlers repeat this step.
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns the OData metadata document.
     *
     * @return OData metadata document.
     * @throws IOException if the metadata template cannot be read.
     */
    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/$metadata")
    public Response getMetadata(@Context final HttpServletRequest request) throws IOException {
        try {
            schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // These parameter names become the declared properties of the JobParameters entity type.
        // getJobParameters reads the same DAO method for its blank rows, so the metadata and the
        // rows share one source of names.
        final List<String> parameterNames = schedulerApplication.getUtilizationDaoV1().getParameterNames();

        String metadata;
        // The template is read from the classpath and closed by try-with-resources, and an
        // IOException while reading propagates to the caller. new String is given no charset, so
        // the bytes are decoded with the platform default charset.
        try (final InputStream is = getClass().getResourceAsStream("/odata/v1/v4.xml")) {
            metadata = new String(IOUtils.toByteArray(is));
        }

        final StringBuilder metadataXmlEntity = new StringBuilder();

        // The generated type is open (OpenType true) and keyed on jobId. getJobParameters sets
        // jobId on every row it creates.
        metadataXmlEntity.append(
                "            <EntityType Name=\"JobParameters\" OpenType=\"true\">\n"
                + "                <Key>\n"
                + "                    <PropertyRef Name=\"jobId\"/>\n");

        metadataXmlEntity.append("                </Key>\n");
        metadataXmlEntity.append(
                "                <Property Name=\"jobId\" Nullable=\"true\" Type=\"Edm.String\"/>\n");
        // Each parameter name becomes one nullable Edm.String property, appended in the order the
        // DAO returned the names.
        for (final String parameterName : parameterNames) {
            metadataXmlEntity.append("                <Property Name=\"").append(parameterName).append("\" Nullable=\"true\" Type=\"Edm.String\"/>\n");
        }
        metadataXmlEntity.append("            </EntityType>\n");

        // String.replace substitutes every occurrence of the placeholder. If the template has
        // none, the metadata is returned unchanged without the generated entity type.
        metadata = metadata.replace("__JOB_PARAMETERS_ENTITY_TYPE__", metadataXmlEntity.toString());

        // Unlike the JSON handlers, this response gets no OData-Version header.
        return Response.status(Status.OK).type(MediaType.APPLICATION_XML_TYPE).entity(metadata).build();
    }

    /**
     * Returns a list of JobParameters.
     *
     * @return parameters of the jobs the user is allowed to see.
     */
    @GET
    @Path("/JobParameters")
    public Response getJobParameters(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            // The user is kept here because the policy checks below are made per user.
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context",
                uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#JobParameters");

        // Visibility is decided per job, not per parameter record. The allowed job IDs are
        // collected first, then used to filter parameter records, which carry only a job ID. The
        // set also removes duplicate IDs.
        final Set<String> allowedJobIds = new HashSet<>();
        for (final JobUtilizationModel jobUtilizationModel : schedulerApplication.getUtilizationDaoV1()
                .getJobs()) {
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedJob(user,
                    jobUtilizationModel)) {
                allowedJobIds.add(jobUtilizationModel.getJobId());
            }
        }

        // The names come from a DAO call separate from the parameter records. A record whose name
        // is not in this list still has its value put into its job's row below.
        final List<String> parameterNames = schedulerApplication.getUtilizationDaoV1().getParameterNames();

        // This template row maps every known parameter name to null, which HashMap accepts.
        // Copying it into each new row gives every job row a key for every parameter, matching the
        // properties declared in $metadata.
        final Map<String, String> blankJobParameters = new HashMap<>();
        for (final String parameterName : parameterNames) {
            blankJobParameters.put(parameterName, null);
        }
        // Rows are grouped by job ID, so several parameter records for one job fold into one
        // entity. For example, records (J1,a,1), (J1,b,2) and (J2,a,3) with names [a,b,c] give
        // {jobId:J1,a:1,b:2,c:null} and {jobId:J2,a:3,b:null,c:null}.
        final Map<String, Map<String, String>> jobParametersMap = new HashMap<>();
        final List<JobParametersUtilizationModel> jobParameterModels = schedulerApplication.getUtilizationDaoV1().getJobParameters();
        for (final JobParametersUtilizationModel jobParametersUtilizationModel : jobParameterModels) {
            // Records for jobs outside the allowed set are skipped entirely, so a hidden job
            // produces no row, not even a blank one.
            if (allowedJobIds.contains(jobParametersUtilizationModel.getJobId())) {
                Map<String, String> jobParameters = jobParametersMap.get(jobParametersUtilizationModel.getJobId());
                if (jobParameters == null) {
                    jobParameters = new HashMap<>();
                    jobParameters.putAll(blankJobParameters);
                    // The key property is written once, when the row is first created for a job
                    // ID.
                    jobParameters.put("jobId", jobParametersUtilizationModel.getJobId());
                    jobParametersMap.put(jobParametersUtilizationModel.getJobId(), jobParameters);
                }
                // A later record with the same job and parameter name overwrites an earlier one,
                // so only the last value in DAO order survives.
                jobParameters.put(jobParametersUtilizationModel.getParameterName(), jobParametersUtilizationModel.getParameterValue());
            }
        }
        // values() is a view over the grouping map. Row order follows HashMap iteration, not the
        // DAO order.
        response.put("value", jobParametersMap.values());

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of Batches.
     *
     * @return batches the user is allowed to see.
     */
    @GET
    @Path("/Batches")
    public Response getBatches(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Batches");

        final List<BatchUtilizationModel> batchUtilizationModels = new ArrayList<>();
        for (final BatchUtilizationModel batchUtilizationModel :
                schedulerApplication.getUtilizationDaoV1().getBatches()) {
            // Each batch model is passed whole to isUserAllowedBatch and is either kept as it is
            // or dropped.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedBatch(
                    user, batchUtilizationModel)) {
                batchUtilizationModels.add(batchUtilizationModel);
            }
        }
        response.put("value", batchUtilizationModels);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of batches info.
     *
     * @return batches info the user is allowed to see.
     */
    @GET
    @Path("/BatchesInfo")
    public Response getBatchesInfo(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#BatchesInfo");

        final List<BatchMimeTypesUtilizationModel> allowedBatchesInfos = new ArrayList<>();

        final List<BatchMimeTypesUtilizationModel> batchesInfos = schedulerApplication.getUtilizationDaoV1().getBatchesInfo();
        for (final BatchMimeTypesUtilizationModel batchInfo : batchesInfos) {
            // These rows are checked by batch ID alone through isUserAllowedBatchId, whereas
            // getBatches passes the whole batch model to a different policy method.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedBatchId(
                    user, batchInfo.getBatchId())) {
                allowedBatchesInfos.add(batchInfo);
            }
        }

        response.put("value", allowedBatchesInfos);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of DayInfo.
     *
     * @return per-day utilization of the batches the user is allowed to see.
     */
    @GET
    @Path("/DaysInfo")
    public Response getDaysInfo(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#DaysInfo");

        final List<DayInfoUtilizationModel> allowedDayInfos = new ArrayList<>();

        // Null bounds make getDayInfo use its defaults, so every batch it fetches is expanded into
        // day rows before any filtering. Each day row is then checked by the batch ID it carries,
        // so all rows of one batch are tested with the same ID.
        final List<DayInfoUtilizationModel> dayInfoUtilizationModels = getDayInfo(null, null);
        for (final DayInfoUtilizationModel dayInfoUtilizationModel : dayInfoUtilizationModels) {
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedBatchId(
                    user, dayInfoUtilizationModel.getBatchId())) {
                allowedDayInfos.add(dayInfoUtilizationModel);
            }
        }

        response.put("value", allowedDayInfos);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of DayInfo, splitting each batch in the given range into one entry per day it spans.
     */
    List<DayInfoUtilizationModel> getDayInfo(Long afterEpoch, Long beforeEpoch) {
        // A missing upper bound defaults to the current instant in milliseconds plus 31536000.
        // Converting to UTC does not change the millisecond value.
        if (beforeEpoch == null) {
            beforeEpoch = DateTime.now()
                    .toDateTime(DateTimeZone.UTC)
                    .getMillis() + 31536000;
        }

        // A missing lower bound starts at epoch 0.
        if (afterEpoch == null) {
            afterEpoch = 0L;
        }

        final List<DayInfoUtilizationModel> dayInfoUtilizationModels = new ArrayList<>();
        // The bounds go to the DAO as epoch values. How they are compared with a batch's start or
        // end time is decided inside that call.
        final List<BatchUtilizationModel> batches = schedulerApplication.getUtilizationDaoV1().getBatches(afterEpoch, beforeEpoch);
        for (final BatchUtilizationModel batchUtilizationModel : batches) {
            // Both ends are read in the JVM default time zone. Which calendar day a moment falls
            // on, and therefore how a batch is split, follows the server's zone setting.
            final DateTime startDate = new DateTime(batchUtilizationModel.getBatchStartEpoch(), DateTimeZone.getDefault());
            final DateTime endDate = new DateTime(batchUtilizationModel.getBatchEndEpoch(), DateTimeZone.getDefault());
            // The start day is numbered as dayOfYear + 365 * year, and the end day as that number
            // plus the calendar days between the two dates, so the loop can step one day at a time
            // from startDay to endDay. For example, 1 March 2024 is day 61 of its year and becomes
            // 61 + 365 * 2024 = 738821. The intermediate dates are rebuilt from startDate further
            // down, not from this number.
            final long startDay = (startDate.getDayOfYear() + (365 * startDate.getYear()));
            // Days.daysBetween on the two local dates counts the calendar days between them. If
            // the end lies before the start, the count is negative, endDay is below startDay, and
            // the loop adds no rows for that batch.
            final long endDay = startDay + Days.daysBetween(startDate.toLocalDate(), endDate.toLocalDate()).getDays();

            final int secondsInADay = 86400;
            // periodDays is the batch length in days, as a fraction: each end's day number plus
            // the share of that day already elapsed. For example, a start on 1 March at 18:00
            // (64800 s) and an end on 3 March at 06:00 (21600 s) give endDay = startDay + 2, so
            // periodDays = (2 + 0.25) - 0.75 = 1.5.
            final double periodDays = (endDay + ((double) endDate.getSecondOfDay() / secondsInADay)) - (startDay + ((double) startDate.getSecondOfDay() / secondsInADay));
            // This is the batch's total license worker days, which the per-day ratios share out.
            // With 4 workers and the 1.5 days above, it is 6.0.
            final double licenseWorkerDays = periodDays * batchUtilizationModel.getLicenseWorkersCount();

            // ratio is the share of periodDays that falls on the current day, and over a multi-day
            // batch the shares add up to 1. Continuing the example, the start day gets 0.25/1.5,
            // the middle day 1/1.5 and the end day 0.25/1.5, giving license worker days of 1, 4
            // and 1.
            double ratio;
            for (long day = startDay; day <= endDay; day++) {
                // This branch is tested first and sets the ratio without dividing by periodDays.
                // That also covers a batch whose start equals its end, where periodDays is 0.
                if (day == startDay && day == endDay) {
                    ratio = 1D;     // Case where batch completed on the same day as started.
                } else if (day == startDay) {
                    // This is the part of the start day still remaining after the start time.
                    final double percentageOfDay = (double) (secondsInADay - startDate.getSecondOfDay()) / secondsInADay;
                    ratio = percentageOfDay / periodDays;        // Case where on the start day.
                } else if (day == endDay) {
                    // This is the part of the end day already elapsed at the end time. A batch
                    // ending exactly at midnight still gets a row for that day, with ratio 0.
                    final double percentageOfDay = (double) (endDate.getSecondOfDay()) / secondsInADay;
                    ratio = percentageOfDay / periodDays;   // Case where on the end day.
                } else {
                    // Every day strictly between the start and end days counts as one full day of
                    // the period.
                    final double percentageOfDay = (double) 1;
                    ratio = percentageOfDay / periodDays;  // Case where on an intermediate day.
                }
                // The row's date is rebuilt by adding calendar days to startDate, which keeps its
                // zone and time of day. The day offset is narrowed to int, the type withFieldAdded
                // takes.
                DateTime dateTime = startDate.withFieldAdded(DurationFieldType.days(), (int) (day - startDay));
                // The date is truncated to local midnight in the default zone, so all rows for the
                // same calendar day carry the same dateEpoch, whatever each batch's start time.
                DateTime dateTimeDay = new DateTime(dateTime.getYear(), dateTime.getMonthOfYear(), dateTime.getDayOfMonth(), 0, 0, DateTimeZone.getDefault());

                final DayInfoUtilizationModel dayInfoUtilizationModel = new DayInfoUtilizationModel();
                dayInfoUtilizationModel.setBatchId(batchUtilizationModel.getBatchId());
                dayInfoUtilizationModel.setDayRatioCompleted(ratio);
                // Each day gets its ratio's share of the batch total. Summing one multi-day
                // batch's rows therefore gives back its licenseWorkerDays.
                dayInfoUtilizationModel.setLicenseWorkerDays(ratio * licenseWorkerDays);
                // toDateTime(UTC) keeps the same instant, so dateEpoch is the epoch milliseconds
                // of local midnight, not of UTC midnight.
                dayInfoUtilizationModel.setDateEpoch(dateTimeDay.toDateTime(DateTimeZone.UTC).getMillis());

                dayInfoUtilizationModels.add(dayInfoUtilizationModel);
            }
        }
        return dayInfoUtilizationModels;
    }

    /**
     * Returns a list of MimeTypes.
     *
     * @return all mime types.
     */
    @GET
    @Path("/MimeTypes")
    public Response getMimeTypes(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        // The user is resolved only to authenticate the request. Mime types go to every
        // authenticated, licensed caller with no security policy filter.
        try {
            schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#MimeTypes");

        // Hashtable rejects null values, so a null list from getMimeTypes would make this put
        // throw NullPointerException.
        response.put("value", schedulerApplication.getUtilizationDaoV1().getMimeTypes());

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of Cases.
     *
     * @return cases of the batches the user is allowed to see.
     */
    @GET
    @Path("/Cases")
    public Response getCases(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Cases");

        // Case visibility is derived from batches. A case is returned when at least one batch the
        // user may see references its case ID. For example, if batch B1 of case C1 is allowed and
        // B2 of case C2 is not, only C1 is returned.
        final Set<String> allowedCaseIds = new HashSet<>();
        for (final BatchUtilizationModel batchUtilizationModel :
                schedulerApplication.getUtilizationDaoV1().getBatches()) {
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedBatch(
                    user, batchUtilizationModel)) {
                // The set removes duplicates when several allowed batches share one case, so each
                // case is matched once below.
                allowedCaseIds.add(batchUtilizationModel.getCaseId());
            }
        }

        final List<CaseUtilizationModel> allowedCases = new ArrayList<>();
        final List<CaseUtilizationModel> cases = schedulerApplication.getUtilizationDaoV1().getCases();
        for (final CaseUtilizationModel caseUtilizationModel : cases) {
            // A case that no batch from getBatches references is never returned, since its ID
            // cannot be in the allowed set.
            if (allowedCaseIds.contains(caseUtilizationModel.getCaseId())) {
                allowedCases.add(caseUtilizationModel);
            }
        }

        response.put("value", allowedCases);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of Jobs.
     *
     * @return jobs the user is allowed to see.
     */
    @GET
    @Path("/Jobs")
    public Response getJobs(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Jobs");

        final List<JobUtilizationModel> allowedJobs = new ArrayList<>();
        for (final JobUtilizationModel jobUtilizationModel : schedulerApplication.getUtilizationDaoV1().getJobs()) {
            // Each job is checked whole by isUserAllowedJob, the same test getJobParameters uses
            // to choose which jobs' parameters are visible.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedJob(user,
                    jobUtilizationModel)) {
                allowedJobs.add(jobUtilizationModel);
            }
        }

        response.put("value", allowedJobs);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of ResourcePools.
     *
     * @return resource pools, if the user is allowed to see resources.
     */
    @GET
    @Path("/ResourcePools")
    public Response getResourcePools(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#ResourcePools");

        final List<ResourcePoolUtilizationModel> allowedPools = new ArrayList<>();
        final List<ResourcePoolUtilizationModel> resourcePools = schedulerApplication.getUtilizationDaoV1().getResourcePools();
        for (final ResourcePoolUtilizationModel resourcePool : resourcePools) {
            // The check takes only the user, not the pool, so every pool is tested with the same
            // argument.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(
                    user)) {
                allowedPools.add(resourcePool);
            }
        }

        response.put("value", allowedPools);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns the List of all Engines.
     *
     * @return List of all Engines.
     */
    @GET
    @Path("/Engines")
    public Response getEngines(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Engines");

        final List<EngineUtilizationModel> allowedEngines = new ArrayList<>();
        final List<EngineUtilizationModel> engines = schedulerApplication.getUtilizationDaoV1().getEngines();
        for (final EngineUtilizationModel engine : engines) {
            // As with resource pools, the check takes only the user, so each engine gets the same
            // test.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(
                    user)) {
                allowedEngines.add(engine);
            }
        }
        response.put("value", allowedEngines);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns the List of all the servers.
     *
     * @return List of all the servers.
     */
    @GET
    @Path("/Servers")
    public Response getServers(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Servers");

        final List<ServerUtilizationModel> allowedServers = new ArrayList<>();
        final List<ServerUtilizationModel> servers = schedulerApplication.getUtilizationDaoV1().getServers();
        for (final ServerUtilizationModel server : servers) {
            // As with engines and pools, the check takes only the user and never looks at the
            // server model.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedResources(
                    user)) {
                allowedServers.add(server);
            }
        }
        response.put("value", allowedServers);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of Matters.
     *
     * @return matters the user is allowed to see.
     */
    @GET
    @Path("/Matters")
    public Response getMatters(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Matters");
        final List<MatterUtilizationModel> allowedMatters = new ArrayList<>();
        final List<MatterUtilizationModel> matters = schedulerApplication.getUtilizationDaoV1().getMatters();
        for (final MatterUtilizationModel matterUtilizationModel : matters) {
            // Cases are filtered through their batches, but matters are checked directly by their
            // own matter ID.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedMatterId(user,
                    matterUtilizationModel.getMatterId())) {
                allowedMatters.add(matterUtilizationModel);
            }
        }
        response.put("value", allowedMatters);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }

    /**
     * Returns a list of Clients.
     *
     * @return clients the user is allowed to see.
     */
    @GET
    @Path("/Clients")
    public Response getClients(@Context final HttpServletRequest request, @Context final UriInfo uriInfo) {
        final BearerUser user;
        try {
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException ex) {
            return ex.getResponse();
        }

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        final Dictionary<String, Object> response = new Hashtable<String, Object>();

        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/utilization/odata/$metadata#Clients");

        final List<ClientUtilizationModel> allowedClients = new ArrayList<>();
        final List<ClientUtilizationModel> clientUtilizationModels = schedulerApplication.getUtilizationDaoV1().getClients();
        for (final ClientUtilizationModel clientUtilizationModel : clientUtilizationModels) {
            // Clients are likewise checked by their own client ID. Nothing here links them to the
            // matters or batches the user may see.
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedClientId(user,
                    clientUtilizationModel.getClientId())) {
                allowedClients.add(clientUtilizationModel);
            }
        }

        response.put("value", allowedClients);

        final Response serviceResponse = Response.status(Status.OK).type(MediaType.APPLICATION_JSON_TYPE)
                .entity(response).build();
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");

        return serviceResponse;
    }
}
