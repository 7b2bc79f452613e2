/*
 * Records the outgoing request's headers on a WebhookCall as newline-separated 'Name: value'
 * lines. It then passes the request on unchanged and returns the response.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.webhook.WebhookCall;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeadersCaptureInterceptor implements Interceptor {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(HeadersCaptureInterceptor.class);

    /**
     * Each intercepted call overwrites the request headers on this object, so it holds only the
     * latest request's headers.
     */
    private WebhookCall webhookCall;

    public HeadersCaptureInterceptor(WebhookCall webhookCall) {
        this.webhookCall = webhookCall;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Headers headers = request.headers();

        StringBuilder stringBuilder = new StringBuilder();

        for (String headerName : headers.names()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append("\n");
            }

            stringBuilder.append(headerName);
            stringBuilder.append(": ");
            // Headers.get returns the last value for a name, so a repeated header records only one
            // value.
            stringBuilder.append(headers.get(headerName));
        }

        webhookCall.setRequestHeaders(stringBuilder.toString());

        // Call Webhook
        return chain.proceed(request);
    }

}
