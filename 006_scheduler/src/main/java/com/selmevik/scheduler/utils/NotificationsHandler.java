/*
 * Sends notifications about job events through webhook rules (Slack, Discord, Microsoft Teams) or
 * email rules. triggerNotificationEvent resolves the execution profiles of a job plus any extra
 * profile ids, gathers their notification rules whose triggers include the event, and passes each
 * to sendNotification; testNotificationRule sends one rule for a sample job and waits for the
 * outcome. Both paths turn the job into an ordered map of localized labels to values, format it
 * for the channel, and deliver it on a new thread that is joined only in the synchronous case.
 * REST clients are cached per rule id in a map guarded by the handler's lock, and the sending
 * thread records success or failure in the rule's status.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.notificationrule.WebhookNotificationRule;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobEvent;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.DropwizardRestClientFactory;
import com.selmevik.automate.utils.utils.general.EmailUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.LocalizedEnum;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NotificationsHandler {
  private static final LoggerWrapper LOGGER = LogManagerUtils
          .getLogger(NotificationsHandler.class);
  /**
   * Character cap for the Slack section text; longer text is cut to 2997 characters plus "...", so
   * the sent text is exactly this long.
   */
  private static final int SLACK_MAX_TEXT_SIZE = 3000;
  private SchedulerApplication schedulerApplication;
  /**
   * Supplies the localized labels used as property names and the status and return messages
   * written by the senders.
   */
  private InternationalizationUtils iu = InternationalizationUtils
          .getInstance("SchedulerText");
  /**
   * Rule id to REST client cache, read and written only inside the synchronized
   * getNotificationRuleClient, so concurrent notify threads for one rule share a client.
   */
  private Map<String, Client> notificationRuleClients;

  public NotificationsHandler(SchedulerApplication schedulerApplication) {
    this.schedulerApplication = schedulerApplication;
    notificationRuleClients = new HashMap<> ();
  }

  /**
   * Synchronized on the handler so two notify threads for the same rule cannot both build a
   * client; a cached client is reused, otherwise one is built with a name derived from the rule id
   * and stored.
   */
  private synchronized Client getNotificationRuleClient(String ruleId) {
    Client client = notificationRuleClients.get(ruleId);
    if (client==null) {
      client = DropwizardRestClientFactory.getClient("NotificationRule-" + ruleId, true, true, true,
              schedulerApplication, schedulerApplication.getConfiguration());
    }

    notificationRuleClients.put(ruleId, client);

    return client;
  }

  public void triggerNotificationEvent(JobDetailsModel jobDetailsModel,
                                       JobEvent trigger) {
    // Overload with no extra execution profiles and no extra properties.
    triggerNotificationEvent(jobDetailsModel, trigger, null, null);
  }

  /**
   * Does not throw: failures while resolving profiles or rules are logged, and each rule's send is
   * wrapped separately so one failing rule does not stop the rest. Sends are asynchronous, so this
   * returns once every delivery thread has been started, not when delivery ends.
   */
  public void triggerNotificationEvent(JobDetailsModel jobDetailsModel,
                                       JobEvent trigger, Set<String> additionalExecutionProfileIds,
                                       LinkedHashMap<String, String> additionalProperties) {
    try {
      // Profiles from the extra ids and from the job's own settings are merged here; ids that
      // resolve to no profile are skipped.
      Set<ExecutionProfileModel> executionProfiles = new HashSet<ExecutionProfileModel>();

      if (additionalExecutionProfileIds!=null) {
        for (String additionalExecutionProfileId : additionalExecutionProfileIds) {
          ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource()
                  .getExecutionProfile(additionalExecutionProfileId);

          if (executionProfile!=null) {
            executionProfiles.add(executionProfile);
          }
        }
      }

      if (jobDetailsModel.getSettings().getExecutionProfileId()!=null) {
        ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource()
                .getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId());

        if (executionProfile!=null) {
          executionProfiles.add(executionProfile);
        }
      }

      // Rules from all profiles are merged into one set before sending, so a rule equal to one
      // already collected is sent only once.
      Set<NotificationRule> notificationRules = new HashSet<NotificationRule>();

      for (ExecutionProfileModel executionProfile : executionProfiles) {
        if (executionProfile.getNotificationRuleIds()!=null) {
          for (String ruleId : executionProfile.getNotificationRuleIds()) {
            NotificationRule notificationRule = schedulerApplication.getNotificationRuleResource()
                    .getNotificationRule(ruleId);
            // Keeps only rules whose trigger list contains this event; unknown rule ids and rules
            // with no trigger list are skipped.
            if (notificationRule!=null && notificationRule.getTriggers()!=null
                    && notificationRule.getTriggers().contains(trigger)) {
              notificationRules.add(notificationRule);
            }
          }
        }
      }

      for (NotificationRule notificationRule : notificationRules) {
        try {
          // Asynchronous send; the result string is discarded and delivery outcome ends up in the
          // rule's status.
          sendNotification(notificationRule, trigger, jobDetailsModel, additionalProperties, true);
        } catch (Exception e) {
          LOGGER.error("Cannot send notification for " + notificationRule, e);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle notifications", e);
    }
  }

  /**
   * Sends the rule synchronously with the test trigger for a sample job submitted by testedBy,
   * returning the channel sender's text (empty for webhooks, the localized "sent to" line for
   * email) or throwing IOException when delivery fails.
   */
  public String testNotificationRule(NotificationRule notificationRule,
                                     LinkedHashMap<String, String> additionalProperties, String testedBy)
          throws IOException {

    JobDetailsModel dummyJobModel = new JobDetailsModel();

    // Settings must be present because property building and email address substitution read the
    // job name and submitter from them.
    dummyJobModel.setSettings(new JobModel());
    dummyJobModel.setOperations(new ArrayList<OperationStatus>());
    dummyJobModel.getSettings().setName("Sample Project");
    dummyJobModel.getSettings().setSubmittedBy(testedBy);
    dummyJobModel.setOperations(new LinkedList<OperationStatus>());

    return sendNotification(notificationRule, JobEvent.TRIGGER_TEST, dummyJobModel, additionalProperties, false);
  }

  /**
   * Dispatches on the rule's runtime type; any other rule type raises IOException, which
   * triggerNotificationEvent logs for that rule.
   */
  private String sendNotification(NotificationRule notificationRule,
                                  JobEvent trigger, JobDetailsModel jobDetailsModel,
                                  LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {
    if (notificationRule instanceof WebhookNotificationRule) {
      return sendWebhookNotification((WebhookNotificationRule) notificationRule, trigger,
              jobDetailsModel, additionalProperties, async);
    } else if (notificationRule instanceof EmailNotificationRule) {
      return sendEmailNotification((EmailNotificationRule) notificationRule, trigger,
              jobDetailsModel, additionalProperties, async);
    } else {
      throw new IOException("Notification method not implemented");
    }
  }

  /**
   * Maps each event to the status image used by the webhook payloads; several events share an
   * image (warning and finished-with-warnings, both soft-error events, info and test). An event
   * not listed gets an empty string.
   */
  private String getTriggerImageUrl(JobEvent trigger) {
    switch (trigger) {
      case JOB_PAUSED:
        return "https://assets.example/media/status-paused.png";
      case JOB_QUEUED:
        return "https://assets.example/media/status-queued.png";
      case JOB_STARTED:
        return "https://assets.example/media/status-started.png";
      case JOB_STOPPED:
        return "https://assets.example/media/status-stopped.png";
      case JOB_WARNING:
        return "https://assets.example/media/status-warning.png";
      case JOB_INFO:
        return "https://assets.example/media/status-info.png";
      case JOB_WARNING_RESOLVED:
        return "https://assets.example/media/status-warning-resolved.png";
      case JOB_CANCELED:
        return "https://assets.example/media/status-canceled.png";
      case JOB_MODIFIED:
        return "https://assets.example/media/status-modified.png";
      case JOB_ERROR:
        return "https://assets.example/media/status-error.png";
      case JOB_FINISHED_SUCCESSFULLY:
        return "https://assets.example/media/status-success.png";
      case JOB_FINISHED_WITH_WARNINGS:
        return "https://assets.example/media/status-warning.png";
      case JOB_SOFT_ERROR:
      case JOB_FINISHED_WITH_SOFT_ERRORS:
        return "https://assets.example/media/status-soft-error.png";
      case TRIGGER_TEST:
        return "https://assets.example/media/status-info.png";
    }

    return "";
  }

  /**
   * Same event mapping onto icon types for the HTML email header; an event not listed yields null.
   */
  private IconType getImageIconType(JobEvent trigger) {
    switch (trigger) {
      case JOB_PAUSED:
        return IconType.JOB_PAUSED;
      case JOB_QUEUED:
        return IconType.JOB_QUEUED;
      case JOB_STARTED:
        return IconType.JOB_STARTED;
      case JOB_STOPPED:
        return IconType.JOB_STOPPED;
      case JOB_WARNING:
        return IconType.WARNING;
      case JOB_INFO:
        return IconType.INFO;
      case JOB_WARNING_RESOLVED:
        return IconType.WARNING_RESOLVED;
      case JOB_CANCELED:
        return IconType.CANCELLED;
      case JOB_MODIFIED:
        return IconType.JOB_MODIFIED;
      case JOB_ERROR:
        return IconType.ERROR;
      case JOB_FINISHED_SUCCESSFULLY:
        return IconType.SUCCESS;
      case JOB_FINISHED_WITH_WARNINGS:
        return IconType.WARNING;
      case JOB_SOFT_ERROR:
      case JOB_FINISHED_WITH_SOFT_ERRORS:
        return IconType.SOFT_ERROR;
      case TRIGGER_TEST:
        return IconType.INFO;
    }

    return null;
  }

  /**
   * Replaces the five HTML-special characters with entities so labels and values cannot alter the
   * email markup; String.valueOf turns null into the text "null". Example: a<b & "c" becomes
   * a&lt;b &amp; &quot;c&quot;.
   */
  private static String escapeHtml(String value) {
    String text = String.valueOf(value);
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '&':
          escaped.append("&amp;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        case '\'':
          escaped.append("&#39;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Multimap helper: creates a LinkedHashSet for a label on first use, so values keep insertion
   * order and an identical value under the same label is stored once, e.g. two operations
   * reporting the same "name - message" show a single line.
   */
  private void addProperty(Map<String, Set<String>> properties, String property, String value) {
    if (!properties.containsKey(property)) {
      properties.put(property, new LinkedHashSet<String>());
    }

    properties.get(property).add(value);
  }

  /**
   * Builds the label-to-values map read by every payload builder: job name first, then details for
   * the event, then the caller's extra properties. LinkedHashMap keeps labels in the order they
   * first appear, which is the display order.
   */
  private Map<String, Set<String>> populateNotificationProperties(JobEvent trigger,
                                                                  JobDetailsModel jobDetailsModel, LinkedHashMap<String, String> additionalProperties) {
    Map<String, Set<String>> properties = new LinkedHashMap<String, Set<String>>();

    addProperty(properties, iu.getString("JobResource.ModificationLabel.Job"),
            jobDetailsModel.getSettings().getName());

    // A queued event adds the submitter and the names of client, matter, library and workflow,
    // each looked up by id; a null id or a failed lookup adds nothing for that item.
    if (trigger.equals(JobEvent.JOB_QUEUED)) {
      addProperty(properties, iu.getString("JobResource.ModificationLabel.SubmittedBy"),
              jobDetailsModel.getSettings().getSubmittedBy());

      com.selmevik.automate.utils.models.api.client.Client client = null;
      String clientId = jobDetailsModel.getSettings().getClientId();
      if (clientId!=null) {
        client = schedulerApplication.getClientResource().getClient(clientId);
        if (client!=null) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.ClientName"),
                  client.getName());
        }
      }

      Matter matter = null;
      String matterId = jobDetailsModel.getSettings().getMatterId();
      if (matterId!=null) {
        matter = schedulerApplication.getClientResource().getMatter(matterId);
        if (matter!=null) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.MatterName"),
                  matter.getName());
        }
      }

      WorkflowLibrary workflowLibrary = null;
      String libraryId = jobDetailsModel.getSettings().getLibraryId();
      if (libraryId!=null) {
        workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryId);
        if (workflowLibrary!=null) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.LibraryName"),
                  workflowLibrary.getName());
        }
      }

      Workflow workflow = null;
      String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
      if (workflowId!=null) {
        workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
        if (workflow!=null) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.WorkflowName"),
                  workflow.getName());
        }
      }
    } else if (trigger.equals(JobEvent.JOB_STARTED)) {
      addProperty(properties, iu.getString("JobResource.ModificationLabel.Server"),
              jobDetailsModel.getSettings().getServerName());
      addProperty(properties, iu.getString("JobResource.ModificationLabel.Engine"),
              jobDetailsModel.getSettings().getEngineName());
    } else if (trigger.equals(JobEvent.JOB_ERROR)) {
      addProperty(properties, iu.getString("JobResource.ModificationLabel.Error"),
              jobDetailsModel.getSettings().getError());

      for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
        if (operationStatus.getError()!=null && operationStatus.getError().length()>0) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.Error"),
                  operationStatus.getName() + " - " + operationStatus.getError());
        }
      }

      for (String warning : jobDetailsModel.getSettings().getWarnings()) {
        addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"), warning);
      }

      for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
        for (String warning : operationStatus.getWarnings()) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"),
                  operationStatus.getName() + " - " + warning);
        }
      }

      for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
        addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"), softError);
      }

      for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
        // Soft errors of an operation are shown with the operation's error text, as "name -
        // error".
        if (operationStatus.hasSoftErrors()) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"),
                  operationStatus.getName() + " - " + operationStatus.getError());
        }
      }
    } else if (trigger.equals(JobEvent.JOB_FINISHED_WITH_WARNINGS)) {
      for (String warning : jobDetailsModel.getSettings().getWarnings()) {
        addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"), warning);
      }

      for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
        for (String warning : operationStatus.getWarnings()) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"),
                  operationStatus.getName() + " - " + warning);
        }
      }
    } else if (trigger.equals(JobEvent.JOB_FINISHED_WITH_SOFT_ERRORS)) {
      for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
        addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"), softError);
      }

      for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
        if (operationStatus.hasSoftErrors()) {
          addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"),
                  operationStatus.getName() + " - " + operationStatus.getError());
        }
      }
    }

    // Extra properties come last under their own keys; a key equal to a localized label already
    // used appends to that label's values instead of adding a new entry.
    if (additionalProperties!=null) {
      for (String property : additionalProperties.keySet()) {
        addProperty(properties, property, additionalProperties.get(property));
      }
    }

    return properties;
  }

  /**
   * Discord payload: an embeds list holding an author block with the event title and image, then a
   * fields block with one field per value and the label wrapped in asterisks. A label with three
   * values yields three fields with the same name.
   */
  private Map<String, Object> generateDiscordPayload(JobEvent trigger,
                                                     Map<String, Set<String>> properties) throws IOException {
    Map<String, Object> payload = new HashMap<String, Object>();
    List<Object> embeds = new ArrayList<Object>();
    payload.put("embeds", embeds);
    Map<String, Object> authorBlock = new HashMap<String, Object>();
    embeds.add(authorBlock);
    Map<String, Object> author = new HashMap<String, Object>();
    authorBlock.put("author", author);
    author.put("name", new LocalizedEnum("SchedulerText", trigger).toString());
    author.put("icon_url", getTriggerImageUrl(trigger));

    Map<String, Object> fieldsBlock = new HashMap<String, Object>();
    embeds.add(fieldsBlock);

    List<Object> fields = new ArrayList<Object>();
    fieldsBlock.put("fields", fields);

    if (properties!=null) {
      for (String property : properties.keySet()) {
        for (String propertyValue : properties.get(property)) {
          Map<String, Object> field = new HashMap<String, Object>();
          field.put("name", "*" + property + "*");
          field.put("value", propertyValue);
          fields.add(field);
        }
      }
    }
    return payload;
  }

  /**
   * Teams payload: a MessageCard with one section whose title and image come from the event and
   * which holds one fact per value, labels unchanged.
   */
  private Map<String, Object> generateTeamsPayload(JobEvent trigger,
                                                   Map<String, Set<String>> properties) throws IOException {
    Map<String, Object> payload = new HashMap<String, Object>();
    payload.put("@type", "MessageCard");
    payload.put("@context", "http://schema.org/extensions");
    payload.put("summary", new LocalizedEnum("SchedulerText", trigger).toString());
    List<Object> sections = new ArrayList<Object>();
    payload.put("sections", sections);
    Map<String, Object> section = new HashMap<String, Object>();
    sections.add(section);
    section.put("activityTitle", new LocalizedEnum("SchedulerText", trigger).toString());
    section.put("activityImage", getTriggerImageUrl(trigger));
    List<Object> facts = new ArrayList<Object>();
    section.put("facts", facts);

    if (properties!=null) {
      for (String property : properties.keySet()) {
        for (String propertyValue : properties.get(property)) {
          Map<String, Object> fact = new HashMap<String, Object>();
          fact.put("name", property);
          fact.put("value", propertyValue);
          facts.add(fact);
        }
      }
    }

    return payload;
  }

  /**
   * Slack payload: a context block with the event image and bold title, a section block with every
   * value as a mrkdwn line "*label*: value", then a divider block.
   */
  private Map<String, Object> generateSlackPayload(JobEvent trigger,
                                                   Map<String, Set<String>> properties) throws IOException {
    Map<String, Object> payload = new HashMap<String, Object>();
    List<Object> blocks = new ArrayList<Object>();
    payload.put("blocks", blocks);

    Map<String, Object> contextBlock = new HashMap<String, Object>();
    blocks.add(contextBlock);
    contextBlock.put("type", "context");
    List<Object> elements = new ArrayList<Object>();
    contextBlock.put("elements", elements);
    Map<String, Object> imageElement = new HashMap<String, Object>();
    elements.add(imageElement);
    imageElement.put("type", "image");
    imageElement.put("image_url", getTriggerImageUrl(trigger));
    imageElement.put("alt_text", trigger);
    Map<String, Object> textElement = new HashMap<String, Object>();
    elements.add(textElement);
    textElement.put("type", "mrkdwn");
    textElement.put("text", "*" + new LocalizedEnum("SchedulerText", trigger).toString() + "*");

    Map<String, Object> mainBlock = new HashMap<String, Object>();
    blocks.add(mainBlock);
    mainBlock.put("type", "section");
    Map<String, Object> textSection = new HashMap<String, Object>();
    mainBlock.put("text", textSection);
    textSection.put("type", "mrkdwn");

    StringBuilder sectionText = new StringBuilder();

    if (properties!=null) {
      for (String property : properties.keySet()) {
        for (String propertyValue : properties.get(property)) {
          // Newline goes only between entries, so the text has no trailing line break.
          if (sectionText.length()>0) {
            sectionText.append("\n");
          }
          sectionText.append("*").append(property).append("*: ").append(propertyValue);
        }
      }
    }

    String text;
    // Example: 3500 characters of text become the first 2997 plus "...", totalling 3000.
    if (sectionText.length()>SLACK_MAX_TEXT_SIZE) {
      text = sectionText.substring(0, SLACK_MAX_TEXT_SIZE - 3) + "...";
    } else {
      text = sectionText.toString();
    }

    textSection.put("text", text);

    Map<String, Object> dividerBlock = new HashMap<String, Object>();
    blocks.add(dividerBlock);
    dividerBlock.put("type", "divider");

    return payload;
  }

  /**
   * Builds properties and payload on the caller's thread, then posts on a new thread. In async
   * mode it returns "async" at once; otherwise it joins and either throws IOException with the
   * server body or exception text, or returns an empty string. A platform not handled by the
   * switch leaves the payload null and raises IOException without starting a thread.
   */
  private String sendWebhookNotification(WebhookNotificationRule notificationRule,
                                         JobEvent trigger, JobDetailsModel jobDetailsModel,
                                         LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {

    Map<String, Set<String>> properties = populateNotificationProperties(trigger, jobDetailsModel, additionalProperties);

    Map<String, Object> payload = null;

    switch (notificationRule.getWebhookPlatform()) {
      case SLACK:
        payload = generateSlackPayload(trigger, properties);
        break;
      case DISCORD:
        payload = generateDiscordPayload(trigger, properties);
        break;
      case MICROSOFT_TEAMS:
        payload = generateTeamsPayload(trigger, properties);
        break;
    }

    if (payload!=null) {
      final Entity entity = Entity.json(payload);

      // Single-element arrays let the anonymous thread hand results back, since captured locals
      // must be effectively final; they are read only after join.
      final String[] serverResponse = new String[] { null };
      final Map<String, Object> finalPayload = payload;
      Thread notifyThread = new Thread(new Runnable() {
        @Override
        public void run() {
          Response response = null;

          try {

            Client client = getNotificationRuleClient(notificationRule.getId());

            // Locks the shared per-rule client so concurrent notifications for the same rule do
            // not interleave setting a property and posting on it.
            synchronized (client) {
              WebTarget webTarget = client.target(notificationRule.getUrl());

              Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);

              client.property(HttpHeaders.CONTENT_LENGTH, entity.toString().getBytes().length);

              response = invocationBuilder.post(entity);

              // Only 200 and 204 count as success; any other status logs the body and payload,
              // records the body as the rule's error and hands it to a synchronous caller.
              if (response.getStatus()!=200 && response.getStatus()!=204) {
                String message = response.readEntity(String.class);
                LOGGER.warn("Cannot send notification, status " + response.getStatus() + ", message " + message);
                LOGGER.warn("Payload: " + SerializationUtils.toJson(finalPayload));
                serverResponse[0] = message;
                notificationRule.getStatus().setError(iu
                        .getFormattedString("NotificationRule.CannotSendNotification", message));
              } else {
                notificationRule.getStatus()
                        .resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
              }
            }
          } catch (Exception e) {
            notificationRule.getStatus().setError(iu
                    .getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
            LOGGER.warn("Cannot send notification", e);
            LOGGER.warn("Payload: " + SerializationUtils.toJson(finalPayload));
            serverResponse[0] = ExceptionUtils.getExceptionPrintableMessage(e);
          } finally {
            // Closed in finally so the connection is released even when reading the body or
            // building the message fails.
            if (response!=null) {
              response.close();
            }
          }

          // Resets the cached notification-rule entry after each attempt, successful or not, since
          // the rule's status has just changed.
          ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
        }
      });

      notifyThread.setName("Selmevik Automate - Notify");
      notifyThread.start();

      // In async mode the outcome is visible only through the rule's status and the log.
      if (async) {
        return "async";
      }

      try {
        notifyThread.join();
      } catch (InterruptedException e) {
        notifyThread.interrupt();
        Thread.currentThread().interrupt();
      }

      // A recorded server message or exception text turns into an IOException for the synchronous
      // caller.
      if (serverResponse[0]!=null) {
        throw new IOException(serverResponse[0]);
      }

      return "";
    } else {
      throw new IOException("Notification method not implemented");
    }
  }

  /**
   * Builds the subject "event title - job name" and a plain or HTML body on the caller's thread,
   * then sends on a new thread using the same async and join pattern as webhooks. Synchronously it
   * returns the localized "sent to" message with the To list and, when non-empty, the Cc list.
   */
  private String sendEmailNotification(EmailNotificationRule notificationRule,
                                       JobEvent trigger, JobDetailsModel jobDetailsModel,
                                       LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {

    String message;

    Map<String, Set<String>> properties = populateNotificationProperties(trigger, jobDetailsModel, additionalProperties);

    final String subject = new LocalizedEnum("SchedulerText", trigger).toString() + " - "
            + jobDetailsModel.getSettings().getName();

    // HTML body: a header table with a 24 by 24 icon and the event title, then a table with one
    // row per value; labels and values go through escapeHtml.
    if (notificationRule.getHtmlFormat()) {
      StringBuilder htmlEmailMessage = new StringBuilder(
              "<!DOCTYPE html>\n<html>\n<style>table.notification, table.header {\n    font-family: arial, sans-serif;\n}\n"
                      + "td.propertyName, td.notification {\n\tfont-weight: bold;\n}</style>\n<body>\n\n "
                      + "<p><table class=\"header\">\n    <tr>\n      <td>\n        <img width=\"24\" height=\"24\" src=\""
                      + Icons.getInstance().getIconUrl(getImageIconType(trigger)) + "\"/>\n      </td>\n      <td class=\"propertyName\">\n"
                      + new LocalizedEnum("SchedulerText", trigger).toString()
                      + "\n      </td>\n    </tr>\n  </table></p>\n" + "<table class=\"notification\">");

      if (properties!=null) {
        for (String property : properties.keySet()) {
          for (String propertyValue : properties.get(property)) {
            htmlEmailMessage.append("<tr>\n<td class=\"propertyName\">").append(escapeHtml(property)).append(": </td>\n").append("<td>")
                    .append(escapeHtml(propertyValue)).append("</td>\n").append("</tr>");
          }
        }
      }

      htmlEmailMessage.append("</table>\n</body>\n</html>");

      message = htmlEmailMessage.toString();
    } else {
      // Plain body: the event title, a blank line, then one "label: value" line per value.
      message = new LocalizedEnum("SchedulerText", trigger).toString() + "\n\n";

      if (properties!=null) {
        for (String property : properties.keySet()) {
          for (String propertyValue : properties.get(property)) {
            message += property + ": " + propertyValue + "\n";
          }
        }
      }
    }

    final String finalMessage = message;

    final String username;
    final String password;

    // Credentials are passed only when SMTP authentication is enabled on the rule; otherwise both
    // are null.
    if (notificationRule.getSmtpAuthentication()) {
      username = notificationRule.getSmtpUsername();
      password = notificationRule.getSmtpPassword();
    } else {
      username = null;
      password = null;
    }

    final Exception[] serverException = new Exception[] { null };
    // The {job_submitted_by} placeholder in To and Cc is replaced by the job's submitter, e.g. To
    // "{job_submitted_by}" with submitter user1 becomes "user1".
    final String finalToAddress = notificationRule.getTo().replace("{job_submitted_by}",
            jobDetailsModel.getSettings().getSubmittedBy());
    final String finalCcAddress = notificationRule.getCc().replace("{job_submitted_by}",
            jobDetailsModel.getSettings().getSubmittedBy());

    Thread notifyThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          EmailUtils.sendEmail(notificationRule.getSmtpServer(), notificationRule.getTls(),
                  notificationRule.getSmtpPort(), notificationRule.getFrom(), finalToAddress,
                  subject, finalMessage, notificationRule.getHtmlFormat(), null, null, null,
                  username, password, finalCcAddress);
          // A successful send replaces any earlier error on the rule's status with the localized
          // sent message.
          notificationRule.getStatus()
                  .resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
        } catch (Exception e) {
          notificationRule.getStatus().setError(iu
                  .getFormattedString("NotificationRule.CannotSendNotification", ExceptionUtils.getExceptionPrintableMessage(e)));
          LOGGER.warn("Cannot send notification", e);
          // Kept so the synchronous caller can rethrow it after join.
          serverException[0] = e;
        }
      }
    });

    notifyThread.setName("Selmevik Automate - Notify");
    notifyThread.start();

    if (async) {
      return "async";
    }

    try {
      notifyThread.join();
    } catch (InterruptedException e) {
      notifyThread.interrupt();
      Thread.currentThread().interrupt();
    }

    if (serverException[0]!=null) {
      // Wraps the thread's exception as the cause so the original failure stays attached.
      throw new IOException(serverException[0]);
    }

    // Cc appears in the returned message only when the substituted Cc text is non-empty.
    if (finalCcAddress!=null && finalCcAddress.length()>0) {
      return iu.getFormattedString("JobResource.NotificationSentTo", finalToAddress, finalCcAddress);
    } else {
      return iu.getFormattedString("JobResource.NotificationSentTo", finalToAddress);
    }
  }
}
