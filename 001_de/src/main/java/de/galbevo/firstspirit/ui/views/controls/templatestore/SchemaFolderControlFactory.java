/*
 * Builds the editor control for a schema folder. setUp turns the control context into a view
 * context and gives the control a single message board view for the folder. isReadOnly marks the
 * folder as editable. Unlike the schemes factory, it registers no status bar aspect.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.SchemaFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

public class SchemaFolderControlFactory extends IDProviderControlFactory<SchemaFolder> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<SchemaFolder> control, final SchemaFolder schemaFolder,
																			 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The message board is the only view this control gets, and it is bound to the folder and
		// to the view context made just above.
		control.addView(new MessageBoardView(schemaFolder, viewContext));
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(SchemaFolder model) {
		// Returns false for every folder, so read-only state is never taken from the model here.
		return false;
	}
}
