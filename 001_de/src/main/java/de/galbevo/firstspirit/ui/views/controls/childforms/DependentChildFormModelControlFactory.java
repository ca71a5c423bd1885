package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.NavigationSynchronizationAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Button;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.Navigationbar;
import de.galbevo.firstspirit.ui.views.aspects.navigationbar.NavigationbarSettingUp;
import de.galbevo.firstspirit.ui.views.swing.Borders;

import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Special model control factory for dependant child forms.
 */
class DependentChildFormModelControlFactory extends ChildFormModelControlFactory
{
	/** The mediator */
	private final ChildFormsMediator _mediator;


	/**
	 * Constructs a new instance.
	 *
	 * @param parentControl the parent control.
	 * @param mediator      the mediator.
	 */
	DependentChildFormModelControlFactory( final Control parentControl, final ChildFormsMediator mediator )
	{
		super( parentControl, mediator );
		_mediator = mediator;
	}


	// -- Overrides --------------------------------------------------------------------------------------------------------

	@Override
	public ChildFormControl create( final ChildFormModel model, final ControlContext context )
	{
		// The base control is decorated afterwards by replacing aspects, so later lookups of these
		// types return the wrappers.
		ChildFormControl control = super.create( model, context );

		final Control hostControl = _mediator.getHostControl();
		// Navigation synchronization is forwarded to the host control, so a child form
		// synchronizes the same navigation as its host; nothing is added if the host lacks the
		// aspect.
		final NavigationSynchronizationAware navigationSynchronizationAware = hostControl.getAspect( NavigationSynchronizationAware.TYPE );
		if ( navigationSynchronizationAware != null )
		{
			control.putAspect( NavigationSynchronizationAware.TYPE, new NavigationSynchronizationAware()
			{
				@Override
				public void synchronizeNavigation( final boolean synchronize )
				{
					navigationSynchronizationAware.synchronizeNavigation( synchronize );
				}
			} );
		}

		final NavigationContextAware navigationContextAware = control.getAspect( NavigationContextAware.TYPE );
		if ( navigationContextAware != null )
		{
			// Show, hide and isShowing are routed through the mediator to the ui control's
			// navigation context, so all child forms share one context instead of each driving its
			// own.
			control.putAspect( NavigationContextAware.TYPE, new DelegatingNavigationContextAware( navigationContextAware, _mediator ) );
		}

		// Every dependent control gets this navigation bar setup, adding the close button and the
		// validation border colour.
		control.putAspect( NavigationbarSettingUp.TYPE, new ChildFormNavigationbarSettingUp( model, _mediator ) );
		return control;
	}


	/**
	 * Delegates the {@link #show(boolean)} and {@link #hide()} methods to the mediator, everything else is delegated to the
	 * delegee.
	 */
	private static class DelegatingNavigationContextAware implements NavigationContextAware
	{
		/** The delegee */
		private final NavigationContextAware _delegate;

		/** The mediator */
		private final ChildFormsMediator _mediator;

		/**
		 * Constructs a new instance.
		 *
		 * @param delegate the delegee.
		 * @param mediator the mediator.
		 */
		DelegatingNavigationContextAware( final NavigationContextAware delegate, final ChildFormsMediator mediator )
		{
			_delegate = delegate;
			_mediator = mediator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Store.Type getStoreType()
		{
			return _delegate.getStoreType();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public JComponent getComponent()
		{
			return _delegate.getComponent();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDisplayLanguageChange()
		{
			_delegate.onDisplayLanguageChange();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void show( final boolean synchronize )
		{
			_mediator.showNavigationContext( synchronize );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void hide()
		{
			_mediator.hideNavigationContext();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isShowing()
		{
			return _mediator.isNavigationContextShowing();
		}
	}


	/**
	 * Implements {@link NavigationbarSettingUp} interface for child form model.
	 * <p>
	 * Its {@link #setUp(Navigationbar)} adds a close button to the given navigation bar, that fires the navigation back to
	 * the parent model. Colors the navigation bar border of the control, according to the control validation.
	 * </p>
	 */
	private static class ChildFormNavigationbarSettingUp implements NavigationbarSettingUp
	{
		/** The child form model, the method is about */
		private final ChildFormModel _model;

		/** The mediator, used for opening parent child forms */
		private final ChildFormsMediator _mediator;

		/**
		 * Constructs a new instance.
		 *
		 * @param model   the child form model.
		 * @param mediator the mediator.
		 */
		ChildFormNavigationbarSettingUp( final ChildFormModel model, final ChildFormsMediator mediator )
		{
			_model = model;
			_mediator = mediator;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setUp( final Navigationbar navigationbar )
		{
			navigationbar.addButton( new Button.Model()
			{
				@Override
				public void setTool( final Button button )
				{
					button.setIcon( IconLibrary.clearFieldSmall );

					LocalizationAgent localizer = _mediator.getBroker().requireSpecialist( LocalizationAgent.TYPE );
					button.setToolTipText( localizer.getMessage( "global_Close" ) );
				}

				/**
				 * {@inheritDoc}
				 */
				@Override
				public void onActivation( final ExecutionContext executionContext )
				{
					final EventObject event = executionContext.getEventObject();
					// Non-mouse activations, such as keyboard, always act; mouse activations act
					// only on a single left click, so a double click does not step back twice.
					if ( !( event instanceof MouseEvent ) ||
							SwingUtilities.isLeftMouseButton( (MouseEvent) event ) && ( (MouseEvent) event ).getClickCount() == 1 )
					{
						ChildFormModel parent = _model.getParent();
						if ( parent != null )
						{
							// Closing a nested child form returns to its parent form; closing a
							// top level one closes all views.
							_mediator.open( parent );
						}
						else
						{
							_mediator.closeAll();
						}
					}
				}
			} );

			// Only an already existing control is looked up; the border colouring is skipped if
			// none exists yet.
			final ChildFormControl control = _mediator.requestControl( _model );
			if ( control != null )
			{
				for ( final View view : control.getViews() )
				{
					final Validating validating = view.getAspect( Validating.TYPE );
					if ( validating != null )
					{
						// The border follows every later validation change of each view, and is
						// also set once right away for the current state.
						validating.addValidationListener( new SignalListener()
						{
							@Override
							public void onEvent()
							{
								navigationbar.setBorderColor( Borders.getColor( control.getValidationState() ) );
							}
						} );
					}
				}

				navigationbar.setBorderColor( Borders.getColor( control.getValidationState() ) );
			}
		}
	}

}
