/*
 * Navigation card for the content transport view, supplying its icon, its label and a lazily
 * created FeatureTransportPanel. The constructor registers the card with the ActionProcessor, and
 * onModelChange forwards every event to a private dispatcher. getModelTypes enrols a receiver for
 * the project handler model; it drops the cached panel when no project is current, so the next
 * getComponent builds a fresh one.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * A navigation card configuration for content transport functionality.
 */
public class TransportNavigationCardConfiguration extends AbstractNavigationCardConfiguration implements ModelChangeListener {


	private final GuiHost _client;
	private final ModelChangeDispatcher _modelChangeDispatcher;
	/**
	 * Null until the first getComponent call and again after the current project becomes null.
	 */
	private JComponent _component;

	public TransportNavigationCardConfiguration( final GuiHost client, final ActionProcessor processor ) {
		_client = client;
		_modelChangeDispatcher = new ModelChangeDispatcher();
		// Registration lets the processor deliver model events to onModelChange and ask
		// getModelTypes for the types of interest.
		processor.register( this );
	}

	@Override public Icon getIcon( final boolean selected ) {
		return selected ? IconLibrary.navigationCardTransportActive : IconLibrary.navigationCardTransport;
	}

	@Override public String getText() {
		return _client.getResourceBundle().getString( "fs-resource.fs.client.multisite.contenttransport.Label" );
	}

	@Override public JComponent getComponent() {
    if (_component==null) {
      // The panel takes the ActionProcessor from LookUp, not the one given to the constructor.
      _component = new FeatureTransportPanel( LookUp.getNotNull(ActionProcessor.class), _client );
    }
		return _component;
	}

	@Override public Collection<ModelType> getModelTypes() {
	  // The dispatcher learns the project model type only through this enrolment, so it must
	  // happen before its model types are returned.
	  ProjectHandler.enrolForDispatch( _modelChangeDispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
	    @Override
	    public void onModelChange( ActionProcess process, ProjectHandler.Model model ) {
	      final Project currentProject = model.getCurrentProject();
	      if (currentProject==null) {
	        _component = null;
	      }
      }
    } );
		return _modelChangeDispatcher.getModelTypes();
	}

	@Override public void onModelChange( final ActionProcess process, final ModelChangeEvent event ) {
		// Routing through the dispatcher is what reaches the project receiver enrolled in
		// getModelTypes.
		_modelChangeDispatcher.onModelChange( process, event );
	}
}
