/*
 * Builds the editing control for the site store root. setUp adds settings, menu order, page
 * groups, message board, variables and metadata views, all sharing one view context, then a
 * visible-language updater and a status bar aspect. The status bar callback adds only task and
 * revision entries whenever the status bar invokes it. isReadOnly reports the root as editable.
 */
package de.galbevo.firstspirit.ui.views.controls.sitestore;

import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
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
import de.galbevo.firstspirit.ui.views.swing.sitestore.SiteStoreRootSettingsView;
import de.galbevo.firstspirit.ui.views.swing.sitestore.VariablesView;

/**
 * <p>Diese Steuerung wird verwendet, wenn ein Objekt vom Typ {@link de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot} übergeben wird.</p>
 */
public class SiteStoreRootControlFactory extends IDProviderControlFactory<SiteStoreRoot> {

	@SuppressWarnings("unchecked")
	@Override
	protected void setUp(final IDProviderControl<SiteStoreRoot> control, final SiteStoreRoot siteStoreRoot, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// views
		control.addView(new SiteStoreRootSettingsView(siteStoreRoot, viewContext));
		control.addView(new MenuOrderView(siteStoreRoot, viewContext));
		control.addView(new PageGroupsView(siteStoreRoot, viewContext));
		control.addView(new MessageBoardView(siteStoreRoot, viewContext));
		control.addView(new VariablesView(siteStoreRoot, viewContext));
		// The metadata view takes the control's read-only state as it stands at this point.
		IDProviderControls.addMetaDataView(control, siteStoreRoot, viewContext, control.isReadOnly());

		// visible language
		IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

		// status
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			// This callback adds no filler and no reference entry. It reads the root and context
			// when the status bar invokes it.
			@Override
			public void setUp(final Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, siteStoreRoot, context);
				IDProviderControls.Status.addRevision(statusBar, siteStoreRoot, context);
			}
		});
	}

	/**
	 * Returns false for any root without reading the argument.
	 */
	@Override
	protected boolean isReadOnly(final SiteStoreRoot model) {
		// always editable
		return false;
	}

}
