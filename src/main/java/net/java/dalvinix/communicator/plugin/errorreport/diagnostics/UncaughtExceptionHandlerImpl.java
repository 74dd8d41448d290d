/*
 * Acts as the JVM's default uncaught exception handler: it reports each exception to Sentry,
 * stores it for state dumps, opens an error report dialog and sends an analytics event, then
 * passes it on to the handler that was in place before. The constructor installs the handler and
 * registers it with the diagnostics service, and stop puts the earlier handler back. Up to ten
 * recent exceptions are kept in a cache under time-stamped keys, and getState writes them out for
 * diagnostics. An OutOfMemoryError takes a separate path: no dialog, flags saved for the next run,
 * thread dumps, a bounded Sentry flush, and then the process exits with code 501.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.sentry.Sentry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.media.NotConfiguredError;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.util.Logger;

import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.util.ThreadUtils;

/**
 * Handles uncaught exceptions. This is part of the errorreport plugin.
 *
 * It reports the exception to Sentry and opens an error report dialog
 * for the user.
 *
 */
public class UncaughtExceptionHandlerImpl implements Thread.UncaughtExceptionHandler,
    StateDumper
{
    /**
     * The logger for this class.
     */
    private static final Logger sLogger = Logger
        .getLogger(UncaughtExceptionHandlerImpl.class);

    /**
     * Indication that last run terminated due to out of memory.
     */
    private static final String PROPERTY_OUT_OF_MEMORY
        = "plugin.errorreport.OUT_OF_MEMORY";

    /**
     * Number of threads last OOM.
     */
    private static final String PROPERTY_OOM_NUM_THREADS
        = "plugin.errorreport.OOM_NUM_THREADS";

    /**
     * Dump the heap on OOM.
     */
    private static final String DUMP_HEAP_ON_OOM
        = "plugin.errorreport.DUMP_HEAP_ON_OOM";

    /**
     * Error code to exit on out of memory.
     */
    private static final int ERROR_OUT_OF_MEMORY = 501;

    /**
     * Maximum time to wait for Sentry to flush queued events during OOM.
     */
    private static final long SENTRY_FLUSH_TIMEOUT_MS = 2000;

    /**
     * Uncaught exceptions collected with the time they occurred can
     * be sent along during reporting a bug.
     */
    private final Cache<String, Throwable> mExceptions
        = CacheBuilder.newBuilder()
            .maximumSize(10)
            .build();

    /**
     * Counts the collected exceptions, so that two in the same millisecond
     * are kept under different keys.
     */
    private final AtomicLong mExceptionCount = new AtomicLong();

    /**
     * The original uncaught exception handler. Will be registered again when
     * this one is not needed.
     */
    private final Thread.UncaughtExceptionHandler mOriginalExceptionHandler;

    /**
     * The diagnostics service.
     */
    private final DiagnosticsService mDiagsService;

    /**
     * The thread dump service.
     */
    private final ThreadDumpService mThreadDumper;

    /**
     * Sentry client for error reporting
     */
    private final SentryClient sentryClient;

    /**
     * The first OutOfMemoryError sets this flag and nothing clears it; this is fine because that
     * path ends by exiting the process.
     */
    private AtomicBoolean handlingOOM = new AtomicBoolean(false); // only for tracking if oom handling is ongoing

    /**
     * Initializes the uncaught exception handler. Replaces the default one
     * and registers for state dumps.
     *
     * @param threadDumper the thread dump service
     * @param diagsService the diagnostic service
     */
    public UncaughtExceptionHandlerImpl(ThreadDumpService threadDumper,
                                        DiagnosticsService diagsService)
    {
        mDiagsService = diagsService;
        // The earlier default handler is saved before this one replaces it, so exceptions can be
        // passed on to it and stop can restore it.
        mOriginalExceptionHandler = ThreadUtils.getDefaultUncaughtExceptionHandler();
        mThreadDumper = threadDumper;

        // From here on, uncaught exceptions in all threads without their own handler reach this
        // object.
        Thread.setDefaultUncaughtExceptionHandler(this);

        mDiagsService.addStateDumper(this);

        // The SentryClient is created after the handler is installed; in QA mode its calls do
        // nothing.
        sentryClient = new SentryClient();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Avoid recursive calls of uncaughtException which can happen when the Swing queue
        // is corrupt, for example due to Out of Memory errors.
        if (e instanceof OutOfMemoryError && handlingOOM.getAndSet(true)) {
            sLogger.info("Already handling OOM, ignore this one");
            return;
        }

        // This case is logged only: no report, no dialog, and it is not passed to the earlier
        // handler.
        if (e instanceof InternalError && "HTHEME is null".equals(e.getMessage())) {
            // A Java bug shows when switching the theme in Contrast (maybe other themes),
            // so temporarily quash it
            sLogger.info(t + " hit Swing issue of null HTHEME, presumably after Contrast Theme was changed");
            return;
        }

        try {
            sLogger.error("Uncaught exception hit: " + e
                + " in " + t);

            // Report to Sentry
            try {
                // Sentry failures are caught here so the dialog, the cache entry and the analytics
                // event still happen.
                sentryClient.captureException(e);
            } catch (Throwable sentryException) {
                sLogger.error("Failed to report exception to Sentry", sentryException);
            }

            SimpleDateFormat format =
                new SimpleDateFormat("EEE, d MMM yyyy, hh:mm:ss:SSS aaa");

            // The key is the formatted time followed by " #" and a running count, plus two blank
            // lines; the count keeps two exceptions in the same millisecond from sharing a key.
            // For example, the fourth exception ends in " #4".
            String now
                = format.format(new Date()) + " #"
                    + mExceptionCount.incrementAndGet() + "\n\n";

            // The cache holds at most ten entries, and older ones are evicted as new ones arrive.
            mExceptions.put(now, e);

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String stackTrace = sw.toString();

            // NotConfiguredError opens a dialog with its own report reason. An OutOfMemoryError
            // opens no dialog, and every other error opens one with its stack trace and a short
            // error id.
            if(e instanceof NotConfiguredError)
            {
                sLogger.error("NotConfiguredError: " + e.getMessage());
                mDiagsService.openErrorReportFrame(
                    ReportReason.MAC_AUDIO_CONFIG_ERROR);
            } else if (!(e instanceof OutOfMemoryError)) {
                // At OOM will possibly have issues drawing the GUI, so be extra careful.
                mDiagsService.openErrorReportFrame(ReportReason.UNCAUGHT_EXCEPTION,
                        stackTrace, stackTraceToErrorId(stackTrace));
            }

            // The string concatenation turns a null message into the text "null" and does not
            // fail.
            ErrorReportActivator.getAnalyticsService().onEvent(
                AnalyticsEventType.UNCAUGHT_EXCEPTION,
                "Exception type", e.toString(),
                "Error message", "" + e.getMessage(),
                "Stack trace", stackTrace
            );
        } catch(Throwable ignore) {
        } finally {
            // Because this sits in finally, the OOM exit path runs even when the reporting above
            // threw.
            if (e instanceof OutOfMemoryError) {
                handleOutOfMemory();
            }
        }

        // In practice only non-OOM exceptions get this far, because handleOutOfMemory ends in
        // System.exit or halt, and neither returns normally.
        sLogger.debug("Passing exception to the exception handler.");
        mOriginalExceptionHandler.uncaughtException(t, e);
    }

    /**
     * Builds a more generic report id with less info,
     * so not to disclose too much on what has happened on the machine.
     * @param stackTrace the stack trace we have related to the exception
     * @return the generated bug report id.
     */
    public static String stackTraceToErrorId(String stackTrace)
    {
        // Given "java.lang.NullPointerException: x" and then "\tat com.foo.Bar.baz(Bar.java:10)",
        // the result is "NullPointerException: x at Bar.baz".
        try
        {
            String[] stackTraceArray
                = stackTrace.split(System.getProperty("line.separator"));

            // The text after the last dot of the first line is kept, so if the message itself
            // contains dots, only what follows its last dot survives.
            String classAndType = stackTraceArray[0].split("\\.")
                [stackTraceArray[0].split("\\.").length - 1];
            // The second line is cut at "(" and the last two dotted parts are kept, which gives
            // the class and method name.
            String[] secondLineSplitOnDot = stackTraceArray[1].split("\\(")[0].split("\\.");
            String location
                = secondLineSplitOnDot[secondLineSplitOnDot.length -2]
                    + "." + secondLineSplitOnDot[secondLineSplitOnDot.length -1];

            return classAndType + " at " + location;
        }
        catch(Exception e)
        {
            sLogger.error("Error formatting stack trace", e);
            // A trace with fewer lines than expected throws an index error, which is caught here;
            // the full trace is then returned as the id.
            return stackTrace;
        }
    }

    /**
     * Set flag to user and exit quickly to allow them to continue, but with special note since may have
     * corrupted threads or heap.
     */
    private void handleOutOfMemory() {
        try {
            // Failures while logging, saving properties or dumping are caught here, so the Sentry
            // flush and the exit still happen.
            try {
                sLogger.error("Force quit due to out of memory");
                sLogger.logMemoryStats(Level.SEVERE);
                int numThreads = ManagementFactory.getThreadMXBean().getThreadCount();
                sLogger.error("Number threads: " + numThreads);

                ScopedConfigurationService scopedConfig
                        = ErrorReportActivator.getConfigurationService().global();
                // These properties record the OOM and the thread count, so the next run can tell
                // that the last one ended this way.
                scopedConfig.setProperty(PROPERTY_OUT_OF_MEMORY, true);
                scopedConfig.setProperty(PROPERTY_OOM_NUM_THREADS, numThreads);
                mThreadDumper.dumpThreads();

                if (scopedConfig.getBoolean(DUMP_HEAP_ON_OOM, false)) {
                    sLogger.info("Trigger heap dump");
                    mThreadDumper.triggerHeapDump();
                }
            } catch (Throwable t) {
                try {
                    // Internal Error or heap at this point
                    sLogger.error(t);
                } catch(Throwable ignore) {
                }
            }

            try {
                // Flushing waits at most two seconds, so queued events, including this OOM's, get
                // a chance to be sent without delaying the exit for long.
                Sentry.flush(SENTRY_FLUSH_TIMEOUT_MS);
            } catch (Throwable t) {
                sLogger.error("Failed to flush Sentry before OOM exit", t);
            }

            System.exit(ERROR_OUT_OF_MEMORY);
        } catch (Throwable t) {
            try {
                // Internal Error or heap at this point
                sLogger.error(t);
            } catch(Throwable ignore) {
            }
            // halt ends the process without running shutdown hooks; it is used only when the
            // normal exit path itself threw.
            Runtime.getRuntime().halt(ERROR_OUT_OF_MEMORY);
        }

    }

    /**
     * Stops the uncaught exception handler.
     */
    public void stop()
    {
        // This restores the handler saved in the constructor; it does not remove the state dumper
        // registration.
        Thread.setDefaultUncaughtExceptionHandler(mOriginalExceptionHandler);
    }

    @Override
    public String getStateDumpName()
    {
        return "UncaughtException";
    }

    @Override
    public String getState()
    {
        StringBuilder state = new StringBuilder();

        // The cache's map view is iterated in whatever order it gives, which need not be the order
        // the exceptions happened in.
        ConcurrentMap<String, Throwable> exceptions = mExceptions.asMap();

        for(Map.Entry<String, Throwable> entry : exceptions.entrySet())
        {
            state.append(entry.getKey());

            Throwable t = entry.getValue();

            // Each entry is written as its time-stamped key, then the exception's toString and
            // message, then one stack frame per line, then a blank line.
            state.append("\n").append(t).append("\n").append(t.getMessage());

            for(StackTraceElement line : t.getStackTrace())
                state.append("\n").append(line);

            state.append("\n\n");
        }

        return state.toString();
    }
}
