/*
 * Builds the editor control for a script folder. setUp gives the control a single message board
 * view bound to a view context made from the control context. isReadOnly marks the folder as
 * editable. It registers no status bar aspect.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.ScriptFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

public class ScriptFolderControlFactory extends IDProviderControlFactory<ScriptFolder> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<ScriptFolder> control, final ScriptFolder scriptFolder,
																			 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The message board is the only view added, so this control shows nothing else for the
		// folder.
		control.addView(new MessageBoardView(scriptFolder, viewContext));
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(ScriptFolder model) {
		// Returns false for every script folder, whatever its state.
		return false;
	}
}
