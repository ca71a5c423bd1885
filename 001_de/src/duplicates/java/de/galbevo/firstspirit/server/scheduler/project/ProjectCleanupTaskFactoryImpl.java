/*
 * Registers project cleanup as a schedule task type. It reports the ProjectCleanupTask API and DTO
 * types, a localized name, a description and an icon, and builds DTOs, ProjectCleanupTaskImpl
 * tasks and ProjectCleanupTaskExecutor instances. The task is bound to a project: it is disallowed
 * without one, and mayExecuteInContext checks context.hasProject(). isLicensed always returns
 * true. The client editor factory is created by reflection from a class name, and each failure
 * there is logged and mapped to null.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectCleanupTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ProjectCleanupTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ProjectCleanupTaskFactoryImpl implements ScheduleTaskFactory<ProjectCleanupTaskDTO, ProjectCleanupTask>
{
    /**
     * Put into each DTO returned by createDto. The label users see comes from the resource bundle
     * in getDisplayName.
     */
    private static final String SCHEDULE_TASK_NAME = "project cleanup";

    // === ScheduleTaskFactory implementation ===

    @Override
    public Class<ProjectCleanupTask> getApiType()
    {
        return ProjectCleanupTask.class;
    }

    public Class<ProjectCleanupTaskDTO> getDtoType()
    {
        return ProjectCleanupTaskDTO.class;
    }

    @Override
    public String getDisplayName()
    {
        // Fetches the registered bundle on each call. ResourceBundle.getString throws
        // MissingResourceException for an unknown key.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectCleanup");
    }

    @Override
    public String getDescription()
    {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteProjectCleanup_Description");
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
        // No project means false. A null context throws NullPointerException.
        return context.hasProject();
    }

    @Override
    public ProjectCleanupTaskDTO createDto()
    {
        return new ProjectCleanupTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ProjectCleanupTask createTask(final ScheduleEntry scheduleEntry, final ProjectCleanupTaskDTO deployTaskDTO)
    {
        // The entry must be a ScheduleEntryImpl; any other implementation throws
        // ClassCastException. deployTaskDTO is passed to ProjectCleanupTaskImpl unchanged.
        return new ProjectCleanupTaskImpl((ScheduleEntryImpl) scheduleEntry, deployTaskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task)
    {
        return task instanceof ProjectCleanupTask;
    }

    public boolean isFactoryFor(final ScheduleTaskDTO dto)
    {
        // Accepts ProjectCleanupTaskDTO and its subclasses only. A null dto gives false.
        return dto instanceof ProjectCleanupTaskDTO;
    }

    // === Server-related methods ===

    public TaskExecutor createTaskExecutor()
    {
        return new ProjectCleanupTaskExecutor();
    }

    // === Client-related methods ===

    @Override
    @SuppressWarnings("unchecked")
    public <E> E createEditorFactory(final Class<E> type, final ProjectCleanupTask task)
    {
        // Only an exact match on ScheduleTaskDialogFactory.class builds an editor. Any other
        // requested type returns null.
        if (type == ScheduleTaskDialogFactory.class)
        {
            try
            {
                final Class<?> taskDialogClass = ScheduleUtil.classForName(
                    "de.galbevo.firstspirit.admin.gui.schedule.ProjectCleanupTaskDialog$ProjectCleanupTaskDialogFactory");
                // Needs a public constructor taking exactly one ProjectCleanupTask. If it is
                // absent, NoSuchMethodException reaches the generic catch. Exceptions thrown by
                // the constructor are wrapped in InvocationTargetException.
                final Object factory = taskDialogClass.getConstructor(ProjectCleanupTask.class).newInstance(task);
                return type.cast(factory);
            }
            catch (final InvocationTargetException e)
            {
                // Logs the target exception so the message names the constructor's actual failure
                // rather than the wrapper.
                Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, ProjectCleanupTaskFactoryImpl.class);
                return null;
            }
            catch (final ClassNotFoundException e)
            {
                Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - Class not found (ProjectCleanupTaskDialogFactory) - " + e, e, ProjectCleanupTaskFactoryImpl.class);
                return null;
            }
            catch (final Exception e)
            {
                // Also catches a ClassCastException from type.cast and remaining reflective
                // errors. Each is logged and turned into null.
                Logging.logError("ProjectCleanupTaskFactoryImpl.createEditorFactory() - " + e, e, ProjectCleanupTaskFactoryImpl.class);
                return null;
            }
        }

        return null;
    }

    @Override
    public Icon getIcon()
    {
        return UiBridge.getIcon("task/archive");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker)
    {
        // The broker is not consulted, so even a null broker yields true.
        return true;
    }
}
