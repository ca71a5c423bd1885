/*
 * Runs one task of a schedule entry on this cluster node and reports the outcome back as a
 * RemoteResult. execute builds a per-run counting file logger and a connection backed by a dummy
 * session. It resets the project's loaded stores and repository and assembles a
 * ScheduleContextImpl from the passed parameters. It then loads the task's executor class through
 * the module manager's server class loader and runs it. The executor may set the final state
 * itself; if it leaves it at RUNNING, the logger's fatal and error counts decide. The finally
 * block closes the context, logger and connection and removes the thread's project logging info
 * and the log listener.
 */
package de.galbevo.firstspirit.server.clustering;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.schedule.RunState;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomHandler;
import de.galbevo.firstspirit.generate.MediaFileSystem;
import de.galbevo.firstspirit.logging.CountingFileLogger;
import de.galbevo.firstspirit.logging.ServerLogging;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ClusterNode;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.server.module.MutableClassLoader;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleContextImpl;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleTaskDTO;
import de.galbevo.firstspirit.server.scheduler.TaskExecutor;
import de.galbevo.firstspirit.server.scheduler.TaskResultDTO;

import java.io.File;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This is the slave side part of remote execution.
 */
public class RemoteExecutorImpl extends AbstractManager implements RemoteExecutor {
    /**
     * Class object passed to every Logging call as the log category.
     */
    private static final Class<?> LOGGER = RemoteExecutorImpl.class;

    @Override
    public String getName() {
        return "RemoteExecutor";
    }

    @Override
    public Class<?> getManagerInterface() {
        return RemoteExecutor.class;
    }

