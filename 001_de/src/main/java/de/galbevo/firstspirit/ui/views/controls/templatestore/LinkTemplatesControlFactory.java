/*
 * Builds the control for the link templates node. It adds a message board view and registers a
 * status bar setup that adds task and revision entries for this node. The node is never treated as
 * read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.LinkTemplates;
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
 * Control factory for {@link de.galbevo.firstspirit.access.store.templatestore.LinkTemplates}.
 */
public class LinkTemplatesControlFactory extends IDProviderControlFactory<LinkTemplates> {

	@Override
	protected void setUp(final IDProviderControl<LinkTemplates> control, final LinkTemplates linkTemplates, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new MessageBoardView(linkTemplates, viewContext));

		// The anonymous setup captures linkTemplates and context, so it adds its entries for the
		// same node whenever the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusBar) {
				IDProviderControls.Status.addTask(statusBar, linkTemplates, context);
				IDProviderControls.Status.addRevision(statusBar, linkTemplates, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final LinkTemplates model) {
		return false;
	}
}
