/*
 * Stand-in for the configuration service that the host program hands in;
 * only what this plug-in calls.
 */
package org.jitsi.service.configuration;

public interface ConfigurationService {
    /**
     * @return the configuration that all users share
     */
    ScopedConfigurationService global();
}
