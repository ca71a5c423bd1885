/*
 * Runs scheduled feature tasks: run reads the FeatureTask and project from the ScheduleContext and
 * dispatches by task type to feature creation, analysis only, or installation. Each handler gets
 * the FeatureManager by casting the context's connection and starts a server action. The handler
 * passes that action's handle to processServerActionHandle, which polls progress once a second,
 * stores the finished result in the context property "result" and sets the task state.
 * Installation relies on that property: it analyses first, reads the FeatureAnalyseResult back
 * from the context, and only then installs with the mapped layers. A per-task context variable
 * holds the creation time of the last installed feature file, so an unchanged file is not
 * installed again.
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
 * Executes a feature task
 */
public class FeatureTaskExecutor implements TaskExecutor {

	/**
	 * A class object rather than a logger instance; it is passed to Logging.logError as the
	 * logging category.
	 */
	private final static Class<FeatureTaskExecutor> LOGGER = FeatureTaskExecutor.class;

	/** Formatter for the UTC time of the last installation. */
	private static final FastDateFormat DATE_FORMATTER = FastDateFormat.getInstance("yyyy_MM_dd_HH_mm", TimeZone.getTimeZone("UTC"));

	/**
	 * Context property key under which processServerActionHandle stores a finished action's
	 * result; handleFeatureInstall reads the analysis result back through it before installing.
	 */
	private static final String CONTEXT_RESULT_PROPERTY = "result";


	/**
	 * A missing task or project marks the context failed before any work starts. Otherwise the
	 * comment is set to the task summary and the method dispatches on type. A FEATURE_INSTALL task
	 * with analyseOnly set only analyses. Task types other than create and install leave the state
	 * unchanged.
	 */
	@Override
	public void run(final ScheduleContext context) throws Exception {
		final FeatureTask task = (FeatureTask) context.getTask();
		if (task == null) {
			ExecutionException exception = new ExecutionException("Expected not null FeatureTask. Could not run content transport task.");
			context.logError("Task was null.", exception);
			context.setStateToFailed();
			return;
		}
		long callerUserId = context.getUserService().getUser().getId();
		final Project project = context.getProject();

		if (project == null) {
			ExecutionException exception = new ExecutionException("Expected not null project. Could not run content transport task.");
			context.logError("Project was null, " + getTaskInfoMessage(task, null, null), exception);
			context.setStateToFailed();
			return;
		}
		// The descriptor looked up by the task gid may be null; getTaskInfoMessage then leaves out
		// the feature name, revision and element count.
		FeatureDescriptorImpl featureDescriptor = getFeatureDescriptor(project, task.getGid());
		context.setComment(getTaskInfoMessage(task, project, featureDescriptor));

		if (task.getTaskType() == FeatureTask.FeatureTaskType.FEATURE_CREATE) {
			handleFeatureCreate(context, task, callerUserId, project);
			return;
		}

		if (task.getTaskType() == FeatureTask.FeatureTaskType.FEATURE_INSTALL) {
			if (task.isAnalyseOnly()) {
				handleFeatureAnalyse(context, task, callerUserId, project);
			} else {
				handleFeatureInstall(context, task, callerUserId, project);
			}
		}
	}

	/**
	 * Creation runs in order. It resolves the descriptor for the task gid, extracts its
	 * FeatureParameters and aborts if the missing-reference strategy says so. It then pins the
	 * parameters to the project revision at the context's start time and starts creation into the
	 * task's storage. Every early exit leaves the context failed.
	 */
	private static void handleFeatureCreate(final ScheduleContext context, final FeatureTask task, long callerUserId, final Project project) {
		final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		final FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);

		FeatureDescriptorImpl featureDescriptorByGid = FeatureUtil.getFeatureDescriptorByGid(featureAgent.getFeatureDescriptors(), task.getGid());
		FeatureDescriptorImpl descriptor = validateDescriptor(context, task, callerUserId, project, featureDescriptorByGid);
		// validateDescriptor has already logged the error and set the failed state for a null
		// descriptor, so returning is enough here.
		if (descriptor == null) return;

		FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);
		// The connection is cast to ServerConnection because the manager's start methods need the
		// session id.
		long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
		FeatureParameters params = FeatureApiDelegatesFactory.extract(descriptor);
		if (params == null) {
			ExecutionException exception = new ExecutionException("Expected not null FeatureParameters. Could not run content transport task.");
			context.logError("FeatureParameters was null, " + getTaskInfoMessage(task, project, descriptor), exception);
			context.setStateToFailed();
			return;
		}

		// 1. Prüfen, ob fehlend Referenzen vorhanden sind
		boolean referencesAreMissing = handleMissingReferences(context, task, project, descriptor);
		if (referencesAreMissing) {
			return;
		}

		try {
			// The revision is taken at the context's start time, not at the current time, so
			// creation uses the project state from when the schedule run began.
			final Revision revision = project.getRevision(context.getStartTime());
			params.setRevisionId(revision.getId());

		} catch (Exception e) {
			// Because setRevisionId was not reached, params.getRevisionId() still shows the value
			// extracted from the descriptor.
			String message = "Could not create feature for revision=" + params.getRevisionId() + '!' + getTaskInfoMessage(task, project, descriptor);
			context.logError(message, e);
			context.setStateToFailed();
			Logging.logError(message, e, LOGGER);
			return;
		}

		// 2. Feature erzeugen
		try {
			ServerActionHandle<? extends FeatureProgress, Boolean> handle = featureManager.startFeatureCreation(sessionId, params, task.getStorage());
			// Blocks until the server action ends; on failure processServerActionHandle has
			// already logged and failed the context before rethrowing, so the catch below logs the
			// error a second time.
			processServerActionHandle("Create", context, task, callerUserId, project, handle);
		} catch (Throwable e) {
			context.logError("Could not create feature.", e);
			context.setStateToFailed();
			Logging.logError("Could not create feature.", e, LOGGER);
			return;
		}
		context.logInfo("...done");
		context.logInfo("Created feature - " + getTaskInfoMessage(task, project, descriptor));
		// processServerActionHandle already set success on completion; the check keeps any failed
		// state set during the run from being overwritten.
		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}
	}

	/**
	 * Builds a FeatureModel for the descriptor, whose missing references come as a pair: the key
	 * holds essential references and the value holds optional ones. The task's MissingRefsStrategy
	 * decides from both collections whether to abort. On abort, it logs both counts and the model,
	 * stores the model under context property "model", marks the context failed and returns true.
	 */
	private static boolean handleMissingReferences(final ScheduleContext context, final FeatureTask task, final Project project, final FeatureDescriptor descriptor) {
		context.logInfo("Analyzing feature references." + getTaskInfoMessage(task, project, descriptor));
		SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);
		FeatureModel featureModel = featureAgent.createFeatureModel(descriptor);
		Pair<Collection<FeatureModel.FeatureReference<?>>, Collection<FeatureModel.FeatureReference<?>>> missingReferences = featureModel.getMissingReferences();
		Collection<FeatureModel.FeatureReference<?>> essentialRefs = missingReferences.getKey();
		Collection<FeatureModel.FeatureReference<?>> optionalRefs = missingReferences.getValue();
		MissingRefsStrategy missingRefsStrategy = task.getMissingRefsStrategy();
		if (missingRefsStrategy.shouldAbort(essentialRefs, optionalRefs)) {
			context.logInfo("Missing references! Aborting - " + getTaskInfoMessage(task, project, descriptor));
			context.logInfo("Type=" + missingReferences + ", \nmissing optional=" + optionalRefs.size() + ", \nmissing essential=" + essentialRefs.size() + '\n'
					+ featureModel.toString());
			context.setProperty("model", featureModel);
			context.setStateToFailed();
			return true;
		}
		context.logInfo("No Missing references found! - " + getTaskInfoMessage(task, project, descriptor));
		return false;
	}

	/**
	 * Analyse-only path: it loads the feature file from the task's storage and runs a server-side
	 * analysis of it for this project without installing. The FeatureAnalyseResult ends up in
	 * context property "result". A null file or an IOException while loading it fails the task.
	 */
	private static void handleFeatureAnalyse(final ScheduleContext context, final FeatureTask task, long callerUserId, final Project project) {
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);
		long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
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
			context.logError("Feature analysis failed! Could not get feature-file." + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task
					.getGid())), e);
			context.setStateToFailed();
			return;
		}

		// 1. Feature analysieren
		try {
			long projectId = project.getId();
			ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> handle = featureManager.startFeatureAnalyse(projectId, sessionId, featureFile);
			processServerActionHandle("Analyse", context, task, callerUserId, project, handle);
		} catch (Throwable e) {
			// featureFile is non-null here, because a null file returned from the method earlier.
			context.logError("Could not analyse feature=" + featureFile.getFeatureName(), e);
			context.setStateToFailed();
			Logging.logError("Could not analyse feature=" + featureFile.getFeatureName(), e, LOGGER);
			return;
		}
		context.logInfo("...done");
		context.logInfo("Analysed feature=" + featureFile.getFeatureName() + " - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task
				.getGid())));
		if (!context.isStateFailed()) {
			context.setStateToSuccess();
		}
	}

	/**
	 * Install path: it loads the feature file and skips it if its creation time matches the last
	 * installed one. It then analyses the file and refuses to install while any layer is unmapped.
	 * Finally it installs with the analysed layer mapping and records the file's creation time.
	 */
	private static void handleFeatureInstall(final ScheduleContext context, final FeatureTask task, long callerUserId, final Project project) {
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);
		long sessionId = ((ServerConnection) context.getConnection()).getSessionId();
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
			context.logError("Feature analysis failed! Could not get feature-file." + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task
					.getGid())), e);
			context.setStateToFailed();
			return;
		}

		// Feature nicht installieren, wenn bereits installiert ...
		Long timestampOfLastInstallation = ((Long) context.getVariable(task.getName() + ".timestampOfLastInstallation"));
		if (timestampOfLastInstallation != null && timestampOfLastInstallation.equals(featureFile.getCreationTime())) {
			context.logWarning("No changes since last installation. Feature=" + featureFile.getFeatureName() + " - "
					+ getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
			// Rendered in UTC as yyyy_MM_dd_HH_mm by DATE_FORMATTER.
			context.logWarning("Last installation time=" + (DATE_FORMATTER.format(timestampOfLastInstallation)));
			context.setStateToSuccess();
			return;
		}

		// 1. Feature analysieren
		try {
			long projectId = project.getId();
			ServerActionHandle<? extends FeatureProgress, FeatureAnalyseResult> analyseResultHandle = featureManager.startFeatureAnalyse(projectId, sessionId,
					featureFile);
			processServerActionHandle("Analyse", context, task, callerUserId, project, analyseResultHandle);
			Object result = context.getProperty(CONTEXT_RESULT_PROPERTY);
			Map<String, String> allLayers = new HashMap<String, String>();
			if (result == null) {
				context.logError("Could not analyse feature=" + featureFile.getFeatureName());
				context.setStateToFailed();
				return;
			}
			FeatureAnalyseResult analyseResult = (FeatureAnalyseResult) result;
			// Any layer the analysis could not map stops the install, and the unmapped names are
			// listed in the error.
			if (!analyseResult.getUnmappedLayers().isEmpty()) {
				context.logError("Could not install feature=" + featureFile.getFeatureName() + ". Unmapped layers found. Unmappedlayers=" + Arrays
						.toString(analyseResult.getUnmappedLayers().toArray()));
				context.setStateToFailed();
				return;
			}
			// The mapped layers are name-to-name pairs, and LayerNameBasedLayerMapper uses them to
			// map the feature's layers onto the project's layers.
			allLayers.putAll(analyseResult.getMappedLayers());

			// 2. Feature installieren
			ServerActionHandle<? extends FeatureProgress, FeatureInstallResult> handle = featureManager.startFeatureInstall(projectId, sessionId, featureFile,
					LayerMapper.LayerNameBasedLayerMapper.from(allLayers));
			// The install result overwrites the analysis result in context property "result".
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
		// Recorded only when no Throwable escaped the analyse and install steps; the next run
		// skips a file with the same creation time.
		context.setVariable(task.getName() + ".timestampOfLastInstallation", featureFile.getCreationTime());
	}


	/**
	 * Blocks until the server action finishes. Each round fetches progress without blocking, waits
	 * one second, then logs the status if non-empty and the progress log. When finished, it
	 * fetches the result blocking, stores it under "result", sets success and returns the final
	 * progress. Otherwise checkAndThrow surfaces a server-side failure. Any Throwable, including
	 * an interrupted sleep, cancels a still-running action, logs it, marks the context failed and
	 * is rethrown so the caller stops.
	 */
	private static FeatureProgress processServerActionHandle(final String logMsgTitle, final ScheduleContext context, final FeatureTask task, long callerUserId,
			final Project project, final ServerActionHandle<? extends FeatureProgress, ? extends Serializable> handle) throws Throwable {
		context.logInfo(logMsgTitle + " feature - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())));
		try {
			// poll the progress once a second until the action has finished
			while (true) {
				FeatureProgress progress = handle.getProgress(false);
				Thread.sleep(1000);
				String status = progress.getStatus();
				if (status != null && !status.isEmpty()) {
					context.logInfo("...status=" + status);
				}
				context.logInfo(progress.getLog());
				if (progress.isFinished()) {
					context.setStateToSuccess();
					Serializable result = handle.getResult(true);
					context.setProperty(CONTEXT_RESULT_PROPERTY, result);
					context.setStateToSuccess();
					return progress;
				} else {
					handle.checkAndThrow();
					handle.getResult(false);
				}
			}
		} catch (Throwable throwable) {
			// Cancelling only while running stops the server from continuing an action the task
			// has already given up on.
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
	 * Re-reads the task from the context and throws NullPointerException if it is absent. It asks
	 * the FeatureManager for the feature identified by project id, task gid and storage; callers
	 * treat a null return as failure.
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
	 * Returns null for a null project, so messages can still be built before the project is
	 * checked. Otherwise it searches the project's feature descriptors for the gid; callers treat
	 * null as not found.
	 */
	private static FeatureDescriptorImpl getFeatureDescriptor(final Project project, UUID gid) {
		if (project == null) {
			return null;
		}
		final SpecialistsBroker broker = UserServiceDelegatingSpecialistsBroker.from(project.getUserService());
		final FeatureAgent featureAgent = broker.requireSpecialist(FeatureAgent.TYPE);
		return FeatureUtil.getFeatureDescriptorByGid(featureAgent.getFeatureDescriptors(), gid);
	}

	/**
	 * Returns the descriptor unchanged; for null, it logs the error and marks the context failed
	 * first, so callers only need to return.
	 */
	private static FeatureDescriptorImpl validateDescriptor(ScheduleContext context, FeatureTask task, long callerUserId, Project project,
			FeatureDescriptorImpl featureDescriptorByGid) {
		if (featureDescriptorByGid == null) {
			ExecutionException exception = new ExecutionException("Expected not null project. Could not run content transport task.");
			context.logError("Feature not found!, " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())), exception);
			context.setStateToFailed();
		}
		return featureDescriptorByGid;
	}

	@Override
	public void test(final ScheduleContext context) throws Exception {
		final FeatureTask task = (FeatureTask) context.getTask();
		long callerUserId = context.getUserService().getUser().getId();
		final Project project = context.getProject();

		if (task == null || project == null) {
			context.setStateToFailed();
			return;
		}
		final FeatureManager featureManager = getManagerProvider(context).getManager(FeatureManager.class);

		try {
			context.setComment(getTaskInfoMessage(task, project, null));
			featureManager.testFeatureStorage(task.getStorage(), project.getId(), callerUserId);
		} catch (Exception e) {
			context.logError("Test storage failure! - " + getTaskInfoMessage(task, project, getFeatureDescriptor(project, task.getGid())) + " - " + e.getMessage(),
					e);
			context.setStateToFailed();
			return;
		}
		context.setStateToSuccess();
	}

	/**
	 * Example without a descriptor: task "t1", storage "s", project "P" with id 7 and gid g give
	 * "taskName=t1, storage=s, project=P(7), gid=g". A null project gives "project=null),
	 * gid=...". Descriptor fields are prepended with no separators between them.
	 */
	private static String getTaskInfoMessage(FeatureTask task, Project project, FeatureDescriptor descriptor) {
		StringBuilder buffer = new StringBuilder();
		if (descriptor != null) {
			buffer.append("FeatureName=").append(descriptor.getFeatureName());
			buffer.append("Revision=").append(descriptor.getRevision());
			buffer.append("ElementCount=").append(descriptor.getElementCount());
		}
		return buffer.append("taskName=").append(task.getName()).append(", storage=").append(task.getStorage()).append(", project=").append(project != null
				? project.getName() + '(' + project.getId()
				: "null").append("), gid=").append(task.getGid()).toString();
	}


	/**
	 * Relies on the context's connection implementing ManagerProvider; any other connection type
	 * causes a ClassCastException.
	 */
	private static ManagerProvider getManagerProvider(final ScheduleContext context) {
		return (ManagerProvider) context.getConnection();
	}
}
