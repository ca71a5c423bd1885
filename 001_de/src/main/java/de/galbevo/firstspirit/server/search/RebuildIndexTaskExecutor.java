/*
 * Scheduler task that logs the project's name and id and then rebuilds the project's search index
 * through SearchManager.reindexNow. A missing project fails at once. The test method only checks
 * that the task is a RebuildIndexTaskImpl.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.admin.RebuildIndexTaskImpl;
import de.galbevo.firstspirit.manager.SearchManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;

import java.util.Objects;

public class RebuildIndexTaskExecutor implements TaskExecutor {
	@Override
	public void run(ScheduleContext context) {
		final Project project = Objects.requireNonNull(context.getProject());
		final long projectId = project.getId();
		context.logInfo("rebuilding index of project '" + project.getName() + "' (ID=" + projectId + ')');
		// The connection must be a ManagerProvider; the cast fails otherwise.
		SearchManager searchManager =((ManagerProvider)context.getConnection()).getManager(SearchManager.class);
		searchManager.reindexNow(projectId);
	}

	@Override
	public void test(ScheduleContext context) throws Exception {
		final RebuildIndexTaskImpl task = (RebuildIndexTaskImpl) context.getTask();
		assert task != null : "task is null";
	}
}
