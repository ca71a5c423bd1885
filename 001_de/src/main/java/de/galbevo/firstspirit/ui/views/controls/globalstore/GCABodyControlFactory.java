/*
 * Builds the editing control for a global-store body: setUp adds a message board view for the body
 * and registers a status bar aspect whose parts are added only when the status bar itself is set
 * up. Every status bar part comes from the body's parent page, found by getPage. A body whose
 * parent is not a page therefore gets no parts. isReadOnly answers false for any body.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

/**
 * The Class GCABodyControlFactory responsible for controls for {@link GCABody}.
 *
 */
public class GCABodyControlFactory extends IDProviderControlFactory<GCABody> {

	@Override
	protected void setUp( final IDProviderControl<GCABody> control,
		final GCABody body,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
		control.addView( new MessageBoardView( body, viewContext ) );

        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				// The page is looked up inside the callback on each status bar setup, not once
				// when the control is built.
				final GCAPage page = getPage( body );
				if ( page != null ) {
					IDProviderControls.Status.addTask( statusBar, page, context );
					IDProviderControls.Status.addRevision( statusBar, body, page, context );
                    statusBar.addFiller();
                    try {
				        // If the template reference cannot be resolved, the exception is caught
				        // and the status bar keeps task, revision and filler but gets no reference
				        // entry.
				        IDProviderControls.Status.addReference( statusBar, page.getTemplate(), context );
                    } catch (ReferenceNotFoundException e) {
                        // do nothing
                    }
                }
			}
		} );
	}

    /**
     * Returns the body's direct parent only if it is a GCAPage, otherwise null.
     */
    private static GCAPage getPage( final GCABody body ) {
		final IDProvider page = body.getParent();
		if ( page instanceof GCAPage ) {
			return (GCAPage) page;
		}
		return null;
	}

	@Override
	protected boolean isReadOnly (GCABody model) {
		return false;
	}
}
