/*
 * Exposes the tasks of one schedule entry as numbered definitions through a specialist broker,
 * which answers requests for a ScheduleTaskDefinitionsAgent itself. Each request builds a new
 * agent. The agent's iterable reads the entry's task list again on every iterator() call. Its
 * iterator pairs each task with that task's position in the list. The project passed to the
 * constructor is only checked for null here, which is what hasProject reports.
 */
package de.galbevo.firstspirit.scheduling;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.agency.ScheduleTaskDefinitionsAgent;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ScheduleTaskDefinitionContextImpl extends DelegatingSpecialistBroker
        implements ScheduleTaskDefinitionContext {

    private final ScheduleEntry _entry;
    /**
     * May be null; hasProject reports whether it was supplied.
     */
    private final Project _project;

    public ScheduleTaskDefinitionContextImpl(final SpecialistsBroker delegate, final ScheduleEntry entry,
                                             Project project) {
        super(delegate, true);
        _entry = entry;
        _project = project;
    }

    @Override
    public boolean hasProject() {
        return _project != null;
    }

    @Override
    public <S> S requestLocalSpecialist(final SpecialistType<S> type) {
        // A new agent is built for each matching request; any other type gets null from this
        // method.
        if (ScheduleTaskDefinitionsAgent.TYPE.equals(type)) {
            return type.cast(new ScheduleTaskDefinitionsAgentImpl());
        }
        return null;
    }

    private class ScheduleTaskDefinitionsAgentImpl implements ScheduleTaskDefinitionsAgent {
        @Override
        public Iterable<ScheduleTaskDefinition> getDefinedTasks() {
            return new TaskIterable();
        }
    }

    private class TaskIterable implements Iterable<ScheduleTaskDefinition> {

        @Override
        public Iterator<ScheduleTaskDefinition> iterator() {
            // The task list is fetched on each iterator() call, so every iteration sees the
            // entry's tasks as they are at that moment, and the iterators are independent of each
            // other.
            return new TaskIterator(_entry.getTasks());
        }
    }

    private static class TaskIterator implements Iterator<ScheduleTaskDefinition> {

        private final List<ScheduleTask> _tasks;
        /**
         * Index of the next task to return; it runs from 0 up to the list size.
         */
        private int _position;

        TaskIterator(final List<ScheduleTask> tasks) {
            _tasks = tasks;
            _position = 0;
        }

        @Override
        public boolean hasNext() {
            // The size is read on every call, not fixed when the iterator is created.
            return _position < _tasks.size();
        }

        @Override
        public ScheduleTaskDefinition next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            final ScheduleTask task = _tasks.get(_position);
            // The index is the position before the increment, so the first task gets 0 and the
            // third gets 2.
            final ScheduleTaskDefinition definition = new ScheduleTaskDefinitionImpl(_position, task);
            ++_position;
            return definition;
        }

        @Override
        public void remove() {
            // Iteration is read-only; tasks cannot be removed through it.
            throw new UnsupportedOperationException();
        }
    }

    private static class ScheduleTaskDefinitionImpl implements ScheduleTaskDefinition {

        private final int _index;
        private final ScheduleTask _task;

        ScheduleTaskDefinitionImpl(final int index, final ScheduleTask task) {
            _task = task;
            _index = index;
        }

        @Override
        public int getIndex() {
            return _index;
        }

        @Override
        public String getName() {
            // The name is read from the task on each call rather than stored when the definition
            // is built.
            return _task.getName();
        }
    }
}
