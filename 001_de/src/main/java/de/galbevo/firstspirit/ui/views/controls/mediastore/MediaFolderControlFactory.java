/*
 * Builds the control for a media store folder: a folder view, a message board view and a metadata
 * view, plus a status bar aspect. The status bar aspect keeps the folder and context and fills in
 * task and revision entries only when the host sets up the bar. Folders are never reported as
 * read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.mediastore;

import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.MessageBoardView;
import de.galbevo.firstspirit.ui.views.swing.mediastore.folder.MediaFolderView;

/**
 * Control factory for {@link de.galbevo.firstspirit.access.store.mediastore.MediaFolder} element of media store type.
 *
 */
public class MediaFolderControlFactory extends IDProviderControlFactory<MediaFolder>
{
  @Override
  protected void setUp(final IDProviderControl<MediaFolder> control, final MediaFolder mediaFolder, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);
    final MediaFolderView mediaFolderView = new MediaFolderView(mediaFolder, viewContext);
    control.addView(mediaFolderView);
    control.addView(new MessageBoardView(mediaFolder, viewContext));

    // The metadata view is read-only exactly when the control itself is.
    IDProviderControls.addMetaDataView(control, mediaFolder, viewContext, control.isReadOnly());

    // Status entries are added lazily, each time the host builds the status bar, not during setUp.
    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        IDProviderControls.Status.addTask(statusBar, mediaFolder, context);
        IDProviderControls.Status.addRevision(statusBar, mediaFolder, context);
      }
    });
  }

  @Override
  protected boolean isReadOnly(final MediaFolder model)
  {
      // Every media folder is reported as writable.
      return false;
  }

}
