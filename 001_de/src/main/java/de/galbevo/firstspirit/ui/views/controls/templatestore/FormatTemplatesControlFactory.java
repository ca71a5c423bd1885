/*
 * Builds the control for the format templates node. It adds a message board view and registers a
 * status bar setup that adds task and revision entries for this node. The node is never treated as
 * read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.FormatTemplates;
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
 * Control factory for {@link de.galbevo.firstspirit.access.store.templatestore.FormatTemplates}.
 */
public class FormatTemplatesControlFactory extends IDProviderControlFactory<FormatTemplates> {

	@Override
	protected void setUp(final IDProviderControl<FormatTemplates> control, final FormatTemplates formatTemplates, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new MessageBoardView(formatTemplates, viewContext));

		// The anonymous setup captures formatTemplates and context, so it adds its entries for the
		// same node whenever the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, formatTemplates, context);
				IDProviderControls.Status.addRevision(statusBar, formatTemplates, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final FormatTemplates model) {
		return false;
	}
}
