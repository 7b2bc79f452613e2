/*
 * Turns event type names into a typed value: each known name maps to a fixed enumeration constant,
 * and any other name is kept as raw text. Each Type constant carries a Kind grouping, the payload
 * class for events of that type, and a minimum Edition. fromString resolves a string by scanning
 * every Type for an exact name match and otherwise falls back to the private constructor, which
 * stores the raw string under LEGACY_EVENT. toString reverses this, returning the raw text for
 * those fallback values so that an unknown name survives a round trip unchanged.
 */
package com.selmevik.automate.utils.models.internal.event;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.selmevik.automate.utils.api.rampivalicense.SelmevikLicence;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.apikey.ApiKey;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.collection.CollectionTemplate;
import com.selmevik.automate.utils.models.api.collection.ecc.EccProfile;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import com.selmevik.automate.utils.models.api.engine.Engine;
import com.selmevik.automate.utils.models.api.executionprofile.ExecutionProfile;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.legalhold.LegalHoldParticipations;
import com.selmevik.automate.utils.models.api.notice.NoticeComment;
import com.selmevik.automate.utils.models.api.notice.UserNotice;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobInfos;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationId;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSoftErrors;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobWarnings;
import com.selmevik.automate.utils.models.api.purview.PurviewCollection;
import com.selmevik.automate.utils.models.api.resourcepool.ResourcePool;
import com.selmevik.automate.utils.models.api.schedule.Run;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.server.Server;
import com.selmevik.automate.utils.models.api.service.ServiceInfo;
import com.selmevik.automate.utils.models.api.smtp.SmtpServer;
import com.selmevik.automate.utils.models.api.user.LoginAttempt;
import com.selmevik.automate.utils.models.api.user.LoginFailure;
import com.selmevik.automate.utils.models.api.user.Logout;
import com.selmevik.automate.utils.models.api.utilization.ImportResults;
import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.persistance.EventTypeDeserializer;
import com.selmevik.automate.utils.persistance.EventTypeSerializer;

/**
 * Jackson hands conversion of this class to the two named classes instead of mapping its type and
 * legacyType fields as bean properties.
 */
@JsonSerialize(using = EventTypeSerializer.class)
@JsonDeserialize(using = EventTypeDeserializer.class)
public class EventType {

    /**
     * Coarse grouping of event types by the entity area they concern, read through Type.getKind or
     * EventType.getKind so callers can handle a whole family of events without listing each Type.
     */
    public enum Kind {
        PROCESSING_JOB,
        PROCESSING_SCHEDULE,
        COLLECTION_JOB,
        LEGAL_HOLD,
        LEGAL_HOLD_NOTICE,
        CLIENT,
        MATTER,
        DATA_REPOSITORY,
        DATA_SET,
        DATA_SET_FILE,
        LIBRARY,
        WORKFLOW,
        SELMEVIK_LICENSE,
        FILE_LIBRARY,
        COLLECTION_TEMPLATE,
        NUIX_LICENSE_SOURCE,
        ENGINE_SERVER,
        ENGINE,
        RESOURCE_POOL,
        EXECUTION_PROFILE,
        CLIENT_POOL,
        NOTIFICATION_RULE,
        ECC_PROFILE,
        SMTP_SERVER,
        SECURITY_POLICY,
        API_KEY,
        WEBHOOK,
        UTILIZATION,
        AUTH,
        SERVICE,
        LEGACY
    }

