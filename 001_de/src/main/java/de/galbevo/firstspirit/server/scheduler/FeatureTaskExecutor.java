/*
 * Runs scheduled feature tasks: run reads the FeatureTask and project from the ScheduleContext,
 * sets a descriptive comment, then dispatches by task type to creation, analysis only, or
 * installation. Each handler gets the FeatureManager through the context's connection and starts a
 * server action under the connection's session id. It then passes the returned handle to
 * processServerActionHandle, which polls progress into the context log and stores the action's
 * result under the "result" property. Installation reads that property after its analyse step, so
 * the analysis must finish before the install starts. It also records the feature file's creation
 * time as a context variable, so an unchanged file is not installed again. Failures are logged to
 * the context and mark its state failed; processServerActionHandle also rethrows, and the
 * handler's catch ends the run.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.feature.FeatureParameters;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.FeatureTask;
import de.galbevo.firstspirit.access.schedule.MissingRefsStrategy;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.script.ExecutionException;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.feature.FeatureAgent;
import de.galbevo.firstspirit.feature.FeatureAnalyseResult;
import de.galbevo.firstspirit.feature.FeatureApiDelegatesFactory;
import de.galbevo.firstspirit.feature.FeatureDescriptor;
import de.galbevo.firstspirit.feature.FeatureDescriptorImpl;
import de.galbevo.firstspirit.feature.FeatureFile;
import de.galbevo.firstspirit.feature.FeatureInstallResult;
import de.galbevo.firstspirit.feature.FeatureModel;
import de.galbevo.firstspirit.feature.FeatureProgress;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.FeatureManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.transport.LayerMapper;
import org.apache.commons.lang.time.FastDateFormat;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Task loading and executing of features.
 */
public class FeatureTaskExecutor implements TaskExecutor {

	/**
	 * Passed to Logging.logError as the logging category; it holds the class itself, not a logger
	 * instance.
	 */
	private static final Class<FeatureTaskExecutor> LOGGER = FeatureTaskExecutor.class;
	/**
	 * Formats millisecond timestamps as year_month_day_hour_minute in UTC; used only in the
	 * warning for a skipped install.
	 */
	private final static FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm", TimeZone.getTimeZone("UTC"));
	/**
	 * Context property key shared between processServerActionHandle, which writes each finished
	 * action's result, and handleFeatureInstall, which reads the analyse result back.
	 */
	private final static String CONTEXT_RESULT_PROPERTY = "result";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(final ScheduleContext context) throws Exception {
		// A null task passes the cast and is handled below; a task of any other type raises
		// ClassCastException here.
		final FeatureTask task = (FeatureTask) context.getTask();
		if (task == null) {
			final ExecutionException exception = new ExecutionException("Expected not null FeatureTask. Could not run content transport task.");
			context.logError("Task was null.", exception);
			context.setStateToFailed();
			return;
		}

		// Id of the user the scheduled run executes as, handed down to each handler.
		final long callerUserId = context.getUserService().getUser().getId();
		final Project project = context.getProject();
		if (project == null) {
			final ExecutionException exception = new ExecutionException("Expected not null project. Could not run content transport task.");
			context.logError("Project was null, " + getTaskInfoMessage(task, null, null), exception);
			context.setStateToFailed();
			return;
		}

		// May be null when no descriptor with the task's gid exists; getTaskInfoMessage then
		// leaves the feature fields out of the comment.
		final FeatureDescriptorImpl featureDescriptor = getFeatureDescriptor(project, task.getGid());
		context.setComment(getTaskInfoMessage(task, project, featureDescriptor));

		// Any other task type falls through and leaves the context state unchanged.
		if (task.getTaskType() == FeatureTask.FeatureTaskType.FEATURE_CREATE) {
			handleFeatureCreate(context, task, callerUserId, project);
			return;
		} else if (task.getTaskType() == FeatureTask.FeatureTaskType.FEATURE_INSTALL) {
			// Analyse-only install tasks stop after the server analysis and never install.
			if (task.isAnalyseOnly()) {
				handleFeatureAnalyse(context, task, callerUserId, project);
			} else {
				handleFeatureInstall(context, task, callerUserId, project);
			}
		}
	}

	/**
	 * Creates a feature in the task's storage from the descriptor that matches the task gid. The
	 * steps run in this order: resolve and validate the descriptor, extract its parameters, abort
	 * on missing references according to the task's strategy, set the revision valid at the
	 * schedule's start time, then start the server creation and poll it.
	 */
	private static void handleFeatureCreate(final ScheduleContext context, final FeatureTask task, final long callerUserId, final Project project) {
		final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		final FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);

