/*
 * Builds the editor control for a table format template. It adds a single settings view and a
 * status bar aspect that adds task and revision entries for the template. It adds no form,
 * ruleset, snippet or channel views, and isReadOnly always answers false.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.TableFormatTemplateSettingsView;

public class TableFormatTemplateControlFactory extends IDProviderControlFactory<TableFormatTemplate> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<TableFormatTemplate> control,
											 final TableFormatTemplate tableFormatTemplate,
											 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The settings view is the only content view, so there is nothing to build for each
		// template set here.
		control.addView(new TableFormatTemplateSettingsView(tableFormatTemplate, viewContext));
		// The anonymous aspect captures tableFormatTemplate and the control context. Its setUp
		// runs each time the status bar is prepared and adds the task entry before the revision
		// entry.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, tableFormatTemplate, context);
				IDProviderControls.Status.addRevision(statusbar, tableFormatTemplate, context);
			}
		});
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(TableFormatTemplate model) {
		// Returns false for every table format template, so the control is always treated as
		// editable.
		return false;
	}
}
