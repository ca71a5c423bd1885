/*
 * Adapts the script task to the scheduler's factory contract. It pairs ScriptTask with
 * ScriptTaskDTO, creates default DTOs and tasks bound to a schedule entry, and loads the executor
 * and the editing dialog factory by class name when asked. It has no project restriction: all
 * three execution checks return true, so a script task can be defined with or without a project.
 * createTaskExecutor turns any loading failure into an IllegalStateException, while
 * createEditorFactory logs failures and returns null.
 */
package de.galbevo.firstspirit.server.scheduler.script;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ScriptTaskImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ScriptTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ScriptTaskFactoryImpl implements ScheduleTaskFactory<ScriptTaskDTO, ScriptTask> {
    /**
     * Default name for every DTO from createDto.
     */
    private static final String SCHEDULE_TASK_NAME = "script";
    private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.ScriptTaskExecutor";

    @Override
    public Class<ScriptTask> getApiType() {
        return ScriptTask.class;
    }

    @Override
    public Class<ScriptTaskDTO> getDtoType() {
        return ScriptTaskDTO.class;
    }

    @Override
    public String getDisplayName() {
        // ResourceBundle.getString throws MissingResourceException if this key is absent from the
        // bundle LookUp returns.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteScript");
    }

    @Override
    public String getDescription() {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteScript_Description");
    }

    @Override
    public boolean mayExecuteWithoutProject() {
        return true;
    }

    @Override
    public boolean mayExecuteWithProject() {
        return true;
    }

    @Override
    public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
        // Ignores the context entirely, consistent with both flags above being true.
        return true;
    }

    @Override
    public ScriptTaskDTO createDto() {
        return new ScriptTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ScriptTask createTask(ScheduleEntry scheduleEntry, final ScriptTaskDTO scriptTaskDTO) {
        // The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation fails with
        // ClassCastException.
        return new ScriptTaskImpl((ScheduleEntryImpl) scheduleEntry, scriptTaskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task) {
        // instanceof also makes a null argument yield false.
        return task instanceof ScriptTask;
    }

    @Override
    public boolean isFactoryFor(final ScheduleTaskDTO dto) {
        return dto instanceof ScriptTaskDTO;
    }

    @Override
    public TaskExecutor createTaskExecutor() {
        try {
            // The executor is found by name when this runs, and each call makes a new instance
            // through the no-arg constructor. Any Exception from lookup, construction or the cast
            // becomes an IllegalStateException that keeps the cause.
            return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
        } catch (final Exception e) {
            throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
        }
    }

    @Override
    public <E> E createEditorFactory(final Class<E> type, final ScriptTask task) {
        // Only an exact match on ScheduleTaskDialogFactory is served; every other requested type
        // returns null.
        if (type == ScheduleTaskDialogFactory.class) {
            try {
                // Binary name of a nested class, loaded reflectively so this class needs no
                // compile-time reference to the dialog code.
                final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ScriptTaskDialog$ScriptTaskDialogFactory");
                // Needs a public constructor taking a ScriptTask, and the given task is handed to
                // it unchanged.
                final Object value = concreteType.getConstructor(ScriptTask.class).newInstance(task);
                return type.cast(value);
            } catch (InvocationTargetException e) {
                Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, ScriptTaskFactoryImpl.class);
            } catch (ClassNotFoundException e) {
                Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - Class not found (ScriptTaskDialogFactory) - " + e, e, ScriptTaskFactoryImpl.class);
            } catch (Exception e) {
                Logging.logError("ScriptTaskFactoryImpl.createEditorFactory() - " + e, e, ScriptTaskFactoryImpl.class);
            }
        }
        // Callers get null both for unsupported types and after any failure logged above.
        return null;
    }

    @Override
    public Icon getIcon() {
        return UiBridge.getIcon("task/runScript");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker) {
        return true;
    }
}
