/*
 * Wraps a java.util.logging logger named after the given class, with debug mapped to FINE and
 * error to SEVERE. Every message goes through String.valueOf, so a null message logs as the text
 * null.
 */
package net.java.dalvinix.communicator.util;

import java.util.logging.Level;

/**
 * The program's logger, on <tt>java.util.logging</tt>.
 */
public class Logger {
    private final java.util.logging.Logger mLogger;

    private Logger(java.util.logging.Logger logger) {
        mLogger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        // Each call makes a new wrapper around the logger that java.util.logging keeps for that
        // class name.
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public void debug(Object msg) {
        mLogger.fine(String.valueOf(msg));
    }

    public void info(Object msg) {
        mLogger.info(String.valueOf(msg));
    }

    public void error(Object msg) {
        mLogger.severe(String.valueOf(msg));
    }

    public void error(Object msg, Throwable t) {
        mLogger.log(Level.SEVERE, String.valueOf(msg), t);
    }

    /**
     * Logs the JVM's memory figures at the given level.
     */
    public void logMemoryStats(Level level) {
        Runtime runtime = Runtime.getRuntime();
        // The figures are in bytes. Free is the unused part of total, and total can grow up to
        // max.
        mLogger.log(level, "Memory: max " + runtime.maxMemory()
            + ", total " + runtime.totalMemory()
            + ", free " + runtime.freeMemory());
    }
}
