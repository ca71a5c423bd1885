/*
 * Builds the editor control for a style template. Settings, form definition and ruleset definition
 * views come first, then one channel view for each project template set, then a status bar aspect
 * with task and revision entries. Unlike the script factory, it attaches no syntax to the channel
 * views, and unlike the section template factory it passes false to them.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.FormDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.RulesetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.StyleTemplateSettingsView;

import java.util.List;

public class StyleTemplateControlFactory extends IDProviderControlFactory<StyleTemplate> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<StyleTemplate> control, final StyleTemplate styleTemplate,
																			 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The three fixed views are added before any channel view, in settings, form and ruleset
		// order.
		control.addView(new StyleTemplateSettingsView(styleTemplate, viewContext));
		control.addView(new FormDefinitionView(styleTemplate, viewContext));
		control.addView(new RulesetDefinitionView(styleTemplate, viewContext));

		// The template sets are fetched once from the project agent, and each gets its own channel
		// view. An empty list leaves only the three fixed views.
		final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		for (final TemplateSet templateSet : templateSets) {
			control.addView(new ChannelView(styleTemplate, viewContext, templateSet, false));
		}

		// The aspect keeps styleTemplate and context. Each time the status bar is set up, it adds
		// the task entry and then the revision entry.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, styleTemplate, context);
				IDProviderControls.Status.addRevision(statusbar, styleTemplate, context);
			}
		});
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(StyleTemplate model) {
		// Style templates are always reported as editable.
		return false;
	}
}
