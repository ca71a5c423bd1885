/*
 * Starts the workflows that follow an import for a subscription, and mails the import log to the
 * package's responsible users. Each workflow start goes through createTask. It looks up the
 * subscription's workflow for a type, creates and locks a task, and stores one custom attribute.
 * It then fires the first transition of the task's model state and saves. startOkWorkflows picks
 * workflow types from the import counters; startErrorWorkflow passes the failure message instead.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.packagepool.Package;
import de.galbevo.firstspirit.access.packagepool.PackageImportLogfile;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.manager.MailManager;
import de.galbevo.firstspirit.service.ppool.util.PPoolImportUtil;
import de.galbevo.firstspirit.service.ppool.util.PPoolUtil;
import de.galbevo.firstspirit.service.ppool.workflow.PackageWorkflowContext;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Import subscription tasks.
 */
class ImportTasks {
	private static final Class<?> LOGGER = ImportTasks.class;
	private final PPoolImportContext _context;

	ImportTasks(PPoolImportContext context) {
		_context = context;
	}

	/**
	 * Example: 0 conflicts, 3 updated, 0 new, autorelease off starts ACTUALIZE, RELEASE and OK;
	 * any conflict adds CONFLICT. OK is attempted on every call.
	 */
	void startOkWorkflows() {
		if (_context.getImportInfo().getConflictNodeCount() > 0) {
			createTask(Package.WF_CONFLICT, "Import " + _context.getPackage().getName() + " finished", Pair.create("importInfo", _context.getImportInfo()));    //NON-NLS
		}
		if (_context.getImportInfo().getUpdatedNodeCount() > 0) {
			createTask(Package.WF_ACTUALIZE, "Import " + _context.getPackage().getName() + " finished", Pair.create("importInfo", _context.getImportInfo()));    //NON-NLS
		}
		// Release is skipped in autorelease mode, and also when nothing was updated or created.
		if ((_context.getImportInfo().getUpdatedNodeCount() > 0 || _context.getImportInfo().getNewNodeCount() > 0) && !PPoolImportUtil.getModeAutorelease(_context.getSubscription())) {
			createTask(Package.WF_RELEASE, "Import " + _context.getPackage().getName() + " finished", Pair.create("importInfo", _context.getImportInfo()));    //NON-NLS
		}
		createTask(Package.WF_OK, "Import " + _context.getPackage().getName() + " finished", Pair.create("importInfo", _context.getImportInfo()));        //NON-NLS
	}

	void startErrorWorkflow(String message) {
		createTask(Package.WF_ERROR, "Import " + _context.getPackage().getName() + " failed", Pair.create("message", message));
	}

	void sendMail(boolean error) {
		final List<User> resUser = _context.getPackage().getResponsibleUsers();
		if (resUser.isEmpty()) {
			_context.getLogger().logInfo("no responsible users defined for package '" + _context.getPackage().getName() + "' - skip mail ");
			return;
		}

		final String receivers = PPoolUtil.getMailReceivers(resUser);
		// The '@' check applies to the whole joined receiver string, not to each address.
		if (!receivers.isEmpty() && receivers.indexOf('@') != -1) {
			final String subject = "Import of " + _context.getSubscription().toString() + (error ? " failed" : " finished successfully");
			_context.getLogger().logInfo("sending import status mail to '" + receivers + "' with subject '" + subject + '\'');
			// This throws NullPointerException, outside the try, when the subscription has no last
			// import log file.
			final PackageImportLogfile logFileWrapper = Objects.requireNonNull(_context.getSubscription().getLastImportLogfile());
			final String logFilename = logFileWrapper.getLogfileName();
			// Fallback body, used when the log stream is empty; if reading throws IOException, no
			// mail is sent, because sendMail sits in the same try.
			String msg = "error getting log file text";
			try {
				final ByteArrayOutputStream bout = new ByteArrayOutputStream();
				FileUtilities.copyStream(logFileWrapper.getLogfile(), bout);
				if (bout.size() > 0) {
					// The bytes are decoded with the platform default charset.
					msg = new String(bout.toByteArray());
				}
				_context.getPackageManager().getManagerProvider().getManager(MailManager.class).sendMail(receivers, subject, msg);
			} catch (IOException e) {
				Logging.logError("error getting log file '" + logFilename + '\'', e, LOGGER);
			} catch (Exception e) {
				Logging.logError("error sendig import status mail to '" + receivers + "' with subject '" + subject + '\'', e, LOGGER);
			}
		} else {
			_context.getLogger().logWarning("no valid e-mail adresses found for responsible users of package");
		}
	}

	private void createTask(final byte type, String message, Pair<String, Object> taskCustomAttr) {
		final String workflowName = _context.getSubscription().getWorkflowName(type);
		final Workflow workflow = _context.getSubscription().getWorkflow(type);
		// No workflow configured means no task; a name without a workflow is only logged.
		if (workflow == null) {
			if (workflowName != null) {
				// log that workflow linked in subscription is not available anymore
				_context.getLogger().logInfo("workflow '" + workflowName + "' not found");    //NON-NLS
			}
			return;
		}

		_context.getLogger().logInfo("start workflow '" + workflowName + '\'');    //NON-NLS

		final Task task = _context.getUserService().createTask(null, workflow, message);
		try {
			task.lock();
			task.getCustomAttributes().put(taskCustomAttr.getKey(), taskCustomAttr.getValue());
			task.save();

			final State state = task.getTaskState().getModelState();
			// Takes the first transition; an empty list throws IndexOutOfBoundsException, which
			// the generic catch logs as an error.
			final Transition transition = state.getTargetTransitions().get(0);

			task.doTransition(new PackageWorkflowContext(_context.getUserService(), task, message), transition);

			task.save();
		} catch (IllegalStateException ise) {
			Logging.logDebug("Error starting task - " + ise, LOGGER);
		} catch (Exception e) {
			Logging.logError("Error starting task - " + e, e, LOGGER);
		} finally {
			// Runs even when lock() itself threw.
			task.unlock();
		}
	}
}
