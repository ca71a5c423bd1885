package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.schedule.ReportingTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.manager.ReportingManager;
import de.galbevo.firstspirit.report.CompactionStorage;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Executor for a compaction task.
 */
public class ReportingTaskExecutor implements TaskExecutor
{
	private static final Class<ReportingTaskExecutor> LOGGER = ReportingTaskExecutor.class;

	/**
	 * Runs report compaction up to the task's runtime limit and sorts the manager's resulting
	 * state into success or failure.
	 */
	@Override
	public void run(final ScheduleContext context) throws Exception
	{
		final ReportingTask task = (ReportingTask)context.getTask();

		// A missing task is first marked failed in the context and then thrown, so the run record
		// shows the failure as well.
		if (task == null)
		{
			context.setStateToFailed();
			throw new IllegalStateException("Expected not null ReportingTask. Could not run report compaction.");
		}

		final ManagerProvider managerProvider = (ManagerProvider)context.getConnection();
		final ReportingManager reportingManager = managerProvider.getManager(ReportingManager.class);

		ReportingManager.CompactionState compactionState = reportingManager.executeCompaction(task.getMaxCompactionRuntime());

		// compaction finished, had nothing to do or stopped at the runtime limit
		if (compactionState == ReportingManager.CompactionState.DONE || compactionState ==
			 ReportingManager.CompactionState.NOTHING_TO_COMPACT || compactionState ==
			 ReportingManager.CompactionState.MAX_RUNTIME_REACHED)
		{
			// Reaching the runtime limit counts as success, since compaction simply stopped early.
			context.setStateToSuccess();
		}
		else if (compactionState == ReportingManager.CompactionState.FAILURE || compactionState == ReportingManager.CompactionState.RUNNING || compactionState ==
			 ReportingManager.CompactionState.REPORTING_DISABLED)
		{
			// A compaction still RUNNING or reporting being disabled is treated as a failure; a
			// state listed in neither branch leaves the run state unchanged.
			Logging.logWarning("report compaction failed (" + compactionState.name() + ')', LOGGER);
			context.setStateToFailed();
		}

		// The state name is written as the comment in every case, including the failure cases.
		context.setComment(compactionState.name());

		// Reads the compaction information after the run, stores it on the task and writes its
		// printed form to the context log.
		final CompactionStorage.CompactionInformation compactionInformation = reportingManager.getCompactionStorage().getCompactionInformation();
		task.setCompactionInformation(compactionInformation);

		context.logInfo(compactionInformation.print());
	}

	@Override
	public void test(final ScheduleContext context) throws Exception
	{
		final ReportingTask task = (ReportingTask)context.getTask();

		final ManagerProvider managerProvider = (ManagerProvider)context.getConnection();
		final ReportingManager reportingManager = managerProvider.getManager(ReportingManager.class);
		final CompactionStorage compactionStorage = reportingManager.getCompactionStorage();

		// The test succeeds only if the task, the compaction storage and its information are all
		// present; no compaction is run.
		boolean success = task != null && compactionStorage != null && compactionStorage.getCompactionInformation() != null;

		if (success)
		{
			context.setStateToSuccess();
		}
		else
		{
			context.setStateToFailed();
		}
	}
}
