/*
 * Sets up a control for a content section that has no views, only a status bar aspect. When the
 * bar is built, getPage walks up two levels (section, then body, then page) to find the owning
 * page. Task and revision entries need that page, but the filler and the template reference are
 * added either way. A missing template reference is swallowed.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * Control factory for {@link Content2Section} element of page store type.
 *
 */
public class Content2SectionControlFactory extends IDProviderControlFactory<Content2Section>
{
  @Override
  protected void setUp(IDProviderControl<Content2Section> control, final Content2Section content2Section, final ControlContext context)
  {
      control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
      {
        @Override
        public void setUp(final Statusbar statusBar)
        {
          // Resolved at status bar setup, not during setUp, so it reflects the current parents.
          final Page page = getPage(content2Section);
          if (page != null)
          {
            IDProviderControls.Status.addTask(statusBar, page, context);

            IDProviderControls.Status.addRevision(statusBar, content2Section, page, context);
          }
          // Unlike the page-dependent entries above, the filler and template reference are added
          // even when no page was found.
          statusBar.addFiller();
          try
          {
            IDProviderControls.Status.addReference(statusBar, content2Section.getTemplate(), context);
          }
          catch (final ReferenceNotFoundException ignore)
          {
            // ignore me
          }
        }
      });
  }

  /**
   * Returns null if the parent is not a Body or the body's parent is not a Page, e.g. a section
   * placed directly under a page yields null.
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
  protected boolean isReadOnly(final Content2Section model)
  {
      // Every content section is reported as writable.
      return false;
  }

}
