/*
 * Links the MaintenanceModeTask API type to its DTO, executor and editor dialog for the scheduler.
 * Tasks are offered only where no project is in context. The executor and the dialog factory are
 * loaded by class name at call time through ScheduleUtil. The display texts come from a resource
 * bundle looked up on each call.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.MaintenanceModeTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.MaintenanceModeTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * Factory for maintenance mode tasks.
 */
public class MaintenanceModeTaskFactory implements ScheduleTaskFactory<MaintenanceModeTaskDTO, MaintenanceModeTask> {

    /**
     * Default name given to each new DTO from createDto.
     */
    private static final String SCHEDULE_TASK_NAME = "Maintenance mode";
    /**
     * Same string the DTO returns from getExecutorClassName.
     */
    private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskExecutor";


    @Override
    public Class<MaintenanceModeTask> getApiType() {
        return MaintenanceModeTask.class;
    }


    public Class<MaintenanceModeTaskDTO> getDtoType() {
        return MaintenanceModeTaskDTO.class;
    }


    @Override
    public String getDisplayName() {
        final ResourceBundle resourceBundle = LookUp.getNotNull(ResourceBundle.class);
        // ResourceBundle.getString throws MissingResourceException when the key is absent.
        return resourceBundle.getString("fs-resource.fs.admin.gui.schedule.MaintenanceModeTaskDialog_Title");
    }


    @Override
    public String getDescription() {
        final ResourceBundle resourceBundle = LookUp.getNotNull(ResourceBundle.class);
        return resourceBundle.getString("fs-resource.fs.admin.gui.schedule.MaintenanceModeTaskDialog_Description");
    }


    public boolean mayExecuteWithoutProject() {
        return true;
    }


    public boolean mayExecuteWithProject() {
        return false;
    }


    @Override
    public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
        // Decides from the context alone: a context with a project is refused, in line with
        // mayExecuteWithProject returning false.
        return !context.hasProject();
    }


    @Override
    public MaintenanceModeTaskDTO createDto() {
        // Each DTO starts with the defaults set by the named DTO constructor.
        return new MaintenanceModeTaskDTO(SCHEDULE_TASK_NAME);
    }


    @Override
    public MaintenanceModeTask createTask(ScheduleEntry scheduleEntry, MaintenanceModeTaskDTO dto) {
        // The entry must be a ScheduleEntryImpl; any other implementation fails with
        // ClassCastException.
        return new MaintenanceModeTaskImpl((ScheduleEntryImpl) scheduleEntry, dto);
    }


    @Override
    public boolean isFactoryFor(ScheduleTask task) {
        return task instanceof MaintenanceModeTask;
    }


    public boolean isFactoryFor(ScheduleTaskDTO dto) {
        // DTO counterpart of the task check above; DTO subclasses also match.
        return dto instanceof MaintenanceModeTaskDTO;
    }


    public TaskExecutor createTaskExecutor() {
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure,
            // including a class that is not a TaskExecutor, becomes an IllegalStateException
            // naming the class.
            final Class<?> executorClass = ScheduleUtil.classForName(EXECUTOR_CLASS_NAME);
            return (TaskExecutor) executorClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
        }
    }


    @Override
    public <E> E createEditorFactory(Class<E> type, MaintenanceModeTask task) {
        // Only ScheduleTaskDialogFactory is supported; any other requested type yields null.
        if (type == ScheduleTaskDialogFactory.class) {
            try {
                // The nested class is named by its binary name with $ and built through its
                // constructor taking the task.
                final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.MaintenanceModeDialog$MaintenanceModeDialogFactory");
                Object value = concreteType.getConstructor(MaintenanceModeTask.class).newInstance(task);
                return type.cast(value);
            } catch (InvocationTargetException e) {
                Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - " + e.getTargetException(), e, MaintenanceModeTaskFactory.class);
                return null;
            } catch (ClassNotFoundException e) {
                Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - Class not found (MaintenanceModeTaskFactory) - " + e, e, MaintenanceModeTaskFactory.class);
                return null;
            } catch (Exception e) {
                Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - " + e, e, MaintenanceModeTaskFactory.class);
                return null;
            }
        }
        return null;
    }


    @Override
    public Icon getIcon() {
        return UiBridge.getIcon("task/maintenance");
    }


    @Override
    public boolean isLicensed(final SpecialistsBroker broker) {
        // Always licensed, whatever the broker.
        return true;
    }
}
