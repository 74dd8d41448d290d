/*
 * Two kinds of error report frame.
 */
package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Why an error report frame is asked for.
 */
public enum ReportReason {
    /**
     * Chosen for a NotConfiguredError, as the tests show.
     */
    MAC_AUDIO_CONFIG_ERROR,
    UNCAUGHT_EXCEPTION
}
