/*
 * Builds the control for a section reference, a section that points at another element. The data
 * view and metadata view get fixed flags instead of the control's read-only state. The metadata
 * view is added only when the referenced element's permission allows meta viewing. The status bar
 * matches a plain section's: task and revision need the owning page found via getPage, while
 * validity period, filler and template reference are always attempted. canRead adds the referenced
 * element's read permission to the base check. An unresolvable reference is treated as no extra
 * restriction.
 */
package de.galbevo.firstspirit.ui.views.controls.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.pagestore.SectionReference;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;

/**
 * Control factory for {@link SectionReference} element of page store type.
 *
 */
public class SectionReferenceControlFactory extends IDProviderControlFactory<SectionReference>
{

  @Override
  protected void setUp(final IDProviderControl<SectionReference> control, final SectionReference section, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    // Two fixed boolean flags are passed here, where the other factories pass
    // control.isReadOnly().
    IDProviderControls.addDataView(control, section, section.getStore().isRelease(), viewContext,
                                   new SectionSelectorControl(section, control, context), true, false);

      // If the reference cannot be resolved, no metadata view is added and setup continues with
      // the language updater.
      try
      {
          if (section.getReference().getPermission().canMetaSee())
          {
              IDProviderControls.addMetaDataView(control, section, viewContext, true, false);
          }
      }
      catch (ReferenceNotFoundException ignore) {}

    IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        // Resolved at status bar setup, so it always uses the section's current parents.
        final Page page = SectionReferenceControlFactory.getPage(section);
        if (page != null)
        {
          IDProviderControls.Status.addTask(statusBar, page, context);
        }

        // Added whether or not an owning page was found.
        IDProviderControls.Status.addValidityPeriod(statusBar, section, context);

        if (page != null)
        {
          IDProviderControls.Status.addRevision(statusBar, section, page, context);
        }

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
   * Null unless the parent is a Body whose own parent is a Page.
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
  protected boolean isReadOnly(final SectionReference model)
  {
      // Every section reference is reported as writable, including through this method.
      return false;
  }

  @Override
  protected boolean canRead(final SectionReference model)
  {
      // The base check runs first, so a denial there wins regardless of the referenced element.
      if (!super.canRead(model)) return false;
      try
      {
          // With base access granted, the result is the referenced element's read permission, e.g.
          // base true and target false gives false.
          return model.getReference().getPermission().canRead();
      }
      catch (ReferenceNotFoundException ignore) {}
      // Reached only when the reference cannot be resolved; base access alone then decides, giving
      // true.
      return true;
  }
}
