/*
 * Moves component log events from the shared LogHandler into the database on two background
 * threads. The producer drains the handler every 100 ms and queues each non-empty drain as one
 * batch. The consumer polls batches and inserts them through LoggingDao while holding the DAO's
 * monitor. start must run first. stop only raises a flag: the producer then does one last drain,
 * and the consumer waits for it before flushing whatever is still queued.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.utils.LogHandler;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.persistance.LoggingDao;
import com.selmevik.scheduler.resources.LogsResource;

import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

public class LogWriter {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogWriter.class);

    private BlockingDeque<List<LogEventModel>> logsQueue;
    private Thread producerThread;
    private Thread consumerThread;
    private LogsResource resource;
    private final LoggingDao loggingDao;
    private final LogHandler logHandler;
    /**
     * Volatile so that both worker threads see stop without further synchronisation.
     */
    private volatile boolean applicationClosing;
    /**
     * Compared with the number of queued batches, not log events. The producer pauses while the
     * queue holds more batches than this.
     */
    private int maxNumberLogsPending;

    public LogWriter(LogsResource resource, LoggingDao loggingDao, int maxNumberLogsPending) {
        this.resource = resource;
        this.loggingDao = loggingDao;
        this.maxNumberLogsPending = maxNumberLogsPending;
        this.logHandler = LogHandler.getInstance();
    }

    public void start() {
        this.logsQueue = new LinkedBlockingDeque<>();

        this.producerThread = new Thread(this::read);
        producerThread.setName("Selmevik - Centralized logging producer");
        this.producerThread.start();

        this.consumerThread = new Thread(this::write);
        consumerThread.setName("Selmevik - Centralized logging consumer");
        this.consumerThread.start();
    }

    public void stop() {
        applicationClosing = true;
    }

    public boolean isRunning() {
        return !applicationClosing;
    }

    private void read() {
        LOGGER.info("Starting log producer");

        try {
            while(!applicationClosing) {
                while (logsQueue.size() > maxNumberLogsPending) {
                    if (applicationClosing) {
                        break;
                    }

                    Thread.sleep(100);
                }

                List<LogEventModel> logs = logHandler.removeComponentLogs();
                if(logs.size() > 0) {
                    logsQueue.add(logs);
                }

                Thread.sleep(100);
            }

            // Final drain after stop, so events logged after the last loop pass still reach the
            // queue.
            List<LogEventModel> logs = logHandler.removeComponentLogs();
            if(logs.size() > 0) {
                logsQueue.add(logs);
            }
        } catch (InterruptedException e) {
            LOGGER.error("Failed to produce logs", e);
        }
    }

    private void write() {
        LOGGER.info("Starting consumer");

        try {
            while(!applicationClosing) {
                List<LogEventModel> logList = logsQueue.poll(1, TimeUnit.SECONDS);
                // If insertLogEvents throws, updates stays empty and sums to 0, so the whole batch
                // is reported lost. A batch of 20 reports 20 log records.
                int[] updates = new int[0];

                if (logList != null) {
                    try {
                        synchronized (loggingDao) {
                            updates = loggingDao.insertLogEvents(logList);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot write logs", e);
                    }
                    int updateCount = IntStream.of(updates).sum();

                    if (updateCount != logList.size()) {
                        LOGGER.error("There were " + (logList.size() - updateCount) + " log records that could not stored.");
                    }
                }
            }

            // Wait for the producer's last drain, then poll the queue until no logs remain
            producerThread.join();
            // The flush ends once the queue stays empty for 100 ms. These inserts are not checked
            // against batch size.
            List<LogEventModel> logs;
            while ((logs = logsQueue.poll(100, TimeUnit.MILLISECONDS)) != null) {
                synchronized (loggingDao) {
                    loggingDao.insertLogEvents(logs);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during the loop or the join ends the thread without flushing the
            // remaining queue.
            LOGGER.info("Centralized logging consumer thread interrupted");
            return;
        }

        LOGGER.info("Exiting centralized logging consumer thread");
    }

}
