/*
 * Builds the control for a schema. It adds only a schema designer view and then registers a status
 * bar setup that adds task and revision entries for the schema. Schemas are never treated as
 * read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaDesignerView;

/**
 * Factory for {@link Schema}s.
 */
public class SchemaControlFactory extends IDProviderControlFactory<Schema> {

	@Override
	protected void setUp(final IDProviderControl<Schema> control, final Schema schema, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new SchemaDesignerView(schema, viewContext));

		// The setup captures schema and context, so it adds task and revision entries for this
		// schema when the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, schema, context);
				IDProviderControls.Status.addRevision(statusbar, schema, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final Schema model) {
		return false;
	}
}
