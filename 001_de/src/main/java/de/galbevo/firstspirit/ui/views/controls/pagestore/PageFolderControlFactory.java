/*
 * Builds the control for a page folder: a message board view, a metadata view and a status bar
 * aspect. The status bar aspect fills in task and revision entries for the folder each time the
 * host builds the bar. Page folders are never reported as read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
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
 * Control factory for {@link PageFolder} element of page store type.
 */
public class PageFolderControlFactory extends IDProviderControlFactory<PageFolder>
{
  @Override
  protected void setUp(final IDProviderControl<PageFolder> control, final PageFolder pageFolder, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    control.addView(new MessageBoardView(pageFolder, viewContext));

    // The metadata view follows the control's own read-only state.
    IDProviderControls.addMetaDataView(control, pageFolder, viewContext, control.isReadOnly());

    // Entries are added at status bar setup time, not during setUp.
    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
        @Override
        public void setUp(final Statusbar statusBar)
        {
            IDProviderControls.Status.addTask(statusBar, pageFolder, context);
            IDProviderControls.Status.addRevision(statusBar, pageFolder, context);
        }
    });
  }

  @Override
  protected boolean isReadOnly(final PageFolder model)
  {
      // Every page folder is reported as writable.
      return false;
  }
}
