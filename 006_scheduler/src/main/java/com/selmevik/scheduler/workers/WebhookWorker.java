/*
 * Delivers events to webhooks over HTTP. triggerEvent builds one JSON body for each matching
 * webhook, stores it as a WebhookEvent, and hands delivery to a single-thread scheduled executor.
 * Deliveries therefore run one at a time, off the caller's thread. Each attempt signs the body,
 * records the response on a new WebhookCall and persists the event. It then updates a per-webhook
 * count of failures in a row, kept under a lock: a success clears the count and the errors, a
 * failure sets a warning and schedules a retry, until the configured limit fails the webhook.
 */
package com.selmevik.scheduler.workers;

import com.selmevik.automate.utils.models.api.webhook.Webhook;
import com.selmevik.automate.utils.models.api.webhook.WebhookCall;
import com.selmevik.automate.utils.models.api.webhook.WebhookEvent;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.WhitelistedX509TrustManager;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.HeadersCaptureInterceptor;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Posts events to the active webhooks registered for their trigger, and records every call on the
 * webhook's event list. A failed call is retried with a doubling delay; after the configured
 * number of failed calls in a row the webhook is disabled.
 */
public class WebhookWorker {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WebhookWorker.class);

    private final SchedulerApplication schedulerApplication;
    /**
     * One thread runs first calls and retries alike, so a slow callback delays every other
     * delivery.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps a webhook id to its failures in a row, and is read and changed only while synchronized
     * on itself. The count belongs to the webhook, not to one event, so failed calls for different
     * events add up.
     */
    private final Map<String, Integer> failedCallbacks = new LinkedHashMap<>();

    public WebhookWorker(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }

    public void triggerEvent(EventType.Type type, Object result) {
        triggerEvent(type, result, null);
    }

    /**
     * Events of an edition above the licensed one are not sent.
     */
    public void triggerEvent(EventType.Type type, Object result, String user) {
        if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(type.getEdition())) {
            return;
        }

        // Iterates over a copy of the registration list, so changes to that list during the loop
        // don't affect it.
        for (Webhook webhook : new ArrayList<>(schedulerApplication.getWebhookResource().getWebhooks())) {
            // A null active flag counts as inactive, and a webhook without triggers is skipped.
            if (!Boolean.TRUE.equals(webhook.getActive()) || webhook.getTriggers() == null || !webhook.getTriggers().contains(type)) {
                continue;
            }

            Map<String, Object> body = new LinkedHashMap<>();
            // The same id serves as the body's eventId and as the stored event's id.
            String eventId = UUID.randomUUID().toString();
            body.put("eventId", eventId);
            body.put("triggerType", type);
            body.put("triggeredBy", user);
            body.put("triggerDate", DateTime.now(DateTimeZone.UTC).getMillis());
            body.put("data", result);

            WebhookEvent event = new WebhookEvent();
            event.setId(eventId);
            event.setWebhookId(webhook.getId());
            event.setTriggerType(type);
            // The body is serialized once, and that exact string is signed and sent on every
            // attempt.
            event.setBody(SerializationUtils.toJson(body));
            event.setCalls(new ArrayList<>());
            // The event is stored before delivery is submitted, so it exists even if no call
            // succeeds.
            schedulerApplication.getWebhookResource().addWebhookEvent(webhook.getId(), event);

            executor.submit(() -> call(webhook, event, 1));
        }
    }

    private void call(Webhook webhook, WebhookEvent event, int attemptNumber) {
        WebhookCall webhookCall = new WebhookCall();
        webhookCall.setAttemptNumber(attemptNumber);
        event.getCalls().add(webhookCall);

        boolean success;
        try {
            // HTTPS callbacks are trusted through the webhook's whitelisted certificate fingerprints.
            WhitelistedX509TrustManager trustManager = new WhitelistedX509TrustManager(webhook.getWhitelistedCertFingerprints());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustManager}, null);
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(schedulerApplication.getConfiguration().getApiClientConnectionTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(schedulerApplication.getConfiguration().getApiClientReadTimeout(), TimeUnit.MILLISECONDS)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .addNetworkInterceptor(new HeadersCaptureInterceptor(webhookCall))
                    .build();
            Request request = new Request.Builder()
                    .url(webhook.getCallbackAddress())
                    .header("Selmevik-Event-Type", event.getTriggerType().name())
                    .header("Selmevik-Signature", Base64.getEncoder().encodeToString(SecurityUtils.computeHmac(event.getBody(), webhook.getSignatureKey())))
                    .post(RequestBody.create(event.getBody(), okhttp3.MediaType.get("application/json")))
                    .build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                webhookCall.setResponseStatus(response.code());
                webhookCall.setResponseHeaders(response.headers().toString());
                // A response without a body is recorded as "".
                webhookCall.setResponseBody(response.body() != null ? response.body().string() : "");
                success = response.isSuccessful();
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // Failures to set up TLS, build the request or connect are recorded as status 502,
            // with the exception message in place of the headers.
            webhookCall.setResponseStatus(502);
            webhookCall.setResponseHeaders("Exception: " + e.getMessage());
            webhookCall.setResponseBody("");
            success = false;
        }
        webhookCall.setResponseEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
        // The event is persisted after every attempt, failed ones included, so each call shows in
        // its call list.
        schedulerApplication.getWebhookResource().persistWebhookEvent(event);

        synchronized (failedCallbacks) {
            if (success) {
                // Errors are cleared only when failures had been counted; a success after a
                // success changes nothing.
                if (failedCallbacks.remove(webhook.getId()) != null) {
                    schedulerApplication.getWebhookResource().clearWebhookErrors(webhook.getId());
                }
                return;
            }

            // merge gives 1 on the first failure and adds one per later failure. With a limit of
            // 3, the third failure in a row fails the webhook and no retry is scheduled.
            int failures = failedCallbacks.merge(webhook.getId(), 1, Integer::sum);
            LOGGER.warn("Webhook " + webhook.getId() + " call #" + attemptNumber + " for event " + event.getId() + " failed with status " + webhookCall.getResponseStatus());
            if (failures >= schedulerApplication.getConfiguration().getDisableWebhookAfterFailedCallbacks()) {
                failedCallbacks.remove(webhook.getId());
                schedulerApplication.getWebhookResource().failWebhook(webhook.getId());
                return;
            }
            schedulerApplication.getWebhookResource().setWebhookWarning(webhook.getId());
        }

        // The delay doubles with each attempt: an initial 1000 ms gives 1000, 2000 and 4000 ms
        // after attempts 1, 2 and 3. The shift stops at 20, so the factor never exceeds 2^20.
        long delay = schedulerApplication.getConfiguration().getWebhookInitialDelayOnFailure() << Math.min(attemptNumber - 1, 20);
        executor.schedule(() -> {
            // The registration is read again when the retry runs. A webhook removed or deactivated
            // in the meantime gets no retry, and an edited one is called with its current address
            // and key, but with the same body.
            Webhook current = schedulerApplication.getWebhookResource().getWebhookRegistration(webhook.getId());
            if (current != null && Boolean.TRUE.equals(current.getActive())) {
                call(current, event, attemptNumber + 1);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
