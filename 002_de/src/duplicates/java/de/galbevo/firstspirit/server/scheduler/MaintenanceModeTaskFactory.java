/*
 * Describes the maintenance-mode schedule task to the scheduler. It names the DTO and API types,
 * takes a localized title and description from the looked-up ResourceBundle, and builds DTOs, task
 * objects, executors and editor factories. The task may run only outside a project, and the
 * licence check always passes. The executor and dialog factory classes are loaded by name at
 * runtime through ScheduleUtil.classForName, so renaming or moving either class means changing the
 * strings here.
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
 * Implementation of a {@linkplain ScheduleTaskFactory} for {@link de.galbevo.firstspirit.admin.MaintenanceModeTaskImpl}.
 */
public class MaintenanceModeTaskFactory implements ScheduleTaskFactory<MaintenanceModeTaskDTO, MaintenanceModeTask> {
	/**
	 * Fixed name given to every DTO that createDto builds.
	 */
	private static final String SCHEDULE_TASK_NAME = "Maintenance mode";
	/**
	 * Must equal the fully qualified name of MaintenanceModeTaskExecutor, because
	 * createTaskExecutor loads the class by this string.
	 */
	private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.MaintenanceModeTaskExecutor";

	@Override
	public Class<MaintenanceModeTask> getApiType() {
		return MaintenanceModeTask.class;
	}

	@Override
	public Class<MaintenanceModeTaskDTO> getDtoType() {
		return MaintenanceModeTaskDTO.class;
	}

	@Override
	public String getDisplayName() {
		// getString throws MissingResourceException when the key is absent from the bundle.
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.MaintenanceModeTaskDialog_Title");
	}

	@Override
	public String getDescription() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.MaintenanceModeTaskDialog_Description");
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
	public boolean mayExecuteInContext(final ScheduleTaskDefinitionContext context) {
		// Agrees with the two flags above: execution is allowed exactly when the definition
		// context has no project.
		return !context.hasProject();
	}

	@Override
	public MaintenanceModeTaskDTO createDto() {
		return new MaintenanceModeTaskDTO(SCHEDULE_TASK_NAME);
	}

	@Override
	public MaintenanceModeTask createTask(final ScheduleEntry scheduleEntry, final MaintenanceModeTaskDTO dto) {
		// Only ScheduleEntryImpl entries are accepted, and any other ScheduleEntry implementation
		// causes a ClassCastException.
		return new MaintenanceModeTaskImpl((ScheduleEntryImpl) scheduleEntry, dto);
	}

	@Override
	public boolean isFactoryFor(final ScheduleTask task) {
		return task instanceof MaintenanceModeTask;
	}

	@Override
	public boolean isFactoryFor(final ScheduleTaskDTO dto) {
		return dto instanceof MaintenanceModeTaskDTO;
	}

	@Override
	public TaskExecutor createTaskExecutor() {
		try {
			// The loaded class needs an accessible no-argument constructor, and each call creates
			// a new executor instance.
			return (TaskExecutor) ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
		} catch (final Exception e) {
			// Any reflective failure, including a loaded class that is not a TaskExecutor, is
			// wrapped so that callers see a single unchecked exception type.
			throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
		}
	}

	@Override
	public <E> E createEditorFactory(final Class<E> type, final MaintenanceModeTask genericTask) {
		// Only the dialog factory type is supported, and every other requested type falls through
		// to null.
		if (type == ScheduleTaskDialogFactory.class) {
			try {
				final Class<?> concreteType = ScheduleUtil.classForName(
					"de.galbevo.firstspirit.admin.gui.schedule.MaintenanceModeDialog" +
					"$MaintenanceModeDialogFactory");
				// The nested dialog factory class must provide a public constructor that takes a
				// MaintenanceModeTask.
				final Object value = concreteType.getConstructor(MaintenanceModeTask.class).newInstance(genericTask);
				return type.cast(value);
			} catch (final InvocationTargetException e) {
				// Failures are logged but not thrown, so callers receive null and must handle it.
				Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - " + e.getTargetException(), e, MaintenanceModeTaskFactory.class);
			} catch (final ClassNotFoundException e) {
				Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - Class not found (MaintenanceModeTaskFactory) - " + e, e, MaintenanceModeTaskFactory.class);
			} catch (final Exception e) {
				Logging.logError("MaintenanceModeTaskFactory.createEditorFactory() - " + e, e, MaintenanceModeTaskFactory.class);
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
		return true;
	}
}
