/*
 * Registers the reporting task with the scheduler. It maps ReportingTask to ReportingTaskDTO,
 * makes default DTOs and task objects, and loads both the executor and the dialog factory by class
 * name at run time. Unlike a project task, this one is allowed only where there is no project, and
 * the three execution flags encode that one rule. A caller that wants an editor asks
 * createEditorFactory for ScheduleTaskDialogFactory and receives either an instance built around
 * the given task, or null when that class cannot be loaded or constructed.
 */
package de.galbevo.firstspirit.server.scheduler.report;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ReportingTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ReportingTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ReportingTaskFactoryImpl implements ScheduleTaskFactory<ReportingTaskDTO, ReportingTask> {
    /**
     * Default name given to every DTO made by createDto.
     */
    private static final String SCHEDULE_TASK_NAME = "report analyzing compaction and transfer";
    /**
     * Held as a string so the executor class is looked up only when createTaskExecutor runs.
     */
    private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.ReportingTaskExecutor";

    @Override
    public Class<ReportingTask> getApiType() {
        return ReportingTask.class;
    }

    @Override
    public Class<ReportingTaskDTO> getDtoType() {
        return ReportingTaskDTO.class;
    }

    @Override public String getDisplayName() {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ReportingTaskDialog_Title");
    }

    @Override
    public String getDescription() {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ReportingTaskDialog_Description");
    }

    @Override
    public boolean mayExecuteWithoutProject() {
        return true;
    }

    @Override
    public boolean mayExecuteWithProject() {
        return false;
    }

    @Override
    public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
        // Inverse of the project check: a context with a project rejects this task, matching
        // mayExecuteWithProject returning false.
        return !context.hasProject();
    }

    @Override
    public ReportingTaskDTO createDto() {
        return new ReportingTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ReportingTask createTask(final ScheduleEntry scheduleEntry, final ReportingTaskDTO reportingTaskDTO) {
        // The entry must be a ScheduleEntryImpl, otherwise this cast throws ClassCastException.
        return new ReportingTaskImpl((ScheduleEntryImpl) scheduleEntry, reportingTaskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task) {
        return task instanceof ReportingTask;
    }

    @Override
    public boolean isFactoryFor(final ScheduleTaskDTO dto) {
        return dto instanceof ReportingTaskDTO;
    }

    @Override
    public TaskExecutor createTaskExecutor() {
        try {
            // Each call creates a new executor through the no-arg constructor. Any Exception
            // during loading, construction or the cast is rethrown as IllegalStateException naming
            // the class.
            return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
        } catch (final Exception e) {
            throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
        }
    }

    @Override
    public <E> E createEditorFactory(final Class<E> type, final ReportingTask task) {
        // Identity comparison: only a request for exactly ScheduleTaskDialogFactory is served, and
        // any other type, subtypes included, goes straight to the null return.
        if (type == ScheduleTaskDialogFactory.class) {
            try {
                // The dialog factory is a nested class, hence the $ in its binary name. Loading it
                // reflectively keeps this class free of a compile-time reference to the dialog
                // code.
                final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ReportingTaskDialog$ReportingTaskDialogFactory");
                // Requires a public constructor taking a ReportingTask; if it is missing, the
                // NoSuchMethodException lands in the generic catch below.
                final Object value = concreteType.getConstructor(ReportingTask.class).newInstance(task);
                return type.cast(value);
            } catch (InvocationTargetException e) {
                Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, ReportingTaskFactoryImpl.class);
            } catch (ClassNotFoundException e) {
                Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - Class not found (ReportingTaskDialogFactory) - " + e, e, ReportingTaskFactoryImpl.class);
            } catch (Exception e) {
                Logging.logError("ReportingTaskFactoryImpl.createEditorFactory() - " + e, e, ReportingTaskFactoryImpl.class);
            }
        }
        // Reached for an unsupported type or after any logged failure, so callers must handle
        // null.
        return null;
    }

    @Override
    public Icon getIcon() {
        return UiBridge.getIcon("task/package");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker) {
        return true;
    }

}
