/*
 * Sets up the control for a content folder: it holds a single MessageBoardView for the folder, and
 * its status bar shows the folder's task and revision. Folder controls are never read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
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
 * Factory for creating {@link de.galbevo.firstspirit.ui.views.controls.Control}s for {@link ContentFolder}s.
 */
public class ContentFolderControlFactory extends IDProviderControlFactory<ContentFolder> {

  @Override
  protected void setUp(final IDProviderControl<ContentFolder> control, final ContentFolder contentFolder, ControlContext context) {
    final ViewContext viewContext = ViewContextImpl.from(context);

    // Unlike content entries, a folder gets exactly one view, a message board, with no selection
    // listener.
    control.addView(new MessageBoardView(contentFolder, viewContext));

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp() {
      @Override
      public void setUp(Statusbar statusBar) {
        // The status bar shows the folder's task first, then its revision.
        IDProviderControls.Status.addTask(statusBar, contentFolder, context);
        IDProviderControls.Status.addRevision(statusBar, contentFolder, context);
      }
    });
  }

  @Override
  protected boolean isReadOnly(ContentFolder model) {
    // Folders are never read-only here, whatever the model.
    return false;
  }

}
