/*
 * Summarises one notice from the notice itself and its recipient events: the notice's id, type,
 * subject and creation time, plus tallies of the events that were viewed, answered or escalated.
 * The counts are computed once in the constructor and then kept as plain fields, so later changes
 * to the events do not update them. Parameter names in the subject can be replaced by their values
 * afterwards.
 */
package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Overview of one notice: its subject and how many recipients viewed, answered or were escalated.
 */
public class NoticeInfo implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Type")
    private NoticeType type;

    @Schema(description = "Subject")
    private String subject;

    @Schema(description = "Created Date")
    private Long createdDate;

    /**
     * One per event passed in, not one per distinct user.
     */
    @Schema(description = "Events Count")
    private int eventsCount;

    @Schema(description = "Viewed Count")
    private int viewedCount;

    @Schema(description = "Responded Count")
    private int respondedCount;

    @Schema(description = "Escalated Count")
    private int escalatedCount;

    public NoticeInfo() {
    }

    /**
     * The notice must not be null; a null event list leaves every count at 0. Each event adds one
     * to eventsCount and may add one to several other counts. For three events, one with only a
     * first viewed date, one with only a last responded date and one with neither, the result is 3
     * events, 1 viewed, 1 responded and 0 escalated.
     */
    public NoticeInfo(Notice notice, List<NoticeEvent> events) {
        this.id = notice.getId();
        this.type = notice.getType();
        this.subject = notice.getSubject();
        this.createdDate = notice.getCreatedDate();
        if (events != null) {
            for (NoticeEvent event : events) {
                eventsCount++;
                // Either view date is enough to count the event as viewed; the same holds for the
                // two response dates below.
                if (event.getFirstViewedDate() != null || event.getLastViewedDate() != null) {
                    viewedCount++;
                }
                if (event.getRespondedDate() != null || event.getLastRespondedDate() != null) {
                    respondedCount++;
                }
                if (event.getEscalatedDate() != null) {
                    escalatedCount++;
                }
            }
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NoticeType getType() {
        return type;
    }

    public void setType(NoticeType type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    public int getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(int eventsCount) {
        this.eventsCount = eventsCount;
    }

    public int getViewedCount() {
        return viewedCount;
    }

    public void setViewedCount(int viewedCount) {
        this.viewedCount = viewedCount;
    }

    public int getRespondedCount() {
        return respondedCount;
    }

    public void setRespondedCount(int respondedCount) {
        this.respondedCount = respondedCount;
    }

    public int getEscalatedCount() {
        return escalatedCount;
    }

    public void setEscalatedCount(int escalatedCount) {
        this.escalatedCount = escalatedCount;
    }

    /**
     * Replaces each parameter name (such as {notice_subject}) in the subject with its value.
     */
    public void evaluateParameters(Map<String, Parameter> parameters) {
        // Only the subject is rewritten; a null subject or a null map leaves it unchanged.
        subject = NoticeTemplateUtils.evaluate(subject, parameters);
    }
}
