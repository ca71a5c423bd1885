/*
 * Registers the plain project backup as a schedule task type. It reports the ProjectBackupTask API
 * and DTO types, a localized name, a description and an icon, and builds DTOs,
 * ProjectBackupTaskImpl tasks and ProjectBackupTaskExecutor instances. The task is bound to a
 * project: it is refused without one, and mayExecuteInContext depends on context.hasProject().
 * isLicensed returns true without consulting the broker. The client editor factory is created by
 * reflection from a class name, and any failure yields a logged error and null.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectBackupTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ProjectBackupTaskFactoryImpl implements ScheduleTaskFactory<ProjectBackupTaskDTO, ProjectBackupTask>
{
    /**
     * Given to each DTO made by createDto. The shown label is read from the resource bundle
     * instead.
     */
    private static final String SCHEDULE_TASK_NAME = "project backup";

    // === ScheduleTaskFactory implementation ===

    @Override
    public Class<ProjectBackupTask> getApiType()
    {
        return ProjectBackupTask.class;
    }

    public Class<ProjectBackupTaskDTO> getDtoType()
    {
        return ProjectBackupTaskDTO.class;
    }

    @Override
    public String getDisplayName()
    {
        // Looks up the bundle on every call. A missing key throws MissingResourceException from
        // ResourceBundle.getString.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectBackup");
    }

    @Override
    public String getDescription()
    {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectBackup_Description");
    }

    public boolean mayExecuteWithoutProject()
    {
        return false;
    }

    public boolean mayExecuteWithProject()
    {
        return true;
    }

    @Override
    public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context)
    {
        // A context without a project gives false. A null context throws NullPointerException
        // here.
        return context.hasProject();
    }

    @Override
    public ProjectBackupTaskDTO createDto()
    {
        return new ProjectBackupTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ProjectBackupTask createTask(final ScheduleEntry scheduleEntry, final ProjectBackupTaskDTO taskDTO)
    {
        // The entry must be a ScheduleEntryImpl; any other implementation throws
        // ClassCastException. The DTO is handed to ProjectBackupTaskImpl unchanged.
        return new ProjectBackupTaskImpl((ScheduleEntryImpl) scheduleEntry, taskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task)
    {
        return task instanceof ProjectBackupTask;
    }

    public boolean isFactoryFor(final ScheduleTaskDTO dto)
    {
        // True for ProjectBackupTaskDTO and its subclasses only. A null dto gives false.
        return dto instanceof ProjectBackupTaskDTO;
    }

    // === Server-related methods ===

    public TaskExecutor createTaskExecutor()
    {
        return new ProjectBackupTaskExecutor();
    }

    // === Client-related methods ===

    @Override
    @SuppressWarnings("unchecked")
    public <E> E createEditorFactory(final Class<E> type, final ProjectBackupTask task)
    {
        // Only an exact match on ScheduleTaskDialogFactory.class creates an editor. Any other
        // requested type receives null.
        if (type == ScheduleTaskDialogFactory.class)
        {
            try
            {
                final Class<?> taskDialogClass = ScheduleUtil.classForName(
                        "de.galbevo.firstspirit.admin.gui.schedule.ProjectBackupTaskDialog$ProjectBackupTaskDialogFactory");
                // Needs a public constructor taking exactly one ProjectBackupTask. If it is
                // missing, NoSuchMethodException goes to the generic catch. If the constructor
                // throws, the exception arrives wrapped in InvocationTargetException.
                final Object factory = taskDialogClass.getConstructor(ProjectBackupTask.class).newInstance(task);
                return type.cast(factory);
            }
            catch (final InvocationTargetException e)
            {
                // Logs the unwrapped target exception so the message shows the constructor's real
                // failure.
                Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, ProjectBackupTaskFactoryImpl.class);
                return null;
            }
            catch (final ClassNotFoundException e)
            {
                Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - Class not found (ProjectBackupTaskDialogFactory) - " + e, e, ProjectBackupTaskFactoryImpl.class);
                return null;
            }
            catch (final Exception e)
            {
                // Also catches a ClassCastException from type.cast and other reflective errors.
                // All failures end in null and are not rethrown.
                Logging.logError("ProjectBackupTaskFactoryImpl.createEditorFactory() - " + e, e, ProjectBackupTaskFactoryImpl.class);
                return null;
            }
        }

        return null;
    }

    @Override
    public Icon getIcon()
    {
        return UiBridge.getIcon("task/backupProject");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker)
    {
        // The broker is never read, so even a null broker yields true.
        return true;
    }
}
