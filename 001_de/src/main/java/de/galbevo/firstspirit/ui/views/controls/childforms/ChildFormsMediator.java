package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.common.util.HashedMultiMap;
import de.galbevo.firstspirit.agency.EditorialViewControlAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.NavigationContextAware;
import de.galbevo.firstspirit.ui.views.aspects.ShowingAware;
import de.galbevo.firstspirit.ui.views.aspects.Validating;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mediates between a host control, a ui control and child forms.
 */
public class ChildFormsMediator
{
	/** The ui control */
	private final EditorialViewControlAgent.UIControl _uiControl;

	/** The broker */
	private final SpecialistsBroker _broker;

	/** The host control */
	private Control _hostControl;

	/** The child forms organized by their context identifiers. */
	private final Map<String, ChildForms> _childForms;

	/** The child forms organized by their child form models. */
	private final HashedMultiMap<ChildFormModel, ChildForms> _modelChildForms;

	/** The view handler */
	private final ViewHandler _viewHandler;

	/**
	 * Constructs a new instance.
	 *
	 * @param uiControl   the ui control.
	 * @param broker      the broker.
	 * @param hostControl the host control.
	 * @param viewHandler the view handler.
	 */
	public ChildFormsMediator( final EditorialViewControlAgent.UIControl uiControl, final SpecialistsBroker broker, final Control hostControl, final ViewHandler viewHandler )
	{
		_uiControl = uiControl;
		_broker = broker;
		_hostControl = hostControl;
		_childForms = new HashMap<>();
		_modelChildForms = HashedMultiMap.create();
		_viewHandler = viewHandler;

		// The auxiliary control is handed the same multimap instance, so later puts and the clear
		// in reset are visible to it without re-registration.
		ChildFormsAuxiliaryControl auxiliaryControl = new ChildFormsAuxiliaryControl( _modelChildForms );
		uiControl.registerAuxiliaryControl( auxiliaryControl );
	}


	// -- Getters/Setters --------------------------------------------------------------------------------------------------

	/**
	 * Returns the broker.
	 *
	 * @return the broker.
	 */
	public SpecialistsBroker getBroker()
	{
		return _broker;
	}

	/**
	 * Returns the host control.
	 *
	 * @return the host control.
	 */
	public Control getHostControl()
	{
		return _hostControl;
	}

	/**
	 * Sets the host control.
	 *
	 * @param hostControl the host control.
	 */
	public void setHostControl( final Control hostControl )
	{
		_hostControl = hostControl;
	}


	// -- Service Methods --------------------------------------------------------------------------------------------------

	/**
	 * Shows the model's navigation context (if available).
	 *
	 * @param synchronize <code>true</code> to synchronize it with main control, <code>false</code> to show its transient model.
	 */
	public void showNavigationContext( final boolean synchronize )
	{
		// The aspect is looked up on every call rather than cached, so an aspect added or removed
		// on the ui control later is still honoured; a missing aspect makes this a no-op.
		final NavigationContextAware navigationContextAware = _uiControl.getAspect( NavigationContextAware.TYPE );
		if ( navigationContextAware != null )
		{
			navigationContextAware.show( synchronize );
		}
	}

	/**
	 * Hides the model's navigation context (if available).
	 */
	public void hideNavigationContext()
	{
		final NavigationContextAware navigationContextAware = _uiControl.getAspect( NavigationContextAware.TYPE );
		if ( navigationContextAware != null )
		{
			navigationContextAware.hide();
		}
	}

	/**
	 * Checks if the model's navigation context is shown (if available) or not.
	 *
	 * @return <code>true</code>, if and only if the model's navigation context is shown.
	 */
	public boolean isNavigationContextShowing()
	{
		final NavigationContextAware navigationContextAware = _uiControl.getAspect( NavigationContextAware.TYPE );
		// Without the aspect the context counts as not showing, so callers never need a null
		// check.
		return navigationContextAware != null && navigationContextAware.isShowing();
	}

	/**
	 * Resets this mediator, i.e. removes all mappings.
	 */
	public void reset()
	{
		// Both maps are cleared together; clearing only one would leave traverse walking child
		// forms that the identifier map no longer knows, or the reverse.
		_childForms.clear();
		_modelChildForms.clear();
	}

	/**
	 * Opens the child form view for the given model.
	 *
	 * @param model the model.
	 */
	public void open( final ChildFormModel model )
	{
		open( model, null );
	}

