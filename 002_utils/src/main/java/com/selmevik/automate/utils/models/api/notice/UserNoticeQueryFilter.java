/*
 * Collects the criteria of a recipient-notice query in one serializable bean, with one
 * Schema-annotated field per criterion and a plain getter and setter for each. Two fields start at
 * their widest values. The state filter starts at ALL, whose isValid in UserNoticeStateFilter
 * returns true for any event, and the count starts at the largest int. Every ID set, the type set
 * and both dates start null.
 */
package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Filter for recipient notices.
 */
public class UserNoticeQueryFilter implements Serializable {

    /**
     * Setting null here discards the ALL default, and the setter does not guard against it.
     */
    @Schema(description = "State Filter")
    private UserNoticeStateFilter stateFilter = UserNoticeStateFilter.ALL;

    /**
     * The setters store the caller's set itself, so later edits to that set show up in this
     * filter.
     */
    @Schema(description = "Legal Hold Ids")
    private Set<String> legalHoldIds;

    @Schema(description = "Client Ids")
    private Set<String> clientIds;

    @Schema(description = "Matter Ids")
    private Set<String> matterIds;

    @Schema(description = "Types")
    private Set<NoticeType> types;

    @Schema(description = "User Ids")
    private Set<String> userIds;

    /**
     * Both dates are boxed Longs and stay null until set; nothing here checks that afterDate lies
     * before beforeDate.
     */
    @Schema(description = "Before Date")
    private Long beforeDate;

    @Schema(description = "After Date")
    private Long afterDate;

    /**
     * This is a primitive int, so it never reads null, and a filter whose setter is never called
     * keeps Integer.MAX_VALUE.
     */
    @Schema(description = "Count")
    private int count = Integer.MAX_VALUE;

    public UserNoticeStateFilter getStateFilter() {
        return stateFilter;
    }

    public void setStateFilter(UserNoticeStateFilter stateFilter) {
        this.stateFilter = stateFilter;
    }

    public Set<String> getLegalHoldIds() {
        return legalHoldIds;
    }

    public void setLegalHoldIds(Set<String> legalHoldIds) {
        this.legalHoldIds = legalHoldIds;
    }

    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    public Set<String> getMatterIds() {
        return matterIds;
    }

    public void setMatterIds(Set<String> matterIds) {
        this.matterIds = matterIds;
    }

    public Set<NoticeType> getTypes() {
        return types;
    }

    public void setTypes(Set<NoticeType> types) {
        this.types = types;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }

    public Long getBeforeDate() {
        return beforeDate;
    }

    public void setBeforeDate(Long beforeDate) {
        this.beforeDate = beforeDate;
    }

    public Long getAfterDate() {
        return afterDate;
    }

    public void setAfterDate(Long afterDate) {
        this.afterDate = afterDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
