/*
 * Runs a scheduled project cleanup by turning the task's settings into one CleanUpParameters
 * object and handing it to the server archive manager. It first resolves the project from the
 * context's user service and makes sure a revision is available. Then it converts the task's
 * minutes and days into milliseconds and seconds. Depending on the mode and the task's flags, it
 * adds repository and content parameters or revision parameters before starting the cleanup. The
 * test method only logs and cleans nothing.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ProjectCleanupTask;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.admin.ProjectCleanupTaskImpl;
import de.galbevo.firstspirit.content.ContentTaskParameters;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.cleanup.CleanUpParameters;
import de.galbevo.firstspirit.storage.cleanup.CleanUpResult;
import de.galbevo.firstspirit.storage.cleanup.RepositoryTaskParameters;
import de.galbevo.firstspirit.storage.cleanup.RevisionTaskParameters;
import de.galbevo.firstspirit.storage.cleanup.ScheduleContextStorage;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Executor for a project cleanup task.
 */
public class ProjectCleanupTaskExecutor implements TaskExecutor
{
	private static final Class<?> LOGGER = ProjectCleanupTaskExecutor.class;
	private static final long ONE_MINUTE_MILLISECONDS = 60 * 1000;
	private static final long ONE_DAY_SECONDS = 24 * 60 * 60;

	@Override
	public void run(final ScheduleContext scheduleContext) throws Exception
	{
		final ProjectCleanupTaskImpl task = (ProjectCleanupTaskImpl)scheduleContext.getTask();
		// The assert only runs when assertions are enabled; a task of another type already fails
		// at the cast with a ClassCastException.
		assert (task != null);

		UserService userService = scheduleContext.getUserService();
		final Project project = userService.getProject();

		if (project == null)
		{
			throw new IllegalStateException("schedule entry has no project, generation not possible");
		}

		final long projectId = project.getId();

		Logging.logInfo("starting project cleanup (projectId='" + projectId + "', name='" + project.getName() + ", mode='" + task.getMode().toString() + "', cleanUpAge='"
				  + task.getCleanupAge() + "', limitDuration='" + task.getLimitDuration() + "', maxDuration='" + task.getMaxDuration() + "')",
			 LOGGER);

		// Without a revision, the user service is fetched again after setStartTime, so the later
		// getRevision calls use the context's current service rather than the stale local
		// reference.
		if (userService.getRevision() == null)
		{
			Logging.logInfo("setting user service to nearest revision " + scheduleContext.getStartTime(), LOGGER);
			scheduleContext.setStartTime(scheduleContext.getStartTime());
			userService = scheduleContext.getUserService();
		}
		else if (userService.getRevision().getCommitOrCreationTime() != scheduleContext.getStartTime().getTime())
		{
			Logging.logWarning("start time differs from user service time: " + scheduleContext.getStartTime() + " != "
					  + new Date(userService.getRevision().getCommitOrCreationTime()), LOGGER);
		}

		// -1 means no duration limit, and that sentinel is what later decides full revision
		// iteration; the task's limit is in minutes, so 30 becomes 30 * 60000 = 1,800,000 ms,
		// while 0 or negative values pass through unchanged.
		long maxDuration = -1;
		if (task.getLimitDuration())
		{
			maxDuration = task.getMaxDuration();
			if (maxDuration > 0)
			{
				// convert to milliseconds
				maxDuration *= ONE_MINUTE_MILLISECONDS;
			}
		}

		// -1 leaves the age unset outside partial cleanup; in partial mode the age is in days, so
		// 7 becomes 7 * 86400 = 604,800 seconds.
		long cleanUpAgeSeconds = -1;
		if (task.getMode() == ProjectCleanupTask.Mode.PARTIAL_CLEANUP)
		{
			cleanUpAgeSeconds = task.getCleanupAge();
			if (cleanUpAgeSeconds > 0)
			{
				cleanUpAgeSeconds *= ONE_DAY_SECONDS;
			}
		}

		// Zero throttle time applies whenever throttling is switched off, whatever throttle value
		// the task stores.
		long throttleTime = 0l;
		if (task.getUseThrottling())
		{
			throttleTime = task.getThrottleTime();
		}

		final CleanUpParameters cleanUpParameters = new CleanUpParameters(projectId, cleanUpAgeSeconds, task.getRemoveDeletedElements(),
			 task.getRemoveOldElements(),
			 task.getRemoveInternalFiles(), true, maxDuration, throttleTime);

		// Limits the cleanup to revisions up to the one the user service is currently bound to.
		cleanUpParameters.setMaxRevision(userService.getRevision());

		// In NO_CLEANUP mode no task parameters are added, but the archive manager is still called
		// with the base parameters.
		if (task.getMode() != ProjectCleanupTask.Mode.NO_CLEANUP)
		{
			if (!task.getIgnoreContentAndMedia())
			{
				final RepositoryTaskParameters repositoryTask = new RepositoryTaskParameters();
				repositoryTask.setIgnoreTemplateStore(task.getIgnoreTemplateStore());
				cleanUpParameters.addCleanUpTaskParameters(repositoryTask);
				// Collects the id and uid of every schema returned from the template store; the
				// set drops duplicate pairs before they go to the content task.
				final Set<Pair<Long, String>> schemeId2Uid = new HashSet<Pair<Long, String>>();
				for (Schema schema : ((TemplateStoreRoot)userService.getStore(Store.Type.TEMPLATESTORE, false)).getSchemes().getChildren(Schema.class, true))
				{
					schemeId2Uid.add(Pair.create(schema.getId(), schema.getUid()));
				}
				final ContentTaskParameters contentTask = new ContentTaskParameters(schemeId2Uid);
				cleanUpParameters.addCleanUpTaskParameters(contentTask);
			}
			else
			{
				if (task.getRemoveInternalFiles())
				{
					final RevisionTaskParameters revisionTask = new RevisionTaskParameters();
					// Full iteration is requested only when no duration limit was set; a limit of
					// 0 minutes leaves maxDuration at 0, not -1, so full iteration is not
					// requested.
					revisionTask.setDoFullIteration(maxDuration == -1);
					cleanUpParameters.addCleanUpTaskParameters(revisionTask);
				}
			}
		}

		final ManagerProvider managerProvider = (ManagerProvider)scheduleContext.getConnection();
		final ServerArchiveManager archiveManager = managerProvider.getManager(ServerArchiveManager.class);

		// The schedule context is wrapped as storage for the archive manager, and the returned
		// result supplies the archive id that is logged.
		final CleanUpResult result = archiveManager.cleanUp(new ScheduleContextStorage(scheduleContext), cleanUpParameters);
		Logging.logInfo("finished project cleanup (project id='" + projectId + "', name='" + project.getName() + "', created archive id=" + result.getArchiveId() + ')',
			 LOGGER);
	}

	@Override
	public void test(final ScheduleContext context) throws Exception
	{
		Logging.logInfo("test - project cleanup not performed", LOGGER);
	}
}
