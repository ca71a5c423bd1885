/*
 * Builds controls for template folders: each folder control gets a message board view for that
 * folder, made from a view context derived from the control context, and folders are never treated
 * as read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.TemplateFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

/**
 * A ControlFactory for template folders.
 */
public class TemplateFolderControlFactory extends IDProviderControlFactory<TemplateFolder> {
    /**
     * Adds the message board view, the only view this factory attaches to a folder control.
     */
    @Override
    protected void setUp(IDProviderControl<TemplateFolder> control, final TemplateFolder folder, ControlContext context) {
        final ViewContext viewContext = ViewContextImpl.from(context);
        control.addView(new MessageBoardView(folder, viewContext));
    }

    /**
     * Returns false for every folder, whatever the model's state.
     */
    @Override
    protected boolean isReadOnly(final TemplateFolder model) {
        return false;
    }
}
