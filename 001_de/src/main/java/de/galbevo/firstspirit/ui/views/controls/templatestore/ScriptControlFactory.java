/*
 * Builds the editor control for a script. The settings, form definition and ruleset definition
 * views come first, then one channel view for each template set of the project, and last a status
 * bar aspect for task and revision entries. All channel views share one ScriptSyntax. It checks
 * their text through the script agent and routes syntax errors back through an error handler.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.templatestore.Script;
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
import de.galbevo.firstspirit.ui.views.swing.templatestore.ScriptSettingsView;

import java.util.List;

public class ScriptControlFactory extends IDProviderControlFactory<Script> {
	// ================================================================================================================ 
	@Override
	protected void setUp(final IDProviderControl<Script> control, final Script script, final ControlContext context) {
		final ViewContext viewContext = ViewContextImpl.from(context);
		control.addView(new ScriptSettingsView(script, viewContext));
		control.addView(new FormDefinitionView(script, viewContext));
		control.addView(new RulesetDefinitionView(script, viewContext));

		// Now add the syntax aspect-enabled channel views:
		final ScriptSyntax channelSyntax = new ScriptSyntax(viewContext);
		final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
		// If the project has no template sets, the loop adds nothing and the control keeps only
		// the three fixed views.
		for (final TemplateSet templateSet : templateSets) {
			final ChannelView channelView = new ChannelView(script, viewContext, templateSet, false);
			// The syntax is attached before addView, so the view already carries it when the
			// control receives it.
			channelView.initSyntax(channelSyntax);
			control.addView(channelView);
		}

		// The aspect captures script and context and adds the task entry, then the revision entry,
		// each time the status bar is set up.
		control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
			@Override
			public void setUp(final Statusbar statusbar) {
				IDProviderControls.Status.addTask(statusbar, script, context);
				IDProviderControls.Status.addRevision(statusbar, script, context);
			}
		});
	}

	@Override
	protected boolean isReadOnly(Script model) {
		// Scripts are always reported as editable.
		return false;
	}
}
