package de.galbevo.firstspirit.ui.views;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.AbstractSpecialistsBroker;
import de.galbevo.firstspirit.agency.ChildFormViewAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent.UIControl;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.MultiSourceModificationAware;
import de.galbevo.firstspirit.client.gui.MultiSourceValidationAware;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.views.aspects.ChildFormViewAware;
import de.galbevo.firstspirit.ui.views.controls.childforms.ChildFormModel;

/**
 * A context for things happening around a control or during its creation.
 * <p/>
 * The control context covers all those accessories that FirstSpirit is able to provide even outside the scope of
 * views. It will contain all data available at this point. This will not, however, contain actual (aware) data on the
 * views itself.
 * <p/>
 * Specialist requests are delegated to the given {@link SpecialistsBroker}, except for the {@link OperationAgent}
 * and the {@link ChildFormViewAgent}, which are wrapped to take the context's model into account.
 */
public class ControlContext extends
	AbstractSpecialistsBroker
{

	/**
	 * Every specialist request not intercepted in requestSpecialist is passed to this broker
	 * unchanged.
	 */
	private final SpecialistsBroker _broker;

	private final Object _origin;
	/**
	 * Only consulted by the operation and child form agent overrides; when null, neither override
	 * is applied and requests go straight to the broker.
	 */
	private final Object _model;
	private final NotificationHost _notificationHost;
	private final LockMediator _lockMediator;
	private final UiSettings _uiSettings;
	/**
	 * Stored as given; the two-argument factory always passes true here.
	 */
	private final boolean _readOnly;

	/**
	 * Do not use directly. Use {@link #from(SpecialistsBroker, Object)} or {@link #from(SpecialistsBroker, Object, Object, NotificationHost, LockMediator, UiSettings, boolean)} instead.
	 *
	 * @param broker           The broker to delegate to.
	 * @param origin           An object to indicate the origin of this {@link ControlContext}.
	 *                         May be null, in which case also the _model shall be null.
	 * @param model            The model to associate the {@link ControlContext} with.
	 * @param notificationHost The responsible {@link NotificationHost}.
	 * @param lockMediator     A {@link LockMediator} to use.
	 * @param uiSettings       The UI settings to use.
	 * @param readOnly         Whether the edited content shall be treated as read-only.
	 */
	private ControlContext(final SpecialistsBroker broker, final Object origin, final Object model, final NotificationHost notificationHost, final LockMediator lockMediator, final UiSettings uiSettings, final boolean readOnly)
	{
		_broker = broker;
		_origin = origin;
		_model = model;
		_notificationHost = notificationHost;
		_lockMediator = lockMediator;
		_uiSettings = uiSettings;
		_readOnly = readOnly;
	}

	/**
	 * Creates a new {@link ControlContext} from the given {@link SpecialistsBroker}.
	 * <p/>
	 * The created {@link ControlContext} has the same setup as the one expected in {@link #from(SpecialistsBroker, Object, Object, NotificationHost, LockMediator, UiSettings, boolean)} with the exception
	 * that the optional parameters had been omitted. Those are set to their default {@link LockMediator stub} or {@link UiSettings implementation} counterparts.
	 * The created context has no model and is read-only.
	 *
	 * @param broker A {@link SpecialistsBroker} to lead back to.
	 * @param origin An origin for the created ControlContext.
	 *
	 * @return A new {@link ControlContext} linking back to the given {@link SpecialistsBroker}.
	 */
	public static ControlContext from(final SpecialistsBroker broker, final Object origin)
	{
		// The model is always null here, so requestSpecialist never wraps the OperationAgent's
		// display operation or the ChildFormViewAgent for such a context.
		return ControlContext.from(broker, origin, null, new StubNotificationHost(), new StubLockMediator(), new UiSettingsImpl(broker), true);
	}

	/**
	 * Creates a new {@link ControlContext} from the given {@link SpecialistsBroker}.
	 *
	 * @param broker           The broker to delegate to.
	 * @param origin           An object to indicate the origin of this {@link ControlContext}.
	 *                         May be null, in which case also the _model shall be null.
	 * @param model            The model to associate the {@link ControlContext} with.
	 * @param notificationHost The responsible {@link NotificationHost}.
	 * @param lockMediator     A {@link LockMediator} to use. May be null, in which case a {@link StubLockMediator stub mediator}
	 *                         will be used.
	 * @param uiSettings       The UI settings to use.
	 * @param readOnly         Whether the edited content shall be treated as read-only.
	 *
	 * @return A new {@link ControlContext} linking back to the given {@link SpecialistsBroker}.
	 */
	public static ControlContext from(final SpecialistsBroker broker, final Object origin, final Object model, final NotificationHost notificationHost, final LockMediator lockMediator, final UiSettings uiSettings, final boolean readOnly)
	{
		// Only the lock mediator gets a fallback; a null notification host or UI settings is
		// stored as null and fails only when a caller uses it.
		return new ControlContext(broker, origin, model, notificationHost, lockMediator != null ? lockMediator : new StubLockMediator(), uiSettings, readOnly);
	}

	/**
	 * Returns the origin this {@link ControlContext} was instantiated from or <code>null</code>, if
	 * no origin has been set.
	 *
	 * @return The origin this {@link ControlContext} was created for.
	 */
	public Object getOrigin()
	{
		return _origin;
	}

	@Override
	public <S> S requestSpecialist(final SpecialistType<S> type)
	{
		// The OperationAgent is always wrapped, even without a model; ControlOperationAgent itself
		// checks the model on every getOperation call.
		if (OperationAgent.TYPE.equals(type))
		{
			// requireSpecialist is used so a broker without an OperationAgent fails here instead
			// of returning a wrapper around null.
			final OperationAgent delegate = _broker.requireSpecialist(OperationAgent.TYPE);
			return type.cast(new ControlOperationAgent(delegate));
		}
		else if (ChildFormViewAgent.TYPE.equals(type))
		{
			// A ChildFormModel is left out of the override, so child forms opened from within a
			// child form go to the plain broker agent.
			if (_model != null && !(_model instanceof ChildFormModel))
			{
				final UIControl uiControl = _broker.requireSpecialist(EditorialViewControlAgent.TYPE).requireControl(_model);
				final ChildFormViewAware childFormViewAware = uiControl.getAspect(ChildFormViewAware.TYPE);
				// If the control has no ChildFormViewAware aspect, the request falls through to
				// the unwrapped broker agent.
				if (childFormViewAware != null)
				{
					final ChildFormViewAgent delegate = _broker.requireSpecialist(ChildFormViewAgent.TYPE);
					return type.cast(new ControlChildFormViewAgent(delegate, childFormViewAware));
				}
			}
		}

		// Fallback for every other type and for the ChildFormViewAgent cases that were not
		// wrapped.
		return _broker.requestSpecialist(type);
	}

	/**
	 * Access the notification host set for this context.
	 *
	 * @return The {@link NotificationHost} of the this {@link ControlContext}.
	 */
	public NotificationHost getNotificationHost()
	{
		return _notificationHost;
	}

	/**
	 * Returns the mediator for locking this {@link ControlContext}.
	 *
	 * @return The {@link LockMediator} handling this control's lock.
	 */
	public LockMediator getLockMediator()
	{
		return _lockMediator;
	}

	/**
	 * Returns the UI settings used by this {@link ControlContext}.
	 *
	 * @return The UI settings to use.
	 */
	public UiSettings getUiSettings()
	{
		return _uiSettings;
	}

	/**
	 * Indicates, whether the edited content shall be treated as read-only.
	 *
	 * @return <code>true</code>, if the rendered content is ready-only.
	 */
	public boolean isReadOnly()
	{
		return _readOnly;
	}

	/**
	 * A default notification host that does nothing.
	 */
	private static class StubNotificationHost implements
												 NotificationHost
	{
		@Override
		public void onModification(final MultiSourceModificationAware source, final View.Identifier identifier)
		{
			//do nothing here
		}

		@Override
		public void onValidation(final MultiSourceValidationAware source, final View.Identifier identifier)
		{
			//do nothing here
		}

		@Override
		public void onSelection(final View.Identifier identifier)
		{
			//do nothing here
		}

		@Override
		public void onInvalidation(final View.Identifier identifier)
		{
			//do nothing here
		}
	}

	/**
	 * A default lock mediator.
	 */
	private static class StubLockMediator implements
											 LockMediator
	{
		@Override
		public boolean isLocked()
		{
			// Always reports unlocked and never throws, so code sees a context without a real
			// mediator as editable by its lock state alone.
			return false;
		}

		@Override
		public void setLock(final boolean lock) throws LockException
		{
			//do nothing here
		}
	}

	/**
	 * An override for the {@link OperationAgent} that aims at dropping the child form view from the opened ones.
	 */
	private class ControlOperationAgent implements
									   OperationAgent
	{

		private final OperationAgent _delegate;

		ControlOperationAgent(final OperationAgent delegate)
		{
			_delegate = delegate;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <P> P getOperation(final OperationType<P> type)
		{
			// Only the display operation is replaced, and only while a model exists; every other
			// operation type comes from the delegate unchanged.
			if (DisplayElementOperation.TYPE.equals(type) && _model != null)
			{
				// replace the operation with its own implementation to close the child form views every time the model
				// is requested to load with the given operation.
				final UIControl uiControl = requireSpecialist(EditorialViewControlAgent.TYPE).requireControl(_model);
				final DisplayElementOperation delegate = _delegate.getOperation(DisplayElementOperation.TYPE);
				if (delegate != null)
				{
					// The unchecked cast is sound because this branch runs only when type equals
					// DisplayElementOperation.TYPE.
					return type.cast(new DisplayElementOperationImpl(_model, uiControl, delegate));
				}
			}
			return _delegate.getOperation(type);
		}
	}

	/**
	 * Closes all child form views of the control before the control's own model is displayed.
	 * Everything else is delegated.
	 */
	private static class DisplayElementOperationImpl implements
												   DisplayElementOperation
	{

		private final Object _model;
		private final UIControl _uiControl;
		private final DisplayElementOperation _delegate;

		DisplayElementOperationImpl(final Object model, final UIControl uiControl, final DisplayElementOperation delegate)
		{
			_model = model;
			_uiControl = uiControl;
			_delegate = delegate;
		}

		@Override
		public void setLanguage(final Language language)
		{
			_delegate.setLanguage(language);
		}

		@Override
		public <C extends ClientSpecificConfigurator> C getConfigurator(final Class<C> configuratorType) throws IllegalArgumentException
		{
			return _delegate.getConfigurator(configuratorType);
		}

		@Override
		public void perform(final IDProvider element) throws OperationSetupException
		{
			// Child form views are closed only when the control's own model is displayed again;
			// other elements pass straight to the delegate.
			if (element.equals(_model))
			{
				final ChildFormViewAware childFormViewAware = _uiControl.getAspect(ChildFormViewAware.TYPE);
				if (childFormViewAware != null)
				{
					// Closing happens before the delegate performs, so the reloaded model is not
					// shown beside stale child form views.
					childFormViewAware.closeAll();
				}
			}
			_delegate.perform(element);
		}
	}

	/**
	 * An override for the {@link ChildFormViewAgent} that hands child forms not shown in a dialog to the control's
	 * {@link ChildFormViewAware} and delegates the others.
	 */
	private static class ControlChildFormViewAgent implements
													ChildFormViewAgent
	{

		private final ChildFormViewAgent _delegate;
		private final ChildFormViewAware _childFormViewAware;

		ControlChildFormViewAgent(final ChildFormViewAgent delegate, final ChildFormViewAware childFormViewAware)
		{
			_delegate = delegate;
			_childFormViewAware = childFormViewAware;
		}

		@Override
		public void openChildFormView(final ChildFormContext context, final ChildForm childForm)
		{
			// Dialog child forms stay with the broker's agent; all others are shown inside the
			// control through its ChildFormViewAware aspect.
			if (context.isInDialog())
			{
				_delegate.openChildFormView(context, childForm);
			}
			else
			{
				_childFormViewAware.openChildFormView(context, childForm);
			}
		}

		@Override
		public void closeChildFormView(final ChildFormContext context)
		{
			if (context.isInDialog())
			{
				_delegate.closeChildFormView(context);
			}
			else
			{
				_childFormViewAware.closeChildFormView(context);
			}
		}

		@Override
		public void discardChildFormView(final ChildFormContext context, final ChildForm childForm)
		{
			// Discarding a dialog child form does nothing here, not even a call to the delegate.
			if (!context.isInDialog())
			{
				_childFormViewAware.discardChildFormView(context, childForm);
			}
		}

		@Override
		public void validateChildFormViews(final ChildFormContext context)
		{
			if (context.isInDialog())
			{
				_delegate.validateChildFormViews(context);
			}
			else
			{
				// Outside a dialog, validation and storing cover all child form views of the
				// control, not just the one for the given context.
				_childFormViewAware.validateAll();
			}
		}

		@Override
		public void storeChanges(final ChildFormContext context)
		{
			if (context.isInDialog())
			{
				_delegate.storeChanges(context);
			}
			else
			{
				_childFormViewAware.storeChanges();
			}
		}
	}
}
