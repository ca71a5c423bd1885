/*
 * Runs a project cleanup through the ServerArchiveManager. It first binds the user service to a
 * revision at the schedule start time, and that revision becomes the upper bound for what may be
 * cleaned. It then turns the task settings into CleanUpParameters, converting minutes to
 * milliseconds and days to seconds, and adds repository, content or revision sub-tasks depending
 * on the mode and flags. Finally it runs the cleanup with a storage wrapping the schedule context
 * and logs the id of the created archive. test does nothing except log.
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
 * The default project cleanup executor.
 *
 * @see ProjectCleanupTaskImpl
 */
public class ProjectCleanupTaskExecutor implements TaskExecutor {

  private static final Class<?> LOGGER = ProjectCleanupTaskExecutor.class;
  /**
   * Used to convert the max duration from minutes to milliseconds.
   */
  private static final long ONE_MINUTE_MILLISECONDS = 60000L;
  /**
   * This is 86,400, used to convert the cleanup age from days to seconds.
   */
  private static final long ONE_DAY_SECONDS = 60L * 60 * 24;


  @Override
  public void run(final ScheduleContext scheduleContext) throws Exception {
    final ProjectCleanupTaskImpl task =
        (ProjectCleanupTaskImpl) scheduleContext.getTask();
    // The assertion is checked only when assertions are enabled; without it, a null task fails at
    // its first use.
    assert task != null;

    UserService userService = scheduleContext.getUserService();
    final Project project = userService.getProject();

    if (project == null) {
      throw new IllegalStateException("schedule entry has no project, generation not possible");
    }
    long projectId = project.getId();

    Logging.logInfo("starting project cleanup (projectId='" + projectId + "', name='" + project.getName() +
        ", mode='" + task.getMode().toString() + "', cleanUpAge='" + task.getCleanupAge() + "',"
        + " limitDuration='" + task.getLimitDuration() + "',"
        + " maxDuration='" + task.getMaxDuration() + "')", LOGGER);

    // Make sure to get the revision (set a start time that is in UserService).
    if (userService.getRevision() == null) {
      // With no revision yet, the start time is set to its own value so that the context resolves
      // a revision for it. The user service is then fetched again so that the later steps use the
      // bound one.
      Logging.logInfo("setting user service to nearest revision " + scheduleContext.getStartTime(), LOGGER);
      scheduleContext.setStartTime(scheduleContext.getStartTime());
      userService = scheduleContext.getUserService();
    } else if (userService.getRevision().getCommitOrCreationTime() != scheduleContext.getStartTime().getTime()) {
      // A mismatch is only logged, and the cleanup continues with the user service's revision.
      Logging.logWarning("start time differs from user service time: " + scheduleContext.getStartTime() + " != "
          + new Date(userService.getRevision().getCommitOrCreationTime()), LOGGER);
    }

    // set up cleanup parameters

    long maxDuration = -1;
    // -1 stays in place when the duration is not limited, and step 684 depends on that.
    if (task.getLimitDuration()) {
      maxDuration = task.getMaxDuration();
      // Values of zero or below are passed on unchanged. For example, 60 becomes 3,600,000 ms,
      // while 0 stays 0.
      if (maxDuration > 0) {
        maxDuration *= ONE_MINUTE_MILLISECONDS;
      }
    }

    long cleanUpAgeSeconds = -1;
    // Every mode other than PARTIAL_CLEANUP passes -1. For example, an age of 120 becomes
    // 10,368,000 s.
    if (task.getMode() == ProjectCleanupTask.Mode.PARTIAL_CLEANUP) {
      cleanUpAgeSeconds = task.getCleanupAge();
      if (cleanUpAgeSeconds > 0) {
        cleanUpAgeSeconds *= ONE_DAY_SECONDS;
      }
    }

    long throttleTime = 0;
    // When throttling is off, a throttle time of 0 is passed.
    if (task.getUseThrottling()) {
      throttleTime = task.getThrottleTime();
    }

    final CleanUpParameters cleanUpParameters = new CleanUpParameters(projectId, cleanUpAgeSeconds, task.getRemoveDeletedElements(), task.getRemoveOldElements(),
        task.getRemoveInternalFiles(), true, maxDuration, throttleTime);
    // set max revision, so that no newer (e.g. modified) revisions of contents are cleaned up
    cleanUpParameters.setMaxRevision(userService.getRevision());

    // add the repository task unless content and media are ignored
    if (!task.getIgnoreContentAndMedia()) {
      // The template store flag affects only this repository sub-task.
      final RepositoryTaskParameters repositoryTask = new RepositoryTaskParameters();
      repositoryTask.setIgnoreTemplateStore(task.getIgnoreTemplateStore());
      cleanUpParameters.addCleanUpTaskParameters(repositoryTask);
    }

    // add a content or revision task unless no cleanup is requested
    if (task.getMode() != ProjectCleanupTask.Mode.NO_CLEANUP) {

      // add the content task only if the content has to be included
      if (!task.getIgnoreContentAndMedia()) {
        // 1. Collect schemes and create content task
        final Set<Pair<Long, String>> schemeId2Uid = new HashSet<Pair<Long, String>>();
        // Each Schema returned from the template store root is collected as an id and uid pair;
        // the set drops repeated pairs.
        for (final Schema schema : ((TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, false)).getSchemes().getChildren(Schema.class, true)) {
          schemeId2Uid.add(Pair.create(schema.getId(), schema.getUid()));
        }

        final ContentTaskParameters contentTask = new ContentTaskParameters(schemeId2Uid);
        cleanUpParameters.addCleanUpTaskParameters(contentTask);
      } else if (task.getRemoveInternalFiles()) {
        // add a revision task to perform cleanup only on the file system if we don't already
        // add a content task
        final RevisionTaskParameters revisionTask = new RevisionTaskParameters();
        // A full iteration happens only when the duration is unlimited. A limit that is on with a
        // max duration of 0 leaves maxDuration at 0, so that case also has no full iteration.
        revisionTask.setDoFullIteration(maxDuration == -1);
        cleanUpParameters.addCleanUpTaskParameters(revisionTask);
      }
    }

    // run cleanup process
    final ManagerProvider managerProvider = (ManagerProvider) scheduleContext.getConnection();
    final ServerArchiveManager archiveManager = managerProvider.getManager(ServerArchiveManager.class);

    // The ScheduleContextStorage wraps the schedule context and is handed to cleanUp together with
    // the parameters.
    final CleanUpResult result = archiveManager.cleanUp(new ScheduleContextStorage(scheduleContext),
        cleanUpParameters);
    Logging.logInfo("finished project cleanup (project id='" + projectId + "', name='" + project.getName() +
        "', created archive id=" + (result.getArchiveId()) + ')', LOGGER);
  }

  @Override
  public void test(final ScheduleContext context) throws Exception {
    Logging.logInfo("test - project cleanup not performed", LOGGER);
  }


}
