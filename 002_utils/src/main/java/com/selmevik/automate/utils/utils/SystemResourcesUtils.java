/*
 * Reports JVM and operating-system resource usage to the log about once a minute. The lazily
 * created singleton starts a daemon timer in its constructor, and the timer calls call() every
 * refreshMs milliseconds. call() runs checkMemoryUsage(null), which counts ticks and reports only
 * on every 60000 / refreshMs-th one. A report logs GC time since the previous report, JVM heap
 * figures, and OS memory and CPU values read by reflection from the OperatingSystemMXBean. It then
 * caches the uptime and total GC time, so the next report's deltas cover only the interval in
 * between. The tick counter, that cache and the low-memory flag are shared by the timer thread and
 * outside callers, so all access goes through the synchronized method.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class SystemResourcesUtils {
    private  static final LoggerWrapper LOGGER                       = LogManagerUtils.getLogger(SystemResourcesUtils.class);
    private static SystemResourcesUtils instance;
    private Timer timer;
    private TimerTask timerTask;
    // Cache of last values
    private long                         upTime                      ;
    private long                         gcTime                      ;
    private long                         uiGcSkip;

    private boolean                      lowJvmMemory                ;
    private boolean                      lowSystemMemory             ;

    /**
     * Synchronized so that concurrent first calls create one instance and therefore one timer; the
     * first call to this method is what starts the monitoring.
     */
    public static synchronized SystemResourcesUtils getInstance(){

        if(instance == null) {
            instance = new SystemResourcesUtils();
        }

        return instance;
    }
    /**
     * Field initializers, including refreshMs = 500 and runtimeMXBean below, run before this body
     * even though they appear later in the source, so the schedule uses 500 ms. The task fires at
     * once and then every 500 ms, and Timer(true) makes its thread a daemon so it does not keep
     * the JVM alive.
     */
    private SystemResourcesUtils() {
        timerTask = new TimerTask() {
            public void run() {
                call();
            }
        };
        timer = new Timer(true);
        timer.scheduleAtFixedRate(timerTask, 0, refreshMs);
    }

    /**
     * Also sets the throttle: 60000 / 500 = 120 ticks between timed reports.
     */
    private int                          refreshMs                   = 500;

    private RuntimeMXBean                runtimeMXBean               = ManagementFactory
                                                                             .getRuntimeMXBean();

    private void checkMemoryUsage()
    {
        checkMemoryUsage( null );
    }

    /**
     * A non-null message forces an immediate report and restarts the tick count; only whether it
     * is null matters, because its text is never logged. With null, the counter must reach 120
     * first: the tick at time 0 makes it 1 and returns, so the first timed report comes on the
     * 120th tick, at 119 × 500 = 59500 ms, and then every 60 s.
     */
    public synchronized void checkMemoryUsage( String message )
    {
        if( message != null ) {
            uiGcSkip = 0l;
        } else {
            uiGcSkip++;
            if( uiGcSkip < ( 60000 / refreshMs ) ) {
                return;
            }
        }
        uiGcSkip = 0l;
        long currentUpTime = runtimeMXBean.getUptime();
        long currentGcTime = 0l;
        for( GarbageCollectorMXBean garbageCollectorMXBean : ManagementFactory
                .getGarbageCollectorMXBeans() ) {
            currentGcTime += garbageCollectorMXBean.getCollectionTime();
        }
        // Before the first report both caches are 0, so the first deltas equal the totals since
        // the JVM started.
        long deltaUpTime = currentUpTime - upTime;
        long deltaGcTime = currentGcTime - gcTime;
        // Fraction of wall-clock time spent in GC over the interval; for example, 300 ms of GC
        // over 60000 ms of uptime gives 0.005, which is logged as 0.50%.
        double percentageGc = ((double) deltaGcTime) / ((double) deltaUpTime);
        // Hours and minutes are left out when zero, seconds always print, and leftover
        // milliseconds are dropped: 75000 ms prints as "1m 15s" and 400 ms as "0s".
        PeriodFormatter periodFormatter = new PeriodFormatterBuilder().printZeroNever()
                .appendHours().appendSuffix( "h" ).appendSeparator( " " ).printZeroNever()
                .appendMinutes().appendSuffix( "m" ).appendSeparator( " " ).printZeroAlways()
                .appendSeconds().appendSuffix( "s" ).toFormatter();
        LOGGER.info( String.format(
                Locale.ROOT,
                "JVM GC time: %s, Total GC time: %s, GC percentage: %.2f%%, Max memory: %s, Total memory: %s, Free memory %s",
                periodFormatter.print( new Period( deltaGcTime ) ),
                periodFormatter.print( new Period( currentGcTime ) ), 100.0 * percentageGc,
                FormattingUtils.sizeToDisplaySize( Runtime.getRuntime().maxMemory() ),
                FormattingUtils.sizeToDisplaySize( Runtime.getRuntime().totalMemory() ),
                FormattingUtils.sizeToDisplaySize( Runtime.getRuntime().freeMemory() ) ) );

        try {
            // -1 marks a value that no getter supplied; the guards below test for positive values
            // before logging.
            long physicalMemorySize = -1l;
            long freePhysicalMemory = -1l;
            long freeSwapSize = -1l;
            long committedVirtualMemorySize = -1l;

            double processCpuLoad = -1;
            double systemCpuLoad = -1;
            long processCpuTime = -1;

            OperatingSystemMXBean operatingSystemMXBean = ManagementFactory
                    .getOperatingSystemMXBean();
            final int    processorsCount = operatingSystemMXBean.getAvailableProcessors();
            // getDeclaredMethods on the runtime implementation class reaches platform getters
            // beyond the OperatingSystemMXBean interface. Each public get* method is invoked and
            // matched by name, and a failure on one method, such as setAccessible being refused,
            // is logged at debug level while the loop goes on.
            for( Method method : operatingSystemMXBean.getClass().getDeclaredMethods() ) {
                try{
                    method.setAccessible( true );
                    if( method.getName().startsWith( "get" ) && Modifier.isPublic( method.getModifiers() ) ) {
                        // If invoke throws, value stays the Integer 0, so a matching Long or
                        // Double cast below throws ClassCastException; the per-method catch
                        // handles it and leaves the -1 default.
                        Object value = 0;
                        try {
                            value = method.invoke( operatingSystemMXBean );
                        }
                        catch( Exception e ) {
                            // Should never happen
                            LOGGER.error( "Unexpected error", e );
                        }
                        if( method.getName().equals( "getTotalPhysicalMemorySize" ) ) {
                            physicalMemorySize = (Long) value;
                        }
                        if( method.getName().equals( "getFreePhysicalMemorySize" ) ) {
                            freePhysicalMemory = (Long) value;
                        }
                        if( method.getName().equals( "getFreeSwapSpaceSize" ) ) {
                            freeSwapSize = (Long) value;
                        }
                        if( method.getName().equals( "getCommittedVirtualMemorySize" ) ) {
                            committedVirtualMemorySize = (Long) value;
                        }
                        if( method.getName().equals( "getProcessCpuLoad" ) ) {
                            processCpuLoad = (Double) value;
                        }
                        // We must convert here to s
                        if( method.getName().equals( "getProcessCpuTime" ) ) {
                            // Converts nanoseconds to whole seconds by truncating: 2_500_000_000
                            // ns becomes 2.
                            processCpuTime = ( (Long) value ) / 1000 / 1000 / 1000 ;
                        }
                        if( method.getName().equals( "getSystemCpuLoad" ) ) {
                            systemCpuLoad = (Double) value;
                        }
                    }
                } catch (Exception e) {
                    // May happen depending on security on all fields
                    LOGGER.debug( "Cannot get operatingSystemMXBean value" );
                }
            }
            // OS memory is logged only when the total physical memory getter was found and
            // returned a positive value.
            if( physicalMemorySize>0 ) {
                LOGGER.info( String
                        .format(
                                Locale.ROOT,
                                "OS Physical memory: %s, Free Physical Memory: %s, Free Swap Size: %s, Committed Virtual Memory: %s",
                                FormattingUtils.sizeToDisplaySize( physicalMemorySize ),
                                FormattingUtils.sizeToDisplaySize( freePhysicalMemory ),
                                FormattingUtils.sizeToDisplaySize( freeSwapSize ),
                                FormattingUtils.sizeToDisplaySize( committedVirtualMemorySize ) ) );

                // Warns once when free physical memory drops below 100_000 bytes; lowSystemMemory
                // is never reset in this class, so later drops are not reported again.
                if( freePhysicalMemory<(100_000) && !lowSystemMemory ) {
                    LOGGER.warn( "Low system memory" );
                    lowSystemMemory = true;
                }
            }
            // Skipped when the process load is unavailable (-1) or reported as 0.
            if( processCpuLoad>0 ) {
                LOGGER.info( String.format(
                        Locale.ROOT,
                        "OS System CPU Load: %s, Processors: %d, Process CPU Load: %s, Process CPU Time: %d",
                        FormattingUtils.getLocalizedPercentage(systemCpuLoad),
                        processorsCount,
                        FormattingUtils.getLocalizedPercentage( processCpuLoad ),
                        processCpuTime
                 )
                );
            }


        } catch( Throwable e ) {
            // Just silently skip anything that is not available on the current platform
        }
        // Runs even when the OS section threw, since that catch swallows everything, so the next
        // delta starts from this report.
        upTime = currentUpTime;
        gcTime = currentGcTime;
    }

    public void call(){
        checkMemoryUsage();
    }
}
