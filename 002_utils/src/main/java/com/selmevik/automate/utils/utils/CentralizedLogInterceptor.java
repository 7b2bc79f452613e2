/*
 * Logback appender that turns each event into text with a Dropwizard pattern layout in the system
 * default time zone. It then passes that text to the instance returned by
 * LogHandler.getInstance(), UTF-8 encoded and paired with the event timestamp in a LogEventModel.
 * The layout exists only after start() has run, so start must come before any append.
 */
package com.selmevik.automate.utils.utils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.selmevik.automate.utils.models.internal.logging.LogEventModel;

import io.dropwizard.logging.DropwizardLayout;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.TimeZone;

public class CentralizedLogInterceptor<E> extends AppenderBase<E> {

    private LogHandler logHandler = LogHandler.getInstance();
    private Layout<E> layout;

    @Override
    public void start() {
        super.start();
        layout = buildLayout();
        layout.start();
    }

    @Override
    public void stop() {
        super.stop();
        layout.stop();
    }

    private Layout<E> buildLayout() {
        // The layout's time zone is taken from the JVM default once, at start, so later
        // default-zone changes do not affect lines already configured.
        TimeZone zone = TimeZone.getTimeZone(ZoneId.systemDefault());
        DropwizardLayout layout = new DropwizardLayout(
                (LoggerContext) getContext(),
                zone);
        layout.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger - %msg%n");
        return (Layout<E>) layout;
    }

    @Override
    protected void append(E e) {
        String message = layout.doLayout(e);
        // The cast means E must be a logback classic event; any other event type fails here with
        // ClassCastException.
        LogEventModel model = new LogEventModel(
                ((ILoggingEvent)e).getTimeStamp(),
                message.getBytes(StandardCharsets.UTF_8));
        logHandler.addComponentLogEvent(model);
    }
}
