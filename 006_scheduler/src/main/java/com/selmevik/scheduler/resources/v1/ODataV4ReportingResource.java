/*
 * Serves reporting data as a read-only OData 4.0 service with three parts: a service document
 * listing report views, a $metadata CSDL document describing one open entity type per view, and a
 * per-view entity set of report lines. Each endpoint first resolves the bearer user from the
 * request headers and returns the authentication exception's own response on failure. It then
 * asserts that both the SCHEDULER and DASHBOARD modules are licensed. View and category names come
 * from the reporting DAO. Report lines are filtered by the security policy: users allowed all
 * clients see every line, and other users see only case ids of batches they may see. JSON bodies
 * are built from Hashtable dictionaries, so key order in the output is not insertion order.
 */
package com.selmevik.scheduler.resources.v1;

import com.selmevik.automate.utils.exceptions.AuthenticationResponseException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.ReportLineModel;
import com.selmevik.automate.utils.utilization.legacy.v1.BatchUtilizationModel;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path ("/v1/scheduler/reporting/odata")
@Produces (MediaType.APPLICATION_JSON)
public class ODataV4ReportingResource {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ODataV4ReportingResource.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructor">
    public ODataV4ReportingResource(SchedulerApplication schedulerApplicationInit) {
        schedulerApplication = schedulerApplicationInit;
    }
    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc="API">
    @GET
    public Response getServiceRoot(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        // The returned user is discarded here; the call only gates access.
        try {
            schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }
        // The licence asserts run after authentication, so an unauthenticated caller gets the
        // authentication response first.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        Dictionary<String, Object> response = new Hashtable<>();

        // Points clients to the $metadata document under the application's base URI.
        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/reporting/odata/$metadata");

        List<Dictionary<String, String>> values = new ArrayList<>();
        response.put("value", values);

        List<String> reportViewNames = schedulerApplication.getReportingDao().getReportViews();

        for(String reportViewName : reportViewNames) {
            Dictionary<String, String> dictionary = new Hashtable<>();
            dictionary.put("name", reportViewName);
            // The name and url are both the view name; the url resolves against the service root
            // to /{viewName}, which getClients serves.
            dictionary.put("url", reportViewName);
            values.add(dictionary);
        }

        Response serviceResponse = Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
        // The OData-Version header is set on the built response's header map after build.
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    @Path("/$metadata")
    public Response getMetadata(@Context HttpServletRequest request, @Context UriInfo uriInfo) {
        try {
            schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // The text block begins directly with the XML declaration, which must come first in the
        // document; entity types are appended after the opening Schema element.
        String metadataXml = """
                <?xml version="1.0" encoding="utf-8"?>
                <edmx:Edmx Version="4.0" xmlns:edmx="http://docs.oasis-open.org/odata/ns/edmx">
                    <edmx:DataServices>
                        <Schema Namespace="Selmevik.OData.Scheduler.Reporting"  xmlns="http://docs.oasis-open.org/odata/ns/edm">
                """;

        // EntitySet lines are collected separately because they belong inside the EntityContainer,
        // which is written only after every EntityType.
        String metadataXmlContainer = "";

        List<String> reportViewNames = schedulerApplication.getReportingDao().getReportViews();

        for(String reportViewName : reportViewNames) {
            // Union of the three category name lists for the view; the set collapses duplicates,
            // and remove(null) drops a null name. For example ["region", null], ["region",
            // "office"] and [] give {"region", "office"}. Both loops below walk this unchanged
            // set, so the key refs and the properties list the same names.
            Set<String> categories = new HashSet<>();
            categories.addAll(schedulerApplication.getReportingDao().getViewCategory1(reportViewName));
            categories.addAll(schedulerApplication.getReportingDao().getViewCategory2(reportViewName));
            categories.addAll(schedulerApplication.getReportingDao().getViewCategory3(reportViewName));
            categories.remove(null);

            // Every declared property is part of the key: caseId, globalFilter and each category.
            // Names go through escapeXml10, so a name like "R&D" becomes "R&amp;D" and cannot
            // break the attribute quoting. OpenType allows rows to carry properties beyond those
            // declared.
            StringBuilder metadataXmlEntity = new StringBuilder(
                    "            <EntityType Name=\"" + StringEscapeUtils.escapeXml10(reportViewName) + "\" OpenType=\"true\">\n"
                    + "                <Key>\n"
                    + "                    <PropertyRef Name=\"caseId\"/>\n"
                    + "                    <PropertyRef Name=\"globalFilter\"/>\n"
                    );
            for (String category : categories) {
                metadataXmlEntity.append("                    <PropertyRef Name=\"").append(StringEscapeUtils.escapeXml10(category)).append("\"/>\n");
            }
            // The closing delimiter's indentation sets how much leading whitespace the text block
            // strips, leaving these lines at the same 16-space indent as the concatenated Property
            // lines.
            metadataXmlEntity.append(
                    """
                                    </Key>
                                    <Property Name="caseId" Nullable="true" Type="Edm.String"/>
                                    <Property Name="globalFilter" Nullable="true" Type="Edm.String"/>
                    """
            );
            for (String category : categories) {
                metadataXmlEntity.append("                <Property Name=\"")
                        .append(StringEscapeUtils.escapeXml10(category))
                        .append("\" Nullable=\"true\" Type=\"Edm.String\"/>\n");
            }
            // Measures are declared Edm.Int64 and reportDate Edm.DateTimeOffset, matching the
            // fields getClients writes.
            metadataXmlEntity.append(
                    """
                                    <Property Name="count" Nullable="true" Type="Edm.Int64"/>
                                    <Property Name="auditedSize" Nullable="true" Type="Edm.Int64"/>
                                    <Property Name="fileSize" Nullable="true" Type="Edm.Int64"/>
                                    <Property Name="textSize" Nullable="true" Type="Edm.Int64"/>
                                    <Property Name="reportDate" Nullable="true" Type="Edm.DateTimeOffset"/>
                                </EntityType>
                    """
                    );

            metadataXml = metadataXml + metadataXmlEntity;

            // Entity types are referenced by namespace-qualified name, so view "sales" yields
            // EntityType="Selmevik.OData.Scheduler.Reporting.sales" Name="sales".
            metadataXmlContainer = metadataXmlContainer + "                <EntitySet EntityType=\"Selmevik.OData.Scheduler.Reporting."
                    + StringEscapeUtils.escapeXml10(reportViewName)
                    + "\" Name=\""
                    + StringEscapeUtils.escapeXml10(reportViewName) + "\"/>\n";
        }

        // With no report views, the container is written empty and the schema holds no entity
        // types.
        metadataXml = metadataXml + """

                            <EntityContainer Name="ReportingContainer">
                """;

        metadataXml = metadataXml + metadataXmlContainer;

        metadataXml = metadataXml +
                """
                            </EntityContainer>
                        </Schema>
                    </edmx:DataServices>
                </edmx:Edmx>
                """;

        // The CSDL is returned as XML; unlike the JSON endpoints, this response gets no
        // OData-Version header.
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_XML_TYPE).entity(metadataXml).build();
    }

    @GET
    @Path("/{viewName}")
    public Response getClients(@Context HttpServletRequest request, @Context UriInfo uriInfo, @PathParam("viewName") String viewName) {
        BearerUser user;
        try {
            // The user is kept for the policy checks below.
            user = schedulerApplication.getAuthenticationUtil().getUserFromHeader(request);
        } catch (AuthenticationResponseException e) {
            return e.getResponse();
        }
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        Dictionary<String, Object> response = new Hashtable<>();

        // The context fragment names the entity set, for example ".../$metadata#sales" for view
        // "sales".
        response.put("@odata.context", uriInfo.getBaseUri() + "v1/scheduler/reporting/odata/$metadata#" + viewName);

        // Users allowed all clients skip the case-id filter entirely.
        boolean isUserAllowedAllClients = schedulerApplication.getSecurityPolicyUtil().isUserAllowedAllClients(user);
        Set<String> allowedCaseIds = new HashSet<>();

        List<BatchUtilizationModel> batchUtilizationModels = schedulerApplication.getUtilizationDaoV1().getBatches();

        // Collects the case ids of batches the policy allows this user. With batch A (case c1,
        // allowed) and batch B (case c2, denied) the set is {c1}, so lines for c2 are dropped
        // below. A line with a null case id passes only for all-clients users, or when an allowed
        // batch also has a null case id.
        for(BatchUtilizationModel batchUtilizationModel : batchUtilizationModels) {
            if (schedulerApplication.getSecurityPolicyUtil().isUserAllowedBatch(user, batchUtilizationModel)) {
                allowedCaseIds.add(batchUtilizationModel.getCaseId());
            }
        }

        Set<String> categories = new HashSet<>();
        categories.addAll(schedulerApplication.getReportingDao().getViewCategory1(viewName));
        categories.addAll(schedulerApplication.getReportingDao().getViewCategory2(viewName));
        categories.addAll(schedulerApplication.getReportingDao().getViewCategory3(viewName));
        categories.remove(null);

        List<Dictionary<String, Object>> values = new ArrayList<>();

        // Lines are fetched per view name from the DAO and filtered here in memory.
        List<ReportLineModel> reportLines = schedulerApplication.getReportingDao().getReportLines(viewName);

        for(ReportLineModel reportLineModel : reportLines) {
            if (isUserAllowedAllClients || allowedCaseIds.contains(reportLineModel.getCaseId())) {
                Dictionary<String, Object> dictionary = new Hashtable<>();
                // Hashtable rejects null keys and values, so a category column without a name or value is skipped.
                if (reportLineModel.getCat1N() != null && reportLineModel.getCat1V() != null) {
                    // Each category name becomes a property key, matching the open properties
                    // declared in $metadata; if two category columns share a name, the later value
                    // overwrites the earlier one.
                    dictionary.put(reportLineModel.getCat1N(), reportLineModel.getCat1V());
                }
                if (reportLineModel.getCat2N() != null && reportLineModel.getCat2V() != null) {
                    dictionary.put(reportLineModel.getCat2N(), reportLineModel.getCat2V());
                }
                if (reportLineModel.getCat3N() != null && reportLineModel.getCat3V() != null) {
                    dictionary.put(reportLineModel.getCat3N(), reportLineModel.getCat3V());
                }
                if (reportLineModel.getCaseId() != null) {
                    dictionary.put("caseId", reportLineModel.getCaseId());
                }
                // These four measures are put without null checks, and Hashtable.put throws
                // NullPointerException on a null value, so each line must supply them.
                dictionary.put("count", reportLineModel.getCount());
                dictionary.put("auditedSize", reportLineModel.getAuditedSize());
                dictionary.put("fileSize", reportLineModel.getFileSize());
                dictionary.put("textSize", reportLineModel.getTextSize());
                if (reportLineModel.getGlobalFilter() != null) {
                    dictionary.put("globalFilter", reportLineModel.getGlobalFilter());
                }
                // Joda treats a null instant as the current time, so a line without a date omits it.
                // The result is ISO-8601 text with the server's default offset, which is the
                // Edm.DateTimeOffset form declared in the metadata.
                if (reportLineModel.getReportDate() != null) {
                    dictionary.put("reportDate", new DateTime(reportLineModel.getReportDate()).withZone(DateTimeZone.getDefault()).toString());
                }
                values.add(dictionary);
            }
        }

        // With no permitted lines, value is an empty array.
        response.put("value", values);

        Response serviceResponse = Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(response).build();
        // Sets the same OData-Version header as the service document.
        serviceResponse.getHeaders().putSingle("OData-Version", "4.0");
        return serviceResponse;
    }
    //</editor-fold>
}
