/*
 * Computes the next run of a schedule that repeats every _interval milliseconds from a stored
 * time, and moves that stored time forward as runs pass.
 */
package de.galbevo.firstspirit.server.scheduler;

import java.util.Date;

/**
 * Execution schedule that repeats at a fixed interval.
 */
public class IntervalExecutionScheduleDTO extends ExecutionScheduleDTO {
    private static final long serialVersionUID = 0L;

    private Date _time;
    private long _interval;

    public void setNextExecutionTime(final Date value) {
        _time = value;
    }

    public long getInterval() {
        return _interval;
    }

    public void setInterval(final long value) {
        // A zero or negative interval is refused, because getNextExecutionTime would never leave
        // its loop.
        if (value <= 0) {
            throw new IllegalArgumentException();
        }

        _interval = value;
    }

    @Override
    public Date getNextExecutionTime() {
        // The unset interval 0 means there is no next run.
        if (_interval <= 0) {
            return null;
        }
        if (_time == null) {
            return null;
        }
        final long now = System.currentTimeMillis();
        long time = _time.getTime();
        if (time > now) {
            return _time;
        }
        // Steps whole intervals past now. For example, time 1000, interval 300 and now 1500 give
        // 1300, then 1600, and 1600 is stored and returned.
        while (time <= now) {
            time += _interval;
        }
        _time = new Date(time);
        return _time;
    }

    @Override
    public IntervalExecutionScheduleDTO clone() {
        final IntervalExecutionScheduleDTO result = (IntervalExecutionScheduleDTO) super.clone();
        // Copies the Date so advancing one schedule's time cannot touch the other's.
        result._time = (result._time != null) ? (Date) result._time.clone() : null;
        return result;
    }
}
