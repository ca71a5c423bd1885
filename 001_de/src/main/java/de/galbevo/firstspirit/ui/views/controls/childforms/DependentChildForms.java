package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.agency.ChildFormViewAgent;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.LockMediator;
import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildForm;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormCommitting;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContaining;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsNotificationHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.NoSuchChildFormException;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.UiSettingsImpl;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.Veto;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dependent child forms.
 */
public class DependentChildForms implements ChildForms
{
	/** The mediator */
	private final ChildFormsMediator _mediator;

	/** The parent control */
	private final Control _parentControl;

	/** The controls associated with their child form models. */
	private final Map<ChildFormModel, ChildFormControl> _controls;

	/** The control factory. */
	private DependentChildFormModelControlFactory _controlFactory;


	/**
	 * Constructs a new instance.
	 *
	 * @param mediator      the mediator.
	 * @param parentControl the parent control.
	 */
	DependentChildForms( final ChildFormsMediator mediator, final Control parentControl )
	{
		_mediator = mediator;
		_parentControl = parentControl;
		// A concurrent map lets requireControl remove entries while iterating the key set, and
		// lets discard run while reload iterates the controls.
		_controls = new ConcurrentHashMap<>();
	}


	// -- ChildForms Methods -----------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setEnabled( final boolean enable )
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.setEnabled( enable );
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reload()
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.reload();
			}
		} );

		// discard child form controls whose child form assignment has disappeared
		final Collection<ChildFormControl> controls = getControls();
		for ( final ChildFormControl control : controls )
		{
			final ChildFormModel model = control.getModel();
			final ChildFormContaining containing = model.getContext().getGadget().getAspect( ChildFormContaining.TYPE );
			if ( containing != null )
			{
				try
				{
					// the child form still exists
					containing.getChildForm( model.getChildForm().getIdentifier() );
				}
				catch ( NoSuchChildFormException e )
				{
					// the child form is gone, discard it
					_mediator.discard( model );
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void invalidate()
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.invalidate();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void revalidate()
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.revalidate();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFinishEditing()
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.onFinishEditing();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeStore() throws Veto
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.onBeforeStore();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void store()
	{
		// Each control stores its data before its gadget commits all pending child form changes.
		for ( final ChildFormControl control : _controls.values() )
		{
			final DataProcessing dataProcessing = control.getAspect( DataProcessing.TYPE );
			if ( dataProcessing != null )
			{
				dataProcessing.store();
			}
			final ChildFormModel model = control.getModel();
			final ChildFormCommitting committing = model.getContext().getGadget().getAspect( ChildFormCommitting.TYPE );
			if ( committing != null )
			{
				// Gadgets shared by several controls are committed once per control.
				committing.commitAll( null );
			}

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAfterStore()
	{
		traverse( new DataProcessingEvaluator()
		{
			@Override
			public void evaluate( final DataProcessing dataProcessing )
			{
				dataProcessing.onAfterStore();
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBeforeLockRemoval()
	{
		for ( final ChildFormControl control : _controls.values() )
		{
			final DataProcessing dataProcessing = control.getAspect( DataProcessing.TYPE );
			if ( dataProcessing != null )
			{
				// Controls are told of the lock removal before their gadget rolls back pending
				// changes.
				dataProcessing.onBeforeLockRemoval();
			}
			final ChildFormModel model = control.getModel();
			final ChildFormCommitting committing = model.getContext().getGadget().getAspect( ChildFormCommitting.TYPE );
			if ( committing != null )
			{
				committing.rollbackAll();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isModified()
	{
		for ( final ChildFormControl control : _controls.values() )
		{
			if ( control.isModified() )
			{
				return true;
			}
		}
		return false;
	}


	// -- Service Methods --------------------------------------------------------------------------------------------------

	/**
	 * Returns the controls.
	 *
	 * @return the controls.
	 */
	public Collection<ChildFormControl> getControls()
	{
		// The view is read-only but live: it reflects later additions and removals.
		return Collections.unmodifiableCollection( _controls.values() );
	}

	/**
	 * Returns the child form control for the given model or <code>null</code>, if no such control exists.
	 *
	 * @param model the model.
	 * @return the control.
	 */
	public ChildFormControl requestControl( final ChildFormModel model )
	{
		return _controls.get( model );
	}

	/**
	 * Returns the child form control for the given model.
	 *
	 * @param model the model.
	 * @return the control.
	 */
	public ChildFormControl requireControl( final ChildFormModel model )
	{
		ChildFormControl control = _controls.get( model );
		if ( control == null )
		{
			// Each control gets its own broker, which supplies a view agent bound to this model.
			final ChildSpecialistsBroker broker = new ChildSpecialistsBroker( _mediator, model );

			final DependentChildFormModelControlFactory controlFactory = getControlFactory();
			final ChildFormsNotificationHost notificationHost = new ChildFormsNotificationHost( model );
			final LockMediator lockMediator = controlFactory.createLockMediator( model, broker );
			final SpecialistsBroker controlBroker = controlFactory.determineSpecialistsBroker( model, broker );

			ControlContext controlContext = ControlContext.from(controlBroker, this, model, notificationHost, lockMediator, new UiSettingsImpl(broker), false);
			control = controlFactory.create( model, controlContext );

			//discard all other language independent models with same identifier
			for ( ChildFormModel key : _controls.keySet() )
			{
				if(isLangugageIndependentSibling(model, key)){
					_controls.remove( key );
				}
			}

			_controls.put( model, control );

		}
		return control;
	}

	private boolean isLangugageIndependentSibling (final ChildFormModel model, final ChildFormModel other){

		// Siblings need the same identifier and gadget, both contexts language independent, and
		// differing languages; the model itself never qualifies.
		if ( model.getIdentifier().equals( other.getIdentifier() ) ){
			final ChildFormContext modelContext = model.getContext();
			final GadgetIdentifier modelGadget = modelContext.getGadgetIdentifier();

			final ChildFormContext otherContext = other.getContext();
			final GadgetIdentifier otherGadget = otherContext.getGadgetIdentifier();

			if(modelGadget.equals( otherGadget )){
				if(!modelContext.isLanguageDependent() && !otherContext.isLanguageDependent()){
					return !modelContext.getLanguage().equals( otherContext.getLanguage() );
				}
			}
		}

		return false;
	}

	/**
	 * Returns the control factory.
	 *
	 * @return the control factory.
	 */
	private DependentChildFormModelControlFactory getControlFactory()
	{
		// The factory is built lazily on first use and then shared by all controls of these child
		// forms; no synchronization guards this.
		if ( _controlFactory == null )
		{
			_controlFactory = new DependentChildFormModelControlFactory( _parentControl, _mediator );
		}
		return _controlFactory;
	}

	/**
	 * Discards the control for the given child form model.
	 *
	 * @param model the model.
	 */
	public void discardControl( final ChildFormModel model )
	{
		_controls.remove( model );
	}

	/**
	 * Evaluates the controlls and their data processing instances.
	 *
	 * @param evaluator the evalutator.
	 */
	private void traverse( final DataProcessingEvaluator evaluator )
	{
		for ( final ChildFormControl control : _controls.values() )
		{
			final DataProcessing dataProcessing = control.getAspect( DataProcessing.TYPE );
			if ( dataProcessing != null )
			{
				evaluator.evaluate( dataProcessing );
			}
		}
	}


	// -- Child Classes ----------------------------------------------------------------------------------------------------

	/**
	 * Delegating specialists broker.
	 */
	private static class ChildSpecialistsBroker extends DelegatingSpecialistBroker
	{
		/** The mediator */
		private final ChildFormsMediator _mediator;

		/** The model */
		private final ChildFormModel _model;

		/**
		 * Constructs a new instance.
		 *
		 * @param mediator the mediator.
		 * @param model    the model.
		 */
		ChildSpecialistsBroker( final ChildFormsMediator mediator, final ChildFormModel model )
		{
			// The true flag is passed to the delegating base along with the mediator's broker;
			// local lookups go through requestLocalSpecialist.
			super( mediator.getBroker(), true );
			_mediator = mediator;
			_model = model;
		}

		public <S> S requestLocalSpecialist( final SpecialistType<S> type )
		{
			if ( ChildFormViewAgent.TYPE.equals( type ) )
			{
				// A fresh agent is returned per request; every other type yields null here.
				return type.cast( new ChildFormViewAgentImpl( _mediator, _model ) );
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Local child form view specialist.
	 */
	private static class ChildFormViewAgentImpl implements ChildFormViewAgent
	{
		/** The mediator */
		private final ChildFormsMediator _mediator;

		/** The model */
		private final ChildFormModel _model;

		/**
		 * Constructs a new instance.
		 *
		 * @param mediator the mediator.
		 * @param model    the model.
		 */
		ChildFormViewAgentImpl( final ChildFormsMediator mediator, final ChildFormModel model )
		{
			_mediator = mediator;
			_model = model;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void openChildFormView( final ChildFormContext context, final ChildForm childForm )
		{
			// The new model uses this model as parent, so the opened form nests under this one.
			ChildFormModel model = new ChildFormModel( _model, context, childForm );
			_mediator.open( model );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void closeChildFormView( final ChildFormContext context )
		{
			// Closing a nested view returns to this model's form; the context argument is not
			// used.
			_mediator.open( _model );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void discardChildFormView( final ChildFormContext context, final ChildForm childForm )
		{
			final ChildFormModel model = new ChildFormModel( _model, context, childForm );
			_mediator.discard( model );
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void validateChildFormViews( final ChildFormContext context )
		{
			_mediator.validate();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void storeChanges( final ChildFormContext context )
		{
			_mediator.storeChanges();
		}
	}


	/**
	 * Data processing evaluator.
	 */
	private interface DataProcessingEvaluator
	{
		/**
		 * Evaluates the given data processing instance.
		 *
		 * @param dataProcessing the data processing instance.
		 */
		void evaluate( final DataProcessing dataProcessing );
	}
}
