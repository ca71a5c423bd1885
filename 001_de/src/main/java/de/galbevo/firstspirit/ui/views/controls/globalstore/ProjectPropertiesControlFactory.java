/*
 * Builds the editing control for project properties, choosing its views by whether a template is
 * defined. With a template it adds a data view and a language updater. Without one it adds a
 * placeholder view with a localized notice, plus a ControlUpdating aspect that reports whether a
 * template now exists. In both cases a status bar aspect adds task, revision, a filler and, if
 * resolvable, the template reference. isReadOnly answers false for any properties.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.agency.ControlUpdating;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.ViewPanel;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.ControllableView;
import de.galbevo.firstspirit.ui.views.swing.LabeledViewIdentifier;
import de.galbevo.firstspirit.ui.views.swing.ViewListener;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Creates project properties controls 
 * 
 */
public class ProjectPropertiesControlFactory extends IDProviderControlFactory<ProjectProperties> {

	@Override
	protected void setUp( final IDProviderControl<ProjectProperties> control,
		final ProjectProperties properties,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
		// The branch is chosen once, at build time. Only a control built without a template gets
		// the ControlUpdating aspect.
		if ( properties.isTemplateDefined() )
		{
			IDProviderControls.addDataView( control, properties,
				properties.getStore().isRelease(), viewContext );
			IDProviderControls.addVisibleLanguageControlUpdater( control, viewContext );
		}
		else {
			control.addView( new NoPropertiesTemplateDefinedView( viewContext ), null );
			control.putAspect( ControlUpdating.TYPE, new ControlUpdating() {
				@Override
				public boolean requiresUpdate() {
					// Evaluated on every call rather than captured, so it starts returning true
					// once the properties report a defined template.
					return properties.isTemplateDefined();
				}
			} );
		}

        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				IDProviderControls.Status.addTask( statusBar, properties, context );
				IDProviderControls.Status.addRevision( statusBar, properties, context );
                statusBar.addFiller();
                try {
				    // If getTemplate throws ReferenceNotFoundException, the reference entry is
				    // left out and the other entries stay.
				    IDProviderControls.Status.addReference( statusBar, properties.getTemplate(), context );
                } catch (ReferenceNotFoundException e) {
                }
            }
		} );
	}

	@Override
	protected boolean isReadOnly (ProjectProperties model) {
		return false;
	}

	/**
	 * Placeholder view that holds a single localized label at the top of a panel. It ignores
	 * listeners and reports no icon and no aspects.
	 */
	private static class NoPropertiesTemplateDefinedView implements ControllableView {

		private final ViewContext _context;
		private final LocalizationAgent _localizationAgent;
		private ViewPanel _component;


		public NoPropertiesTemplateDefinedView( final ViewContext context ) {
			this._context = context;
			// The localization agent is required once, here, and then reused by getIdentifier and
			// getComponent.
			this._localizationAgent = _context.requireSpecialist( LocalizationAgent.TYPE );
		}

		@Override
		public void addViewListener( ViewListener listener ) {
		}

		@Override
		public View.Identifier getIdentifier() {
			return new LabeledViewIdentifier( "fs-resource.gui.ui.views.PropertiesView_unavailable",
			_localizationAgent );
		}

		@Override
		public Icon getIcon() {
			return null;
		}

		@Override
		public String getDisplayName() {
			// Built from a new identifier on each call, using its string form.
			return getIdentifier().toString();
		}

		@Override
		public JComponent getComponent() {
			// The panel is created lazily on first call and cached in _component, so later calls
			// return the same instance.
			if ( this._component == null )
			{
				_component = GridBag.panel( this._context );
				final JLabel label = new JLabel( _localizationAgent.getMessage(
					"fs-resource.gui.ui.views.ProjectPropertiesView_undefined" ) );
				_component.add( label, GridBag.forRemainingCells().anchorNorth().getConstraints() );
				// A spacer in the expansion cell after the label takes up the remaining room in
				// the panel.
				_component.add( GridBag.finalSpacer(), GridBag.forExpansionCell().getConstraints() );
			}
			return _component;
		}

		@Override
		public <T> T getAspect( AspectType<T> aspect ) {
			return null;
		}

	}

}
