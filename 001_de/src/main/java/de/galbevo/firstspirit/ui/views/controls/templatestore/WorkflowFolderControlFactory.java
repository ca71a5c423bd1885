/*
 * Builds the control for a workflow folder, which is editable and gets a single message board view
 * created with a view context derived from the control context.
 */
package de.galbevo.firstspirit.ui.views.controls.templatestore;

import de.galbevo.firstspirit.access.store.templatestore.WorkflowFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;

/**
 * Factory for WorkflowFolder Views
 */
public class WorkflowFolderControlFactory extends IDProviderControlFactory<WorkflowFolder> {

    @Override
    protected boolean isReadOnly(WorkflowFolder model) {
        return false;
    }

    @Override
    protected void setUp(final IDProviderControl<WorkflowFolder> control, final WorkflowFolder model, final ControlContext context) {
        ViewContext viewContext = ViewContextImpl.from(context);
        // Unlike a single workflow, a folder gets no definition views and no status bar aspect
        // here; the message board is the only view added.
        control.addView(new MessageBoardView(model, viewContext));
    }
}
