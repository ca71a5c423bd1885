/*
 * Builds the editing control for a site store folder of page references. setUp adds settings, menu
 * order, page groups, message board, variables and metadata views, all sharing one view context,
 * then a visible-language updater and a status bar aspect. The status bar callback adds only task
 * and revision entries whenever the status bar invokes it. isReadOnly reports every folder as
 * editable.
 */
package de.galbevo.firstspirit.ui.views.controls.sitestore;

import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.MenuOrderView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.PageGroupsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.PageRefFolderSettingsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.VariablesView;

/**
 * <p>Diese Steuerung wird verwendet, wenn ein Objekt vom Typ {@link de.galbevo.firstspirit.access.store.sitestore.PageRefFolder} übergeben wird.</p>
 */
public class PageRefFolderControlFactory extends IDProviderControlFactory<PageRefFolder> {

	@SuppressWarnings("unchecked")
	@Override
	protected void setUp(final IDProviderControl<PageRefFolder> control, final PageRefFolder pageRefFolder, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// views
		control.addView(new PageRefFolderSettingsView(pageRefFolder, viewContext));
		control.addView(new MenuOrderView(pageRefFolder, viewContext));
		control.addView(new PageGroupsView(pageRefFolder, viewContext));
		control.addView(new MessageBoardView(pageRefFolder, viewContext));
		control.addView(new VariablesView(pageRefFolder, viewContext));
		// The metadata view takes the control's read-only state as it stands at this point.
		IDProviderControls.addMetaDataView(control, pageRefFolder, viewContext, control.isReadOnly());

		// visible language
		IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

		// status
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			// Unlike the page reference control, this callback adds no filler and no reference
			// entry. It reads the folder and context when the status bar invokes it.
			@Override
			public void setUp(final Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, pageRefFolder, context);
				IDProviderControls.Status.addRevision(statusBar, pageRefFolder, context);
			}
		});
	}

	/**
	 * Returns false for any folder without reading the argument.
	 */
	@Override
	protected boolean isReadOnly(final PageRefFolder model) {
		// always editable
		return false;
	}

}
