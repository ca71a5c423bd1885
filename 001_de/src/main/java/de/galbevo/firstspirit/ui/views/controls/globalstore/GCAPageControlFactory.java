/*
 * Builds the editing control for a global-store page from a data view, a metadata view and an
 * updater for the visible language, then registers a status bar aspect. That status bar shows the
 * page's task and revision, then a filler, then a reference to the page's template. isReadOnly
 * answers false for any page.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * The Class GCAPageControlFactory.
 * 
 */
public class GCAPageControlFactory extends IDProviderControlFactory<GCAPage> {

	@Override
	protected void setUp( final IDProviderControl<GCAPage> control,
    	final GCAPage element,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
        // The third argument is whether the page's store is a release store, read once while the
        // control is built.
        IDProviderControls.addDataView( control, element, element.getStore().isRelease(), viewContext );
        IDProviderControls.addMetaDataView( control, element, viewContext, control.isReadOnly() );
        IDProviderControls.addVisibleLanguageControlUpdater( control, viewContext );

        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				IDProviderControls.Status.addTask( statusBar, element, context );
				IDProviderControls.Status.addRevision( statusBar, element, context );
                statusBar.addFiller();
                try {
				    // getTemplate can throw ReferenceNotFoundException. In that case the exception
				    // is swallowed and the status bar ends after the filler.
				    IDProviderControls.Status.addReference( statusBar, element.getTemplate(), context );
                } catch (ReferenceNotFoundException e) {
                }
            }
		} );
	}


	@Override
	protected boolean isReadOnly (GCAPage model) {
		return false;
	}
}
