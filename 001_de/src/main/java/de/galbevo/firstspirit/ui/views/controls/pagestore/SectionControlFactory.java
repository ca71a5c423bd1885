/*
 * Builds the section control: a data view with a SectionSelectorControl, a metadata view, a
 * visible-language updater and a status bar aspect. When the bar is built, getPage looks two
 * levels up (section, body, page) for the owning page. The task and revision entries need that
 * page, but the validity period, filler and template reference are added regardless. Sections are
 * never reported as read-only.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * Control factory for {@link Section} element of page store type.
 *
 */
public class SectionControlFactory extends IDProviderControlFactory<Section>
{

  @Override
  protected void setUp(final IDProviderControl<Section> control, final Section section, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    // The data view receives the store's release flag and the control's read-only state alongside
    // the selector control.
    IDProviderControls.addDataView(control, section, section.getStore().isRelease(), viewContext,
            new SectionSelectorControl(section, control, context), control.isReadOnly());

    IDProviderControls.addMetaDataView(control, section, viewContext, control.isReadOnly());

    IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);   

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        // Resolved at status bar setup, so moving the section changes which page is used.
        final Page page = SectionControlFactory.getPage(section);
        if (page != null)
        {
          IDProviderControls.Status.addTask(statusBar, page, context);
        }

        // The validity period sits between task and revision and does not depend on a page being
        // found.
        IDProviderControls.Status.addValidityPeriod(statusBar, section, context);

        if (page != null)
        {
          IDProviderControls.Status.addRevision(statusBar, section, page, context);
        }

        // A missing template reference drops only the reference entry after the filler.
        statusBar.addFiller();
        try
        {
          IDProviderControls.Status.addReference(statusBar, section.getTemplate(), context);
        }
        catch (final ReferenceNotFoundException ignore)
        {
          // ignore me
        }
      }
    });
  }

  /**
   * Null unless the parent is a Body whose parent is a Page.
   */
  private static Page getPage(Section<?> section)
  {
      final IDProvider body = section.getParent();
      if (body instanceof Body)
      {
          final IDProvider page = body.getParent();
          return page instanceof Page ? (Page) page : null;
      }
      return null;
  }

  @Override
  protected boolean isReadOnly(final Section model)
  {
      // Every section is reported as writable.
      return false;
  }
}
