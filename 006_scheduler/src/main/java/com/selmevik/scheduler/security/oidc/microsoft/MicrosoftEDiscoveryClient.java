/*
 * Wraps Microsoft Graph calls for one Microsoft user service: reading and creating eDiscovery
 * cases, custodians, data sources, review sets, searches, exports and operations, plus listing
 * users, unified groups and sites. Public methods build a path and pass it to callApi, which
 * prefixes relative paths with the service's Graph URL and "/beta", gets a bearer token through
 * prepareRequest, sends the request, checks the status and updates the service's collection
 * status. List reads go through callPagedGetApi and a shared time-limited object cache that a
 * scheduled task purges. close must be called to stop that task and release the HTTP client.
 */
package com.selmevik.scheduler.security.oidc.microsoft;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.models.api.purview.Custodian;
import com.selmevik.automate.utils.models.api.purview.DataSource;
import com.selmevik.automate.utils.models.api.purview.DataSourceContainerType;
import com.selmevik.automate.utils.models.api.purview.DataSourceType;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCase;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseSearch;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryCaseSettings;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryExport;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSet;
import com.selmevik.automate.utils.models.api.purview.EDiscoveryReviewSetQuery;
import com.selmevik.automate.utils.models.api.purview.Group;
import com.selmevik.automate.utils.models.api.purview.NonCustodialDataSource;
import com.selmevik.automate.utils.models.api.purview.Site;
import com.selmevik.automate.utils.models.api.purview.User;
import com.selmevik.automate.utils.models.internal.cache.CachedObjectMap;
import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;
import com.selmevik.automate.utils.models.internal.purview.ListValueResponse;
import com.selmevik.automate.utils.models.internal.purview.MicrosoftGraphObject;
import com.selmevik.automate.utils.models.internal.purview.operations.AddToReviewSetOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.ExportOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.IndexOperation;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Each instance is bound to the single MicrosoftUserService passed in, so its token, Graph URL and
 * collection status are used for every request, and cached lists belong to that service only.
 */
