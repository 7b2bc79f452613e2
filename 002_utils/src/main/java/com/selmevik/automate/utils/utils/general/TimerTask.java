/*
 * Adapts a Callback to java.util.TimerTask so a Timer can run a lambda or method reference.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

public class TimerTask extends java.util.TimerTask {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TimerTask.class);

    private Callback callback;

    public TimerTask(Callback callback) {
        super();

        this.callback=callback;
    }

    /**
     * Runs on the Timer's thread; an exception thrown by the callback ends that Timer.
     */
    public void run() {
        callback.call();
    }

    public interface Callback {
        void call();
    }
}
