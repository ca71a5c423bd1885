/*
 * Registers mail sending as a schedule task type by implementing ScheduleTaskFactory. It reports
 * the MailTask API and DTO types, gives a localized name, a description and an icon, and builds
 * new DTOs, MailTaskImpl tasks and MailTaskExecutor instances. Every availability check returns
 * true, so the task is allowed with or without a project, in any context, and without licence
 * gating. The client editor factory is created by reflection from a class name, and any failure
 * there is logged and turned into null.
 */
package de.galbevo.firstspirit.server.scheduler.mail;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.MailTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.MailTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.MailTaskDTO;
import de.galbevo.firstspirit.server.scheduler.MailTaskExecutor;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

public class MailTaskFactoryImpl implements ScheduleTaskFactory<MailTaskDTO, MailTask>
{
    /**
     * Stored in each DTO built by createDto. The label shown to users comes from the resource
     * bundle key in getDisplayName, not from this string.
     */
    private static final String SCHEDULE_TASK_NAME = "mail";

    // === ScheduleTaskFactory implementation ===

    @Override
    public Class<MailTask> getApiType()
    {
        return MailTask.class;
    }

    public Class<MailTaskDTO> getDtoType()
    {
        return MailTaskDTO.class;
    }

    @Override
    public String getDisplayName()
    {
        // Fetches the registered bundle on each call. ResourceBundle.getString throws
        // MissingResourceException if the key is absent.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_SendMail");
    }

    @Override
    public String getDescription()
    {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs.admin.gui.schedule.EditScheduleEntryDialog_SendMail_Description");
    }

    public boolean mayExecuteWithoutProject()
    {
        return true;
    }

    public boolean mayExecuteWithProject()
    {
        return true;
    }

    @Override
    public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context)
    {
        // The context is never read, so even a null context yields true. The project factories
        // instead call context.hasProject().
        return true;
    }

    @Override
    public MailTaskDTO createDto()
    {
        // Each call returns a new DTO, so callers never share one instance.
        return new MailTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public MailTask createTask(final ScheduleEntry scheduleEntry, final MailTaskDTO MailTaskDTO)
    {
        // The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation throws
        // ClassCastException here. The DTO is passed to MailTaskImpl unchanged.
        return new MailTaskImpl((ScheduleEntryImpl) scheduleEntry, MailTaskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task)
    {
        return task instanceof MailTask;
    }

    public boolean isFactoryFor(final ScheduleTaskDTO dto)
    {
        // A null dto fails instanceof and gives false. Widening the operand to Object leaves the
        // result unchanged.
        return (Object) dto instanceof MailTaskDTO;
    }

    // === Server-related methods ===

    public TaskExecutor createTaskExecutor()
    {
        return new MailTaskExecutor();
    }

    // === Client-related methods ===

    @Override
    @SuppressWarnings("unchecked")
    public <E> E createEditorFactory(final Class<E> type, final MailTask task)
    {
        // Only an exact match on ScheduleTaskDialogFactory.class builds an editor. Any other
        // requested type, for example Object.class, falls through to null.
        if (type == ScheduleTaskDialogFactory.class)
        {
            try
            {
                final Class<?> taskDialogClass = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.MailTaskDialog$MailTaskDialogFactory");
                // Needs a public constructor that takes exactly one MailTask. If there is none,
                // NoSuchMethodException lands in the generic catch below. An exception thrown
                // inside that constructor arrives wrapped in InvocationTargetException.
                final Object factory = taskDialogClass.getConstructor(MailTask.class).newInstance(task);
                return type.cast(factory);
            }
            catch (final InvocationTargetException e)
            {
                // Logs the constructor's own exception in the message instead of the reflective
                // wrapper, so the real cause is visible.
                Logging.logError("MailTaskFactoryImpl.createEditorFactory() - " + e.getTargetException(), e, MailTaskFactoryImpl.class);
                return null;
            }
            catch (final ClassNotFoundException e)
            {
                Logging.logError("MailTaskFactoryImpl.createEditorFactory() - Class not found (MailTaskDialogFactory) - " + e, e, MailTaskFactoryImpl.class);
                return null;
            }
            catch (final Exception e)
            {
                // Also catches a ClassCastException from type.cast and reflective access or
                // instantiation errors. No failure propagates to the caller.
                Logging.logError("MailTaskFactoryImpl.createEditorFactory() - " + e, e, MailTaskFactoryImpl.class);
                return null;
            }
        }
        return null;
    }

    @Override
    public Icon getIcon()
    {
        return UiBridge.getIcon("task/sendMail");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker)
    {
        // Mail task is always available.
        return true;
    }
}
