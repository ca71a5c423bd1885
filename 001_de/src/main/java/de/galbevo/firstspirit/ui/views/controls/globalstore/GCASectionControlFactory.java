/*
 * Builds the editing control for a global-store section with the same data, metadata and
 * language-updater views as a page. Its status bar takes task and revision from the page two
 * levels up, which getPage finds through the section's body. When that chain does not end in a
 * page, only the filler and the section's template reference are added. isReadOnly answers false
 * for any section.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * The Class GCASectionControlFactory responsible for controls for
 * {@link GCASection}
 *
 */
public class GCASectionControlFactory extends IDProviderControlFactory<GCASection> {

	@Override
	protected void setUp( final IDProviderControl<GCASection> control,
		final GCASection section,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
        IDProviderControls.addDataView( control, section, section.getStore().isRelease(), viewContext );
        IDProviderControls.addMetaDataView( control, section, viewContext, control.isReadOnly() );
        IDProviderControls.addVisibleLanguageControlUpdater( control, viewContext );

        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				final GCAPage page = getPage( section );
				if ( page != null ) {
					IDProviderControls.Status.addTask( statusBar, page, context );
					// The revision entry gets both the section and its page, while the task entry
					// gets only the page.
					IDProviderControls.Status.addRevision( statusBar, section, page, context );
				}
                // The filler and the reference sit outside the null check, so they are added even
                // when no page is found.
                statusBar.addFiller();
                try {
				    IDProviderControls.Status.addReference( statusBar, section.getTemplate(), context );
                } catch (ReferenceNotFoundException e) {
                }
            }
		} );
	}


	/**
	 * Walks section to parent to grandparent. It returns the grandparent only if the parent is a
	 * GCABody and the grandparent a GCAPage. For example, a section whose parent is not a body
	 * yields null.
	 */
	private static GCAPage getPage( final GCASection section ) {
		final IDProvider body = section.getParent();
		if ( body instanceof GCABody ) {
			final IDProvider page = body.getParent();
			if ( page instanceof GCAPage ) {
				return (GCAPage) page;
			}
		}
		return null;
	}

	@Override
	protected boolean isReadOnly (GCASection model) {
		return false;
	}
}
