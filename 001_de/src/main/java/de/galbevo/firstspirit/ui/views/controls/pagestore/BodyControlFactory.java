/*
 * Builds the control for a page body: one message board view and a status bar aspect. The status
 * bar entries belong to the body's owning page, which getPage resolves from the direct parent.
 * When that parent is not a Page, the status bar gets no entries at all. A missing page template
 * only drops the reference entry.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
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
 * Control factory for {@link de.galbevo.firstspirit.access.store.pagestore.Body} element of page store type.
 *
 */
public class BodyControlFactory extends IDProviderControlFactory<Body>
{
  @Override
  protected void setUp(final IDProviderControl<Body> control, final Body body, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    control.addView(new MessageBoardView(body, viewContext));

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        // The page is resolved each time the status bar is set up, so it follows the body's
        // current parent.
        final Page page = getPage(body);
        if (page != null)
        {
          IDProviderControls.Status.addTask(statusBar, page, context);

          // Revision takes both body and page, while the task entry above uses only the page.
          IDProviderControls.Status.addRevision(statusBar, body, page, context);
          // The filler comes before the reference entry and after the task and revision entries.
          statusBar.addFiller();
          // If the template reference cannot be resolved, the task and revision entries stay and
          // only the reference entry is omitted.
          try
          {
            IDProviderControls.Status.addReference(statusBar, page.getTemplate(), context);
          }
          catch (final ReferenceNotFoundException ignore)
          {
            // ignore me
          }
        }
      }
    });

  }

  private static Page getPage(final Body body)
  {
    // A null parent or any non-Page parent yields null, since instanceof is false in both cases.
    final IDProvider page = body.getParent();
    return page instanceof Page ? (Page) page : null;
  }

  @Override
  protected boolean isReadOnly(final Body model)
  {
      // Every body is reported as writable.
      return false;
  }
}
