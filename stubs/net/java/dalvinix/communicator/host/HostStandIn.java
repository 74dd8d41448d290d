/*
 * Stand-in for the host program: it starts Apache Felix, registers plain
 * implementations of the services that the program hands in, and starts the
 * error report plug-in's activator. Its services print what they are given.
 */
package net.java.dalvinix.communicator.host;

import com.sun.management.HotSpotDiagnosticMXBean;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.media.NotConfiguredError;

import net.java.dalvinix.communicator.plugin.errorreport.ErrorReportActivator;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsService;
import net.java.dalvinix.communicator.service.diagnostics.ReportReason;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.diagnostics.ThreadDumpService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;

import org.apache.felix.framework.Felix;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class HostStandIn {
    /**
     * All that the services printed, for tests to read.
     */
    public final List<String> printed = new CopyOnWriteArrayList<>();

    private final Felix mFelix;

    private final ErrorReportActivator mActivator = new ErrorReportActivator();

    /**
     * Starts Felix with the services and the plug-in.
     *
     * @param configFile the properties file of the configuration service
     */
    public HostStandIn(Path configFile) throws Exception {
        mFelix = new Felix(Map.of(
            Constants.FRAMEWORK_STORAGE, "target/felix-cache",
            Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        mFelix.start();
        BundleContext context = mFelix.getBundleContext();
        context.registerService(ConfigurationService.class, new Configuration(configFile), null);
        context.registerService(DiagnosticsService.class, new Diagnostics(), null);
        context.registerService(ThreadDumpService.class, new ThreadDumper(), null);
        context.registerService(AnalyticsService.class, (eventType, nameValues) -> {
            StringBuilder event = new StringBuilder("Analytics event " + eventType);
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                event.append("\n  ").append(nameValues[i]).append(": ").append(nameValues[i + 1]);
            }
            print(event.toString());
        }, null);
        context.registerService(GlobalDisplayDetailsService.class,
            () -> System.getProperty("user.name"), null);
        // The activator is started here by hand with the system bundle's context. In OSGi, the
        // framework would instead call it with its own bundle's context when that bundle starts.
        mActivator.start(context);
    }

    /**
     * Stops the plug-in and Felix.
     */
    public void stop() throws Exception {
        // Stopped by hand before Felix stops, because no installed bundle holds this activator for
        // Felix to stop.
        mActivator.stop(mFelix.getBundleContext());
        mFelix.stop();
        mFelix.waitForStop(0);
    }

    private void print(String text) {
        System.out.println(text);
        printed.add(text);
    }

    /**
     * Starts the host with the plug-in, raises one uncaught exception on a
     * worker thread, waits until it is handled, and stops.
     *
     * @param args the configuration file (target/host.properties, copied from
     * stubs/host.properties when missing), then what to raise: oom, codec,
     * htheme, or else an IllegalStateException
     */
    public static void main(String[] args) throws Exception {
        Path configFile = Path.of(args.length > 0 ? args[0] : "target/host.properties");
        if (Files.notExists(configFile)) {
            Files.copy(Path.of("stubs/host.properties"), configFile);
        }
        HostStandIn host = new HostStandIn(configFile);
        String problem = args.length > 1 ? args[1] : "";
        Thread worker = new Thread(() -> {
            switch (problem) {
                case "oom": throw new OutOfMemoryError("raised by the host stand-in");
                case "codec": throw new NotConfiguredError("raised by the host stand-in");
                case "htheme": throw new InternalError("HTHEME is null");
                default: throw new IllegalStateException("raised by the host stand-in");
            }
        }, "worker");
        worker.start();
        worker.join();
        Sentry.flush(5000);
        host.stop();
    }

    /**
     * The configuration service over a properties file that
     * <tt>setProperty</tt> writes back.
     */
    private static class Configuration implements ConfigurationService, ScopedConfigurationService {
        private final Path mFile;

        private final Properties mProperties = new Properties();

        Configuration(Path file) throws IOException {
            mFile = file;
            try (Reader reader = Files.newBufferedReader(file)) {
                mProperties.load(reader);
            }
        }

        @Override
        public ScopedConfigurationService global() {
            return this;
        }

        @Override
        public boolean getBoolean(String propertyName, boolean defaultValue) {
            String value = mProperties.getProperty(propertyName);
            return value == null ? defaultValue : Boolean.parseBoolean(value);
        }

        @Override
        public String getString(String propertyName) {
            return mProperties.getProperty(propertyName);
        }

        @Override
        public String getString(String propertyName, String defaultValue) {
            return mProperties.getProperty(propertyName, defaultValue);
        }

        @Override
        public synchronized void setProperty(String propertyName, Object property) {
            mProperties.setProperty(propertyName, String.valueOf(property));
            try (Writer writer = Files.newBufferedWriter(mFile)) {
                mProperties.store(writer, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The diagnostics service: keeps the state dumpers and prints each error
     * report frame that is asked for, with the state dumps it would carry.
     */
    private class Diagnostics implements DiagnosticsService {
        private final List<StateDumper> mStateDumpers = new CopyOnWriteArrayList<>();

        @Override
        public void addStateDumper(StateDumper stateDumper) {
            mStateDumpers.add(stateDumper);
        }

        @Override
        public void openErrorReportFrame(ReportReason reason) {
            openErrorReportFrame(reason, null, null);
        }

        @Override
        public void openErrorReportFrame(ReportReason reason, String details, String errorId) {
            StringBuilder report = new StringBuilder("Error report frame: " + reason
                + "\nError id: " + errorId + "\nDetails: " + details);
            for (StateDumper stateDumper : mStateDumpers) {
                report.append("\nState dump ").append(stateDumper.getStateDumpName())
                    .append(":\n").append(stateDumper.getState());
            }
            print(report.toString());
        }
    }

    /**
     * The thread dump service: prints every thread's stack, and writes heap
     * dumps with the JVM's diagnostic bean.
     */
    private class ThreadDumper implements ThreadDumpService {
        @Override
        public void dumpThreads() {
            StringBuilder dump = new StringBuilder("Thread dump:");
            for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                dump.append("\n\"").append(entry.getKey().getName()).append('"');
                for (StackTraceElement line : entry.getValue()) {
                    dump.append("\n\tat ").append(line);
                }
            }
            print(dump.toString());
        }

        @Override
        public void triggerHeapDump() {
            try {
                Path file = Path.of("target", "heap-" + System.currentTimeMillis() + ".hprof");
                ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
                    .dumpHeap(file.toString(), true);
                print("Heap dump written to " + file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