public class MicrosoftEDiscoveryClient {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MicrosoftEDiscoveryClient.class);
    /**
     * Message bundle for the texts written to the user service's log and collection errors; the
     * keys used here must exist in it.
     */
    private static final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    public static final Pattern httpsPattern = Pattern.compile("(?i)^https?://");

    private final SchedulerApplication schedulerApplication;
    private final MicrosoftUserService microsoftUserService;
    private final Client client;
    /**
     * One map for every cached read, holding lists and maps of different types under string keys
     * that start with their kind, such as "custodians:" plus the case id; each getter casts what
     * it reads back without a check, so a key must only ever hold one type.
     */
    private final CachedObjectMap<Object> cachedObjects;
    /**
     * Kept so close can cancel the periodic cache purge started in the constructor.
     */
    private final ScheduledFuture<?> cleanUpTaskFuture;

    public MicrosoftEDiscoveryClient(final SchedulerApplication schedulerApplication,
                                     final MicrosoftUserService microsoftUserService) {
        this.schedulerApplication = schedulerApplication;
        this.microsoftUserService = microsoftUserService;

        // The client is named after this class; close releases it.
        this.client = DropwizardRestClientFactory.getClient(getClass().getSimpleName(),
                schedulerApplication, schedulerApplication.getConfiguration());
        // The configured lifetime is in seconds and the cache takes milliseconds, so 300 seconds
        // becomes 300000; the product is an int.
        final int cacheLifeTimeMs = schedulerApplication.getConfiguration().getPurviewCacheLifetimeSeconds() * 1000;
        this.cachedObjects = new CachedObjectMap<>(cacheLifeTimeMs);

        // Runs the first purge at once, then again fifteen minutes after each run ends, because it
        // uses a fixed delay rather than a fixed rate.
        this.cleanUpTaskFuture = schedulerApplication.getScheduledExecutorService().
                scheduleWithFixedDelay(cachedObjects::clearExpired,
                        0, 15, TimeUnit.MINUTES);
    }

    /**
     * Must be called when the user service is removed or changed, otherwise the purge task keeps
     * running on the shared executor and keeps this cache reachable.
     */
    public void close() {
        // Passing false lets a purge that is already running finish instead of interrupting it.
        this.cleanUpTaskFuture.cancel(false);

        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            // A failure to close is logged and swallowed so close never throws.
            LOGGER.error("Unable to close client", e);
        }
    }

    public List<NonCustodialDataSource> getCaseNonCustodialDataSources(final String caseId,
                                                                       final boolean bypassCache) throws IOException {
        // Key example: case "abc" gives "nonCustodialDataSources:abc".
        final String nonCustodialDataSourcesKey = "nonCustodialDataSources:" + caseId;

        List<NonCustodialDataSource> nonCustodialDataSources = null;
        // Bypassing only skips the read; the fresh result still overwrites the cached entry below,
        // so a bypass also refreshes the cache for later callers.
        if (!bypassCache) {
            nonCustodialDataSources = (List<NonCustodialDataSource>) cachedObjects.get(nonCustodialDataSourcesKey);
        }

        if (nonCustodialDataSources == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Non-Custodial Data Sources for Case with ID: " + caseId);
            }
            // The two literals join into "?$expand=dataSource", asking Graph to embed each entry's
            // data source in the list response; the existing "?" makes callPagedGetApi append
            // "&$top=999".
            String getNonCustodialDataSourcesUrl = "/security/cases/eDiscoveryCases/"
                    + caseId + "/noncustodialDataSources?$expand" + "=dataSource";

            nonCustodialDataSources = callPagedGetApi(
                    getNonCustodialDataSourcesUrl,
                    new GenericType<ListValueResponse<NonCustodialDataSource>>() {
                    });

            // The same list object is cached and returned, so a caller that changes it also
            // changes what later cached reads see.
            cachedObjects.put(nonCustodialDataSourcesKey, nonCustodialDataSources);
        }

        return nonCustodialDataSources;
    }

    /**
     * Sends the object as JSON and expects 201 Created; nothing here touches the cached
     * non-custodial list, so later reads without bypassCache can miss the new entry until that key
     * is refreshed.
     */
    public NonCustodialDataSource createCaseNonCustodialDataSource(
            final String caseId, final NonCustodialDataSource nonCustodialDataSource) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            // With debug logging on, the source must carry a data source, since its type is read
            // for the message.
            LOGGER.debug("Creating Non-Custodial Data Source type: " + nonCustodialDataSource.getDataSource().getSourceType() +
                    " in Case with ID: " + caseId);
        }
        String postNonCustodialDataSourceUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/nonCustodialDataSources";

        return callApi(postNonCustodialDataSourceUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(nonCustodialDataSource),
                new GenericType<>(NonCustodialDataSource.class));
    }

    public List<DataSource> getCaseCustodianDataSources(final String caseId,
                                                        final String custodianId,
                                                        final boolean bypassCache) throws IOException {

        // Key example: case "c1" and custodian "u7" give "custodianDataSources:c1:u7", so each
        // custodian of each case has its own entry.
        final String custodianDataSourcesKey = "custodianDataSources:" + caseId + ":" + custodianId;

        List<DataSource> custodianDataSources = null;
        if (!bypassCache) {
            custodianDataSources = (List<DataSource>) cachedObjects.get(custodianDataSourcesKey);
        }

        if (custodianDataSources == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Custodian Data Sources for Custodian with ID: " + custodianId +
                        " in Case with ID: " + caseId);
            }
            // The result merges three separate paged lists in a fixed order: user sources, then
            // unified group sources, then site sources.
            custodianDataSources = new ArrayList<>();

            String getCustodianUserSourcesUrl = "/security/cases/eDiscoveryCases/"
                    + caseId + "/custodians/" + custodianId + "/userSources";
            List<DataSource> userSources = callPagedGetApi(
                    getCustodianUserSourcesUrl,
                    new GenericType<ListValueResponse<DataSource>>() {
                    });
            // Each entry is tagged with the custodian as its container and with the kind of list
            // it came from, so callers can tell the three kinds apart once they are merged.
            for (final DataSource userSource : userSources) {
                userSource.setContainerType(DataSourceContainerType.CUSTODIAN);
                userSource.setContainerId(custodianId);
                userSource.setSourceType(DataSourceType.USER);
            }
            custodianDataSources.addAll(userSources);

            String getCustodianUnifiedGroupSourcesUrl = "/security/cases/eDiscoveryCases/"
                    + caseId + "/custodians/" + custodianId + "/unifiedGroupSources";
            List<DataSource> unifiedGroupSources = callPagedGetApi(
                    getCustodianUnifiedGroupSourcesUrl,
                    new GenericType<ListValueResponse<DataSource>>() {
                    });
            for (final DataSource unifiedGroupSource : unifiedGroupSources) {
                unifiedGroupSource.setContainerType(DataSourceContainerType.CUSTODIAN);
                unifiedGroupSource.setContainerId(custodianId);
                unifiedGroupSource.setSourceType(DataSourceType.UNIFIED_GROUP);
            }
            custodianDataSources.addAll(unifiedGroupSources);

            String getCustodianSiteSourcesUrl = "/security/cases/eDiscoveryCases/"
                    + caseId + "/custodians/" + custodianId + "/siteSources";
            List<DataSource> siteSources = callPagedGetApi(
                    getCustodianSiteSourcesUrl,
                    new GenericType<ListValueResponse<DataSource>>() {
                    });
            for (final DataSource siteSource : siteSources) {
                siteSource.setContainerType(DataSourceContainerType.CUSTODIAN);
                siteSource.setContainerId(custodianId);
                siteSource.setSourceType(DataSourceType.SITE);
            }
            custodianDataSources.addAll(siteSources);

            // Only reached after all three calls succeed; if any of them throws, nothing is cached
            // and the next call starts over.
            cachedObjects.put(custodianDataSourcesKey, custodianDataSources);
        }

        return custodianDataSources;
    }

    public List<Custodian> getCaseCustodians(final String caseId,
                                             final boolean bypassCache) throws IOException {

        // Key example: case "c1" gives "custodians:c1".
        final String custodiansKey = "custodians:" + caseId;

        List<Custodian> custodians = null;
        if (!bypassCache) {
            custodians = (List<Custodian>) cachedObjects.get(custodiansKey);
        }

        if (custodians == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Custodians for Case with ID: " + caseId);
            }
            String getCustodiansUrl = "/security/cases/eDiscoveryCases/"
                    + caseId + "/custodians";

            custodians = callPagedGetApi(
                    getCustodiansUrl,
                    new GenericType<ListValueResponse<Custodian>>() {
                    });

            cachedObjects.put(custodiansKey, custodians);
        }

        return custodians;
    }

    /**
     * Expects 201 Created and returns the custodian as Graph sends it back, including its id,
     * which the three create-source methods below take as custodianId.
     */
    public Custodian createCaseCustodian(final String caseId, final Custodian custodian) throws IOException {

        // With debug logging on, the custodian's email is read for the message; the cached
        // "custodians:" list for the case is not updated here.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Case Custodian with email: " + custodian.getEmail() +
                    " in Case with ID: " + caseId);
        }
        String postCustodianUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/custodians";

        return callApi(postCustodianUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(custodian),
                new GenericType<>(Custodian.class));
    }

    /**
     * Posts to the custodian's userSources collection and expects 201; a later
     * getCaseCustodianDataSources read only sees it when bypassing or after that key is refreshed.
     */
    public DataSource createUserSourceForCaseCustodian(final String caseId,
                                                       final String custodianId,
                                                       final DataSource userSource) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating User Source with email: " + userSource.getEmail() +
                    " for Case Custodian with ID: " + custodianId + " in Case with ID: " + caseId);
        }
        String postUserSourceUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/custodians/" + custodianId + "/userSources";

        return callApi(postUserSourceUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(userSource),
                new GenericType<>(DataSource.class));
    }

    public DataSource createUnifiedGroupSourceForCaseCustodian(final String caseId,
                                                               final String custodianId,
                                                               final DataSource unifiedGroupSource) throws IOException {

        // With debug logging on, the source must carry a group, since its mail is read for the
        // message.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Unified Group Source with email: " + unifiedGroupSource.getGroup().getMail() +
                    " for Case Custodian with ID: " + custodianId + " in Case with ID: " + caseId);
        }
        String postUnifiedGroupSourceUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/custodians/" + custodianId + "/unifiedGroupSources";

        return callApi(postUnifiedGroupSourceUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(unifiedGroupSource),
                new GenericType<>(DataSource.class));
    }

    public DataSource createSiteSourceForCaseCustodian(final String caseId,
                                                       final String custodianId,
                                                       final DataSource siteSource) throws IOException {

        // With debug logging on, the source must carry a site, since its web URL is read for the
        // message.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Site Source with url: " + siteSource.getSite().getWebUrl() +
                    " for Case Custodian with ID: " + custodianId + " in Case with ID: " + caseId);
        }
        String postSiteSourceUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/custodians/" + custodianId + "/siteSources";

        return callApi(postSiteSourceUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(siteSource),
                new GenericType<>(DataSource.class));
    }

    public List<Group> getUnifiedGroups(final boolean bypassCache) throws IOException {

        // A single key with no case id, because the group list belongs to the whole user service
        // and not to one case.
        final String unifiedGroupsKey = "unifiedGroups";

        List<Group> unifiedGroups = null;
        if (!bypassCache) {
            unifiedGroups = (List<Group>) cachedObjects.get(unifiedGroupsKey);
        }

        if (unifiedGroups == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Unified Groups in Microsoft UserService: " + microsoftUserService.getName());
            }
            // The filter and select values are URL-encoded, so spaces become "+" and the quotes,
            // parentheses and colon are percent-escaped; the result asks for Microsoft 365 groups
            // only, with a fixed set of fields.
            String getUnifiedGroupsUrl = "/groups?$filter=" +
                    URLEncoder.encode("groupTypes/any(c:c eq 'Unified')", StandardCharsets.UTF_8) +
                    "&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime,mail," +
                            "webUrl,resourceProvisioningOptions", StandardCharsets.UTF_8);

            unifiedGroups = callPagedGetApi(
                    getUnifiedGroupsUrl,
                    new GenericType<ListValueResponse<Group>>() {
                    });

            cachedObjects.put(unifiedGroupsKey, unifiedGroups);
        }

        return unifiedGroups;
    }

    /**
     * Builds a map from group id to that group's root site, one GET per group, and caches the
     * whole map under one key.
     */
    public Map<String, Site> getSitesForUnifiedGroups(final boolean bypassCache) throws IOException {

        final String sitesForUnifiedGroupsKey = "sitesForUnifiedGroups";

        Map<String, Site> siteForUnifiedGroup = null;
        if (!bypassCache) {
            siteForUnifiedGroup = (Map<String, Site>) cachedObjects.get(sitesForUnifiedGroupsKey);
        }

        if (siteForUnifiedGroup == null) {
            // Always passes false, so even when bypassCache is true the group list itself may come
            // from the cache; only the site lookups are redone.
            List<Group> unifiedGroups = this.getUnifiedGroups(false);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Site for each Unified Group in Microsoft UserService: " + microsoftUserService.getName());
            }
            siteForUnifiedGroup = new HashMap<>();

            // Each group costs one request, so a service with 200 unified groups makes 200 site
            // calls on a miss; if any call throws, no map is cached.
            for (final Group group : unifiedGroups) {
                String getUnifiedGroupSite = "/groups/" + group.getId() +
                        "/sites/root?&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime," +
                        "webUrl,root", StandardCharsets.UTF_8);

                final Site groupSite = callGetApi(
                        getUnifiedGroupSite,
                        new GenericType<>(Site.class));

                // Keyed by group id; a duplicate id would keep only the last site fetched.
                siteForUnifiedGroup.put(group.getId(), groupSite);
            }
            cachedObjects.put(sitesForUnifiedGroupsKey, siteForUnifiedGroup);
        }

        return siteForUnifiedGroup;
    }

    /**
     * Same request as one loop step of getSitesForUnifiedGroups, but it neither reads nor writes
     * the cache.
     */
    public Site getSiteForUnifiedGroup(final String groupId) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting Site for Unified Group with ID: " + groupId +
                    " in Microsoft UserService: " + microsoftUserService.getName());
        }
        String getUnifiedGroupSite = "/groups/" + groupId +
                "/sites/root?&$select=" + URLEncoder.encode("id,displayName,description,createdDateTime," +
                "webUrl,root", StandardCharsets.UTF_8);

        return callGetApi(
                getUnifiedGroupSite,
                new GenericType<>(Site.class));
    }

    public List<Site> getSharePointSites(final boolean bypassCache) throws IOException {

        final String sitesKey = "sites";

        List<Site> sites = null;
        if (!bypassCache) {
            sites = (List<Site>) cachedObjects.get(sitesKey);
        }

        if (sites == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Sites in Microsoft UserService: " + microsoftUserService.getName());
            }
            // The select list contains ", root" with a space, which URLEncoder turns into "+"; the
            // result is read through callPagedGetApi like the other lists.
            String getSitesUrl = "/sites?&$select=" + URLEncoder.encode("id,displayName,description," +
                    "createdDateTime,webUrl, root", StandardCharsets.UTF_8);

            sites = callPagedGetApi(
                    getSitesUrl,
                    new GenericType<ListValueResponse<Site>>() {
                    });

            cachedObjects.put(sitesKey, sites);
        }

        return sites;
    }

    public List<User> getUsers(final boolean bypassCache) throws IOException {

        final String usersKey = "users";

        List<User> users = null;
        if (!bypassCache) {
            users = (List<User>) cachedObjects.get(usersKey);
        }

        if (users == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting Users in Microsoft UserService: " + microsoftUserService.getName());
            }
            // Starting with "?" lets every later part begin with "&" whichever parts are added,
            // and stops callPagedGetApi from adding a second "?".
            String getUsersUrl = "/users?";
            // Compared by reference with Boolean.TRUE, so a null setting counts as not including
            // guests and adds a filter on userType Member and on mail.
            if (microsoftUserService.getIncludeGuestUsers() != Boolean.TRUE) {
                getUsersUrl += "&$filter=" + URLEncoder.encode("userType eq 'Member' and mail ge ' '",
                        StandardCharsets.UTF_8);
            }
            getUsersUrl += "&$select=" + URLEncoder.encode("id,userPrincipalName,mail,displayName," +
                    "userType", StandardCharsets.UTF_8);

            users = callPagedGetApi(
                    getUsersUrl,
                    new GenericType<ListValueResponse<User>>() {
                    });

            cachedObjects.put(usersKey, users);
        }

        return users;
    }

    /**
     * Posts the review set as JSON and expects 201; the cached "reviewSets:" list for the case is
     * not changed here.
     */
    public EDiscoveryReviewSet postCaseReviewSet(final String caseId,
                                                 final EDiscoveryReviewSet reviewSet) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating ReviewSet: " + reviewSet.getDisplayName() +
                    " in Case with ID: " + caseId);
        }
        String postReviewSetUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/reviewSets";

        return callApi(postReviewSetUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(reviewSet),
                new GenericType<>(EDiscoveryReviewSet.class));
    }

    /**
     * Posts the search as JSON and expects 201; the returned search id is what
     * postCaseSearchToReviewSet and deleteCaseSearch take.
     */
    public EDiscoveryCaseSearch postCaseSearch(final String caseId,
                                               final EDiscoveryCaseSearch caseSearch) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating Search: " + caseSearch.getDisplayName() +
                    " in Case with ID: " + caseId);
        }
        String postSearchUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/searches";

        return callApi(postSearchUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(caseSearch),
                new GenericType<>(EDiscoveryCaseSearch.class));
    }

    /**
     * Expects 204 No Content; callDeleteApi reads any body as a String and discards it.
     */
    public void deleteCaseSearch(final String caseId, final String searchId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deleting Search with ID: " + searchId +
                    " in Case with ID: " + caseId);
        }
        String deleteCaseUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/searches/" + searchId;

        this.callDeleteApi(deleteCaseUrl, Response.Status.NO_CONTENT.getStatusCode());
    }

    /**
     * Reads one object and not a list, so no paging or caching applies; each call hits Graph.
     */
    public IndexOperation getCustodianLastIndexOperation(final String caseId,
                                                         final String custodianId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting last Index Operation for Custodian with ID: " + custodianId +
                    " in Case with ID: " + caseId);
        }
        String getLastIndexOperationUrl = "/security/cases/eDiscoveryCases/" + caseId +
                "/custodians/" + custodianId + "/lastIndexOperation";

        return callGetApi(getLastIndexOperationUrl,
                new GenericType<>(IndexOperation.class));
    }

    public IndexOperation getNonCustodialLastIndexOperation(final String caseId,
                                                            final String nonCustodialDataSourceId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting last Index Operation for Non-Custodial Data Source with ID: "
                    + nonCustodialDataSourceId + " in Case with ID: " + caseId);
        }
        String getLastIndexOperationUrl = "/security/cases/eDiscoveryCases/" + caseId +
                "/noncustodialDataSources/" + nonCustodialDataSourceId + "/lastIndexOperation";

        return callGetApi(getLastIndexOperationUrl,
                new GenericType<>(IndexOperation.class));
    }

    /**
     * Starts an asynchronous add of a search's results into a review set and returns the operation
     * Graph reports for it.
     */
    public AddToReviewSetOperation postCaseSearchToReviewSet(
            final String caseId, final String reviewSetId,
            final String caseSearchId, final String additionalDataOptions) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Adding Search with ID: " + caseSearchId +
                    " to Review Set with ID: " + reviewSetId +
                    " and Case with ID: " + caseId);
        }
        String addToReviewSetUrl = "/security/cases/eDiscoveryCases/"
                + caseId + "/reviewSets/" + reviewSetId + "/addToReviewSet";

        // Builds {"search":{"id":caseSearchId}} and adds "additionalDataOptions" only when it is
        // not null, so Graph receives no such field otherwise; the inner map is an anonymous
        // HashMap subclass.
        final Map<String, Object> jsonBody = new HashMap<>();
        jsonBody.put("search", new HashMap<String, String>() {{
            put("id", caseSearchId);
        }});
        if (additionalDataOptions != null) {
            jsonBody.put("additionalDataOptions", additionalDataOptions);
        }

        // Uses the overload that returns the raw Response, because the 202 Accepted reply carries
        // no entity to read, only a Location header.
        final Response response = callApi(addToReviewSetUrl, "POST",
                Response.Status.ACCEPTED.getStatusCode(), Entity.json(jsonBody));

        final String locationUrl;
        try {
            // The Location header names the operation that tracks the add; the response is closed
            // whether or not reading it works.
            locationUrl = response.getLocation().toString();
        } finally {
            response.close();
        }
        // Location is an absolute URL, so callApi sends it as is, and the operation is read back
        // with a GET expecting 200.
        return callGetApi(locationUrl, new GenericType<>(AddToReviewSetOperation.class));
    }

    public ExportOperation postReviewSetExport(final String caseId,
                                               final String reviewSetId,
                                               final EDiscoveryExport export) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exporting entire Review Set with ID: " + reviewSetId +
                    " in Case with ID: " + caseId);
        }
        // Builds an absolute v1.0 URL on purpose, so callApi's "/beta" prefix is skipped for this
        // request.
        final String exportReviewSetUrl = microsoftUserService.getGraphUrl() +
                "/v1.0/compliance/ediscovery/cases/" + caseId + "/reviewSets/"
                + reviewSetId + "/export";

        // Expects 202 Accepted, then follows the Location header as postCaseSearchToReviewSet
        // does.
        final Response response = this.callApi(exportReviewSetUrl, "POST",
                Response.Status.ACCEPTED.getStatusCode(), Entity.json(export));

        final String locationUrl;
        try {
            locationUrl = response.getLocation().toString();
        } finally {
            response.close();
        }
        return this.callGetApi(locationUrl,
                new GenericType<>(ExportOperation.class));
    }

    public ExportOperation postReviewSetQueryExport(final String caseId,
                                                    final String reviewSetId,
                                                    final String queryId,
                                                    final EDiscoveryExport export) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Exporting Review Set Query with ID: " + queryId +
                    " in Review Set with ID: " + reviewSetId +
                    " in Case with ID: " + caseId);
        }
        // Unlike the whole-set export, this path is relative, so it goes to the beta endpoint.
        final String exportReviewSetQueryUrl = "/security/cases/eDiscoveryCases/" + caseId +
                "/reviewSets/" + reviewSetId + "/queries/" + queryId + "/export";

        final Response response = this.callApi(exportReviewSetQueryUrl, "POST",
                Response.Status.ACCEPTED.getStatusCode(), Entity.json(export));

        final String locationUrl;
        try {
            locationUrl = response.getLocation().toString();
        } finally {
            response.close();
        }
        return this.callGetApi(locationUrl,
                new GenericType<>(ExportOperation.class));
    }

    public String getExportDownloadUrl(final String caseId,
                                       final String exportOperationId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting downloadURL for Export operation with ID: " + exportOperationId +
                    " in Case with ID: " + caseId);
        }
        // Absolute v1.0 URL; the response body is read as a plain String, which is returned to the
        // caller unchanged.
        final String getExportDownloadUrl = microsoftUserService.getGraphUrl() +
                "/v1.0/compliance/ediscovery/cases/" + caseId + "/operations/" + exportOperationId +
                "/microsoft.graph.ediscovery.caseExportOperation/getDownloadUrl";

        return this.callGetApi(getExportDownloadUrl,
                new GenericType<>(String.class));
    }

    public List<CaseOperation> getCaseOperations(final String caseId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting eDiscovery Case Operations in Case with ID: " + caseId);
        }
        // Read with one GET and not through callPagedGetApi, so no "$top" is added and no next
        // link is followed; only the first page is returned.
        final String getOperationsUrl = "/security/cases/eDiscoveryCases/" + caseId + "/operations";

        // EDiscoveryListValueResponse sorts the operations newest first as they are set during
        // parsing.
        final ListValueResponse<CaseOperation> response = callGetApi(getOperationsUrl,
                new GenericType<EDiscoveryListValueResponse<CaseOperation>>() {
                });

        return response.getValue();
    }

    /**
     * The caller picks the concrete type to parse the reply into, for example
     * ExportOperation.class for an operation returned by an export call.
     */
    public CaseOperation getCaseOperation(final String caseId,
                                          final String operationId,
                                          final Class<? extends CaseOperation> operationClass) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Getting eDiscovery Case Operation with ID: " + operationId + " in Case with ID: " + caseId);
        }
        final String getOperationsUrl = "/security/cases/eDiscoveryCases/" + caseId + "/operations/" + operationId;

        return callGetApi(getOperationsUrl,
                new GenericType<>(operationClass));
    }

    public List<EDiscoveryReviewSetQuery> getReviewSetQueries(final String caseId,
                                                              final String reviewSetId,
                                                              final boolean bypassCache) throws IOException {
        // Key example: case "c1" and review set "r2" give "reviewSetQueries:c1:r2".
        final String queriesKey = "reviewSetQueries:" + caseId + ":" + reviewSetId;

        List<EDiscoveryReviewSetQuery> queries = null;
        if (!bypassCache) {
            queries = (List<EDiscoveryReviewSetQuery>) cachedObjects.get(queriesKey);
        }

        if (queries == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting eDiscovery Review Set Queries in Review Set ID: " + reviewSetId +
                        " and Case with ID: " + caseId);
            }
            final String getQueriesUrl = "/security/cases/eDiscoveryCases/" + caseId +
                    "/reviewSets/" + reviewSetId + "/queries";
            // Each page is parsed into EDiscoveryListValueResponse, so queries come out newest
            // first within each page; pages are appended in the order Graph returns them, so the
            // full list is only sorted page by page.
            queries = callPagedGetApi(
                    getQueriesUrl,
                    new GenericType<EDiscoveryListValueResponse<EDiscoveryReviewSetQuery>>() {
                    });

            cachedObjects.put(queriesKey, queries);
        }

        return queries;
    }

    public List<EDiscoveryReviewSet> getCaseReviewSets(final String caseId,
                                                       final boolean bypassCache) throws IOException {

        final String reviewSetsKey = "reviewSets:" + caseId;

        List<EDiscoveryReviewSet> reviewSets = null;
        if (!bypassCache) {
            reviewSets = (List<EDiscoveryReviewSet>) cachedObjects.get(reviewSetsKey);
        }

        if (reviewSets == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting eDiscovery Review Sets in Case with ID: " + caseId);
            }
            // Absolute v1.0 URL, so callApi adds no "/beta"; the "&$top=999" from callPagedGetApi
            // is appended to it in the same way.
            final String getReviewSetsUrl = microsoftUserService.getGraphUrl() +
                    "/v1.0/compliance/ediscovery/cases/" + caseId + "/reviewSets";

            reviewSets = callPagedGetApi(
                    getReviewSetsUrl,
                    new GenericType<EDiscoveryListValueResponse<EDiscoveryReviewSet>>() {
                    });

            cachedObjects.put(reviewSetsKey, reviewSets);
        }

        return reviewSets;
    }

    public List<EDiscoveryCase> getCases(final boolean bypassCache) throws IOException {

        final String casesKey = "cases";

        List<EDiscoveryCase> cases = null;
        if (!bypassCache) {
            cases = (List<EDiscoveryCase>) cachedObjects.get(casesKey);
        }

        if (cases == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting eDiscovery Cases in Microsoft UserService: " + microsoftUserService.getName());
            }
            // Only cases whose status is active are listed, so closed cases never appear in this
            // cached list.
            String getCasesUrl = "/security/cases/eDiscoveryCases?$filter=" +
                    URLEncoder.encode("status eq 'active'", StandardCharsets.UTF_8);

            cases = callPagedGetApi(
                    getCasesUrl,
                    new GenericType<EDiscoveryListValueResponse<EDiscoveryCase>>() {
                    });

            cachedObjects.put(casesKey, cases);
        }

        return cases;
    }

    /**
     * Sends a PATCH and requires 204 No Content before parsing the body as case settings.
     */
    public EDiscoveryCaseSettings patchCaseSettings(final String caseId,
                                                    final EDiscoveryCaseSettings caseSettings) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Updating eDiscovery Case Settings for Case with ID: " + caseId);
        }
        String patchCaseSettingsUrl = "/security/cases/eDiscoveryCases/" + caseId + "/settings";

        // The expected status here is 204 rather than 200, so any other status, including 200, is
        // treated as a failure by callApi.
        return callApi(patchCaseSettingsUrl, "PATCH",
                Response.Status.NO_CONTENT.getStatusCode(), Entity.json(caseSettings),
                new GenericType<>(EDiscoveryCaseSettings.class));
    }

    public EDiscoveryCase postCase(final EDiscoveryCase eDiscoveryCase) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating eDiscovery Case: " + eDiscoveryCase.getDisplayName() +
                    " in Microsoft UserService: " + microsoftUserService.getName());
        }
        // Expects 201 and returns the created case; the cached "cases" list is not changed here.
        String createCaseUrl = "/security/cases/eDiscoveryCases";

        return callApi(createCaseUrl, "POST",
                Response.Status.CREATED.getStatusCode(), Entity.json(eDiscoveryCase),
                new GenericType<>(EDiscoveryCase.class));
    }

    public void deleteCase(final String eDiscoveryCaseId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Deleting eDiscovery Case: " + eDiscoveryCaseId +
                    " in Microsoft UserService: " + microsoftUserService.getName());
        }
        // Expects 204 No Content; the cached "cases" list still holds the case until it is read
        // with bypassCache or the entry is replaced.
        String deleteCaseUrl = "/security/cases/eDiscoveryCases/" + eDiscoveryCaseId;

        this.callDeleteApi(deleteCaseUrl, Response.Status.NO_CONTENT.getStatusCode());
    }

    public void closeCase(final String eDiscoveryCaseId) throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Closing eDiscovery Case: " + eDiscoveryCaseId +
                    " in Microsoft UserService: " + microsoftUserService.getName());
        }
        String closeCaseUrl = "/security/cases/eDiscoveryCases/" + eDiscoveryCaseId + "/close";

        // Sends a POST with no body and expects 204; this uses the overload that returns the raw
        // Response.
        this.callApi(closeCaseUrl, "POST",
                Response.Status.NO_CONTENT.getStatusCode(), null);
    }

    // Follows the next links until all pages have been read.
    private <T extends MicrosoftGraphObject> List<T> callPagedGetApi(
            final String url, final GenericType<? extends ListValueResponse<T>> genericType) throws IOException {

        // Every page's values are appended in the order received; an empty first page with no next
        // link yields an empty list.
        final List<T> result = new ArrayList<>();
        String pagedUrl = url;
        // Ensures a query string exists before appending, so "/custodians" becomes
        // "/custodians?&$top=999" and "/groups?$filter=x" becomes "/groups?$filter=x&$top=999".
        if (!url.contains("?")) {
            pagedUrl += "?";
        }
        pagedUrl += "&$top=999";

        String currentUrl = pagedUrl;
        while (currentUrl != null) {
            final ListValueResponse<T> response = this.callGetApi(currentUrl, genericType);
            result.addAll(response.getValue());

            // Next links are absolute, so callApi sends them unchanged; the loop stops when a page
            // carries none.
            currentUrl = response.getNextLink();
        }
        return result;
    }

    /**
     * Reads any body as a String only so the response is consumed and closed by the entity-reading
     * overload.
     */
    private void callDeleteApi(final String url, final int expectedStatus) throws IOException {
        callApi(url, "DELETE",
                expectedStatus, null, new GenericType<>(String.class));
    }

    /**
     * Every GET in this class requires exactly 200; any other status goes to
     * ResourceUtils.throwResponseError in callApi.
     */
    private <ResponseType> ResponseType callGetApi(final String url,
                                                   final GenericType<ResponseType> entityType) throws IOException {
        return callApi(url, "GET", Response.Status.OK.getStatusCode(),
                null, entityType);
    }

    private <RequestType, ResponseType> ResponseType callApi(
            final String url, final String method, final int expectedStatus,
            final Entity<RequestType> body, final GenericType<ResponseType> entityType) throws IOException {

        Response response = null;
        try {
            response = callApi(url, method, expectedStatus, body);
            // The entity is read before the finally block closes the response, so the returned
            // object no longer depends on the connection.
            return response.readEntity(entityType);
        } finally {
            // The response stays null when the inner call throws, so only a response that was
            // actually returned is closed.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Returns the response unread and open, so the caller must close it, as the export and review
     * set methods do after reading Location.
     */
    private <RequestType> Response callApi(
            final String url, final String method, final int expectedStatus,
            final Entity<RequestType> body) throws IOException {

        // Set when the service's collection status changes, so that the finally block invalidates
        // the cached user service configurations once per request.
        boolean updated = false;
        try {
            String fullUrl;
            if (httpsPattern.matcher(url).find()) {
                fullUrl = url;
            } else {
                fullUrl = microsoftUserService.getGraphUrl() + "/beta" + url;
            }
            // Runs before the request is sent, so a missing eDiscovery manager or a failed token
            // refresh is recorded as a collection error by the catch below.
            Invocation.Builder builder = prepareRequest(fullUrl);

            Response response;
            switch (method) {
                case "GET": {
                    response = builder.get();
                    break;
                }
                case "POST": {
                    response = builder.post(body);
                    break;
                }
                case "PUT": {
                    response = builder.put(body);
                    break;
                }
                case "PATCH": {
                    response = builder.method("PATCH", body);
                    break;
                }
                case "DELETE": {
                    response = builder.delete();
                    break;
                }
                default:
                    // Thrown inside the try, so an unsupported method is also recorded as a
                    // collection error before it propagates.
                    throw new IllegalArgumentException("HTTP Method: " + method +
                            " not implemented for " + getClass().getSimpleName());
            }

            // Only an exact match passes; for example a 200 reply to a POST that expects 201 is
            // handed to ResourceUtils.throwResponseError with the method and full URL as context.
            if (response.getStatus() != expectedStatus) {
                ResourceUtils.throwResponseError(response, method + " " + fullUrl);
            }

            // After a request succeeds, an earlier ERROR or WARNING status is reset, so one good
            // call clears the state left by failures.
            if ((microsoftUserService.getCollectionStatus().getCode() == State.ERROR) ||
                    (microsoftUserService.getCollectionStatus().getCode() == State.WARNING)) {
                microsoftUserService.getCollectionStatus().reset();
                updated = true;
            }
            return response;
        } catch (Exception e) {
            microsoftUserService.addCollectionError(iu.getFormattedString(
                    "UserService.ErrorInEDiscoveryRequest", ExceptionUtils.getExceptionPrintableMessage(e)));
            updated = true;
            throw e;

        } finally {
            // Runs on both paths, so a status reset or a new error always invalidates the cached
            // user service configurations; a success with no prior error leaves them alone.
            if (updated) {
                ResponseCache.getInstance().resetKeyId(
                        CacheKey.USER_SERVICE_CONFIGURATIONS, "");
            }
        }
    }

    /**
     * Synchronized so that concurrent requests on one client check and refresh the token one at a
     * time, and a second caller sees the token the first one stored instead of refreshing again.
     */
    private synchronized Invocation.Builder prepareRequest(
            final String url) throws IOException {

        Invocation.Builder builder = client.target(url).request(MediaType.APPLICATION_JSON);

        // Requests are refused before any token check when the service has no eDiscovery manager
        // set.
        if (!microsoftUserService.hasEDiscoveryManager()) {
            throw new IllegalStateException(iu.getString("UserService.MissingEDiscoveryManager"));
        }

        // A null expiry counts as not expired; with an expiry of 1000 ms and a current time of
        // 1500 ms the token is treated as expired and refreshed.
        boolean accessTokenExpired = microsoftUserService.getAccessTokenExpiresOn() != null &&
                (DateTime.now(DateTimeZone.UTC).getMillis() > microsoftUserService.getAccessTokenExpiresOn());

        // A refresh needs a stored refresh token; without one the request fails with an
        // IOException instead of being sent without authorization.
        if ((microsoftUserService.getAccessToken() == null) || accessTokenExpired) {
            if (microsoftUserService.getRefreshToken() == null) {
                throw new IOException(iu.getString(
                        "UserService.MissingRefreshTokenCannotRefreshEDiscoveryManager"));
            }

            // Any failure from refreshAccessToken, including a wrong client type, is wrapped in an
            // IOException, so callApi records it as a collection error.
            try {
                refreshAccessToken();
            } catch (Exception e) {
                throw new IOException(iu.getFormattedString(
                        "UserService.ErrorRefreshingEDiscoveryManagerToken", e), e);
            }
        }
        // Reads the token again after a possible refresh, so the header carries the new value.
        builder = builder.header("Authorization", "Bearer " + microsoftUserService.getAccessToken());
        return builder;
    }

    /**
     * Called only from prepareRequest while its lock is held, so two refreshes on the same client
     * never overlap.
     */
    private void refreshAccessToken() throws IOException {

        microsoftUserService.addLog(iu.getFormattedString(
                "UserService.RefreshingEDiscoveryManagerAccessToken", microsoftUserService.getEDiscoveryManager()));

        // The client registered under this service's id is cast to MicrosoftOidcUserServiceClient;
        // another type makes the cast throw, and prepareRequest wraps that in an IOException.
        final MicrosoftOidcUserServiceClient microsoftOidcUserServiceClient =
                (MicrosoftOidcUserServiceClient) schedulerApplication.getUsersResource()
                        .getUserServiceClient(microsoftUserService.getId());

        final Map<String, Object> refreshedTokenResponse = microsoftOidcUserServiceClient
                .refreshAccessToken(microsoftUserService, microsoftUserService.getRefreshToken());

        // Records when the refresh happened in UTC milliseconds, the same clock prepareRequest
        // compares the expiry against.
        microsoftUserService.setAccessTokenLastRefreshedDate(DateTime.now(DateTimeZone.UTC).getMillis());
        // The whole token response is handed to the service, which is where prepareRequest later
        // reads the new access token and expiry.
        microsoftUserService.setEDiscoveryManagerToken(refreshedTokenResponse);

        microsoftUserService.addLog(iu.getString("UserService.RefreshedEDiscoveryManagerAccessToken"));

        // The stored token fields changed, so the cached user service configurations are
        // invalidated, as callApi does after a status change.
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
    }

    // Keeps the values sorted newest first, entries without a creation date last.
    private static final class EDiscoveryListValueResponse<T extends EDiscoveryObject>
            extends ListValueResponse<T> {

        /**
         * Runs when a list response is parsed into this type, so every list read with it comes out
         * sorted without the callers doing so.
         */
        @Override
        public void setValue(final List<T> value) {
            super.setValue(value);

            // Sorts the caller's list in place after handing it to super; creation dates 2, none
            // and 5 come out as 5, 2, then the entry without a date.
            value.sort(Comparator
                    .comparing(T::getCreatedDate,
                            Comparator.nullsLast(Comparator.reverseOrder())));
        }
    }
}
