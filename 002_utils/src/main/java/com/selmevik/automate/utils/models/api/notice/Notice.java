package com.selmevik.automate.utils.models.api.notice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Legal Hold Notice Object
 */
public class Notice extends NoticeTemplate {
    private String legalHoldId;
    private String parentNoticeId;
    private Long createdDate;
    private NoticeConfiguration configuration;

    /**
     * Constructor.
     */
    public Notice() {
    }

    /**
     * Constructor.
     *
     * @param legalHoldId Legal hold ID.
     * @param noticeTemplate Notice template.
     * @param configuration Notice configuration.
     */
    public Notice(String legalHoldId, NoticeTemplate noticeTemplate, NoticeConfiguration configuration) {
        // Builds a notice from a template. Both noticeTemplate and configuration must be non-null,
        // since both are dereferenced below.
        this.legalHoldId = legalHoldId;
        // Each call makes a new random ID. Two notices from the same template never share an ID.
        this.setId(UUID.randomUUID().toString());
        // Creation time is stored as UTC epoch milliseconds.
        this.setCreatedDate((DateTime.now(DateTimeZone.UTC)).getMillis());
        // This changes the caller's configuration object, which stays shared with this notice. It
        // now carries this notice's ID.
        configuration.setNoticeId(getId());
        // Records which template version the notice was built from.
        configuration.setNoticeTemplateVersion(noticeTemplate.getVersion());
        this.setConfiguration(configuration);

        this.setName(noticeTemplate.getName());
        this.setType(noticeTemplate.getType());
        this.setSubject(noticeTemplate.getSubject());
        this.setMessage(noticeTemplate.getMessage());
        // Copies the template's map, so adding or removing entries here leaves the template
        // unchanged. The template's parameters must be non-null.
        this.setParameters(new HashMap<>(noticeTemplate.getParameters()));

        // Each form option is copied, so survey answers set on the notice do not reach the
        // template. A null list leaves the options unset.
        List<FormOption> surveyFormOptions = noticeTemplate.getSurveyFormOptions();
        if (surveyFormOptions != null) {
            List<FormOption> formOptions = new ArrayList<>();
            for (FormOption formOption : surveyFormOptions) {
                FormOption option = new FormOption(formOption);
                formOptions.add(option);
            }
            this.setSurveyFormOptions(formOptions);
        }
    }

    @Override
    public Notice clone() {
        // Narrows the return type of the inherited clone to Notice.
        return ((Notice) super.clone());
    }

    /**
     * Get legal hold ID.
     *
     * @return Legal hold ID.
     */
    public String getLegalHoldId() {
        return legalHoldId;
    }

    /**
     * Set legal hold ID.
     *
     * @param legalHoldId Legal hold ID.
     */
    public void setLegalHoldId(String legalHoldId) {
        this.legalHoldId = legalHoldId;
    }

    /**
     * Get parent notice ID.
     *
     * @return Parent notice ID.
     */
    public String getParentNoticeId() {
        return parentNoticeId;
    }

    /**
     * Set parent notice ID.
     *
     * @param parentNoticeId Parent notice ID.
     */
    public void setParentNoticeId(String parentNoticeId) {
        this.parentNoticeId = parentNoticeId;
    }

    /**
     * Get created date.
     *
     * @return Created date.
     */
    public Long getCreatedDate() {
        return createdDate;
    }

    /**
     * Set created date.
     *
     * @param createdDate Created date.
     */
    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * Get notice configuration.
     *
     * @return Notice configuration.
     */
    public NoticeConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set notice configuration.
     *
     * @param configuration Notice configuration.
     */
    public void setConfiguration(NoticeConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Set notice configuration enabled.
     *
     * @param enabled Enabled.
     */
    @Override
    public void setEnabled(Boolean enabled) {
        // The enabled flag lives on the configuration, so setting it with no configuration throws
        // NullPointerException.
        this.configuration.setEnabled(enabled);
    }

    /**
     * Get notice configuration enabled.
     *
     * @return Enabled.
     */
    @Override
    public Boolean getEnabled() {
        // With no configuration, the notice reads as disabled.
        return this.configuration != null && this.configuration.getEnabled();
    }
}
