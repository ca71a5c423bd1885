/*
 * Builds the editing control for a global-store folder from a message board view and a metadata
 * view, plus a status bar aspect that adds task and revision entries for the folder itself. Unlike
 * the page, section and properties factories, it adds no filler and no template reference.
 * isReadOnly answers false for any folder.
 */
package de.galbevo.firstspirit.ui.views.controls.globalstore;

import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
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
 * The Class GCAFolderControlFactory.
 * 
 */
public class GCAFolderControlFactory extends IDProviderControlFactory<GCAFolder> {

	@Override
	protected void setUp( final IDProviderControl<GCAFolder> control,
		final GCAFolder gcaFolder,
		final ControlContext context )
	{
		final ViewContext viewContext = ViewContextImpl.from( context );
		control.addView( new MessageBoardView( gcaFolder, viewContext ) );
        // The metadata view's read-only flag comes from the control's own isReadOnly(), read once
        // while setUp runs.
        IDProviderControls.addMetaDataView( control, gcaFolder, viewContext, control.isReadOnly() );

        control.putAspect( StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp( final Statusbar statusBar ) {
				IDProviderControls.Status.addTask( statusBar, gcaFolder, context );
				IDProviderControls.Status.addRevision( statusBar, gcaFolder, context );
			}
		} );
	}

	@Override
	protected boolean isReadOnly (GCAFolder model) {
		return false;
	}
}
