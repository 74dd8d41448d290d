/*
 * Stand-in for the library's thread utilities; only what this plug-in calls.
 */
package org.jitsi.util;

public class ThreadUtils {
    /**
     * @return the default uncaught exception handler in force or, where there
     * is none, one that prints the exception as the JVM does; never null
     */
    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null) {
            return handler;
        }
        return (thread, e) -> {
            System.err.print("Exception in thread \"" + thread.getName() + "\" ");
            e.printStackTrace(System.err);
        };
    }
}
