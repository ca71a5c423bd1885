/*
 * Wraps a schedule entry's task DTO and hands execution and validation to an executor supplied at
 * construction. Each execute or validate call builds a fresh control for the context's task index
 * and an execution context, then passes both to the executor together with a clone of the custom
 * data. Custom data is cloned on read and on write, so neither the executor nor other callers get
 * the instance held by the DTO. The inner control takes its name and description from the outer
 * task and its run status from the entry's first running entry.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ScheduleTaskImpl;
import de.galbevo.firstspirit.scheduling.aspects.ScheduleTaskAspectType;
import de.galbevo.firstspirit.scheduling.aspects.WhiteBoxing;

/**
 * <p>
 * A task executed by the scheduler. It can be configured in a dialog on the schedule
 * entry and gets an executable instance of the application to get executed when
 * the schedule entry it belongs to is run.
 *
 * @param <D>
 *           custom data type of this schedule task
 */
public class ConfigurableScheduleTask<D extends ScheduleTaskData> extends ScheduleTaskImpl<ConfigurableScheduleTaskDto<D>> {

    /**
     * Shared by execute and validate; the factory's isFactoryFor also compares its class.
     */
    private final ScheduleTaskExecutor<D> _executor;

    public ConfigurableScheduleTask(final ScheduleEntryImpl scheduleEntry, final ConfigurableScheduleTaskDto<D> dto,
                                    final ScheduleTaskExecutor<D> executor) {
        super(scheduleEntry, dto);
        _executor = executor;
    }

    public void execute(final ScheduleContext context) {
        // A new control and execution context are built on each call, and the executor receives
        // the result of getCustomData, a clone, not the DTO's own instance.
        final ScheduleTaskControl information = getControl(context);
        final ScheduleTaskExecutionContextImpl executionContext = new ScheduleTaskExecutionContextImpl(this, context);
        _executor.execute(information, getCustomData(), executionContext);
    }

    public void validate(final ScheduleContext context) {
        final ScheduleTaskControl control = getControl(context);
        final ScheduleTaskExecutionContextImpl executionContext = new ScheduleTaskExecutionContextImpl(this, context);
        _executor.validate(control, getCustomData(), executionContext);
    }

    ScheduleTaskExecutor<D> getExecutor() {
        return _executor;
    }

    private ScheduleTaskControl getControl(final ScheduleContext context) {
        return new ConfigurableScheduleTaskControl(context.getTaskIndex());
    }

    public D getCustomData() {
        final D customData = getDto().getCustomData();
        // Callers get the result of clone(), so edits to it reach the DTO only when passed back
        // through setCustomData; null stays null.
        return customData != null ? (D) customData.clone() : null;
    }

    public void setCustomData(D customData) {
        // Permission is checked before the comparison, so even a call that changes nothing needs
        // change rights.
        checkChangePermission();
        // Equal data leaves the DTO and the changed flag untouched; otherwise a clone is stored
        // and setChanged marks the task modified.
        if (!NullSafe.equal(customData, getDto().getCustomData())) {
            if (customData != null) {
                customData = (D) customData.clone();
            }
            getDto().setCustomData(customData);
            setChanged();
        }
    }

    private class ConfigurableScheduleTaskControl implements ScheduleTaskControl {

        private final int _index;
        /**
         * Created on the first WhiteBoxing request and reused for later requests on this control.
         */
        private WhiteBoxing _whiteBoxing;

        ConfigurableScheduleTaskControl(final int index) {
            _index = index;
        }

        @Override
        public <A> A getAspect(final ScheduleTaskAspectType<A> type) {
            // WhiteBoxing is the only aspect handled here; every other type yields null.
            if (WhiteBoxing.TYPE.equals(type)) {
                if (_whiteBoxing == null)
                    _whiteBoxing = new WhiteBoxing() {
                        @Override
                        public ScheduleTask getTask() {
                            return getTaskResult().getTask();
                        }
                    };
                return type.cast(_whiteBoxing);
            }
            return null;
        }

        @Override
        public int getIndex() {
            return _index;
        }

        @Override
        public String getName() {
            return ConfigurableScheduleTask.this.getName();
        }

        @Override
        public String getDescription() {
            return ConfigurableScheduleTask.this.getDescription();
        }

        @Override
        public boolean isFinished() {
            return getTaskResult().isFinished();
        }

        @Override
        public RunState getState() {
            return getTaskResult().getState();
        }

        private TaskResult getTaskResult() {
            // Reads the state of the entry's first running entry at this task's index, so
            // isFinished, getState and WhiteBoxing need the entry to be running and to hold a
            // result for that index.
            return getScheduleEntry().getRunningEntries().get(0).getState().getTaskResults().get(getIndex());
        }
    }
}
