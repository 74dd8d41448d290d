/*
 * Sets up Sentry error reporting for the application and sends exceptions to it on request. The
 * constructor reads the stored DSN and passes it through SecurityUtils.decrypt, starts the Sentry
 * SDK, and fills the global scope with OS, device and app details taken once at startup. A
 * beforeSend callback then refreshes the memory figures on every outgoing event. captureException
 * sets the user on the global scope before each report. In QA mode the constructor does nothing
 * and captureException is a no-op, so no Sentry calls are ever made.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import io.sentry.ScopeType;
import io.sentry.Sentry;
import io.sentry.protocol.App;
import io.sentry.protocol.Device;
import io.sentry.protocol.OperatingSystem;
import io.sentry.protocol.User;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.plugin.mixpanel.SecurityUtils;
import net.java.dalvinix.communicator.util.launchutils.LaunchArgHandler;

import org.jitsi.util.Hasher;

import oshi.SystemInfo;

public class SentryClient {
    /**
     * The configuration value under this key is never used as it is; the constructor passes it
     * through SecurityUtils.decrypt with the password and salt bytes below to get the DSN.
     */
    public static final String PROPERTY_SENTRY_DSN = "net.java.dalvinix.communicator.plugin.errorreport.diagnostics.SENTRY_DSN";

    static final String PROPERTY_PRODUCT_NAME = "service.gui.APPLICATION_NAME_ASCII";
    static final String DEFAULT_STRING = "Unknown";
    static final String QA_MODE = "net.java.dalvinix.communicator.QA_MODE";
    /**
     * Field initializers run before the constructor body, so the constructor and captureException
     * both see this one reading of the QA flag; changing the setting later has no effect on an
     * existing instance.
     */
    private boolean isQAMode = ErrorReportActivator.getConfigurationService()
        .global().getBoolean(QA_MODE, false);

    private static final byte[] SENTRY_PASSWORD =
        "SENTRY_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SENTRY_SALT =
        "SENTRY_SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    public SentryClient() {
        if (!isQAMode) {
            String storedDsn = ErrorReportActivator.getConfigurationService().global().getString(PROPERTY_SENTRY_DSN);
            final String dsn = SecurityUtils.decrypt(storedDsn, SENTRY_PASSWORD, SENTRY_SALT);

            String appVer = System.getProperty("sip-communicator.version", "");
            String packageName = LaunchArgHandler.getInstance().getPackageName();
            final String release = packageName + "@" + appVer + "+11597";

            Sentry.init(
                options -> {
                    options.setDsn(dsn);
                    options.setSendDefaultPii(false);
                    // Sentry's own handler stays off, so uncaught exceptions reach Sentry only
                    // through captureException, which UncaughtExceptionHandlerImpl calls.
                    options.setEnableUncaughtExceptionHandler(false); // we use our custom handler
                    options.setRelease(release);

                    // Set a beforeSend callback to enrich event with dynamic memory info
                    // This calculates memory at the time of the event,
                    // not at option initialization time
                    options.setBeforeSend((event, hint) -> {
                        // Memory lookup failures are caught here so the event is still sent,
                        // marked with a tag instead of memory figures.
                        try {
                            SystemInfo liveSysInfo = new SystemInfo();
                            Device mutableDevice = event.getContexts().getDevice();
                            // Some events have no device context, so a new Device is made to hold
                            // the memory values.
                            if (mutableDevice == null) {
                                mutableDevice = new Device();
                            }
                            mutableDevice.setFreeMemory(liveSysInfo.getHardware().getMemory().getAvailable());
                            mutableDevice.setUsableMemory(
                                    liveSysInfo.getOperatingSystem().getCurrentProcess().getResidentSetSize());
                            // The device must be written back to the contexts, because a newly
                            // created Device is not yet attached to the event.
                            event.getContexts().setDevice(mutableDevice);
                        } catch (Throwable e) {
                            // Memory info may be missing, but don't discard the event
                            event.setTag("memory_enrichment_failed", "true");
                        }
                        // Returning the event keeps it; under the Sentry beforeSend contract,
                        // returning null would drop it.
                        return event;
                    });
                }
            );
            // Any failure while gathering startup details is caught, so the constructor still
            // finishes with Sentry started, only without these contexts.
            try {
                // Collect system information on the startup phase
                SystemInfo sysInfo = new SystemInfo();

                OperatingSystem os = new OperatingSystem();
                os.setName(sysInfo.getOperatingSystem().getFamily());
                os.setVersion(sysInfo.getOperatingSystem().getVersionInfo().getVersion());
                os.setBuild(sysInfo.getOperatingSystem().getVersionInfo().getBuildNumber());

                // device info
                Device device = new Device();
                // The host name goes through Hasher.logHasher and is not set as it is.
                device.setName(Hasher.logHasher(sysInfo.getOperatingSystem().getNetworkParams().getHostName()));
                device.setArchs(new String[] { System.getProperty("os.arch") });
                device.setModel(sysInfo.getHardware().getComputerSystem().getModel());
                device.setProcessorCount(sysInfo.getHardware().getProcessor().getLogicalProcessorCount());
                device.setCpuDescription(sysInfo.getHardware().getProcessor().getProcessorIdentifier().getName());
                device.setMemorySize(sysInfo.getHardware().getMemory().getTotal());
                device.setLocale(Locale.getDefault().toString());
                device.setTimezone(TimeZone.getDefault());

                // Add dynamic memory information
                device.setFreeMemory(sysInfo.getHardware().getMemory().getAvailable());
                device.setUsableMemory(sysInfo.getOperatingSystem().getCurrentProcess().getResidentSetSize());

                String appName = getGlobalString(PROPERTY_PRODUCT_NAME);
                // Start time is the current time minus the process uptime; at 1,000,000 ms with an
                // uptime of 60,000 ms this gives 940,000 ms.
                Date appStartTime = new Date(
                    System.currentTimeMillis() - sysInfo.getOperatingSystem().getCurrentProcess().getUpTime());

                App app = new App();
                app.setAppIdentifier(packageName);
                app.setAppName(appName);
                app.setAppVersion(appVer);
                app.setAppBuild("a00e911c");
                app.setAppStartTime(appStartTime);

                // Set contexts in Sentry global scope
                Sentry.configureScope(
                    ScopeType.GLOBAL,
                    scope -> {
                        // Contexts set on the global scope go with every later event, not only
                        // with events from this thread.
                        scope.setContexts("os", os);
                        scope.setContexts("device", device);
                        scope.setContexts("app", app);
                    }
                );
            } catch (Throwable e) {
                try {
                    // Tagging is wrapped separately so that a second failure cannot escape the
                    // constructor.
                    Sentry.configureScope(ScopeType.GLOBAL, scope -> scope.setTag("startup_enrichment_failed", "true"));
                } catch (Throwable ignoreToNotChangeFlow) {
                }
            }
        }
    }

    /**
     * Does nothing in QA mode, because Sentry was never started in that case.
     */
    public void captureException(Throwable throwable) {
        if (!isQAMode) {
            boolean userError = false;
            try {
                // Initialize Sentry user
                String userName = ErrorReportActivator.getGlobalDisplayDetailsService().getGlobalDisplayName();
                userName = Hasher.logHasher(userName);

                User user = new User();
                user.setId(userName);
                // The user id is set again on every call, so a changed display name shows up in
                // the next report and stays on the global scope after it.
                Sentry.configureScope(ScopeType.GLOBAL, (scope) -> scope.setUser(user));
            } catch (Throwable e) {
                userError = true;
            }
            // If the user lookup failed, the exception is still reported, with a tag that marks
            // the missing user.
            if (userError) {
                // Report event
                Sentry.captureException(throwable, scope -> scope.setTag("user_enrichment_failed", "true"));
            } else {
                Sentry.captureException(throwable);
            }
        }
    }

    /*
     * Get the String value of the provided property.
     *
     * @param property the property to look up
     * @return the String value of the provided property or
     * DEFAULT_STRING if it was an empty String or not found.
     */
    public static String getGlobalString(String property) {
        // Without a configuration service, the method falls through to DEFAULT_STRING and does not
        // throw.
        if (ErrorReportActivator.getConfigurationService() != null) {
            // An empty stored value returns "" here, so the check below turns both "" and null
            // into "Unknown".
            String value = ErrorReportActivator.getConfigurationService().global().getString(property, DEFAULT_STRING);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }

        return DEFAULT_STRING;
    }
}
