/*
 * Watches manager calls for bursts. When the 25th call since the last reset arrives within 250 ms
 * of that reset, it records a stack trace for each further call over the next 250 ms. It then logs
 * the collected report as one warning. _time holds both the detection deadline and the recording
 * deadline, and _callCount restarts at each reset; the shared report is built and handed off under
 * a lock on the detector.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;

import java.util.concurrent.atomic.AtomicLong;

final class RemoteCallBurstDetector implements IoStatistic.TraceListener {
    private static final int CALL_THRESHOLD = 25;
    private static final int BURST_TIME_THRESHOLD_MILLIS = 250;
    private static final int RECORD_TIME_AFTER_BURST_MILLIS = 250;
    private static final int MAX_REPORT_LEN = 128 * 1024;

    /**
     * A deadline: the end of the detection window after reset, then the end of the recording
     * window once a burst is found.
     */
    private final AtomicLong _time = new AtomicLong();
    private final AtomicLong _callCount = new AtomicLong();
    private volatile boolean _burstDetected;
    private StringBuilder _report;

    RemoteCallBurstDetector() {
        reset();
    }

    private void reset() {
        _time.set(System.currentTimeMillis() + BURST_TIME_THRESHOLD_MILLIS);
        _burstDetected = false;
        _callCount.set(0);
    }

    @Override
    public void managerCalled(final String managerName, final String methodName, final Object[] args, final Object result, final long duration) {
        // incrementAndGet is atomic, so under concurrency exactly one thread sees the value 25 and
        // makes the decision.
        final long callCount = _callCount.incrementAndGet();
        if (callCount <= CALL_THRESHOLD) {
            final long time = _time.get();
            // Only the call that brings the count to exactly 25 decides: reset at t=1000 sets the
            // deadline to 1250; a 25th call at 1200 records until 1450, while one at 1300 resets,
            // with the new window ending at 1550.
            if (callCount == CALL_THRESHOLD) {
                final long now = System.currentTimeMillis();
                if (now <= time) {
                    _report = new StringBuilder(1024);
                    _report.append("remote call burst detected (more than " + CALL_THRESHOLD + " calls in " + BURST_TIME_THRESHOLD_MILLIS + " ms) - report contains remote call traces for the next " + RECORD_TIME_AFTER_BURST_MILLIS + " ms:\n");
                    _burstDetected = true;
                    _time.set(now + RECORD_TIME_AFTER_BURST_MILLIS);
                } else {
                    reset();
                }
            }
        } else if (_burstDetected) {
            final long now = System.currentTimeMillis();
            if (now <= _time.get()) {
                // Exact name matches here, unlike the suffix check in IoStatisticUtil.
                if (("EventManager".equals(managerName) && "getNextEvents".equals(methodName)) ||
                        ("SessionManager".equals(managerName) && "refreshSession".equals(methodName))) {
                    return;
                }

                // Threads share the report, so appends are locked on this detector. A null report
                // was already written by another thread.
                synchronized(this) {
                    if (_report != null && _report.length() < MAX_REPORT_LEN) {
                        final Thread currentThread = Thread.currentThread();
                        final StackTraceElement[] trace = currentThread.getStackTrace();
                        _report.append('"').append(managerName).append('.').append(methodName).
                                append("\" ").append(duration).append(" ms - [").append(currentThread.getName()).
                                append('@').append(Long.toHexString(currentThread.getId())).
                                append(']');
                        // Frames 5 through 104, so at most 100 stack lines per call.
                        for (int i = 5, len = Math.min(trace.length, 105); i < len; ++i) {
                            _report.append("\n\tat ").append(trace[i]);
                        }
                        _report.append('\n');
                        // The limit is checked before appending, so one entry can push past it;
                        // after that the length stays at or above the limit and later appends are
                        // skipped.
                        if (_report.length() > MAX_REPORT_LEN) {
                            _report.append("[report truncated]");
                        }
                    }
                }
            } else {
                final String report;
                synchronized(this) {
                    if (_report == null) { // report already written by another thread
                        return;
                    }
                    report = _report.toString();
                    _report = null;
                }
                // The header ends at the first newline and each entry adds another, so a second
                // newline means at least one call was recorded.
                if (report.indexOf('\n', report.indexOf('\n') + 1) != -1) { // report contains at least one remote call trace line
                    Logging.logWarning(report, RemoteCallBurstDetector.class);
                }
                // Only the thread that took the report resets; the call that crossed the deadline
                // is not itself recorded.
                reset();
            }
        }
    }
}
