/*
 * Builds the editing control for a single workflow. setUp derives one view context from the
 * control context and shares it among every view it adds. The settings, designer and form
 * definition views always come first, in that order. Ruleset and snippet views follow only when
 * the workflow also implements the matching container interface. A status bar aspect is registered
 * last, and isReadOnly returns false for every workflow, so the control is always editable.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.RulesetContainer;
import de.galbevo.firstspirit.access.store.templatestore.SnippetContainer;
import de.galbevo.firstspirit.access.store.templatestore.Workflow;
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
import de.galbevo.firstspirit.ui.views.swing.templatestore.SnippetDefinitionView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.WorkflowDesignerView;
import de.galbevo.firstspirit.ui.views.swing.templatestore.WorkflowSettingsView;

/**
 * Factory for Workflow Views
 */
public class WorkflowControlFactory extends IDProviderControlFactory<Workflow> {

    @Override
    protected boolean isReadOnly(Workflow model) {
        return false;
    }

    @Override
    protected void setUp(final IDProviderControl<Workflow> control, final Workflow workflow, final ControlContext context) {
        ViewContext viewContext = ViewContextImpl.from(context);
        control.addView(new WorkflowSettingsView(workflow, viewContext));
        control.addView(new WorkflowDesignerView(workflow, viewContext));
        control.addView(new FormDefinitionView(workflow, viewContext));
        // The ruleset and snippet views are optional: a workflow that implements neither container
        // interface gets only the first three views, and each cast is guarded by its instanceof
        // check.
        if (workflow instanceof RulesetContainer){
            control.addView(new RulesetDefinitionView((RulesetContainer)workflow, viewContext));
        }
        
        if (workflow instanceof SnippetContainer){
            control.addView(new SnippetDefinitionView((SnippetContainer)workflow, viewContext));
        }
        // The status bar work is deferred: workflow and context are final so the callback can
        // still use them when the status bar is set up, after setUp has returned, to add task and
        // revision entries.
        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
            @Override
            public void setUp(Statusbar statusbar) {
                IDProviderControls.Status.addTask(statusbar, workflow, context);
                IDProviderControls.Status.addRevision(statusbar, workflow, context);
            }
        });
    }
}
