/*
 * Builds the editor control for the scripts node. It adds one message board view and registers a
 * status bar aspect. When the status bar is set up, the aspect adds task and revision entries for
 * the scripts object. isReadOnly always answers false.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

public class ScriptsControlFactory extends IDProviderControlFactory<Scripts> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<Scripts> control, final Scripts scripts, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// A message board view is the only content view this control gets.
		control.addView(new MessageBoardView(scripts, viewContext));

		// The anonymous aspect keeps references to scripts and the original control context. Its
		// setUp adds the task entry and then the revision entry each time the status bar asks for
		// it.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, scripts, context);
				IDProviderControls.Status.addRevision(statusBar, scripts, context);
			}
		});
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(Scripts model) {
		// Every scripts model is reported as editable.
		return false;
	}
}
