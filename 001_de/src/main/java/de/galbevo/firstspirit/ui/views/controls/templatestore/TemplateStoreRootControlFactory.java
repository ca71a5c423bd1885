/*
 * Builds the control for the template store root: it attaches a message board view for the root
 * and registers a status bar aspect that adds task and revision entries for it. The root is never
 * treated as read-only, the same as template folders in the sibling factory.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

/**
 * A ControlFactory for the template store root.
 */
public class TemplateStoreRootControlFactory extends IDProviderControlFactory<TemplateStoreRoot> {

    /**
     * Derives the view context from the control context, then attaches the view and the status bar
     * aspect.
     */
    @Override
    protected void setUp(IDProviderControl<TemplateStoreRoot> control, final TemplateStoreRoot templateStoreRoot, ControlContext context) {
        final ViewContext viewContext = ViewContextImpl.from(context);
        control.addView(new MessageBoardView(templateStoreRoot, viewContext));

        // The status bar is filled only when this aspect is called with one; it adds the task
        // entry first, then the revision entry, both tied to the root and the control context
        // captured here.
        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
            public void setUp(Statusbar statusBar) {
                IDProviderControls.Status.addTask(statusBar, templateStoreRoot, context);
                IDProviderControls.Status.addRevision(statusBar, templateStoreRoot, context);
            }
        });
    }

    /**
     * Returns false for the store root regardless of its state.
     */
    @Override
    protected boolean isReadOnly(final TemplateStoreRoot model) {
        return false;
    }
}
