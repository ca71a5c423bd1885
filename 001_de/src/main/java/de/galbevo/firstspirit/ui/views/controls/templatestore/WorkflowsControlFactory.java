/*
 * Builds the read-only control for the workflows root node. For a server or project admin it adds
 * a WorkflowsAdministrationView and a DataProcessing aspect whose reload refreshes that view;
 * other users get no view from this factory. Every user gets a status bar aspect that adds task
 * and revision entries for the workflows node once the status bar is set up.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.templatestore.Workflows;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.DataProcessing;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * The IDProviderControlFactory for the Workflows
 */
public class WorkflowsControlFactory extends IDProviderControlFactory<Workflows> {
    @Override
    protected boolean isReadOnly(Workflows model) {
        return true;
    }

    @Override
    protected void setUp(IDProviderControl<Workflows> control, final Workflows workflows, final ControlContext context) {

        // The same admin test is made here as when the administration view builds its component,
        // so non-admins never receive that view at all.
        final User user = context.requireSpecialist(UserAgent.TYPE).getUser();
        ProjectAgent projectAgent = context.requireSpecialist(ProjectAgent.TYPE);

        if (user.isAdmin() || projectAgent.isAdmin(user)) {
            final ViewContext viewContext = ViewContextImpl.from(context);
            final WorkflowsAdministrationView workflowsAdministrationView = new WorkflowsAdministrationView(viewContext);
            control.addView(workflowsAdministrationView, null);

            // The DataProcessing aspect lets a reload refresh the administration view.
            control.putAspect(DataProcessing.TYPE, new DataProcessing.Adapter() {

                @Override
                public void reload() {
                    // The final view instance is captured so each reload reruns its task query and
                    // updates its toolbar buttons.
                    workflowsAdministrationView.refresh();
                }
            });
        }

        // Registered for admins and non-admins alike; workflows and context are final so the
        // callback can still use them after setUp has returned.
        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {

            @Override
            public void setUp(Statusbar statusBar) {
                IDProviderControls.Status.addTask(statusBar, workflows, context);
                IDProviderControls.Status.addRevision(statusBar, workflows, context);
            }
        });
    }
}
