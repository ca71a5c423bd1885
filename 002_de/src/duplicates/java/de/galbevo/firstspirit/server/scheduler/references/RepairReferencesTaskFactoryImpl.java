/*
 * Plugs the repair-references task into the scheduler's factory contract. It pairs the
 * RepairReferencesTask API type with RepairReferencesTaskDTO, builds a default DTO, wraps a DTO in
 * a task bound to its schedule entry, and creates the executor by reflection. The three execution
 * checks all express one rule: the task needs a project, so it is refused without one and accepted
 * only in a context that has one. createEditorFactory yields null for every requested type.
 */
package de.galbevo.firstspirit.server.scheduler.references;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.schedule.RepairReferencesTask;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScheduleTask;
import de.galbevo.firstspirit.admin.RepairReferencesTaskImpl;
import de.galbevo.firstspirit.admin.ScheduleEntryImpl;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.scheduling.ScheduleTaskDefinitionContext;
import de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskFactory;
import de.galbevo.firstspirit.server.scheduler.ScheduleUtil;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.ui.util.UiBridge;

import java.util.ResourceBundle;

import javax.swing.Icon;

public class RepairReferencesTaskFactoryImpl implements ScheduleTaskFactory<RepairReferencesTaskDTO, RepairReferencesTask> {
	private static final String EXECUTOR_CLASS_NAME = "de.galbevo.firstspirit.server.scheduler.RepairReferencesTaskExecutor";

	@Override
	public Class<RepairReferencesTask> getApiType() {
		return RepairReferencesTask.class;
	}

	@Override
	public Class<RepairReferencesTaskDTO> getDtoType() {
		return RepairReferencesTaskDTO.class;
	}

	@Override
	public String getDisplayName() {
		// The text comes from the ResourceBundle that LookUp supplies; ResourceBundle.getString
		// throws MissingResourceException for an absent key rather than returning null.
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RepairReferences");
	}

	@Override
	public String getDescription() {
		return LookUp.getNotNull(ResourceBundle.class).getString("fs-resource.fs.admin.gui.schedule.EditScheduleEntryDialog_RepairReferences_Description");
	}

	@Override
	public boolean mayExecuteWithoutProject() {
		return false;
	}

	@Override
	public boolean mayExecuteWithProject() {
		return true;
	}

    @Override
    public boolean mayExecuteInContext(ScheduleTaskDefinitionContext context) {
        // Must stay consistent with the two flags above: true exactly when the definition context
        // has a project.
        return context.hasProject();
    }

    @Override
	public RepairReferencesTaskDTO createDto() {
		// Each call returns a fresh DTO named with this fixed literal.
		return new RepairReferencesTaskDTO("Repair references");
	}

	@Override
	public RepairReferencesTask createTask(final ScheduleEntry scheduleEntry, final RepairReferencesTaskDTO deployTaskDTO) {
		// The entry must be a ScheduleEntryImpl; any other ScheduleEntry implementation fails here
		// with ClassCastException.
		return new RepairReferencesTaskImpl((ScheduleEntryImpl)scheduleEntry, deployTaskDTO);
	}

	@Override
	public boolean isFactoryFor(final ScheduleTask task) {
		// instanceof also makes a null argument yield false.
		return task instanceof RepairReferencesTask;
	}

	@Override
	public boolean isFactoryFor(final ScheduleTaskDTO dto) {
		return dto instanceof RepairReferencesTaskDTO;
	}

	@Override
	public TaskExecutor createTaskExecutor() {
		try {
			// The executor class is resolved by name at call time, so this class holds no
			// compile-time reference to it, and each call builds a new instance through the no-arg
			// constructor. A missing class, an inaccessible constructor, a throwing constructor or
			// a class that is not a TaskExecutor all end in the IllegalStateException below, with
			// the cause kept.
			return (TaskExecutor)ScheduleUtil.classForName(EXECUTOR_CLASS_NAME).newInstance();
		} catch (final Exception e) {
			throw new IllegalStateException("cannot create executor " + EXECUTOR_CLASS_NAME, e);
		}
	}

	@Override
	public <E> E createEditorFactory(Class<E> type, RepairReferencesTask task) {
		return null;
	}

    @Override
    public Icon getIcon() {
        return UiBridge.getIcon("task/repair");
    }

    @Override
    public boolean isLicensed(final SpecialistsBroker specialistsBroker) {
        return true;
    }
}
