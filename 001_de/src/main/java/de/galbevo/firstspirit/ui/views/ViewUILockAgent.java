package de.galbevo.firstspirit.ui.views;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.util.Objects;

/**
 * Basic implementation of a UI Lock agent that is created specifically for a {@link ViewContext}.
 * <p/>
 * Locking asks the user for confirmation and then locks via the view context's {@link LockMediator}.
 *
 * @see de.galbevo.firstspirit.agency.UILockAgent
 */
public class ViewUILockAgent implements
						  UILockAgent
{

	private final ViewContext _viewContext;

	/**
	 * Creates a new instance of a ViewUILockAgent with the given {@link ViewContext view context}.
	 * <p/>
	 * The given {@link ViewContext} will be used for assembling all information needed to execute the given UI
	 * related requests. I.e. if a {@link de.galbevo.firstspirit.ui.common.LockMediator} is required, the one returned
	 * from the {@link ViewContext#getLockMediator()} method is used.
	 *
	 * @param viewContext A {@link ViewContext view context} to use for gathering all useful and important information.
	 */
	public ViewUILockAgent(final ViewContext viewContext)
	{
		_viewContext = viewContext;
	}

	//==================================================================================================================
	// Implemented Interfaces
	//==================================================================================================================

	@Override
	public boolean isLocked()
	{
		return _viewContext.getLockMediator().isLocked();
	}

	@Override
	public boolean lock()
	{
		// Already locked counts as success without asking the user again.
		if (isLocked())
		{
			return true;
		}

		final OperationAgent operationAgent = _viewContext.requireSpecialist(OperationAgent.TYPE);
		RequestOperation requestOperation = operationAgent.getOperation(RequestOperation.TYPE);

		// Without a request operation the user cannot confirm, so the lock is refused rather than
		// taken silently.
		if (requestOperation == null)
		{
			Logging.logWarning("Failed loading request operation.", ViewUILockAgent.class);
			return false;
		}

		final LocalizationAgent localizationAgent = _viewContext.requireSpecialist(LocalizationAgent.TYPE);
		final String message = localizationAgent.getMessage("de.galbevo.firstspirit.client.Toolbar.tooltip.view");
		requestOperation.setTitle(message);
		requestOperation.setKind(RequestOperation.Kind.QUESTION);
		final RequestOperation.Answer yes = requestOperation.addYes();
		requestOperation.addNo();
		// Yes is the preselected answer; choosing No or closing the question leaves the lock
		// unchanged and returns false.
		requestOperation.setInitialAnswer(yes);

		if (yes.equals(requestOperation.perform(message)))
		{
			try
			{
				_viewContext.getLockMediator().setLock(true);
				return true;
			}
			catch (final LockMediator.LockException e)
			{
				// The confirmation operation has already been performed, so a new one is fetched
				// for the error message; a null here throws.
				requestOperation = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
				requestOperation.setKind(RequestOperation.Kind.ERROR);
				requestOperation.perform(localizationAgent.getMessage("de.galbevo.firstspirit.client_NodeLockFailedMsg"));
			}
		}
		// Reached after a refused confirmation or a failed setLock, which is only reported to the
		// user and not rethrown.
		return false;
	}
}