    @Override
    public RemoteResult execute(final TaskExecutionParams params) throws Exception {
        final ManagerHost host = getHost();
        // The host is also cast to ClusterNode, so this manager only works on a host of that type;
        // a ClassCastException here happens before the try block.
        final ClusterNode clusterNode = (ClusterNode) getHost();
        // The log file name from the parameters is resolved against the host's base directory; the
        // logger counts fatal, error and warning messages that later decide the state and fill the
        // result.
        final CountingFileLogger logger = new CountingFileLogger(new File(host.getBaseDir(), params.getLogfileName()));

        final ScheduleEntryDTO scheduleEntry = params.getScheduleEntryDTO();
        // The session comes from createSession, so it is bound to the entry's project when there
        // is one.
        final Connection connection = new ClusterConnection(host, clusterNode, createSession(scheduleEntry), true);
        // The task index from the parameters must lie within the entry's task list, or List.get
        // throws.
        final ScheduleTaskDTO taskDto = scheduleEntry.getTasks().get(params.getTaskIndex());

        ScheduleContextImpl scheduleContext = null;
        try {
            // reset loaded stores and repository before execution
            long projectId = scheduleEntry.getProjectId();
            // -1 marks an entry without a project; then no project logging info is set and the
            // store reset and repository close are skipped.
            if(projectId != -1L) {
                ServerLogging.setProjectInfo(projectId);
                StoreManager storeManager = host.getManager(StoreManager.class);
                storeManager.resetProjectStores(projectId);
                RepositoryManager repositoryManager = host.getManager(RepositoryManager.class);
                repositoryManager.closeRepository(projectId);
            }

            // The static meta-element cache is cleared on every run, with or without a project.
            GomHandler.MetaElement.clearCache();

            // Each run gets a fresh concurrent property map and an empty reference; the start date
            // is rebuilt from the millisecond value in the parameters.
            scheduleContext = new ScheduleContextImpl(connection, scheduleEntry,
                    params.getStorage(), new ConcurrentHashMap<>(), new Date(params.getStartTime()),
                    new AtomicReference<>());

            scheduleContext.setConfigDir(new File(host.getBaseDir(), params.getConfigDir()));
            scheduleContext.setTaksIndex(params.getTaskIndex());

            final TaskResultDTO taskResult = new TaskResultDTO();
            scheduleContext.setTaskResultDTO(taskResult);

            // The output path is resolved under the base directory and passed on as an absolute
            // path.
            scheduleContext.setPath(new File(host.getBaseDir(), params.getOutputPath()).getAbsolutePath());
            scheduleContext.setLogger(logger);

            // counting and logging messages within CountingFileLogger
            ServerLogging.addLogListener(logger);

            Logging.logInfo(
                    "[node=" + clusterNode.getClusterNodeName() + "] starting task '" + taskDto.getName() +
                            "' of schedule '" + scheduleEntry.getName() + "' (id=" + scheduleEntry.getId() + ')', LOGGER);

            final String executorClassName = taskDto.getExecutorClassName();
            final MutableClassLoader serverClassLoader = Objects.requireNonNull(
                    getManager(ModuleManager.class).getServerClassLoader());

            // instantiate task executor, depending on the task wrapper of the schedule task. All classes
            // should be visible by the moduleManagers' classloader
            final TaskExecutor taskExecutor =
                    (TaskExecutor) serverClassLoader.loadClass(executorClassName).newInstance();

            // run the task
            taskResult.setState(RunState.RUNNING);
            // The state is set to RUNNING just before this call, so an executor that sets its own
            // state overrides the log-based decision below.
            taskExecutor.run(scheduleContext);

            // get mediafilesystem, if created and pass it through
            MediaFileSystem mediaFileSystem =
                    (MediaFileSystem) scheduleContext.getProperty("#mediaFileSystem");

            // determine new state based on logging.
            if (RunState.RUNNING == taskResult.getState()) {
                // Example: the executor leaves RUNNING and the logger counted 0 fatal and 2
                // errors, so the state becomes ERROR; with 0 and 0 it becomes SUCCESS even if 5
                // warnings were logged, since warnings never change the state.
                if (logger.getFatal() > 0 || logger.getError() > 0) {
                    taskResult.setState(RunState.ERROR);
                } else {
                    taskResult.setState(RunState.SUCCESS);
                }
            }

            // The result carries the three counts, the context's comment, the storage object from
            // the parameters and the final state.
            final RemoteResult result = new RemoteResult();
            result.setFatalErrorCount(logger.getFatal());
            result.setErrorCount(logger.getError());
            result.setWarningCount(logger.getWarn());
            result.setComment(scheduleContext.getComment());
            result.setStorage(params.getStorage());
            result.setState(taskResult.getState());
            // A media file system is only passed on when the task stored one under the
            // "#mediaFileSystem" property.
            if (mediaFileSystem != null) {
                result.setMediaFileSystem(mediaFileSystem);
            }
            // at this point startTime is captured by the scheduleContext...
            result.setStartTime(scheduleContext.getStartTime().getTime());
            return result;
        } catch (Exception e) {
            // Failures are logged with node, task and schedule names and then rethrown unchanged
            // to the remote caller.
            Logging.logError(
                    "[node=" + clusterNode.getClusterNodeName() + "] task '" + taskDto.getName() +
                            "' of schedule '" + scheduleEntry.getName() + "' (id=" + scheduleEntry.getId() + ") " +
                            "execution error: " + e, e, LOGGER);
            throw e;
        } finally {
            // Closing runs whether the task returned or threw; the context is closed before the
            // logger it writes to, and the connection last.
            IoUtil.safeClose(scheduleContext);
            IoUtil.safeClose(logger);
            IoUtil.safeClose(connection);
            ServerLogging.resetProjectInfo();
            // Removing the listener keeps messages of later work from being counted into this
            // run's closed logger.
            ServerLogging.removeLogListener(logger);
        }
    }

    /**
     * Returns a dummy session id from the SessionManager, created under this manager's name; the
     * project DTO is null when the entry has no project (-1).
     */
    private Long createSession(ScheduleEntryDTO scheduleEntry) {
        ProjectDTO projectDto = null;
        if (scheduleEntry.getProjectId() != -1L) {
            final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
            projectDto = projectManager.getProject(scheduleEntry.getProjectId());
        }

        final SessionManager sessionManager = getHost().getManager(SessionManager.class);
        return sessionManager.getDummySession(projectDto, getName());
    }

}
