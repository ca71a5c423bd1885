/*
 * Gives a running schedule task typed agents over its ScheduleContext: settings backed by context
 * variables, job data (start time, output folder, properties, abort), generation helpers, the raw
 * context, and controls for the other tasks in the same run. Logging and environment checks pass
 * straight to the context. The delegate broker is picked once at construction: a user-service
 * broker if one can be built, otherwise the context itself. Each specialist request creates a new
 * agent. The task-controls agent reads the current task index and the task results of the first
 * running execution, and splits those results into the tasks before and the tasks after the
 * current one.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.schedule.DeltaGeneration;
import de.galbevo.firstspirit.access.schedule.DeploymentUtil;
import de.galbevo.firstspirit.access.schedule.GeneratedFilesIterable;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleEntryControl;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.TaskResult;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.io.FileFileSystem;
import de.galbevo.firstspirit.io.FileHandle;
import de.galbevo.firstspirit.scheduling.agency.GenerationAgent;
import de.galbevo.firstspirit.scheduling.agency.JobAgent;
import de.galbevo.firstspirit.scheduling.agency.ScheduleTaskControlsAgent;
import de.galbevo.firstspirit.scheduling.agency.SettingsAgent;
import de.galbevo.firstspirit.scheduling.aspects.ScheduleTaskAspectType;
import de.galbevo.firstspirit.scheduling.aspects.WhiteBoxing;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ScheduleTaskExecutionContextImpl extends DelegatingSpecialistBroker
        implements ScheduleTaskExecutionContext {

    private final ScheduleTask _task;
    private final ScheduleContext _context;

    public ScheduleTaskExecutionContextImpl(final ScheduleTask task, final ScheduleContext context) {
        // The helper must be static because instance methods cannot be called before the super
        // constructor has run.
        super(resolveDelegateBroker(context), true);
        _task = task;
        _context = context;
    }

    /**
     * Only IllegalStateException leads to the fallback; any other exception from the lookup
     * propagates out of the constructor.
     */
    private static SpecialistsBroker resolveDelegateBroker(final ScheduleContext context) {
        try {
            // prefer a broker delegating to the user service of the schedule context
            return UserServiceDelegatingSpecialistsBroker.from(context.getUserService());
        } catch (IllegalStateException e) {
            // no such broker available, use the schedule context itself
            return context;
        }
    }

    @Override
    public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
        // Each match returns a fresh agent, so state such as JobAgentImpl's cached folder lasts
        // only as long as that agent instance; unmatched types get null.
        if (LegacySchedulingAgent.TYPE.equals(type)) {
            return type.cast(new LegacySchedulingAgentImpl());
        }
        if (JobAgent.TYPE.equals(type)) {
            return type.cast(new JobAgentImpl());
        }
        if (SettingsAgent.TYPE.equals(type)) {
            return type.cast(new SettingsAgentImpl());
        }
        if (GenerationAgent.TYPE.equals(type)) {
            return type.cast(new GenerationAgentImpl());
        }
        if (ScheduleTaskControlsAgent.TYPE.equals(type)) {
            return type.cast(new ScheduleTaskControlsAgentImpl());
        }
        return null;
    }

    @Override
    public void logDebug(final String message) {
        // All log levels forward unchanged to the schedule context.
        _context.logDebug(message);
    }

    @Override
    public void logInfo(final String message) {
        _context.logInfo(message);
    }

    @Override
    public void logWarning(final String message) {
        _context.logWarning(message);
    }

    @Override
    public void logError(final String message) {
        _context.logError(message);
    }

    @Override
    public void logError(final String message, final Throwable e) {
        _context.logError(message, e);
    }

    @Override
    public boolean is(final BaseContext.Env env) {
        return _context.is(env);
    }

    private class SettingsAgentImpl implements SettingsAgent {

        @Override
        public Serializable load(final String name) throws NoSuchSettingException {
            // Checking the name first makes an unknown setting raise NoSuchSettingException; a
            // stored value that is not Serializable makes the cast below throw ClassCastException.
            if (!_context.getVariableNames().contains(name)) {
                throw new NoSuchSettingException(name);
            }
            return (Serializable) _context.getVariable(name);
        }

        @Override
        public void store(final String name, final Serializable value) {
            _context.setVariable(name, value);
        }

        @Override
        public void remove(final String name) {
            _context.removeVariable(name);
        }
    }

    private class JobAgentImpl implements JobAgent {

        /**
         * Built lazily by getFolder and then reused for the life of this agent.
         */
        private FileHandle _folder;

        @Override
        public Date getStartingTime() {
            return _context.getStartTime();
        }

        @Override
        public FileHandle getFolder() throws IOException {
            // When the path is null, the IOException leaves _folder unset, so a later call tries
            // again.
            if (_folder == null) {
                final String path = _context.getPath();
                if (path == null) {
                    throw new IOException("There is no folder defined.");
                }
                final FileFileSystem fileSystem = new FileFileSystem(path);
                // The handle is the root of a file system rooted at the context's path.
                _folder = fileSystem.obtain("/");
            }
            return _folder;
        }

        @Override
        public String getFolderPath() {
            return _context.getPath();
        }

        @Override
        public Object getVariable(final String key) {
            // Job variables are backed by the context's properties, not by the variables that
            // SettingsAgent uses.
            return _context.getProperty(key);
        }

        @Override
        public void setVariable(final String key, final Object value) {
            _context.setProperty(key, value);
        }

        @Override
        public void abort() {
            // stops the first running execution of the task's schedule entry
            ScheduleEntryControl control = _task.getScheduleEntry().getRunningEntries().get(0);
            // If the entry has no running execution, get(0) throws IndexOutOfBoundsException
            // before anything is stopped.
            control.stopExecution();
        }
    }

    private class GenerationAgentImpl implements GenerationAgent {

        @Override
        public DeltaGeneration createDeltaGeneration() {
            return DeploymentUtil.createDeltaGeneration(_context);
        }

        @Override
        public Iterable<String> getGeneratedFiles() {
            // A new iterable over the context is returned on each call.
            return new GeneratedFilesIterable(_context);
        }
    }

    private class LegacySchedulingAgentImpl implements LegacySchedulingAgent {

        @Override
        public ScheduleContext getOriginalContext() {
            // Returns the wrapped instance itself, so changes made through it act on the same
            // context this wrapper uses.
            return _context;
        }
    }

    private class ScheduleTaskControlsAgentImpl implements ScheduleTaskControlsAgent {

        @Override
        public Iterable<ScheduleTaskControl> getControlsOfPrecedentTasks() {
            // True selects the tasks before the current one; false selects the tasks after it.
            return new TaskIterable(true);
        }

        @Override
        public Iterable<ScheduleTaskControl> getControlsOfSubsequentTasks() {
            return new TaskIterable(false);
        }
    }

    private class TaskIterable implements Iterable<ScheduleTaskControl> {
        private final boolean _precedent;

        TaskIterable(final boolean precedent) {
            _precedent = precedent;
        }

        @Override
        public Iterator<ScheduleTaskControl> iterator() {
            // The index and the results are read on each iterator() call. With index 2 and 5
            // results, precedent gives the range 0 to 2 (tasks 0 and 1), and subsequent gives 3 to
            // 5 (tasks 3 and 4). The current task is in neither range.
            final int index = _context.getTaskIndex();
            final int begin = _precedent ? 0 : index + 1;
            // Results come from the first running execution of the task's schedule entry; with
            // none running, get(0) throws IndexOutOfBoundsException.
            final List<TaskResult> taskResults = _task.getScheduleEntry().getRunningEntries()
                    .get(0).getState().getTaskResults();
            final int end = _precedent ? index : taskResults.size();
            return new TasksIterator(taskResults, begin, end);
        }
    }

    private static class TasksIterator implements Iterator<ScheduleTaskControl> {
        private final List<TaskResult> _taskResults;
        private final int _end;
        /**
         * Next index to return, within the half-open range from begin up to _end.
         */
        private int _position;

        TasksIterator(final List<TaskResult> taskResults, final int begin, final int end) {
            _taskResults = taskResults;
            _position = begin;
            _end = end;
        }

        @Override
        public boolean hasNext() {
            return _position < _end;
        }

        @Override
        public ScheduleTaskControl next() {
            if (_position >= _end) {
                throw new NoSuchElementException();
            }
            final TaskResult taskResult = _taskResults.get(_position);
            // The control's index is its position in the full results list, not its offset within
            // this range.
            final ScheduleTaskControlImpl control = new ScheduleTaskControlImpl(_position, taskResult);
            ++_position;
            return control;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    private static class ScheduleTaskControlImpl implements ScheduleTaskControl {

        private final int _index;
        private final TaskResult _taskResult;
        /**
         * Created on the first WhiteBoxing request and reused, so repeated requests on this
         * control return the same instance.
         */
        private WhiteBoxing _whiteBoxing;

        ScheduleTaskControlImpl(final int index, final TaskResult taskResult) {
            _index = index;
            _taskResult = taskResult;
        }

        @Override
        public <A> A getAspect(final ScheduleTaskAspectType<A> type) {
            // WhiteBoxing is answered by the control itself, whatever the task's type.
            if (WhiteBoxing.TYPE.equals(type)) {
                // using the resolved aspect for a virtual WhiteBoxing instance
                return type.cast(getWhiteBoxing());
            }
            // delegate to the task if it supports runtime aspects
            final ScheduleTask task = _taskResult.getTask();
            // Any other aspect is available only when the task implements
            // ScheduleTaskRuntimeAspectable; the task then receives this run's TaskResult.
            // Otherwise the method returns null.
            if (task instanceof ScheduleTaskRuntimeAspectable) {
                return ((ScheduleTaskRuntimeAspectable) task).getAspect(type, _taskResult);
            }
            return null;
        }

        private WhiteBoxing getWhiteBoxing() {
            if (_whiteBoxing == null) {
                _whiteBoxing = new WhiteBoxing() {
                    @Override
                    public ScheduleTask getTask() {
                        // The task is read from the result on each call.
                        return _taskResult.getTask();
                    }
                };
            }
            return _whiteBoxing;
        }

        @Override
        public int getIndex() {
            return _index;
        }

        @Override
        public String getName() {
            // Name and description are read from the task each time they are requested.
            return _taskResult.getTask().getName();
        }

        @Override
        public String getDescription() {
            return _taskResult.getTask().getDescription();
        }

        @Override
        public boolean isFinished() {
            // Finished flag and state are read from the result on each call, so they reflect the
            // run at the moment of the call.
            return _taskResult.isFinished();
        }

        @Override
        public RunState getState() {
            return _taskResult.getState();
        }
    }
}