		final FeatureDescriptorImpl featureDescriptorByGid = FeatureUtil.getFeatureDescriptorByGid(
				featureAgent.getFeatureDescriptors(), task.getGid()
		);
		// validateDescriptor has already logged the error and failed the state when nothing
		// matched, so only the early return is needed here.
		final FeatureDescriptorImpl descriptor = validateDescriptor(context, task, callerUserId, project, featureDescriptorByGid);
		if (descriptor == null) {
			return;
		}

		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);

		// Session id of the scheduler's server connection, under which the server action is
		// started.
		final long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
		FeatureParameters params = FeatureApiDelegatesFactory.extract(descriptor);
		if (params == null) {
			final ExecutionException exception = new ExecutionException("Expected not null FeatureParameters. Could not run content transport task.");
			context.logError("FeatureParameters was null, " + getTaskInfoMessage(task, project, descriptor), exception);
			context.setStateToFailed();
			return;
		}

		// True means the strategy rejected the missing references and the context is already
		// marked failed.
		if (handleMissingReferences(context, task, project, descriptor)) {
			return;
		}
		try {
			// Uses the project revision current at the schedule's start time as the feature's
			// revision id.
			final Revision revision = project.getRevision(context.getStartTime());
			params.setRevisionId(revision.getId());
		} catch (Exception e) {
			// params.getRevisionId() still holds whatever value extract produced, because
			// setRevisionId was never reached.
			final String message = "Could not create feature for revision=" + params.getRevisionId() + '!' + getTaskInfoMessage(task, project, descriptor);
			context.logError(message, e);
			context.setStateToFailed();
			Logging.logError(message, e, LOGGER);
			return;
		}

		try {
			final ServerActionHandle<? extends FeatureProgress, Boolean> handle = featureManager.startFeatureCreation(sessionId, params, task.getStorage());
			// Blocks until creation finishes; on failure the poller has already logged the error,
			// failed the state and cancelled a running action before rethrowing to this catch.
			processServerActionHandle("Create", context, task, callerUserId, project, handle);
		} catch (Throwable e) {
			context.logError("Could not create feature.", e);
			context.setStateToFailed();
			Logging.logError("Could not create feature.", e, LOGGER);
			return;
		}

		context.logInfo("...done");
		context.logInfo("Created feature - " + getTaskInfoMessage(task, project, descriptor));
		// Success is set only when polling did not leave the run marked failed.
		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}
	}

	/**
	 * Builds a feature model for the descriptor and asks the task's MissingRefsStrategy whether
	 * its unresolved references are acceptable; the pair's key holds the essential references and
	 * its value the optional ones. A true return comes after the model is logged, stored in the
	 * context property "model" and the state failed, so callers must stop; false means continue.
	 */
	private static boolean handleMissingReferences(ScheduleContext context, FeatureTask task, Project project, FeatureDescriptor descriptor) {
		context.logInfo("Analyzing feature references." + getTaskInfoMessage(task, project, descriptor));

		final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		final FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);
		FeatureModel featureModel = featureAgent.createFeatureModel(descriptor);
		Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> missingReferences =
				featureModel.getMissingReferences();

		Collection<FeatureModel.FeatureReference<?>> essentialRefs = missingReferences.getKey();
		Collection<FeatureModel.FeatureReference<?>> optionalRefs = missingReferences.getValue();

		final MissingRefsStrategy missingRefsStrategy = task.getMissingRefsStrategy();
		if (missingRefsStrategy.shouldAbort(essentialRefs, optionalRefs)) {
			context.logInfo("Missing references! Aborting - " + getTaskInfoMessage(task, project, descriptor));
			context.logInfo("Type=" + missingReferences +
					", \nmissing optional=" + optionalRefs.size() + ", \nmissing essential=" + essentialRefs.size() +
					'\n' + featureModel.toString());
			context.setProperty("model", featureModel);
			context.setStateToFailed();
			return true;
		}
		context.logInfo("No Missing references found! - " + getTaskInfoMessage(task, project, descriptor));

		return false;
	}

	/**
	 * Fetches the feature file from the task's storage and runs only the server analysis on it;
	 * the analysis result lands in the context's result property and is not inspected here.
	 */
	private static void handleFeatureAnalyse(final ScheduleContext context, final FeatureTask task, final long callerUserId, final Project project) {
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);

		final long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
		FeatureFile featureFile;
		try {
			featureFile = getFeatureFile(context, project);
			// A null file is treated like a read failure, but it is also written to the server
			// log.
			if (featureFile == null) {
				context.logError("Could not get requested feature file.");
				context.setStateToFailed();
				Logging.logError("Could not get requested feature file.", LOGGER);
				return;
			}
		} catch (IOException e) {
			context.logError("Feature analysis failed! Could not get feature-file." +
					getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())), e);
			context.setStateToFailed();
			return;
		}

		try {
			long projectId = project.getId();
			final ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> handle =
					featureManager.startFeatureAnalyse(projectId, sessionId, featureFile);
			processServerActionHandle("Analyse", context, task, callerUserId, project, handle);
		} catch (Throwable e) {
			context.logError("Could not analyse feature=" + featureFile.getFeatureName(), e);
			context.setStateToFailed();
			Logging.logError("Could not analyse feature=" + featureFile.getFeatureName(), e, LOGGER);
			return;
		}

		context.logInfo("...done");
		context.logInfo("Analysed feature=" + featureFile.getFeatureName() + " - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}
	}

	/**
	 * Installs the stored feature in three stages. It skips when the file's creation time equals
	 * the one recorded by this task name's last completed install. Otherwise it runs an analysis
	 * to get layer mappings, then installs with those mappings. Any unmapped layer stops the run
	 * before the install starts.
	 */
	private static void handleFeatureInstall(final ScheduleContext context, final FeatureTask task, final long callerUserId, final Project project) {
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);

		final long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
		FeatureFile featureFile;
		try {
			featureFile = getFeatureFile(context, project);
			if (featureFile == null) {
				context.logError("Could not get requested feature file.");
				context.setStateToFailed();
				Logging.logError("Could not get requested feature file.", LOGGER);
				return;
			}
		} catch (IOException e) {
			context.logError("Feature analysis failed! Could not get feature-file." +
					getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())), e);
			context.setStateToFailed();
			return;
		}

		// The key joins the task name with a fixed suffix, the same key written after a completed
		// install at the end of this method.
		final Long timestampOfLastInstallation = (Long) context.getVariable(task.getName() + ".timestampOfLastInstallation");
		// Example: if the last run stored creation time 1000 and the file still reports 1000, the
		// method logs warnings, marks success and installs nothing.
		if (timestampOfLastInstallation != null && timestampOfLastInstallation.equals(featureFile.getCreationTime())) {
			context.logWarning("No changes since last installation. Feature=" +
					featureFile.getFeatureName() + " - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
			context.logWarning("Last installation time=" + DATE_FORMATTER.format(timestampOfLastInstallation));
			context.setStateToSuccess();
			return;
		}

		try {
			long projectId = project.getId();
			final ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> analyseResultHandle =
					featureManager.startFeatureAnalyse(projectId, sessionId, featureFile);
			processServerActionHandle("Analyse", context, task, callerUserId, project, analyseResultHandle);

			// Written by processServerActionHandle once the analyse action finished; null when the
			// finished analysis produced no result.
			final Object result = context.getProperty(CONTEXT_RESULT_PROPERTY);
			Map<String, String> allLayers = new HashMap<>();
			if (result == null) {
				context.logError("Could not analyse feature=" + featureFile.getFeatureName());
				context.setStateToFailed();
				return;
			} else {
				final FeatureAnalyseResult analyseResult = (FeatureAnalyseResult) result;
				// Every layer in the feature must be mapped; the install is not started otherwise.
				if (!analyseResult.getUnmappedLayers().isEmpty()) {
					context.logError("Could not install feature=" + featureFile.getFeatureName() +
							". Unmapped layers found. Unmappedlayers=" + Arrays.toString(analyseResult.getUnmappedLayers().toArray()));
					context.setStateToFailed();
					return;
				}

				// The mapped layers returned by the analysis feed the name-based LayerMapper
				// passed to the install.
				allLayers.putAll(analyseResult.getMappedLayers());
			}

			final ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> handle =
					featureManager.startFeatureInstall(projectId, sessionId, featureFile, LayerMapper.LayerNameBasedLayerMapper.from(allLayers));
			processServerActionHandle("Install", context, task, callerUserId, project, handle);
		} catch (Throwable e) {
			context.logError("Could not install feature=" + featureFile.getFeatureName(), e);
			context.setStateToFailed();
			Logging.logError("Could not install feature=" + featureFile.getFeatureName(), e, LOGGER);
			return;
		}

		context.logInfo("...done");
		context.logInfo("Installed feature - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}

		// Reached only when install polling ended without throwing; storing the creation time
		// makes the next run with an unchanged file skip.
		context.setVariable(task.getName() + ".timestampOfLastInstallation", featureFile.getCreationTime());
	}

	/**
	 * Polls a server action about once per second until it finishes, copying its status and log
	 * lines into the context. On finish it marks success, waits for the result with
	 * getResult(true), stores the result under the result property and returns the last progress.
	 * Between polls checkAndThrow lets the handle raise a server-side error. Any throwable,
	 * including an interrupt during the sleep, cancels a still-running action, fails the context
	 * and is rethrown to the caller.
	 */
	private static FeatureProgress processServerActionHandle(String logMsgTitle,
													  ScheduleContext context,
													  FeatureTask task,
													  long callerUserId,
													  Project project,
													  ServerActionHandle<? extends FeatureProgress, ? extends Serializable> handle) throws Throwable {
		context.logInfo(logMsgTitle + " feature - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
		try {
			while (true) {
				FeatureProgress progress = handle.getProgress(false);
				// Throttles polling to one round per second; progress is read before the pause.
				Thread.sleep(1000L);
				String status = progress.getStatus();
				if (status != null && !status.isEmpty()) {
					context.logInfo("...status=" + status);
				}
				context.logInfo(progress.getLog());
				if (progress.isFinished()) {
					context.setStateToSuccess();
					final Serializable result = handle.getResult(true);
					context.setProperty(CONTEXT_RESULT_PROPERTY, result);
					context.setStateToSuccess();
					return progress;
				}
				// Lets the handle raise a server-side error, which leaves the loop through the
				// catch below.
				handle.checkAndThrow();
				handle.getResult(false);
			}
		} catch (Throwable throwable) {
			// Cancels only while the action still runs, so server work does not continue after a
			// local failure.
			if (handle.isRunning()) {
				handle.cancelAction();
			}
			context.logError("Could not " + logMsgTitle + " feature.", throwable);
			context.setStateToFailed();
			Logging.logError("Could not " + logMsgTitle + " feature.", throwable, LOGGER);
			throw throwable;
		}
	}

	/**
	 * Loads the feature file for the task's gid and storage through the FeatureManager; callers
	 * treat a null return as a failure.
	 */
	private static FeatureFile getFeatureFile(final ScheduleContext context, final Project project) throws IOException {
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);
		final FeatureTask task = (FeatureTask) context.getTask();
		if (task == null) {
			throw new NullPointerException("Expected not null task.");
		}
		context.logInfo("Requesting FeatureFile from storage=" + task.getStorage() + ", gid=" + task.getGid() + ", project=" + project.getName());
		return featureManager.getFeature(project.getId(), task.getGid(), task.getStorage());
	}

	/**
	 * Looks up the descriptor by gid among the project's features; a null project yields null
	 * without contacting the broker.
	 */
	private static FeatureDescriptorImpl getFeatureDescriptor(final Project project, final UUID gid) {
		if (project == null) {
			return null;
		}
		final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		final FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);
		return FeatureUtil.getFeatureDescriptorByGid(featureAgent.getFeatureDescriptors(), gid);
	}

	/**
	 * Logs the error and fails the context when the descriptor is null, then returns it unchanged
	 * so the caller can test for null and stop.
	 */
	private static FeatureDescriptorImpl validateDescriptor(final ScheduleContext context, final FeatureTask task, final long callerUserId, final Project project, FeatureDescriptorImpl descriptor) {
		if (descriptor == null) {
			final ExecutionException exception = new ExecutionException("Expected not null project. Could not run content transport task.");
			context.logError("Feature not found!, " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())), exception);
			context.setStateToFailed();
		}
		return descriptor;
	}

	/**
	 * Checks only that the task's storage is reachable for the project and calling user; no
	 * feature is read or installed. A missing task or project fails the context at once.
	 */
	@Override
	public void test(ScheduleContext context) throws Exception {
		final FeatureTask task = (FeatureTask) context.getTask();
		final long callerUserId = context.getUserService().getUser().getId();
		final Project project = context.getProject();
		if (task != null && project != null) {
			final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);

			try {
				context.setComment(getTaskInfoMessage(task, project, null));
				featureManager.testFeatureStorage(task.getStorage(), project.getId(), callerUserId);
			} catch (Exception e) {
				context.logError("Test storage failure! - "
						+ getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())) + " - " + e.getMessage(), e);
				context.setStateToFailed();
			}
		} else {
			context.setStateToFailed();
			return;
		}

		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}
	}

	/**
	 * Builds the log text for a task: descriptor fields first when a descriptor is given, then
	 * task name, storage, project name and id, and gid. The task must not be null; a null project
	 * is printed as "null".
	 */
	private static String getTaskInfoMessage(final FeatureTask task, final Project project, FeatureDescriptor descriptor) {
		StringBuilder buffer = new StringBuilder();
		if (descriptor != null) {
			buffer.append("FeatureName=").append(descriptor.getFeatureName());
			buffer.append("Revision=").append(descriptor.getRevision());
			buffer.append("ElementCount=").append(descriptor.getElementCount());
		}
		return buffer.append("taskName=").append(task.getName())
				.append(", storage=").append(task.getStorage())
				.append(", project=").append(project != null ? project.getName() + '(' + project.getId() : "null")
				.append("), gid=").append(task.getGid())
				.toString();
	}

	/**
	 * The scheduler connection also serves as the manager provider; the cast fails if it does not
	 * implement ManagerProvider.
	 */
	private static ManagerProvider getManagerProvider(final ScheduleContext context) {
		return (ManagerProvider) context.getConnection();
	}
}
