/*
 * Supplies the scheduler with everything needed for the server update task type: API and DTO
 * types, display texts, an icon, DTO and task creation, and type checks for tasks and DTOs. The
 * executor and the editor dialog factory are loaded by class name through ScheduleUtil. The task
 * may run only in a context with no project, and it always counts as licensed.
 */
package de.galbevo.firstspirit.server.scheduler.update;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.access.schedule.ServerUpdateTask;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.admin.ServerUpdateTaskImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDialogFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.ServerUpdateTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.Icon;

/**
 * The factory for {@link ServerUpdateTask} objects.
 */
public class ServerUpdateTaskFactory implements ScheduleTaskFactory<ServerUpdateTaskDTO, ServerUpdateTask> {

    /**
     * Default name given to every DTO made by createDto.
     */
    private static final String SCHEDULE_TASK_NAME = "Server update";

    /**
     * The executor is named by string and created reflectively in createTaskExecutor.
     */
    private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.update.ServerUpdateTaskExecutor";

    @Override
    public Class<ServerUpdateTask> getApiType() {
        return ServerUpdateTask.class;
    }

    public Class<ServerUpdateTaskDTO> getDtoType() {
        return ServerUpdateTaskDTO.class;
    }

    @Override
    public String getDisplayName() {
        // The text comes from the ResourceBundle found through LookUp; getString throws
        // MissingResourceException if the key is absent.
        return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ServerUpdateTaskDialog_Title");
    }

    @Override
    public String getDescription() {
        return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.ServerUpdateTaskDialog_Description");
    }

    public boolean mayExecuteWithoutProject() {
        // server update is good to execute even without project
        return true;
    }

    public boolean mayExecuteWithProject() {
        return false;
    }

    @Override
    public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context) {
        // Allowed only without a project, in line with mayExecuteWithoutProject returning true and
        // mayExecuteWithProject returning false.
        return !context.hasProject();
    }

    @Override
    public ServerUpdateTaskDTO createDto() {
        return new ServerUpdateTaskDTO(SCHEDULE_TASK_NAME);
    }

    @Override
    public ServerUpdateTask createTask(final ScheduleEntry scheduleEntry, final ServerUpdateTaskDTO serverUpdateTaskDTO) {
        // The cast requires the entry to be a ScheduleEntryImpl; any other ScheduleEntry fails
        // with ClassCastException.
        return new ServerUpdateTaskImpl((ScheduleEntryImpl) scheduleEntry, serverUpdateTaskDTO);
    }

    @Override
    public boolean isFactoryFor(final ScheduleTask task) {
        return task instanceof ServerUpdateTask;
    }

    public boolean isFactoryFor(final ScheduleTaskDTO dto) {
        return dto instanceof ServerUpdateTaskDTO;
    }

    public TaskExecutor createTaskExecutor() {
        try {
            // newInstance needs an accessible no-argument constructor. Any failure, such as a
            // missing class or a failed cast, reaches callers as an IllegalStateException that
            // names the class.
            return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
        } catch (final Exception e) {
            // todo: throw correct exception
            throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
        }
    }

    @Override
    public <E> E createEditorFactory(final Class<E> type, final ServerUpdateTask task) {
        // Only ScheduleTaskDialogFactory is supported; any other requested type gets null.
        if (type == ScheduleTaskDialogFactory.class) {
            try {
                // The nested factory class is looked up by its binary name with "$" and must have
                // a public constructor taking a ServerUpdateTask.
                final Class<?> concreteType = ScheduleUtil.classForName("de.galbevo.firstspirit.admin.gui.schedule.ServerUpdateDialog$ServerUpdateDialogFactory");
                final Object value = concreteType.getConstructor(ServerUpdateTask.class).newInstance(task);
                return type.cast(value);
            } catch (final InvocationTargetException e) {
                // Each failure is logged with its cause, and the method then falls through to
                // return null, so callers must handle a missing editor.
                Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - " + e.getTargetException(), e, ServerUpdateTaskFactory.class);
            } catch (final ClassNotFoundException e) {
                Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - Class not found (ServerUpdateTaskFactory) - " + e, e, ServerUpdateTaskFactory.class);
            } catch (final Exception e) {
                Logging.logError("ServerUpdateTaskFactory.createEditorFactory() - " + e, e, ServerUpdateTaskFactory.class);
            }
        }
        return null;
    }

    @Override
    public Icon getIcon() {
        return UiBridge.getIcon("task/refresh");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker broker) {
        // server update is always licensed
        return true;
    }
}
