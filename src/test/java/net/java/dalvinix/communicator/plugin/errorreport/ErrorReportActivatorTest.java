/*
 * Tests the plug-in end to end. Each test writes a fresh properties file whose DSN points at the
 * local SentryStandIn, starts HostStandIn with it and raises a throwable on its own thread. It
 * then reads what the host's services printed and which events reached Sentry. The test's own
 * handler is made the default before each start, so the tests can check that the plug-in hands
 * exceptions on to it and puts it back on stop.
 */
package net.java.dalvinix.communicator.plugin.errorreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.protocol.Contexts;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Phaser;

import javax.media.NotConfiguredError;

import net.java.dalvinix.communicator.host.HostStandIn;
import net.java.dalvinix.communicator.host.SentryStandIn;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.SentryClient;
import net.java.dalvinix.communicator.plugin.errorreport.diagnostics.UncaughtExceptionHandlerImpl;
import net.java.dalvinix.communicator.util.launchutils.LaunchArgHandler;

import org.jitsi.util.Hasher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reports of uncaught exceptions, through the activator started in the host
 * stand-in, with the Sentry stand-in on loopback.
 */
class ErrorReportActivatorTest {
    /**
     * Made once per class and shared by all tests; start clears its events, so each test sees only
     * its own.
     */
    private static SentryStandIn sSentry;

    private final BlockingQueue<Throwable> mHandedOn = new LinkedBlockingQueue<>();

    /**
     * Acts as the handler in force before the plug-in starts. It only queues what it is given, so
     * a test can see whether the plug-in handed an exception on.
     */
    private final Thread.UncaughtExceptionHandler mPrevious = (thread, e) -> mHandedOn.add(e);

    private HostStandIn mHost;

    @TempDir
    Path mDir;

    @BeforeAll
    static void startSentry() throws IOException {
        // Set before any host starts, because the release checked in the first test is built from
        // these two properties.
        System.setProperty(LaunchArgHandler.PROPERTY_PACKAGE_NAME, "test.package");
        System.setProperty("sip-communicator.version", "9.9");
        // Port 0 lets the system pick a free port, which config reads back through getPort.
        sSentry = new SentryStandIn(0);
    }

    @AfterAll
    static void stopSentry() {
        sSentry.stop();
    }

    @AfterEach
    void stopHost() throws Exception {
        if (mHost != null) {
            mHost.stop();
        }
        // Cleared so that a handler left by one test cannot reach the next.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private Path config(String... lines) throws IOException {
        // Copies the shared file, read relative to the working directory, into the temp folder,
        // because the host's configuration writes changes back to its own file.
        List<String> all = new ArrayList<>(Files.readAllLines(Path.of("stubs/host.properties")));
        // The key and project id in this DSN can be anything, since SentryStandIn checks neither.
        all.add(SentryClient.PROPERTY_SENTRY_DSN + "=http://public@127.0.0.1:" + sSentry.getPort() + "/1");
        // The test's lines come last. When the file is loaded, a repeated key takes its last
        // value, so these lines override the shared ones.
        all.addAll(List.of(lines));
        return Files.write(mDir.resolve("host.properties"), all);
    }

    private void start(String... lines) throws Exception {
        // Set before the host starts, so the plug-in records this handler as the one to hand on to
        // and put back.
        Thread.setDefaultUncaughtExceptionHandler(mPrevious);
        sSentry.events.clear();
        mHost = new HostStandIn(config(lines));
    }

    /**
     * The uncaught exception handler runs on the dying thread, so join returns only after handling
     * is done. Sentry.flush then waits up to 5000 ms for queued events to be sent.
     */
    private void raise(Throwable problem) throws Exception {
        Thread thread = new Thread(() -> {
            if (problem instanceof Error) {
                throw (Error) problem;
            }
            // Callers pass only an Error or a RuntimeException. The casts are needed because a
            // Runnable cannot throw a checked exception.
            throw (RuntimeException) problem;
        });
        thread.start();
        thread.join();
        Sentry.flush(5000);
    }

    @Test
    void uncaughtExceptionIsReportedEverywhereAndHandedOn() throws Exception {
        start();
        IllegalStateException problem = new IllegalStateException("boom");
        raise(problem);

        // The frame is printed before the analytics event, so index 0 holds the frame and index 1
        // the event.
        String frame = mHost.printed.get(0);
        // The expected error id is the exception's simple type and message, then the simple class
        // and method of the top frame, which here is this test method.
        assertTrue(frame.startsWith("Error report frame: UNCAUGHT_EXCEPTION\nError id: IllegalStateException:"
            + " boom at ErrorReportActivatorTest.uncaughtExceptionIsReportedEverywhereAndHandedOn\n"), frame);
        assertTrue(frame.contains("State dump UncaughtException:\n"), frame);
        assertTrue(frame.contains("\njava.lang.IllegalStateException: boom\nboom\n"), frame);
        assertTrue(mHost.printed.get(1).startsWith(
            "Analytics event UNCAUGHT_EXCEPTION\n  Exception type: java.lang.IllegalStateException: boom"));
        assertSame(problem, mHandedOn.poll());

        SentryEvent event = sSentry.events.get(0);
        assertEquals("IllegalStateException", event.getExceptions().get(0).getType());
        // The user id is the hash of the login name, never the name itself.
        assertEquals(Hasher.logHasher(System.getProperty("user.name")), event.getUser().getId());
        // Expected as the package name and version set in startSentry, joined by @, with a fixed
        // suffix.
        assertEquals("test.package@9.9+11597", event.getRelease());
        Contexts contexts = event.getContexts();
        assertNotNull(contexts.getOperatingSystem().getName());
        assertNotNull(contexts.getDevice().getFreeMemory());
        assertEquals("Communicator", contexts.getApp().getAppName());
        assertEquals("test.package", contexts.getApp().getAppIdentifier());
    }

