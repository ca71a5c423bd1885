/*
 * Builds the control for a link template. It adds views for settings, form definition and ruleset
 * definition, then a snippet definition view when the template is a SnippetContainer. After those
 * comes one ChannelView per project template set, created with preview off. Finally it registers a
 * status bar setup that adds task and revision entries for the template.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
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
import de.galbevo.firstspirit.ui.views.swing.templatestore.LinkTemplateSettingsView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.RulesetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SnippetDefinitionView;

import java.util.List;

/**
 * Factory for {@link LinkTemplate}s.
 */
public class LinkTemplateControlFactory extends IDProviderControlFactory<LinkTemplate> {

	@Override
	protected void setUp(final IDProviderControl<LinkTemplate> control, final LinkTemplate template, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		control.addView(new LinkTemplateSettingsView(template, viewContext));
		control.addView(new FormDefinitionView(template, viewContext));
		control.addView(new RulesetDefinitionView(template, viewContext));
		// The snippet view is only added for templates that also implement SnippetContainer; other
		// link templates get no snippet view.
		if (template instanceof SnippetContainer) {
			control.addView(new SnippetDefinitionView(template, viewContext));
		}
		final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		// Plain ChannelViews are used here, unlike format templates, and each is created with the
		// preview flag false.
		for (final TemplateSet templateSet : templateSets) {
			control.addView(new ChannelView(template, viewContext, templateSet, false));
		}

		// The setup captures template and context, so it adds task and revision entries for this
		// template when the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, template, context);
				IDProviderControls.Status.addRevision(statusbar, template, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(final LinkTemplate model) {
		return false;
	}
}
