/*
 * Defines when a legal-hold collection should start, and gives the rules for checking, comparing
 * and patching that definition. A configuration is either ON_HOLD, which needs only a collection
 * template, or ON_RESPONSE, where triggeredByNotice matches one survey answer of a given notice
 * template version against a set of trigger responses. Incoming configurations act as partial
 * updates: a null field means leave as is in different, differentSensitive and update. Once
 * triggered is set, isChangeValid rejects changes to the sensitive fields, and update copies only
 * enabled.
 */
package com.selmevik.automate.utils.models.api.legalhold;

import com.selmevik.automate.utils.models.api.notice.FormOption;
import com.selmevik.automate.utils.models.api.notice.Notice;
import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

public class CollectionConfiguration implements Cloneable {

    @Schema(description = "Collection Configuration ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;

    /**
     * A Boolean so that null can mean unset; isValid and triggeredByNotice treat anything other
     * than TRUE as disabled.
     */
    @Schema(description = "Is Collection Configuration Enabled?",
            example = "true")
    private Boolean enabled;

    @Schema(description = "Collection Template ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String collectionTemplateId;

    @Schema(description = "The Collection Trigger",
            example = "ON_HOLD")
    private CollectionTrigger trigger;

    @Schema(description = "Notice Template ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateId;

    @Schema(description = "Notice Template Version",
            example = "11111111-1111-1111-1111-111111111111")
    private String noticeTemplateVersion;

    @Schema(description = "Notice Option Key",
            example = "11111111-1111-1111-1111-111111111111")
    private String optionKey;

    @Schema(description = "Trigger Responses",
            example = "<Value1, Value2>")
    private Set<String> triggerResponses;

    /**
     * Freezes the trigger-related fields once set; update never changes it, so only setTriggered
     * sets it.
     */
    @Schema(description = "Was Collection Configuration Triggered?",
            example = "true")
    private boolean triggered;

    /**
     * Shallow: the copy shares the same triggerResponses set, so changing that set through one
     * object changes it for both.
     */
    @Override
    public CollectionConfiguration clone() {
        try {
            return (CollectionConfiguration)super.clone();
        }
        catch(CloneNotSupportedException e) {
            return null;
        }
    }

    public boolean triggeredByNotice(final Notice notice, final Map<String, String> responseValues) {
        NoticeConfiguration noticeConfiguration = notice.getConfiguration();
        // All five conditions must hold before any answer is read; a disabled, ON_HOLD or
        // differently versioned configuration returns false at once.
        if(this.enabled==Boolean.TRUE && this.trigger==CollectionTrigger.ON_RESPONSE &&
                triggerResponses!=null &&
                this.noticeTemplateId.equals(noticeConfiguration.getNoticeTemplateId()) &&
                this.noticeTemplateVersion.equals(noticeConfiguration.getNoticeTemplateVersion())) {
            // The answer given for this configuration's option; null when the response map has no
            // entry for that key.
            String value = responseValues.get(optionKey);
            FormOption formOption = null;
            // The option's type decides how answers are compared, so the matching FormOption is
            // looked up on the notice by key; the first match wins.
            for(FormOption option: notice.getSurveyFormOptions()) {
                if(this.optionKey.equals(option.getKey())) {
                    formOption = option;
                    break;
                }
            }
            // Without both an answer and a matching option there is nothing to compare, and the
            // method ends with false.
            if(value!=null && formOption!=null) {
                switch(formOption.getType()) {
                    // Checkbox answers match ignoring case and then fall through to the exact test
                    // below; other types need an exact match. Example: triggerResponses {"Yes"}
                    // with answer "yes" gives true for a CHECKBOX option but false for any other
                    // type.
                    case CHECKBOX:
                        for(String triggerResponse: triggerResponses) {
                            if(triggerResponse.equalsIgnoreCase(value)) {
                                return true;
                            }
                        }
                    default:
                        return triggerResponses.contains(value);
                }
            }
        }
        return false;
    }

    /**
     * A disabled or unset configuration is always valid because it never fires; an enabled one
     * needs a template and a trigger, and ON_RESPONSE also needs the notice template, version,
     * option key and at least one trigger response.
     */
    public boolean isValid() {
        if(enabled!=Boolean.TRUE) {
            return true;
        }
        else if(collectionTemplateId!=null && trigger!=null) {
            switch(trigger) {
                case ON_HOLD:
                    return true;
                case ON_RESPONSE:
                    return noticeTemplateId!=null && noticeTemplateVersion!=null && optionKey!=null &&
                        triggerResponses!=null && triggerResponses.size()>0;
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Before triggering, any change is allowed; afterwards a null configuration or one with a
     * differing sensitive field is refused, while a change to enabled alone still passes.
     */
    public boolean isChangeValid(final CollectionConfiguration configuration) {
        if(getTriggered()) {
            return configuration!=null && !differentSensitive(configuration);
        }
        return true;
    }

    /**
     * Reports whether applying configuration would change anything. A null argument counts as a
     * change, and a null enabled in it is ignored, as are null fields in differentSensitive.
     */
    public boolean different(final CollectionConfiguration configuration) {
        if(configuration==null) {
            return true;
        }
        else if(configuration.getEnabled()!=null && !configuration.getEnabled().equals(getEnabled())) {
            return true;
        }
        else {
            return differentSensitive(configuration);
        }
    }

    /**
     * Compares only the fields the argument sets, so a field left null there never counts as
     * different; enabled and id are not examined.
     */
    private boolean differentSensitive(final CollectionConfiguration configuration) {
        if(configuration.getCollectionTemplateId()!=null &&
                !configuration.getCollectionTemplateId().equals(getCollectionTemplateId())) {
            return true;
        }
        else if(configuration.getTrigger()!=null &&
                !configuration.getTrigger().equals(getTrigger())) {
            return true;
        }
        else if(configuration.getNoticeTemplateId()!=null && !
                configuration.getNoticeTemplateId().equals(getNoticeTemplateId())) {
            return true;
        }
        else if(configuration.getNoticeTemplateVersion()!=null &&
                !configuration.getNoticeTemplateVersion().equals(getNoticeTemplateVersion())) {
            return true;
        }
        else if(configuration.getOptionKey()!=null &&
                !configuration.getOptionKey().equals(getOptionKey())) {
            return true;
        }
        else if(configuration.getTriggerResponses()!=null) {
            if(getTriggerResponses()!=null &&
                    configuration.getTriggerResponses().size()==getTriggerResponses().size()) {
                return !configuration.getTriggerResponses().containsAll(getTriggerResponses());
            }
            return true;
        }
        return false;
    }

    /**
     * Applies a partial update in place: null fields in configuration are skipped, and id and
     * triggered are never copied.
     */
    public void update(final CollectionConfiguration configuration) {
        if(configuration.getEnabled()!=null) {
            setEnabled(configuration.getEnabled());
        }
        // Once triggered, only enabled can change, in line with the check in isChangeValid.
        if(!getTriggered()) {
            if (configuration.getCollectionTemplateId() != null) {
                setCollectionTemplateId(configuration.getCollectionTemplateId());
            }
            if (configuration.getTrigger() != null) {
                setTrigger(configuration.getTrigger());
            }
            if (configuration.getNoticeTemplateId() != null) {
                setNoticeTemplateId(configuration.getNoticeTemplateId());
            }
            if (configuration.getNoticeTemplateVersion() != null) {
                setNoticeTemplateVersion(configuration.getNoticeTemplateVersion());
            }
            if (configuration.getOptionKey() != null) {
                setOptionKey(configuration.getOptionKey());
            }
            if (configuration.getTriggerResponses() != null) {
                // Stores the argument's set itself, so later changes to that set reach this
                // configuration too.
                setTriggerResponses(configuration.getTriggerResponses());
            }
        }
    }

    /**
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(final String id) {
        this.id = id;
    }

    /**
     * @return enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return collectionTemplateId
     */
    public String getCollectionTemplateId() {
        return collectionTemplateId;
    }

    /**
     * @param collectionTemplateId the collectionTemplateId to set
     */
    public void setCollectionTemplateId(final String collectionTemplateId) {
        this.collectionTemplateId = collectionTemplateId;
    }

    /**
     * @return trigger
     */
    public CollectionTrigger getTrigger() {
        return trigger;
    }

    /**
     * @param trigger the trigger to set
     */
    public void setTrigger(final CollectionTrigger trigger) {
        this.trigger = trigger;
    }

    /**
     * @return noticeTemplateId
     */
    public String getNoticeTemplateId() {
        return noticeTemplateId;
    }

    /**
     * @param noticeTemplateId the noticeTemplateId to set
     */
    public void setNoticeTemplateId(final String noticeTemplateId) {
        this.noticeTemplateId = noticeTemplateId;
    }

    /**
     * @return optionKey
     */
    public String getOptionKey() {
        return optionKey;
    }

    /**
     * @param optionKey the optionKey to set
     */
    public void setOptionKey(final String optionKey) {
        this.optionKey = optionKey;
    }

    /**
     * @return noticeTemplateVersion
     */
    public String getNoticeTemplateVersion() {
        return noticeTemplateVersion;
    }

    /**
     * @param noticeTemplateVersion the noticeTemplateVersion to set
     */
    public void setNoticeTemplateVersion(final String noticeTemplateVersion) {
        this.noticeTemplateVersion = noticeTemplateVersion;
    }

    /**
     * @return triggerResponses
     */
    public Set<String> getTriggerResponses() {
        return triggerResponses;
    }

    /**
     * @param triggerResponses the triggerResponses to set
     */
    public void setTriggerResponses(final Set<String> triggerResponses) {
        this.triggerResponses = triggerResponses;
    }

    /**
     * @return triggered
     */
    public boolean getTriggered() {
        return triggered;
    }

    /**
     * @param triggered the triggered to set
     */
    public void setTriggered(final boolean triggered) {
        this.triggered = triggered;
    }
}
