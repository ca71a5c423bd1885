/*
 * Starts the workflows configured on the subscription and sends a status mail after a package
 * import has finished or failed. All inputs come from the shared PPoolImportContext: the package,
 * the subscription, the import counts and the logger. startOkWorkflows and startErrorWorkflow pick
 * workflow type bytes and pass each one to createTask. createTask looks up the subscription's
 * workflow for that type, creates a task, stores one custom attribute on it and performs the first
 * target transition of the task's state. sendMail sends the subscription's last import log file to
 * the package's responsible users.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.User;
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
 * Handle import workflows and import status mails.
 */
class ImportTasks
{
	/**
	 * Class handed to the static Logging calls as their logging category.
	 */
	private static final Class<?> LOGGER = ImportTasks.class;

	/**
	 * Supplies the package, subscription, import info, logger, user service and package manager to
	 * every method here; none of the getters is null-checked.
	 */
	private final PPoolImportContext _context;

	ImportTasks(final PPoolImportContext context)
	{
		_context = context;
	}

	/**
	 * Start workflows, based on import result.
	 */
	void startOkWorkflows()
	{
		// The checks are independent, so an import with both conflicts and updates requests types
		// 2 and 4, and also 3 when autorelease is off. Type 0 is requested for every finished
		// import. Any type with no workflow configured is skipped inside createTask.
		if (_context.getImportInfo().getConflictNodeCount()>0)
			createTask((byte) 2, "Import "+_context.getPackage().getName()+" finished", Pair.create("importInfo", _context.getImportInfo()));
		if (_context.getImportInfo().getUpdatedNodeCount()>0)
			createTask((byte) 4, "Import "+_context.getPackage().getName()+" finished", Pair.create("importInfo", _context.getImportInfo()));
		// Type 3 needs updated or new nodes and autorelease mode off. For example, 0 updated and 5
		// new nodes with autorelease off starts it, while the same counts with autorelease on do
		// not.
		if ((_context.getImportInfo().getUpdatedNodeCount() > 0 || _context.getImportInfo().getNewNodeCount() > 0) &&
			!PPoolImportUtil.getModeAutorelease(_context.getSubscription()))
			createTask((byte) 3, "Import "+_context.getPackage().getName()+" finished", Pair.create("importInfo", _context.getImportInfo()));
		createTask((byte) 0, "Import "+_context.getPackage().getName()+" finished", Pair.create("importInfo", _context.getImportInfo()));
	}

	/**
	 * Start error workflow.
	 *
	 * @param message error message
	 */
	void startErrorWorkflow(final String message)
	{
		// For failures, the error text is stored on the task under the key message instead of the
		// import info.
		createTask((byte) 1, "Import "+_context.getPackage().getName()+" failed", Pair.create("message", message));
	}

	/**
	 * Sends a mail to responsible users, after import finished.
	 *
	 * @param error <code>true</code> in case of import error
	 */
	void sendMail(final boolean error)
	{
		final List<User> resUser = _context.getPackage().getResponsibleUsers();
		if (resUser.isEmpty())
		{
			// With no responsible users there is nobody to mail, so this is logged at info level
			// only.
			_context.getLogger().logInfo("no responsible users defined for package '"+_context.getPackage().getName()+"' - skip mail ");
			return;
		}
		final String receivers = PPoolUtil.getMailReceivers(resUser);
		// The receivers string must contain at least one '@'; otherwise no usable address is
		// assumed and no mail is sent.
		if (receivers.isEmpty() || receivers.indexOf('@')==-1)
		{
			_context.getLogger().logWarning("no valid e-mail adresses found for responsible users of package");
			return;
		}
		final String subject = "Import of "+_context.getSubscription().toString()+(error?" failed":" finished successfully");
		_context.getLogger().logInfo("sending import status mail to '"+receivers+"' with subject '"+subject+'\'');
		// requireNonNull sits outside the try, so a subscription without a last import logfile
		// makes this method throw NullPointerException to its caller.
		final PackageImportLogfile logFileWrapper = Objects.requireNonNull(_context.getSubscription().getLastImportLogfile());
		final String logFilename = logFileWrapper.getLogfileName();
		// Fallback body, used when the log file copy produced zero bytes. If copying throws
		// IOException, the first catch runs and no mail is sent at all.
		String msg = "error getting log file text";
		try
		{
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			FileUtilities.copyStream(logFileWrapper.getLogfile(), bout);
			if (bout.size()>0)
				msg = new String(bout.toByteArray());
			_context.getPackageManager().getManagerProvider().getManager(MailManager.class).sendMail(receivers, subject, msg);
		}
		catch (IOException e)
		{
			Logging.logError("error getting log file '"+logFilename+'\'', e, LOGGER);
		}
		catch (Exception e)
		{
			Logging.logError("error sendig import status mail to '"+receivers+"' with subject '"+subject+'\'', e, LOGGER);
		}
	}

	// ------------------------------------------- helper --------------------------------------------

	/**
	 * Create task with given workflow.
	 *
	 * @param type workflow type
	 * @param message task message
	 * @param taskCustomAttr custom attribute to store for task as key-value pair
	 */
	private void createTask(final byte type, final String message, final Pair<String, Object> taskCustomAttr)
	{
		// The name is used only for logging. A missing workflow is logged only when a name exists
		// for the type; otherwise it is skipped silently.
		final String workflowName = _context.getSubscription().getWorkflowName(type);
		final Workflow workflow = _context.getSubscription().getWorkflow(type);
		if (workflow == null)
		{
			if (workflowName != null)
				_context.getLogger().logInfo("workflow '" + workflowName + "' not found");
			return;
		}
		_context.getLogger().logInfo("start workflow '" + workflowName + '\'');

		final Task task = _context.getUserService().createTask(null, workflow, message);
		try
		{
			// The task is locked for the attribute change, the save and the transition. The
			// finally block unlocks it even if one of these steps throws.
			task.lock();
			task.getCustomAttributes().put(taskCustomAttr.getKey(), taskCustomAttr.getValue());
			task.save();
			// The first target transition of the task's current model state is taken. An empty
			// transition list throws IndexOutOfBoundsException, which the general catch below
			// logs.
			final State state = task.getTaskState().getModelState();
			final Transition transition = (Transition) state.getTargetTransitions().get(0);
			task.doTransition(new PackageWorkflowContext(_context.getUserService(), task, message), transition);
			// Saved a second time so the result of the transition is stored as well as the
			// attribute.
			task.save();
		}
		catch(IllegalStateException ise)
		{
			// IllegalStateException is logged only at debug level, while all other exceptions are
			// logged as errors with their stack trace.
			Logging.logDebug("Error starting task - "+ise, LOGGER);
		}
		catch(Exception e)
		{
			Logging.logError("Error starting task - "+e, e, LOGGER);
		}
		finally
		{
			task.unlock();
		}
	}

}
