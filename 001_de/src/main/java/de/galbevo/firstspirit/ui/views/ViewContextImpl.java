/*
 * Builds view contexts on top of the DelegatingSpecialistBroker base, either from a
 * ControlContext, reusing its lock mediator and UI settings, or from a bare broker with a no-op
 * lock mediator and broker-backed settings. Its only local specialist is a UILockAgent bound to
 * this context, so view locking goes through the context's mediator.
 */
package de.galbevo.firstspirit.ui.views;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UILockAgent;
import de.galbevo.firstspirit.ui.common.LockMediator;

/**
 * A {@link ViewContext} delegating to a broker and providing a {@link UILockAgent} bound to its lock mediator.
 */
public class ViewContextImpl extends
	DelegatingSpecialistBroker implements
	ViewContext
{
	private final LockMediator _lockMediator;
	private final UiSettings _uiSettings;

	private ViewContextImpl(final SpecialistsBroker broker, final LockMediator lockMediator, final UiSettings uiSettings)
	{
		super(broker, true);
		_lockMediator = lockMediator;
		_uiSettings = uiSettings;
	}

	public static ViewContext from(final ControlContext controlContext)
	{
		// A ControlContext is itself a SpecialistsBroker, so it becomes the delegate and requests
		// passed on reach its wrapped OperationAgent and ChildFormViewAgent.
		return new ViewContextImpl(controlContext, controlContext.getLockMediator(), controlContext.getUiSettings());
	}

	public static ViewContext from(final SpecialistsBroker broker)
	{
		// With no control context there is no real mediator: the stub reports unlocked and ignores
		// setLock, logging only at debug level.
		final DropLockMediatorStub lockMediator = new DropLockMediatorStub();
		return new ViewContextImpl(broker, lockMediator, new UiSettingsImpl(broker));
	}

	//==================================================================================================================
	// Interface implementations
	//==================================================================================================================

	public <S> S requestLocalSpecialist(final SpecialistType<S> type)
	{
		if (UILockAgent.TYPE.equals(type))
		{
			// A new agent is created per request. It reads the mediator through this context on
			// each call. Every other type gets null here.
			return type.cast(new ViewUILockAgent(this));
		}
		return null;
	}

	@Override
	public LockMediator getLockMediator()
	{
		return _lockMediator;
	}

	@Override
	public UiSettings getUiSettings()
	{
		return _uiSettings;
	}

	//==================================================================================================================
	// Inner classes
	//==================================================================================================================

	private static class DropLockMediatorStub implements
										  LockMediator
	{

		@Override
		public boolean isLocked()
		{
			Logging.logDebug("No lock mediator set. Always returning false.", DropLockMediatorStub.class); // NON-NLS
			return false;
		}

		@Override
		public void setLock(final boolean lock)
		{
			Logging.logDebug("No lock mediator set. Not doing anything here.", DropLockMediatorStub.class); // NON-NLS
		}
	}
}
