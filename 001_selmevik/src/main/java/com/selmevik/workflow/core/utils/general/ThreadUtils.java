/*
 * Finds threads by name prefix or by stack content, logs the count and the name, id and stack of
 * each one still alive, then returns them all.
 */
package com.selmevik.workflow.core.utils.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.HashSet;
import java.util.Set;

public class ThreadUtils {
  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ThreadUtils.class);

  /**
   * Returns live or recent threads whose name starts with "Selmevik" or whose current stack
   * mentions "selmevik" in any case. The Set keeps a thread that matches both only once.
   */
  public static Set<Thread> getSelmevikThreads() {
    Set<Thread> selmevikThreads = new HashSet<>();
    Set<Thread> allThreads = Thread.getAllStackTraces().keySet();
    for (Thread thread : allThreads) {
      if (thread.getName().startsWith("Selmevik")) {
        selmevikThreads.add(thread);
      }

      // The stack is read again here instead of taken from the map above, so a thread that has
      // ended since then gives an empty stack and matches only by name.
      for (StackTraceElement stackTraceElement : thread.getStackTrace()) {
        if (stackTraceElement.toString().toLowerCase().contains("selmevik")) {
          selmevikThreads.add(thread);
        }
      }
    }

    LOGGER.info("Detected " + selmevikThreads.size() + " Selmevik thread(s)");
    if (selmevikThreads.size() > 0) {
      LOGGER.info("Live Selmevik threads:");
      for (Thread selmevikThread : selmevikThreads) {
        // Ended threads stay in the returned set but are not logged.
        if (selmevikThread.isAlive()) {
          LOGGER.info("\t\"" + selmevikThread.getName() + "\"\tID=" + selmevikThread.getId());

          // The main thread is logged with an ellipsis instead of its frames.
          if (selmevikThread.getName().equals("main")) {
            LOGGER.info("\t\t...");
          } else {
            for (StackTraceElement stackTraceElement : selmevikThread.getStackTrace()) {
              LOGGER.info("\t\t" + stackTraceElement.toString());
            }
          }
        }
      }
    }

    return selmevikThreads;
  }
}
