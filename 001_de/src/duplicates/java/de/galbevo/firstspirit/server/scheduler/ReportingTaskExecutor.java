/*
 * Runs report compaction for a reporting task. It gets the ReportingManager through the connection
 * and compacts for no longer than the task's max runtime. It then maps the resulting state to
 * success or failure and stores the compaction information both on the task and in the log. test
 * only checks that a task and its compaction information are present.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * The TaskExecutor for the {@link de.galbevo.firstspirit.access.schedule.ReportingTask}.
 *
 * @see de.galbevo.firstspirit.access.schedule.ReportingTask
 */
public class ReportingTaskExecutor implements TaskExecutor {

	/**
	 * The class object is passed to Logging as the log source.
	 */
	private static final Class<ReportingTaskExecutor> LOGGER = ReportingTaskExecutor.class;

	@Override
	public void run(final ScheduleContext context) throws Exception {
		final ReportingTask task = (ReportingTask) context.getTask();
		if (task == null) {
			// The state is set to failed before the exception is thrown, so the context records
			// the failure.
			context.setStateToFailed();
			throw new IllegalStateException("Expected not null ReportingTask. Could not run report compaction.");
		}
		final ReportingManager reportingManager = ((ManagerProvider) context.getConnection()).getManager(ReportingManager.class);

		final ReportingManager.CompactionState compactionState = reportingManager.executeCompaction(task.getMaxCompactionRuntime());
		// Reaching the max runtime counts as success, as do DONE and NOTHING_TO_COMPACT.
		if (compactionState == ReportingManager.CompactionState.DONE ||
				compactionState == ReportingManager.CompactionState.NOTHING_TO_COMPACT ||
				compactionState == ReportingManager.CompactionState.MAX_RUNTIME_REACHED) {
			context.setStateToSuccess();
		} else if (compactionState == ReportingManager.CompactionState.FAILURE ||
				compactionState == ReportingManager.CompactionState.RUNNING ||
				compactionState == ReportingManager.CompactionState.REPORTING_DISABLED) {
			// A compaction that is still RUNNING, or reporting that is disabled, counts as failure
			// and is logged as a warning. Any state outside both lists leaves the context state as
			// it was.
			Logging.logWarning("report compaction failed (" + compactionState.name() + ')', LOGGER);
			context.setStateToFailed();
		}
		// The state name becomes the comment whatever the outcome.
		context.setComment(compactionState.name());

		// The compaction information is read only after compaction has finished, so it shows the
		// result of this run.
		final CompactionStorage.CompactionInformation compactionInformation = reportingManager.getCompactionStorage().getCompactionInformation();
		task.setCompactionInformation(compactionInformation);
		context.logInfo(compactionInformation.print());
	}

	@Override
	public void test(final ScheduleContext context) throws Exception {
		final ReportingTask task = (ReportingTask) context.getTask();
		final ReportingManager reportingManager = ((ManagerProvider) context.getConnection()).getManager(ReportingManager.class);
		final CompactionStorage compactionStorage = reportingManager.getCompactionStorage();
		// Missing storage or missing information also sets the failed state, but test throws no
		// exception in that case.
		if (task == null || compactionStorage == null || compactionStorage.getCompactionInformation() == null) {
			context.setStateToFailed();
		} else {
			context.setStateToSuccess();
		}
	}
}
