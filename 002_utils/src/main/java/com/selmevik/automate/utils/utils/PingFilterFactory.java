/*
 * Builds a logback-access filter for the request log: matching requests get DENY and are dropped,
 * all others get ACCEPT and are logged. A request matches by HTTP method or by its request URI,
 * tested with exact paths, prefixes, suffixes or a contained substring.
 */
package com.selmevik.automate.utils.utils;

import ch.qos.logback.access.spi.IAccessEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.dropwizard.logging.filter.FilterFactory;

/**
 * Jackson uses this as the polymorphic type value, so a filter entry in configuration with this
 * type resolves to this class.
 */
@JsonTypeName("ping-filter-factory")
public class PingFilterFactory implements FilterFactory<IAccessEvent> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PingFilterFactory.class);
    @Override
    public Filter<IAccessEvent> build() {
        // Each build call returns a new anonymous filter with no fields; decide depends only on
        // the event passed in.
        return new Filter<IAccessEvent>() {
            @Override
            public FilterReply decide(IAccessEvent event) {
                // Any GET or OPTIONS request is denied before its URI is checked, so the path
                // tests only affect other methods such as POST, PUT and DELETE. Exact paths use
                // equals, so "/api/v1/users/" with a trailing slash is accepted, while prefix
                // tests need their trailing slash, e.g. "/api/v1/server/session" alone is
                // accepted. Examples: POST /api/v1/scheduler/jobs/7/details is denied, DELETE
                // /api/v1/server/logs/x is denied, DELETE /api/v1/scheduler/jobs/7 is accepted.
                if (event.getMethod().equals("GET") || event.getMethod().equals("OPTIONS") ||
                        event.getRequestURI().equals("/api/v1/scheduler/jobs/filter") ||
                        event.getRequestURI().equals("/api/v1/scheduler/engines/names") ||
                        event.getRequestURI().equals("/api/v1/scheduler/engines") ||
                        event.getRequestURI().equals("/api/v1/scheduler/users") ||
                        event.getRequestURI().equals("/api/v1/scheduler/resourcePools") ||
                        event.getRequestURI().equals("/api/v1/scheduler/resourcePools/names") ||
                        event.getRequestURI().equals("/api/v1/scheduler/servers") ||
                        event.getRequestURI().equals("/api/v1/scheduler/media") ||
                        event.getRequestURI().equals("/api/v1/server/engines") ||
                        event.getRequestURI().equals("/api/v1/server/config/id") ||
                        event.getRequestURI().equals("/api/v1/server/config/ping") ||
                        event.getRequestURI().equals("/api/v1/server/utilization") ||
                        event.getRequestURI().equals("/api/v1/scheduler/library") ||
                        event.getRequestURI().equals("/api/v1/scheduler/util/resolve") ||
                        event.getRequestURI().equals("/api/v1/users") ||
                        event.getRequestURI().equals("/api/v1/users/internalCode") ||
                        event.getRequestURI().equals("/api/v1/users/features") ||
                        event.getRequestURI().equals("/api/v1/scheduler/security/policies") ||
                        (event.getRequestURI().startsWith("/api/v1/server/engines/") && event.getRequestURI().endsWith("/jobDetails")) ||
                        event.getRequestURI().startsWith("/api/v1/scheduler/client") ||
                        event.getRequestURI().startsWith("/api/v1/scheduler/library") ||
                        event.getRequestURI().startsWith("/api/v1/scheduler/jobs/archiveExists") ||
                        event.getRequestURI().startsWith("/api/v1/server/session/") ||
                        event.getRequestURI().startsWith("/static/") ||
                        event.getRequestURI().startsWith("/api/v1/users/utilization/") ||
                        ((event.getRequestURI().startsWith("/api/v1/scheduler/jobs/") && event.getRequestURI().endsWith("/details"))) ||
                        ((event.getRequestURI().startsWith("/api/v1/scheduler/jobs/") && event.getRequestURI().contains("/executionLog?lastUpdate="))) ||
                        (event.getMethod().equals("DELETE") && event.getRequestURI().startsWith("/api/v1/server/logs/"))) {
                    // DENY makes logback drop this event, so the request is not written to the
                    // access log.
                    return FilterReply.DENY;
                } else {
                    // ACCEPT is final in logback, so the event is logged without asking any later
                    // filter.
                    return FilterReply.ACCEPT;
                }
            }
        };
    }
}