    /**
     * Each constant binds three values at declaration and never changes them afterwards. The
     * constant's name is also its string form in toString and fromString, so renaming a constant
     * turns stored strings with the old name into LEGACY_EVENT values on the next fromString call.
     */
    public enum Type {
        /**
         * Constants declared with two arguments use the two-argument constructor, so their edition
         * is Edition.BUSINESS.
         */
        PROCESSING_JOB_ADDED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_MODIFIED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_RESUBMITTED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_ARCHIVED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_STARTED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_RESUMED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_PAUSED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_ENDED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_CANCELED(Kind.PROCESSING_JOB, ProcessingJob.class),
        /**
         * The info, warning, soft error and error events carry a payload class of their own rather
         * than the ProcessingJob itself, even though their Kind is still PROCESSING_JOB.
         */
        PROCESSING_JOB_INFO(Kind.PROCESSING_JOB, ProcessingJobInfos.class),
        PROCESSING_JOB_WARNING(Kind.PROCESSING_JOB, ProcessingJobWarnings.class),
        PROCESSING_JOB_SOFT_ERROR(Kind.PROCESSING_JOB, ProcessingJobSoftErrors.class),
        PROCESSING_JOB_ERROR(Kind.PROCESSING_JOB, ProcessingJobErrors.class),
        /**
         * Operation-level events within a job all share OperationStatus as their payload, so the
         * constant name is what tells started, skipped, ended, warning and error apart.
         */
        PROCESSING_JOB_OPERATION_STARTED(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_OPERATION_SKIPPED(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_OPERATION_ENDED(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_OPERATION_WARNING(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_OPERATION_ERROR(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_OPERATION_SOFT_ERROR(Kind.PROCESSING_JOB, OperationStatus.class),
        PROCESSING_JOB_METRICS_EXCLUDED(Kind.PROCESSING_JOB, ProcessingJob.class),
        PROCESSING_JOB_METRICS_REINCLUDED(Kind.PROCESSING_JOB, ProcessingJob.class),
        /**
         * Request events carry only an identifier payload: ProcessingJobId for job-level requests
         * and ProcessingJobOperationId for the skip request on a single operation.
         */
        PROCESSING_JOB_CANCEL_REQUESTED(Kind.PROCESSING_JOB, ProcessingJobId.class),
        PROCESSING_JOB_PAUSE_REQUESTED(Kind.PROCESSING_JOB, ProcessingJobId.class),
        PROCESSING_JOB_STOP_REQUESTED(Kind.PROCESSING_JOB, ProcessingJobId.class),
        PROCESSING_JOB_ABORT_REQUESTED(Kind.PROCESSING_JOB, ProcessingJobId.class),
        PROCESSING_JOB_OPERATION_SKIP_REQUESTED(Kind.PROCESSING_JOB, ProcessingJobOperationId.class),

        /**
         * From here the third constructor argument sets the edition explicitly; schedule and file
         * library events are marked PREMIUM instead of the BUSINESS default.
         */
        PROCESSING_SCHEDULE_ADDED(Kind.PROCESSING_SCHEDULE, Schedule.class, Edition.PREMIUM),
        PROCESSING_SCHEDULE_DELETED(Kind.PROCESSING_SCHEDULE, Schedule.class, Edition.PREMIUM),
        PROCESSING_SCHEDULE_MODIFIED(Kind.PROCESSING_SCHEDULE, Schedule.class, Edition.PREMIUM),
        PROCESSING_SCHEDULE_TRIGGERED(Kind.PROCESSING_SCHEDULE, Run.class, Edition.PREMIUM),
        FILE_LIBRARY_ADDED(Kind.FILE_LIBRARY, FileLibrary.class, Edition.PREMIUM),
        FILE_LIBRARY_MODIFIED(Kind.FILE_LIBRARY, FileLibrary.class, Edition.PREMIUM),
        FILE_LIBRARY_DELETED(Kind.FILE_LIBRARY, FileLibrary.class, Edition.PREMIUM),
        FILE_LIBRARY_FILE_ADDED(Kind.FILE_LIBRARY, FileLibraryFile.class, Edition.PREMIUM),
        FILE_LIBRARY_FILE_MODIFIED(Kind.FILE_LIBRARY, FileLibraryFile.class, Edition.PREMIUM),
        FILE_LIBRARY_FILE_DELETED(Kind.FILE_LIBRARY, FileLibraryFile.class, Edition.PREMIUM),

        /**
         * Collection, template, legal hold and related events are marked CORPORATE.
         */
        COLLECTION_JOB_ADDED(Kind.COLLECTION_JOB, Collection.class, Edition.CORPORATE),
        COLLECTION_JOB_STARTED(Kind.COLLECTION_JOB, Collection.class, Edition.CORPORATE),
        COLLECTION_JOB_DELETED(Kind.COLLECTION_JOB, Collection.class, Edition.CORPORATE),
        COLLECTION_JOB_ENDED(Kind.COLLECTION_JOB, Collection.class, Edition.CORPORATE),
        COLLECTION_JOB_ERROR(Kind.COLLECTION_JOB, Collection.class, Edition.CORPORATE),
        COLLECTION_TEMPLATE_ADDED(Kind.COLLECTION_TEMPLATE, CollectionTemplate.class, Edition.CORPORATE),
        COLLECTION_TEMPLATE_MODIFIED(Kind.COLLECTION_TEMPLATE, CollectionTemplate.class, Edition.CORPORATE),
        COLLECTION_TEMPLATE_DELETED(Kind.COLLECTION_TEMPLATE, CollectionTemplate.class, Edition.CORPORATE),
        /**
         * Per-target collection events carry ComputerDetails instead of the Collection, while
         * still grouped under Kind.COLLECTION_JOB.
         */
        COLLECTION_JOB_TARGET_ADDED(Kind.COLLECTION_JOB, ComputerDetails.class, Edition.CORPORATE),
        COLLECTION_JOB_TARGET_STARTED(Kind.COLLECTION_JOB, ComputerDetails.class, Edition.CORPORATE),
        COLLECTION_JOB_TARGET_ENDED(Kind.COLLECTION_JOB, ComputerDetails.class, Edition.CORPORATE),
        COLLECTION_JOB_TARGET_ERROR(Kind.COLLECTION_JOB, ComputerDetails.class, Edition.CORPORATE),
        /**
         * Purview collection events are grouped under Kind.COLLECTION_JOB as well, so filtering on
         * that Kind returns them together with ordinary collection jobs.
         */
        PURVIEW_COLLECTION_ADDED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_MODIFIED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_STARTED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_STOPPED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_PAUSED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_RESUMED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_RETRIED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_ENDED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_ERROR(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        PURVIEW_COLLECTION_DELETED(Kind.COLLECTION_JOB, PurviewCollection.class, Edition.CORPORATE),
        LEGAL_HOLD_ADDED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_DELETED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_MODIFIED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_ACTIVATED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_RELEASED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_ARCHIVED(Kind.LEGAL_HOLD, LegalHold.class, Edition.CORPORATE),
        LEGAL_HOLD_CUSTODIANS_ADDED(Kind.LEGAL_HOLD, LegalHoldParticipations.class, Edition.CORPORATE),
        LEGAL_HOLD_CUSTODIANS_ISSUED_HOLD(Kind.LEGAL_HOLD, LegalHoldParticipations.class, Edition.CORPORATE),
        LEGAL_HOLD_CUSTODIANS_RELEASED(Kind.LEGAL_HOLD, LegalHoldParticipations.class, Edition.CORPORATE),
        LEGAL_HOLD_CUSTODIANS_REMOVED(Kind.LEGAL_HOLD, LegalHoldParticipations.class, Edition.CORPORATE),
        /**
         * Notice responses, reminders, escalations and comments are grouped under Kind.LEGAL_HOLD,
         * not under Kind.LEGAL_HOLD_NOTICE. Their payload is a UserNotice or a NoticeComment
         * depending on the event.
         */
        LEGAL_HOLD_NOTICE_CUSTODIAN_RESPONDED(Kind.LEGAL_HOLD, UserNotice.class, Edition.CORPORATE),
        LEGAL_HOLD_NOTICE_CUSTODIAN_ADDED_COMMENT(Kind.LEGAL_HOLD, NoticeComment.class, Edition.CORPORATE),
        LEGAL_HOLD_NOTICE_ADMIN_ADDED_COMMENT(Kind.LEGAL_HOLD, NoticeComment.class, Edition.CORPORATE),
        LEGAL_HOLD_NOTICE_ADMIN_ADDED_ADMIN_NOTE(Kind.LEGAL_HOLD, NoticeComment.class, Edition.CORPORATE),
        LEGAL_HOLD_NOTICE_REMINDER(Kind.LEGAL_HOLD, UserNotice.class, Edition.CORPORATE),
        LEGAL_HOLD_NOTICE_ESCALATION(Kind.LEGAL_HOLD, UserNotice.class, Edition.CORPORATE),

        /**
         * Client pool, client and matter events use the two-argument form and so get the BUSINESS
         * edition.
         */
        CLIENT_POOL_ADDED(Kind.CLIENT_POOL, ClientPool.class),
        CLIENT_POOL_DELETED(Kind.CLIENT_POOL, ClientPool.class),
        CLIENT_POOL_MODIFIED(Kind.CLIENT_POOL, ClientPool.class),
        CLIENT_ADDED(Kind.CLIENT, Client.class),
        CLIENT_DELETED(Kind.CLIENT, Client.class),
        CLIENT_MODIFIED(Kind.CLIENT, Client.class),
        MATTER_ADDED(Kind.MATTER, Matter.class),
        MATTER_DELETED(Kind.MATTER, Matter.class),
        MATTER_MODIFIED(Kind.MATTER, Matter.class),
        /**
         * Data repository, data set and data set file events are marked PREMIUM. The file-level
         * events use their own Kind.DATA_SET_FILE with a FileInfo payload.
         */
        DATA_REPOSITORY_ADDED(Kind.DATA_REPOSITORY, DataRepository.class, Edition.PREMIUM),
        DATA_REPOSITORY_DELETED(Kind.DATA_REPOSITORY, DataRepository.class, Edition.PREMIUM),
        DATA_REPOSITORY_MODIFIED(Kind.DATA_REPOSITORY, DataRepository.class, Edition.PREMIUM),
        DATA_SET_ADDED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_DELETED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_ERROR(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_FINALIZED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_HIDDEN(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_UNHIDDEN(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_ARCHIVED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_UNARCHIVED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_EXPIRED(Kind.DATA_SET, Dataset.class, Edition.PREMIUM),
        DATA_SET_FILE_UPLOADED(Kind.DATA_SET_FILE, FileInfo.class, Edition.PREMIUM),
        DATA_SET_FILE_OVERWROTE(Kind.DATA_SET_FILE, FileInfo.class, Edition.PREMIUM),
        DATA_SET_FILE_DELETED(Kind.DATA_SET_FILE, FileInfo.class, Edition.PREMIUM),
        DATA_SET_FILE_METADATA_UPDATED(Kind.DATA_SET_FILE, FileInfo.class, Edition.PREMIUM),

        LIBRARY_ADDED(Kind.LIBRARY, WorkflowLibrary.class),
        LIBRARY_DELETED(Kind.LIBRARY, WorkflowLibrary.class),
        LIBRARY_MODIFIED(Kind.LIBRARY, WorkflowLibrary.class),
        WORKFLOW_ADDED(Kind.WORKFLOW, Workflow.class),
        WORKFLOW_DELETED(Kind.WORKFLOW, Workflow.class),
        WORKFLOW_MODIFIED(Kind.WORKFLOW, Workflow.class),

        /**
         * Licence events share one payload class; update, warning and error differ only by
         * constant.
         */
        SELMEVIK_LICENSE_UPDATED(Kind.SELMEVIK_LICENSE, SelmevikLicence.class),
        SELMEVIK_LICENSE_WARNING(Kind.SELMEVIK_LICENSE, SelmevikLicence.class),
        SELMEVIK_LICENSE_ERROR(Kind.SELMEVIK_LICENSE, SelmevikLicence.class),

        /**
         * Licence source, engine server, engine, resource pool and execution profile events all
         * default to BUSINESS. Each family has its own Kind matching its payload class.
         */
        NUIX_LICENSE_SOURCE_ADDED(Kind.NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_DELETED(Kind.NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_MODIFIED(Kind.NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        NUIX_LICENSE_SOURCE_ERROR(Kind.NUIX_LICENSE_SOURCE, NuixLicenseSource.class),
        ENGINE_SERVER_ADDED(Kind.ENGINE_SERVER, Server.class),
        ENGINE_SERVER_DELETED(Kind.ENGINE_SERVER, Server.class),
        ENGINE_SERVER_MODIFIED(Kind.ENGINE_SERVER, Server.class),
        ENGINE_SERVER_ERROR(Kind.ENGINE_SERVER, Server.class),
        ENGINE_ADDED(Kind.ENGINE, Engine.class),
        ENGINE_DELETED(Kind.ENGINE, Engine.class),
        ENGINE_MODIFIED(Kind.ENGINE, Engine.class),
        ENGINE_ERROR(Kind.ENGINE, Engine.class),
        RESOURCE_POOL_ADDED(Kind.RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_DELETED(Kind.RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_MODIFIED(Kind.RESOURCE_POOL, ResourcePool.class),
        RESOURCE_POOL_ERROR(Kind.RESOURCE_POOL, ResourcePool.class),
        EXECUTION_PROFILE_ADDED(Kind.EXECUTION_PROFILE, ExecutionProfile.class),
        EXECUTION_PROFILE_DELETED(Kind.EXECUTION_PROFILE, ExecutionProfile.class),
        EXECUTION_PROFILE_MODIFIED(Kind.EXECUTION_PROFILE, ExecutionProfile.class),

        NOTIFICATION_RULE_ADDED(Kind.NOTIFICATION_RULE, NotificationRule.class),
        NOTIFICATION_RULE_DELETED(Kind.NOTIFICATION_RULE, NotificationRule.class),
        NOTIFICATION_RULE_MODIFIED(Kind.NOTIFICATION_RULE, NotificationRule.class),

        /**
         * ECC profile events are marked CORPORATE, while the SMTP server and security policy
         * events after them return to the BUSINESS default.
         */
        ECC_PROFILE_ADDED(Kind.ECC_PROFILE, EccProfile.class, Edition.CORPORATE),
        ECC_PROFILE_DELETED(Kind.ECC_PROFILE, EccProfile.class, Edition.CORPORATE),
        ECC_PROFILE_MODIFIED(Kind.ECC_PROFILE, EccProfile.class, Edition.CORPORATE),
        SMTP_SERVER_ADDED(Kind.SMTP_SERVER, SmtpServer.class),
        SMTP_SERVER_DELETED(Kind.SMTP_SERVER, SmtpServer.class),
        SMTP_SERVER_MODIFIED(Kind.SMTP_SERVER, SmtpServer.class),
        SMTP_SERVER_WARNING(Kind.SMTP_SERVER, SmtpServer.class),
        SMTP_SERVER_ERROR(Kind.SMTP_SERVER, SmtpServer.class),
        SECURITY_POLICY_ADDED(Kind.SECURITY_POLICY, SecurityPolicy.class),
        SECURITY_POLICY_DELETED(Kind.SECURITY_POLICY, SecurityPolicy.class),
        SECURITY_POLICY_MODIFIED(Kind.SECURITY_POLICY, SecurityPolicy.class),

        /**
         * API key events, including the last-used-day update, are marked PREMIUM.
         */
        API_KEY_ADDED(Kind.API_KEY, ApiKey.class, Edition.PREMIUM),
        API_KEY_DELETED(Kind.API_KEY, ApiKey.class, Edition.PREMIUM),
        API_KEY_UPDATE_LAST_USED_DAY(Kind.API_KEY, ApiKey.class, Edition.PREMIUM),

        WEBHOOK_ADDED(Kind.WEBHOOK, Webhook.class, Edition.PREMIUM),
        WEBHOOK_DELETED(Kind.WEBHOOK, Webhook.class, Edition.PREMIUM),
        WEBHOOK_MODIFIED(Kind.WEBHOOK, Webhook.class, Edition.PREMIUM),
        /**
         * Utilization import results use the BUSINESS default, unlike the PREMIUM webhook events
         * just above.
         */
        UTILIZATION_LOADED_EXTERNAL(Kind.UTILIZATION, ImportResults.class),

        /**
         * Attempted and successful logins share the LoginAttempt payload; only the failure event
         * carries LoginFailure.
         */
        AUTH_LOGIN_ATTEMPTED(Kind.AUTH, LoginAttempt.class),
        AUTH_LOGIN_SUCCESSFUL(Kind.AUTH, LoginAttempt.class),
        AUTH_LOGIN_FAILED(Kind.AUTH, LoginFailure.class),
        AUTH_LOGOUT(Kind.AUTH, Logout.class),

        SERVICE_AUDIT_LOG_STARTED(Kind.SERVICE, ServiceInfo.class),
        SERVICE_SCHEDULER_STARTED(Kind.SERVICE, ServiceInfo.class),
        SERVICE_SCHEDULER_STOPPED(Kind.SERVICE, ServiceInfo.class),

        /**
         * Catch-all constant that the private constructor assigns to unrecognized strings. Its
         * Object.class payload and BUSINESS edition apply to every such value. Because fromString
         * also matches this constant's own name, fromString("LEGACY_EVENT") goes through the
         * public constructor and leaves legacyType null, so its toString returns null.
         */
        LEGACY_EVENT(Kind.LEGACY, Object.class);

        /**
         * These three fields are assigned only by the constructor and exposed only through
         * getters, so each constant's values are fixed once the enum is initialized.
         */
        private Kind kind;
        private Class eventClass;
        private Edition edition;

        /**
         * Full constructor, used directly by constants that name an edition and indirectly by the
         * two-argument form.
         */
        Type(Kind kind, Class eventClass, Edition edition) {
            this.kind = kind;
            this.eventClass = eventClass;
            this.edition = edition;
        }

        /**
         * Delegates with Edition.BUSINESS, so every constant declared without an edition gets
         * BUSINESS.
         */
        Type(Kind kind, Class eventClass) {
            this(kind, eventClass, Edition.BUSINESS);
        }

        public Kind getKind() {
            return kind;
        }

        public Class getEventClass() {
            return eventClass;
        }

        public Edition getEdition() {
            return edition;
        }
    }

    /**
     * Must be non-null: toString calls type.equals and getKind calls type.getKind, so a null
     * passed to the public constructor makes both throw NullPointerException.
     */
    private Type type;
    /**
     * Set only by the private constructor; null for every value built from a known Type.
     */
    private String legacyType;

    /**
     * Wraps a known constant. A value built here with Type.LEGACY_EVENT has no legacy text.
     */
    public EventType(Type type) {
        this.type = type;
    }

    /**
     * Reachable only through fromString, and only for strings that match no constant name. The
     * type is forced to LEGACY_EVENT so getKind reports Kind.LEGACY.
     */
    private EventType(String legacyType) {
        this.type = Type.LEGACY_EVENT;
        this.legacyType = legacyType;
    }

    @Override
    public String toString() {
        // The legacy branch returns the stored raw text. For example, fromString("OLD_NAME")
        // stores "OLD_NAME", and toString returns "OLD_NAME" again rather than "LEGACY_EVENT".
        if (type.equals(Type.LEGACY_EVENT)) {
            return legacyType;
        }
        // For known types the string form is the exact constant name, which fromString accepts
        // back unchanged.
        return type.name();
    }

    /**
     * Null input returns null rather than a legacy value. Every other call returns a new instance.
     * The class does not override equals, so two results for the same string are not equal to each
     * other; compare them through getType or toString instead.
     */
    public static EventType fromString(String s) {
        if (s == null) {
            return null;
        }

        // Linear scan over every constant with an exact, case-sensitive name match, so
        // "processing_job_added" does not match PROCESSING_JOB_ADDED and becomes a legacy value.
        for (Type t : Type.values()) {
            if (t.name().equals(s)) {
                return new EventType(t);
            }
        }

        // Any unmatched string, including the empty string, is kept verbatim as a legacy event
        // rather than rejected.
        return new EventType(s);
    }

    public Type getType() {
        return type;
    }

    /**
     * Delegates to the wrapped constant, so every legacy value reports Kind.LEGACY whatever its
     * raw text.
     */
    public Kind getKind() {
        return type.getKind();
    }
}
