/*
 * Stand-in for one scope of the host program's configuration; only what this
 * plug-in calls.
 */
package org.jitsi.service.configuration;

public interface ScopedConfigurationService {
    boolean getBoolean(String propertyName, boolean defaultValue);

    String getString(String propertyName);

    String getString(String propertyName, String defaultValue);

    void setProperty(String propertyName, Object property);
}