	/**
	 * Opens the child form view for the given model.
	 *
	 * @param model the model.
	 */
	public void open( final ChildFormModel model, final View.Identifier viewIdentifier )
	{
		// Resolving the child forms also creates and registers them, and those of every ancestor,
		// on first use.
		ChildForms childForms = getChildForms( model );
		if ( childForms instanceof DependentChildForms )
		{
			DependentChildForms dependentChildForms = (DependentChildForms) childForms;

			// An existing control is reused so its edited state survives reopening; a new one is
			// built only when none is cached.
			ChildFormControl control = dependentChildForms.requestControl( model );
			if ( control == null )
			{
				control = dependentChildForms.requireControl( model );
			}

			// The view is opened before the showing notification and before enabling, so both act
			// on a control that is already displayed.
			_viewHandler.open( control, viewIdentifier );

			ShowingAware showingAware = control.getAspect( ShowingAware.TYPE );
			if ( showingAware != null )
			{
				showingAware.onAfterShow();
			}

			DataProcessing dataProcessing = control.getAspect( DataProcessing.TYPE );
			if ( dataProcessing != null )
			{
				// Editing is enabled only when both the context and the model itself are editable.
				dataProcessing.setEnabled( model.getContext().isEditable() && model.isEditable() );
			}
		}
		else if ( childForms instanceof AutonomousChildForms )
		{
			( (AutonomousChildForms) childForms ).open( model );
		}
	}

	/**
	 * Closes the child form view for the given context.
	 *
	 * @param context the child form context.
	 */
	public void close( final ChildFormContext context )
	{
		// Only autonomous child forms react to close; for dependent ones this call does nothing.
		String contextIdentifier = createContextIdentifier( context );
		ChildForms childForms = _childForms.get( contextIdentifier );
		if ( childForms instanceof AutonomousChildForms )
		{
			// All dependent views are closed before the autonomous forms are closed.
			closeAll();
			( (AutonomousChildForms) childForms ).close();
		}
	}

	/**
	 * Discards the cached control for the given model.
	 *
	 * @param model the model.
	 */
	public void discard( final ChildFormModel model )
	{
		// Unlike open, discard only looks up existing child forms and never creates them, so
		// discarding an unknown model has no effect.
		String identifier = createContextIdentifier( model );
		ChildForms childForms = _childForms.get( identifier );
		if ( childForms instanceof DependentChildForms )
		{
			DependentChildForms depFormforms = (DependentChildForms) childForms;

			final ChildFormControl control = depFormforms.requestControl( model );
			if ( control != null )
			{
				// The view is closed before the cached control is dropped, so no open view is left
				// pointing at a discarded control.
				_viewHandler.close( control );
			}

			depFormforms.discardControl( model );
		}
	}

	/**
	 * Closes all views.
	 */
	public void closeAll()
	{
		_viewHandler.closeAll();
	}

	/**
	 * Returns the child forms context for the given model.
	 *
	 * @param model the model.
	 * @return the child forms context.
	 */
	private ChildForms getChildForms( final ChildFormModel model )
	{
		// Parents are resolved first so that a dependent child can be attached to its parent's
		// control; recursion depth equals the nesting depth of the model.
		ChildFormModel parent = model.getParent();
		ChildForms parentChildForms = parent != null ? getChildForms( parent ) : null;

		String identifier = createContextIdentifier( model );
		ChildForms childForms = _childForms.get( identifier );

		if ( childForms == null )
		{
			if ( model.getChildForm().isAutonomous() )
			{
				childForms = new AutonomousChildForms( _broker, _hostControl, model.getContext() );
			}
			else
			{
				// A dependent child sits inside its parent's control when the parent is dependent,
				// which may build that control now; otherwise it sits directly in the host
				// control.
				Control parentControl = parentChildForms instanceof DependentChildForms ?
						( (DependentChildForms) parentChildForms ).requireControl( parent ) : _hostControl;
				childForms = new DependentChildForms( this, parentControl );
			}

			_childForms.put( identifier, childForms );
			// Indexed under the parent model, with null for top level forms, which is the key
			// traverse starts from.
			_modelChildForms.put( parent, childForms );
		}

		return childForms;
	}

	/**
	 * Creates an identifier for the given context.
	 *
	 * @param model the model.
	 * @return an identifier.
	 */
	private static String createContextIdentifier( final ChildFormModel model )
	{
		// The identifier joins the context identifiers from the model up to the root with '@',
		// e.g. "inner#EN@outer" for a language dependent inner context inside an outer one, so
		// equal gadgets under different parents get different entries.
		StringBuilder identifier = new StringBuilder();

		for ( ChildFormModel parent = model; parent != null; parent = parent.getParent() )
		{
			if ( identifier.length() > 0 )
			{
				identifier.append( '@' );
			}

			String contextIdentifier = createContextIdentifier( parent.getContext() );
			identifier.append( contextIdentifier );
		}

		return identifier.toString();
	}

