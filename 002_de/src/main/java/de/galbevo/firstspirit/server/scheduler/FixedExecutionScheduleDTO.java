/*
 * Schedule with one fixed execution time plus a manual flag. getNextExecutionTime returns that
 * time only while it is not earlier than now and the schedule is not manual, and null otherwise.
 */
package de.galbevo.firstspirit.server.scheduler;

import java.util.Date;

public class FixedExecutionScheduleDTO extends ExecutionScheduleDTO {

    private static final long serialVersionUID = 0l;


    private Date _executionTime;

    private boolean _manual;


    public void setNextExecutionTime(final Date date) {
        _executionTime = date;
    }

    @Override
    public Date getNextExecutionTime() {
        // no execution time set, already expired or manual schedule?
        if ((_executionTime == null) || (_executionTime.getTime() < System.currentTimeMillis()) || _manual) {
            return null;
        } else {
            return _executionTime;
        }
    }


    public boolean isManual() {
        return _manual;
    }
    public void setManual(boolean value) {
        _manual = value;
    }


    @Override
    public FixedExecutionScheduleDTO clone() {
        FixedExecutionScheduleDTO result = (FixedExecutionScheduleDTO) super.clone();
        if (_executionTime != null) {
            // Date is mutable, so the clone gets its own copy instead of sharing the original's
            // instance.
            result._executionTime = (Date) _executionTime.clone();
        }
        return result;
    }
}
