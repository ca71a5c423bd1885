/*
 * Builds the editor control for the schemes node. It adds one message board view and registers a
 * status bar aspect. When the status bar is set up, the aspect adds task and revision entries for
 * the same schemes object. isReadOnly always answers false.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.Schemes;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

public class SchemesControlFactory extends IDProviderControlFactory<Schemes> {
	// ================================================================================================================ 
	@Override
	protected void setUp(final IDProviderControl<Schemes> control, final Schemes schemes, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new MessageBoardView(schemes, viewContext));

		// The anonymous StatusbarSettingUp captures schemes and context. Its setUp runs whenever
		// the status bar calls it, not when putAspect is called, and it always uses the objects
		// captured at this point.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusBar) {
				// The task entry is added before the revision entry, and both receive the original
				// control context rather than the view context.
				IDProviderControls.Status.addTask(statusBar, schemes, context);
				IDProviderControls.Status.addRevision(statusBar, schemes, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(Schemes model) {
		// Every schemes model is reported as editable.
		return false;
	}
}
