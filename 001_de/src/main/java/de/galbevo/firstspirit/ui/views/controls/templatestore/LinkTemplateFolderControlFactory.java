/*
 * Builds the control for a link template folder, and it adds only a message board view. This
 * factory registers no status bar setup, and it never reports a folder as read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.LinkTemplateFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

/**
 * Control factory for {@link LinkTemplateFolder}.
 */
public class LinkTemplateFolderControlFactory extends IDProviderControlFactory<LinkTemplateFolder> {

	@Override
	protected void setUp(final IDProviderControl<LinkTemplateFolder> control, final LinkTemplateFolder folder, final ControlContext context) {
		// The control context is converted into the view context that the message board view
		// requires.
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new MessageBoardView(folder, viewContext));
	}

	@Override
	protected boolean isReadOnly(final LinkTemplateFolder model) {
		return false;
	}

}
