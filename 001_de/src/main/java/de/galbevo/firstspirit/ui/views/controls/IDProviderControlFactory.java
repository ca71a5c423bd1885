package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.ControlUpdating;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.server.reference.BulkLoader;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ControlFactory;
import de.galbevo.firstspirit.ui.views.aspects.Refreshable;
import de.galbevo.firstspirit.ui.views.controls.aspects.Creating;
import de.galbevo.firstspirit.ui.views.controls.aspects.Deletable;
import de.galbevo.firstspirit.ui.views.controls.aspects.Modifiable;
import de.galbevo.firstspirit.ui.views.controls.aspects.Previewable;

import javax.swing.Icon;

/**
 * A factory for controls based on {@link IDProvider} instances.
 *
 * @param <M> the type of the models
 */
public abstract class IDProviderControlFactory<M extends IDProvider> implements ControlFactory<M>
{
	@Override
	public final Icon getIcon(final M model)
	{
		return StoreElementIcons.getIcon(model);
	}

	@Override
	public final String getDisplayName(final M model, final SpecialistsBroker broker)
	{
		// fetch the display name
		return StringUtil.stripHtml(IDProviderControls.getDisplayName(model, broker));
	}

	@Override
	public Control create(final M model, final ControlContext context)
	{
		// Datasets drop their cached data instead of calling refresh(), so both branches end with
		// the model at its latest state before the control is built.
		if (model instanceof Dataset)
		{
			// use the latest version. eliminates the need for an explicit refresh()
			((Dataset) model).clearCachedData();
		}
		else
		{
			// use the latest version. eliminates the need for an explicit refresh()
			model.refresh();
		}

		// The control is created before the permission check, so a model the user may not read
		// still gets a read-only control and the aspects below.
		final IDProviderControl<M> control = createControl(model, context);

		// only load references if we have read or manage authorization
		if (canRead(model) || handlesPermissions())
		{
			try
			{
				BulkLoader.loadReferencedObjects(model);
			}
			catch (final Exception ex)
			{
				// this is not a critical error
				Logging.logDebug("Failure loading references for '" + model.getName() + "'", ex, getClass());
			}
			// setUp runs only when reading is allowed or the factory handles permissions itself;
			// otherwise the control gets no mandatory aspects from the subclass.
			setUp(control, model, context);
		}

		// Setup aspects
		final ControlUpdating controlUpdatingDelegate = control.getAspect(ControlUpdating.TYPE);
		control.putAspect(ControlUpdating.TYPE, new ControlUpdatingImpl(model, controlUpdatingDelegate));
		control.putAspect(Modifiable.TYPE, new IDProviderModifiable(model, context));
		control.putAspect(Previewable.TYPE, new IDProviderPreviewable(model, context));
		control.putAspect(Creating.TYPE, new IDProviderCreating(model, context));
		control.putAspect(Deletable.TYPE, new IDProviderDeletable(model, context));
		// These puts run after setUp, so they replace any aspects of the same types that setUp
		// installed.
		control.putAspect(Refreshable.TYPE, new IDProviderRefreshable(model, context));

		return control;
	}

	/**
	 * <ul>
	 *     <li>{@code false} (default) - ensures read permissions</li>
	 *     <li>{@code true} - checks permissions on its own</li>
	 * </ul>
	 *
	 * @return whether permissions are handled in this very control factory
	 */
	protected boolean handlesPermissions()
	{
		return false;
	}

	@Override
	public LockMediator createLockMediator(final M model, final SpecialistsBroker broker)
	{
		return new IDProviderLockMediator(model, broker);
	}

	@Override
	public SpecialistsBroker determineSpecialistsBroker(final M model, final SpecialistsBroker fallback)
	{
		// A non-null name marks the model as belonging to a remote project; local models always
		// keep the fallback broker.
		String remoteProjectSymName = StoreElements.getRemoteProjectConfigurationName(model);
		if (remoteProjectSymName != null)
		{
			final SpecialistsBroker remoteBroker =
					fallback.requireSpecialist(BrokerAgent.TYPE).getBroker(remoteProjectSymName);
			// If no broker exists for the remote name, fall back to the local broker instead of
			// failing.
			if (remoteBroker != null)
			{
				// specialists from the local broker are required that are not specific for the remote project
				return new RemoteSpecialistsBroker(fallback, remoteBroker);
			}
		}
		return fallback;
	}


	/**
	 * Implement to set up mandatory aspects and basic functionality of a control.
	 *
	 * @param control the control that should be set up
	 * @param model   the model of the control
	 * @param context the context of the control
	 */
	protected abstract void setUp(IDProviderControl<M> control, M model, ControlContext context);

	/**
	 * Checks whether a model and it's specialist is considered to be 'read only'
	 * by the implementing factory.
	 *
	 * @param model the model to be checked
	 * @return whether a model and it's specialists are considered to be having 'read only'
	 * permission. a read-only model cannot be modified.
	 */
	protected abstract boolean isReadOnly(M model);

	/**
	 * Actually fetches the 'read' permission from a model by looking at it's
	 * permissions.
	 *
	 * @param model the model to be checked
	 * @return whether reading the model is permitted
	 */
	protected boolean canRead(final M model)
	{
		// Subclasses may override this; create() and ControlUpdatingImpl both go through it.
		return model.getPermission().canRead();
	}

	/**
	 * Actually fetches the 'see' permission from a model by looking at it's
	 * permissions.
	 *
	 * @param model the model to be checked
	 * @return whether seeing the model is permitted
	 */
	protected final boolean canSee(final M model)
	{
		return model.getPermission().canSee();
	}

	/**
	 * Any one of these conditions makes the control read-only, including release stores and remote
	 * elements.
	 */
	private IDProviderControl<M> createControl(final M model, final ControlContext context)
	{
		// create a control and use store permissions and user roles to determine it's readonly state
		final boolean controlIsReadOnly =
				context.isReadOnly() || isReadOnly(model) || model.getStore().isReadOnly() ||
						model.getStore().isRelease() || StoreElements.isRemote(model);
		return new IDProviderControl<M>(model, context, this, controlIsReadOnly);
	}

	/**
	 * Captures see/read permissions at creation time; a later change in either one, or a request
	 * from the wrapped aspect, means the control must be rebuilt.
	 */
	private class ControlUpdatingImpl implements ControlUpdating
	{
		private final M _model;
		private final boolean _canSee;
		private final boolean _canRead;
		private final ControlUpdating _delegate;

		ControlUpdatingImpl(final M model, final ControlUpdating delegate)
		{
			_model = model;
			_canSee = canSee(model);
			_canRead = canRead(model);
			_delegate = delegate;
		}

		public boolean requiresUpdate()
		{
			// The delegate may be null when setUp installed no ControlUpdating; then only
			// permission changes count.
			return _canSee != canSee(_model)
					|| _canRead != canRead(_model)
					|| _delegate != null && _delegate.requiresUpdate();
		}
	}

	/**
	 * Regular lookups go to the local broker; requestLocalSpecialist is answered by the remote
	 * project's broker.
	 */
	private static class RemoteSpecialistsBroker extends DelegatingSpecialistBroker
	{

		private final SpecialistsBroker _remoteBroker;

		RemoteSpecialistsBroker(final SpecialistsBroker delegate, final SpecialistsBroker remoteBroker)
		{
			super(delegate);
			this._remoteBroker = remoteBroker;
		}

		public <S> S requestLocalSpecialist(final SpecialistType<S> type)
		{
			return this._remoteBroker.requestSpecialist(type);
		}
	}
}