	/**
	 * Creates an identifier for the given context.
	 *
	 * @param context the context.
	 * @return an identifier.
	 */
	private static String createContextIdentifier( final ChildFormContext context )
	{
		String gadgetIdentifier = context.getGadgetIdentifier().getName();
		if ( context.isLanguageDependent() )
		{
			// Language dependent contexts get the language abbreviation after '#', so each
			// language keeps its own child forms; language independent ones share one entry.
			return gadgetIdentifier + '#' + context.getLanguage().getAbbreviation();
		}
		return gadgetIdentifier;
	}


	// -- Delegate Methods -------------------------------------------------------------------------------------------------

	/**
	 * Called if the user has changed display language.
	 */
	public void onDisplayLanguageChange()
	{
		// The list is collected first, so callbacks that change the maps do not disturb the walk.
		for ( final ChildFormControl childFormControl : controls() )
		{
			final NavigationContextAware navigationContextAware = childFormControl.getAspect( NavigationContextAware.TYPE );
			if ( navigationContextAware != null )
			{
				navigationContextAware.onDisplayLanguageChange();
			}
		}
	}

	/**
	 * Invalidates all child form controls.
	 */
	public void invalidateAll()
	{
		for ( final ChildFormControl childFormControl : controls() )
		{
			final Collection<? extends View> views = childFormControl.getViews();
			for ( final View view : views )
			{
				final Validating validating = view.getAspect( Validating.TYPE );
				if ( validating != null )
				{
					validating.invalidate();
				}
			}
		}
	}

	/**
	 * Validates all child form controls.
	 */
	public void validate()
	{
		// Unlike invalidateAll, this covers autonomous child forms too, since it goes through
		// every registered entry.
		for ( final ChildForms childForms : _childForms.values() )
		{
			childForms.revalidate();
		}
	}

	/**
	 * Stores all modified child form controls.
	 */
	public void storeChanges()
	{
		for ( final ChildForms childForms : _childForms.values() )
		{
			// Unmodified child forms are skipped so nothing is stored or committed for them.
			if ( childForms.isModified() )
			{
				childForms.store();
			}
		}
	}

	/**
	 * Returns all controls.
	 *
	 * @return the controls.
	 */
	private Collection<ChildFormControl> controls()
	{
		final List<ChildFormControl> controls = new ArrayList<>();
		traverse( null, new ControlEvaluator()
		{
			@Override
			public void evaluate( final ChildFormControl control )
			{
				controls.add( control );
			}
		} );
		return controls;
	}

	/**
	 * Traverses all controls in a depth-first manner.
	 *
	 * @param parent	child form model parent.
	 * @param evaluator the evaluator.
	 */
	private void traverse( final ChildFormModel parent, final ControlEvaluator evaluator )
	{
		// Null yields the top level entries; a model without children returns null here and ends
		// the recursion.
		Collection<ChildForms> collection = _modelChildForms.get( parent );
		if ( collection != null )
		{
			for ( final ChildForms childForms : collection )
			{
				if ( childForms instanceof DependentChildForms )
				{
					for ( final ChildFormControl control : ( (DependentChildForms) childForms ).getControls() )
					{
						// Descendants are visited before their parent control, so nested controls
						// are handled first.
						traverse( control.getModel(), evaluator );
						evaluator.evaluate( control );
					}
				}
			}
		}
	}

	/**
	 * Returns the child form control for the given model or <code>null</code>, if no such control exists.
	 *
	 * @param model the model.
	 * @return the control.
	 */
	public ChildFormControl requestControl( final ChildFormModel model )
	{
		// This may create and register child forms for the model as a side effect, but never
		// creates a control.
		ChildForms childForms = getChildForms( model );
		if ( childForms instanceof DependentChildForms )
		{
			return ( (DependentChildForms) childForms ).requestControl( model );
		}
		else
		{
			return null;
		}
	}


	/**
	 * View handler.
	 */
	public interface ViewHandler
	{
		/**
		 * Opens the given child form control.
		 *
		 * @param control the control.
		 * @param viewIdentifier Specifies the view to open in the control.
		 */
		void open( final ChildFormControl control, View.Identifier viewIdentifier );

		/**
		 * Closes the given child form control.
		 *
		 * @param control the control.
		 */
		void close( final ChildFormControl control );

		/**
		 * Closes all child form controls.
		 */
		void closeAll();
	}

	/**
	 * Control evaluator.
	 */
	private interface ControlEvaluator
	{
		/**
		 * Evaluates the given child form control.
		 *
		 * @param control the control.
		 */
		void evaluate( final ChildFormControl control );
	}
}
