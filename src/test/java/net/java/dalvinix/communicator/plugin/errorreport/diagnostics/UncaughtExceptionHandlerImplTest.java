/*
 * Checks stackTraceToErrorId. A printed trace gives the simple exception type plus the simple
 * class and method of its top frame, and text that cannot be read as a trace comes back unchanged.
 */
package net.java.dalvinix.communicator.plugin.errorreport.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class UncaughtExceptionHandlerImplTest {
    @Test
    void errorIdIsTypeAtClassAndMethodOrTheWholeTraceWhenUnreadable() {
        StringWriter trace = new StringWriter();
        // The exception has no message, so the expected id has no message part after the type.
        new IllegalStateException().printStackTrace(new PrintWriter(trace));

        assertEquals("IllegalStateException at UncaughtExceptionHandlerImplTest"
                + ".errorIdIsTypeAtClassAndMethodOrTheWholeTraceWhenUnreadable",
            UncaughtExceptionHandlerImpl.stackTraceToErrorId(trace.toString()));
        assertEquals("no trace", UncaughtExceptionHandlerImpl.stackTraceToErrorId("no trace"));
    }
}
