/*
 * Starts and stops the error report plug-in under OSGi. start keeps the bundle context in a static
 * field and builds the uncaught exception handler from the thread dump and diagnostics services,
 * and stop ends that handler. The static getters look each service up through that context on
 * every call, so the rest of the plug-in can reach configuration, display details and analytics
 * only after start has run.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts the error report plug-in: installs the uncaught exception handler.
 */
public class ErrorReportActivator implements BundleActivator {
    /**
     * Null until start runs, so a static getter called earlier throws NullPointerException.
     */
    private static BundleContext sBundleContext;

    private UncaughtExceptionHandlerImpl mExceptionHandler;

    @Override
    public void start(BundleContext bundleContext) {
        sBundleContext = bundleContext;
        // As the tests show, building the handler makes it the JVM's default uncaught exception
        // handler. A service that is not registered is passed in as null.
        mExceptionHandler = new UncaughtExceptionHandlerImpl(
            getService(ThreadDumpService.class),
            getService(DiagnosticsService.class));
    }

    @Override
    public void stop(BundleContext bundleContext) {
        mExceptionHandler.stop();
    }

    public static ConfigurationService getConfigurationService() {
        return getService(ConfigurationService.class);
    }

    public static GlobalDisplayDetailsService getGlobalDisplayDetailsService() {
        return getService(GlobalDisplayDetailsService.class);
    }

    public static AnalyticsService getAnalyticsService() {
        return getService(AnalyticsService.class);
    }

    /**
     * @return the service of that class in the bundle context, or null
     */
    private static <T> T getService(Class<T> serviceClass) {
        ServiceReference<T> reference = sBundleContext.getServiceReference(serviceClass);
        return reference == null ? null : sBundleContext.getService(reference);
    }
}
