package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Collects the program's state dumps and opens the error report frame.
 */
public interface DiagnosticsService {
    /**
     * Registers a dumper whose state goes with each error report.
     */
    void addStateDumper(StateDumper stateDumper);

    /**
     * Asks for the error report frame for the given reason.
     */
    void openErrorReportFrame(ReportReason reason);

    /**
     * Asks for the error report frame with the problem's details and error id.
     */
    void openErrorReportFrame(ReportReason reason, String details, String errorId);
}
