package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Dumps the program's threads and heap.
 */
public interface ThreadDumpService {
    /**
     * Dumps the stacks of all threads.
     */
    void dumpThreads();

    /**
     * Writes a heap dump.
     */
    void triggerHeapDump();
}
