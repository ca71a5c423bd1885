/*
 * Registers the enterprise project backup as a schedule task type. It reports the
 * ProjectBackupTask2 API and DTO types, a localized name, a description and an icon, and builds
 * DTOs, ProjectBackupTask2Impl tasks and ProjectBackupTask2Executor instances. The task is bound
 * to a project: mayExecuteWithoutProject is false and mayExecuteInContext requires
 * context.hasProject(). Availability also depends on a licence flag read through the
 * SpecialistsBroker from the ExportManager. The client editor factory is created by reflection
 * from a class name, and any failure is logged and returned as null.
 */
package de.galbevo.firstspirit.server.scheduler.project;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ProjectBackupTask2;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.ProjectBackupTask2Impl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.ManagerBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.manager.ExportManager;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ProjectBackupTask2DTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.server.scheduler.backup.ProjectBackupTask2Executor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class ProjectBackupTask2FactoryImpl implements ScheduleTaskFactory<ProjectBackupTask2DTO, ProjectBackupTask2>
{
    /**
     * Put into each DTO by createDto. The visible label comes from the resource bundle key in
     * getDisplayName instead.
     */
    private static final String SCHEDULE_TASK_NAME = "Enterprise Project Backup";

    // === ScheduleTaskFactory implementation ===

    @Override
    public Class<ProjectBackupTask2> getApiType()
    {
        return ProjectBackupTask2.class;
    }

    public Class<ProjectBackupTask2DTO> getDtoType()
    {
        return ProjectBackupTask2DTO.class;
    }

    @Override
    public String getDisplayName()
    {
        // Looks up the registered bundle on each call. A missing key makes
        // ResourceBundle.getString throw MissingResourceException.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteEnterpriseBackup");
    }

    @Override
    public String getDescription()
    {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_ExecuteEnterpriseBackup_Description");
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
        // Calls hasProject on the context, so a null context throws NullPointerException. With no
        // project the answer is false, which agrees with mayExecuteWithoutProject.
        return context.hasProject();
    }

    @Override
    public ProjectBackupTask2DTO createDto()
    {
        return new ProjectBackupTask2DTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ProjectBackupTask2 createTask(final ScheduleEntry scheduleEntry, final ProjectBackupTask2DTO task2DTO)
    {
        // The entry must be a ScheduleEntryImpl; any other implementation throws
        // ClassCastException. The DTO goes to ProjectBackupTask2Impl unchanged.
        return new ProjectBackupTask2Impl((ScheduleEntryImpl) scheduleEntry, task2DTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task)
    {
        return task instanceof ProjectBackupTask2;
    }

    public boolean isFactoryFor(final ScheduleTaskDTO dto)
    {
        // Matches ProjectBackupTask2DTO and its subclasses only. A null dto yields false.
        return dto instanceof ProjectBackupTask2DTO;
    }

    // === Server-related methods ===

    public TaskExecutor createTaskExecutor()
    {
        return new ProjectBackupTask2Executor();
    }

    // === Client-related methods ===

    @Override
    @SuppressWarnings("unchecked")
    public <E> E createEditorFactory(final Class<E> type, final ProjectBackupTask2 task)
    {
        // Only an exact match on ScheduleTaskDialogFactory.class creates an editor. Any other type
        // skips the block and gets null.
        if (type == ScheduleTaskDialogFactory.class)
        {
            try
            {
                final Class<?> taskDialogClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ProjectBackupTask2Dialog$ProjectBackupTask2DialogFactory");
                // Needs a public constructor taking exactly one ProjectBackupTask2. If it is
                // absent, NoSuchMethodException is handled by the generic catch. Exceptions thrown
                // inside the constructor come wrapped in InvocationTargetException.
                final Object factory = taskDialogClass.getConstructor(ProjectBackupTask2.class).newInstance(task);
                return type.cast(factory);
            }
            catch (final InvocationTargetException e)
            {
                // Logs the wrapped cause so the message shows what the dialog factory constructor
                // threw.
                Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - " + e.getTargetException(), e, ProjectBackupTask2FactoryImpl.class);
                return null;
            }
            catch (final ClassNotFoundException e)
            {
                Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - Class not found (ProjectBackupTask2DialogFactory) - " + e, e, ProjectBackupTask2FactoryImpl.class);
                return null;
            }
            catch (final Exception e)
            {
                // Also covers a ClassCastException from type.cast and other reflective failures.
                // Each path logs and returns null instead of rethrowing.
                Logging.logError("ProjectBackupTask2FactoryImpl.createEditorFactory() - " + e, e, ProjectBackupTask2FactoryImpl.class);
                return null;
            }
        }

        return null;
    }

    @Override
    public Icon getIcon()
    {
        return UiBridge.getIcon("task/backupProjectData");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker)
    {
        // Resolves the ManagerBroker through the broker, then the ExportManager, and returns its
        // enterprise-backup licence flag. This class keeps no copy, so each call asks again. A
        // null broker throws NullPointerException.
        return specialistsBroker.requireSpecialist(ManagerBroker.TYPE).
                getManager(ExportManager.class).isEnterpriseBackupLicensed();
    }
}
