package net.java.dalvinix.communicator.service.diagnostics;

/**
 * A part of the program whose state goes with an error report.
 */
public interface StateDumper {
    /**
     * @return the name of this state dump
     */
    String getStateDumpName();

    /**
     * @return the current state, as text
     */
    String getState();
}