    @Test
    void notConfiguredErrorAsksForTheAudioConfigReport() throws Exception {
        start();
        raise(new NotConfiguredError("no codec"));

        // The audio configuration reason replaces UNCAUGHT_EXCEPTION for this error type.
        assertTrue(mHost.printed.get(0).startsWith("Error report frame: MAC_AUDIO_CONFIG_ERROR\n"));
    }

    @Test
    void qaModeSendsNothingToSentryButStillReports() throws Exception {
        start("net.java.dalvinix.communicator.QA_MODE=true");
        raise(new IllegalStateException("boom"));

        assertTrue(mHost.printed.get(0).startsWith("Error report frame: UNCAUGHT_EXCEPTION\n"));
        // Checked after the flush in raise, so any event that had been queued would already have
        // arrived.
        assertTrue(sSentry.events.isEmpty());
    }

    @Test
    void exceptionsAtTheSameTimeAreAllKeptForTheStateDump() throws Exception {
        start("net.java.dalvinix.communicator.QA_MODE=true");
        // The cast relies on start having made the plug-in's handler the default.
        UncaughtExceptionHandlerImpl handler = (UncaughtExceptionHandlerImpl) Thread.getDefaultUncaughtExceptionHandler();
        for (int round = 0; round < 20; round++) {
            // With two parties, the Phaser releases both threads at once, so the two exceptions
            // are handled at about the same time. Twenty rounds make an overlap likely.
            Phaser together = new Phaser(2);
            List<Thread> threads = new ArrayList<>();
            for (String name : List.of("first " + round, "second " + round)) {
                threads.add(new Thread(() -> {
                    together.arriveAndAwaitAdvance();
                    throw new IllegalStateException(name);
                }));
            }
            threads.forEach(Thread::start);
            for (Thread thread : threads) {
                thread.join();
            }
            // After both joins, both messages must be in the state, each ending a line. This shows
            // that neither concurrent record was lost.
            String state = handler.getState();
            assertTrue(state.contains("first " + round + "\n") && state.contains("second " + round + "\n"), state);
        }
    }

    @Test
    void knownSwingFaultIsDropped() throws Exception {
        start();
        // An InternalError with this message is expected to be dropped entirely: no frame, no
        // Sentry event, and no call to the previous handler.
        raise(new InternalError("HTHEME is null"));

        assertTrue(mHost.printed.isEmpty());
        assertTrue(sSentry.events.isEmpty());
        assertTrue(mHandedOn.isEmpty());
    }

    @Test
    void stopPutsBackThePreviousHandler() throws Exception {
        start();
        assertInstanceOf(UncaughtExceptionHandlerImpl.class, Thread.getDefaultUncaughtExceptionHandler());

        // Nulled after stopping so that stopHost does not stop the host a second time.
        mHost.stop();
        mHost = null;
        assertSame(mPrevious, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    void outOfMemoryMarksTheConfigurationDumpsAndExitsWith501() throws Exception {
        // Runs in a separate JVM because the handler ends the process on OutOfMemoryError. The
        // test reads the exit status and the configuration file once the child has exited.
        Path config = config("plugin.errorreport.DUMP_HEAP_ON_OOM=true");
        Path output = mDir.resolve("output");
        // Reuses this JVM's java binary and class path so the child loads the same classes. Error
        // and normal output both go to one file.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), HostStandIn.class.getName(), config.toString(), "oom")
            .redirectErrorStream(true).redirectOutput(output.toFile()).start();

        // 501 % 256 is 245, since a Unix-like system keeps only the low eight bits of an exit
        // status.
        assertEquals(501 % 256, host.waitFor());
        // Read again from disk after the child exits, because the plug-in's setProperty calls
        // rewrite this file.
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(config)) {
            properties.load(reader);
        }
        assertEquals("true", properties.getProperty("plugin.errorreport.OUT_OF_MEMORY"));
        // Only the presence of the thread count is checked, not its value.
        assertNotNull(properties.getProperty("plugin.errorreport.OOM_NUM_THREADS"));
        String printed = Files.readString(output);
        // Both lines come from HostStandIn's ThreadDumper, so they show that dumpThreads was
        // called and, with DUMP_HEAP_ON_OOM set, triggerHeapDump as well.
        assertTrue(printed.contains("Thread dump:\n") && printed.contains("Heap dump written to"), printed);
    }
}
