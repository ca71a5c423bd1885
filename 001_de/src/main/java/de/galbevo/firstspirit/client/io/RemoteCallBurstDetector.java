package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Traces any remote calls and dumps a report if a burst is detected.
 */
final class RemoteCallBurstDetector implements IoStatistic.TraceListener {

    /**
     * A burst is CALL_THRESHOLD calls within BURST_TIME_THRESHOLD_MILLIS of the last reset; after
     * a burst, calls are traced for RECORD_TIME_AFTER_BURST_MILLIS and then logged as one warning.
     */
    private static final int CALL_THRESHOLD = 25;
    private static final int BURST_TIME_THRESHOLD_MILLIS = 250; // 25 calls / 250 ms
    private static final int RECORD_TIME_AFTER_BURST_MILLIS = 250;
    private static final int MAX_REPORT_LEN = 128 * 1024;

    /**
     * Holds the window deadline while counting, then the end of the recording period once a burst
     * is detected.
     */
    private final AtomicLong _time = new AtomicLong();
    private final AtomicLong _callCount = new AtomicLong();

    private volatile boolean _burstDetected;
    private StringBuilder _report;

    RemoteCallBurstDetector() {
        reset();
    }

    /**
     * Reset time and count.
     */
    private void reset() {
        // E.g. a reset at 10000 ms allows calls up to 10250 ms to count toward the burst.
        _time.set(System.currentTimeMillis() + BURST_TIME_THRESHOLD_MILLIS);
        _burstDetected = false;
        _callCount.set(0);
    }

    @Override
    public void managerCalled(final String managerName, final String methodName, final Object[] args, final Object result, final long duration) {
        final long callCount = _callCount.incrementAndGet();

        // Calls past the threshold fall through to recording; when no burst was detected they are
        // ignored until the next reset.
        if (callCount <= CALL_THRESHOLD) {
            final long time = _time.get();

            // Only the exact 25th call checks the time, so concurrent callers cannot both run the
            // check.
            if (callCount == CALL_THRESHOLD) { // threshold reached - maybe a burst?
                final long now = System.currentTimeMillis();
                if (now <= time) { // burst detected!
                    _report = new StringBuilder(1024);
                    _report.append("remote call burst detected (more than ").append(CALL_THRESHOLD)
                            .append(" calls in ").append(BURST_TIME_THRESHOLD_MILLIS).append(" ms)")
                            .append(" - report contains remote call traces for the next ").append(RECORD_TIME_AFTER_BURST_MILLIS).append(" ms:\n");

                    // _report is assigned before the volatile flag is set, so threads that see the
                    // flag also see the builder.
                    _burstDetected = true;
                    _time.set(now + RECORD_TIME_AFTER_BURST_MILLIS); // reuse for report record time
                } else { // restart counting calls
                    reset();
                }
            }

        } else if (_burstDetected) { // record remote call trace to report

            final long now = System.currentTimeMillis();
            if (now <= _time.get()) { // record this call

                // ignore event polling and session refresh calls
                if ("EventManager".equals(managerName) && "getNextEvents".equals(methodName)
                        || "SessionManager".equals(managerName) && "refreshSession".equals(methodName))
                    return;

                synchronized (this) {
                    // Checked before appending, so the report can exceed the limit by one trace
                    // before it is marked truncated. A null report was already written by another thread.
                    if (_report != null && _report.length() < MAX_REPORT_LEN) { // don't flood the heap with remote call traces
                        final Thread currentThread = Thread.currentThread();
                        final StackTraceElement[] trace = currentThread.getStackTrace();

                        _report.append('"').append(managerName).append('.').append(methodName).append("\" ").append(duration).append(" ms");
                        _report.append(" - [").append(currentThread.getName()).append('@').append(Long.toHexString(currentThread.getId())).append("]");

                        // skip the first 5 entries of the trace
                        final int len = Math.min(trace.length, 105); // record max 100 entries
                        for (int i = 5; i < len; i++) {
                            _report.append("\n\tat ").append(trace[i]);
                        }
                        _report.append('\n');

                        if (_report.length() > MAX_REPORT_LEN) {
                            _report.append("[report truncated]");
                        }
                    }
                }

            } else { // record time exhausted - write report and reset

                // The first call after recording ends writes the report; with no further calls,
                // nothing is logged.
                final String report;
                synchronized (this) {
                    if (_report == null) // report already written by another thread
                        return;
                    report = _report.toString();
                    _report = null;
                }

                // only log the report if at least one call trace was recorded after the header line
                if (report.indexOf('\n', report.indexOf('\n') + 1) != -1) {
                    Logging.logWarning(report, RemoteCallBurstDetector.class);
                }

                reset();
            }
        }
    }
}
