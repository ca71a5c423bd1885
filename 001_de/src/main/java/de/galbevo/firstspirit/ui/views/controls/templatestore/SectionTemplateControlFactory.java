/*
 * Builds the editor control for a section template. setUp adds views in this order: a properties
 * view with link and anchor extension columns, the form and ruleset definition views, a snippet
 * definition view if the template is also a SnippetContainer, and one channel view for each
 * project template set. It then registers a status bar aspect for task and revision entries.
 * createPropertiesView builds the first view, and isReadOnly always answers false.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.templatestore.FormDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.MasterTemplatePropertiesView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.RulesetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SnippetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.AnchorColumn;
import de.galbevo.firstspirit.ui.views.swing.templatestore.extensions.LinkExtensionColumn;

import java.util.List;

public class SectionTemplateControlFactory extends IDProviderControlFactory<SectionTemplate> {

	// ================================================================================================================

	@Override
	protected void setUp(final IDProviderControl<SectionTemplate> control, final SectionTemplate sectionTemplate,
																			 final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);

		// The properties view is built by the helper below, because it needs agent lookups and
		// extra columns before it can be added.
		control.addView(createPropertiesView(sectionTemplate, viewContext));

		control.addView(new FormDefinitionView(sectionTemplate, viewContext));
		control.addView(new RulesetDefinitionView(sectionTemplate, viewContext));

		// Only templates that also implement SnippetContainer get the snippet view. All others get
		// the remaining views unchanged.
		if (sectionTemplate instanceof SnippetContainer) {
			control.addView(new SnippetDefinitionView(sectionTemplate, viewContext));
		}

		// Template sets are read once from the project agent. An empty list adds no channel views.
		final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		for (final TemplateSet templateSet : templateSets) {
			// Channel views here get true as their fourth argument, where the script and style
			// template factories pass false. No syntax is attached to them, unlike the script
			// factory.
			control.addView(new ChannelView(sectionTemplate, viewContext, templateSet, true));
		}

		// The aspect captures sectionTemplate and context. Each time the status bar is set up, it
		// adds the task entry first and then the revision entry.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, sectionTemplate, context);
				IDProviderControls.Status.addRevision(statusbar, sectionTemplate, context);
			}
		});
	}

	/**
	 * Creates the properties view using the identifier that the UI view agent returns for the
	 * PROPERTIES identity. It then appends two extension columns built from the same localization
	 * agent. Both agents are looked up through the view context, not the control context.
	 */
	private MasterTemplatePropertiesView<SectionTemplate> createPropertiesView(
			final SectionTemplate sectionTemplate,
			final ViewContext viewContext) {

		final UIViewAgent uiViewAgent = viewContext.requireSpecialist(UIViewAgent.TYPE);
		final MasterTemplatePropertiesView<SectionTemplate> propertiesView =
				new MasterTemplatePropertiesView<SectionTemplate>(sectionTemplate, viewContext, uiViewAgent.getIdentifier(UIViewAgent.Identity.PROPERTIES), false);

		final LocalizationAgent localizationAgent = viewContext.requireSpecialist(LocalizationAgent.TYPE);
		// The link column is appended before the anchor column, so the link column comes first in
		// the view.
		propertiesView.appendExtensionsColumn(new LinkExtensionColumn(localizationAgent));
		propertiesView.appendExtensionsColumn(new AnchorColumn(localizationAgent));
		return propertiesView;
	}

	// ================================================================================================================

	@Override
	protected boolean isReadOnly(SectionTemplate model) {
		// Section templates are always reported as editable.
		return false;
	}
}
