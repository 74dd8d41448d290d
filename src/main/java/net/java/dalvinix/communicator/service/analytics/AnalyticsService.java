package net.java.dalvinix.communicator.service.analytics;

/**
 * Sends analytics events.
 */
public interface AnalyticsService {
    /**
     * Sends an event.
     *
     * @param eventType the event
     * @param nameValues its properties, as name, value, name, value...
     */
    void onEvent(AnalyticsEventType eventType, String... nameValues);
}
