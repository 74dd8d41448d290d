/*
 * Holds a single constant, the event sent for each reported uncaught exception.
 */
package net.java.dalvinix.communicator.service.analytics;

/**
 * The analytics events that this plug-in sends.
 */
public enum AnalyticsEventType {
    UNCAUGHT_EXCEPTION
}
