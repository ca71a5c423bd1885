/*
 * Builds the control for a format template. It first adds a general settings view, then one
 * FormatChannelView for each template set returned by the ProjectAgent, all created with preview
 * support off. Finally it registers a status bar setup that adds task and revision entries for the
 * template.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.FormatTemplateSettingsView;

import java.util.List;

/**
 * Factory for {@link FormatTemplate}s.
 */
public class FormatTemplateControlFactory extends IDProviderControlFactory<FormatTemplate> {

	@Override
	protected void setUp(final IDProviderControl<FormatTemplate> control, final FormatTemplate template, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new FormatTemplateSettingsView(template, viewContext));
		// One channel view is added per template set, so a project with three template sets gets
		// three channel views; with no template sets, only the settings view remains.
		final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		for (final TemplateSet templateSet : templateSets) {
			control.addView(new FormatChannelView(template, viewContext, templateSet, false));
		}

		// The status bar setup is only stored here, and its task and revision entries are added
		// later when setUp is called on it.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, template, context);
				IDProviderControls.Status.addRevision(statusbar, template, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final FormatTemplate model) {
		return false;
	}

}
