/*
 * Configures the control for a site-store document group. The control gets one DocumentGroupView,
 * built on a view context derived from the control context, plus a status bar aspect. When the
 * status bar is set up, it receives the group's task entry and then its revision entry, both
 * resolved against the control context.
 */
package de.galbevo.firstspirit.ui.views.controls.sitestore;

import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.sitestore.DocumentGroupView;

public class DocumentGroupControlFactory extends IDProviderControlFactory<DocumentGroup> {
    @Override
    protected void setUp(final IDProviderControl<DocumentGroup> control, final DocumentGroup documentGroup, final ControlContext context) {
        final ViewContext viewContext = ViewContextImpl.from(context);
        control.addView(new DocumentGroupView(documentGroup, viewContext));
        control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
                    @Override
                    public void setUp(final Statusbar statusBar) {
                        IDProviderControls.Status.addTask(statusBar, documentGroup, context);
                        IDProviderControls.Status.addRevision(statusBar, documentGroup, context);
                    }
                }
        );
    }

    @Override
    protected boolean isReadOnly(final DocumentGroup model) {
        // Document groups are never treated as read-only, whatever the model's state.
        return false;
    }
}
