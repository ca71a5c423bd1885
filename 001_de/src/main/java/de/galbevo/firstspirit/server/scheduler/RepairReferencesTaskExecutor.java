/*
 * Rebuilds the references of the task's project through the ReferenceManager. Before the rebuild
 * starts, it attaches a RepairReferencesProgressBean to the task result and passes the same bean
 * to the rebuild. test only asserts that the context carries a task.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.RepairReferencesTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.manager.ReferenceManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.reference.RepairReferencesProgressBean;

/**
 * A task executor that uses the {@link de.galbevo.firstspirit.manager.ReferenceManager} to repair broken references.
 *
 * @see de.galbevo.firstspirit.access.schedule.RepairReferencesTask
 */
public class RepairReferencesTaskExecutor implements TaskExecutor {

	/**
	 * {@inheritDoc}
	 */
	public void run(final ScheduleContext context) throws Exception {

		// The context is cast to ScheduleContextImpl, so any other ScheduleContext implementation
		// causes a ClassCastException.
		final TaskResultDTO taskResultDTO = ((ScheduleContextImpl) context).getTaskResultDTO();

		final RepairReferencesProgressBean progress = new RepairReferencesProgressBean();
		// The bean is set on the result before rebuildReferences receives it, so the result holds
		// the same object the rebuild updates.
		taskResultDTO.setTaskInfoBean(progress);

		final RepairReferencesTask task = (RepairReferencesTask) context.getTask();
		assert task != null : "task must not be null!";
		final Project project = context.getProject();
		// These assertions are checked only with assertions enabled; otherwise a null project
		// fails at getId below.
		assert project != null : "project must not be null!";
		final ManagerProvider managerProvider = (ManagerProvider) context.getConnection();
		final ReferenceManager referenceManager = managerProvider.getManager(ReferenceManager.class);
		referenceManager.rebuildReferences(project.getId(), progress, true);
	}

	/**
	 * {@inheritDoc}
	 */
	public void test(final ScheduleContext context) throws Exception {
		final RepairReferencesTask task = (RepairReferencesTask) context.getTask();
		assert task != null : "task is null";
	}
}
