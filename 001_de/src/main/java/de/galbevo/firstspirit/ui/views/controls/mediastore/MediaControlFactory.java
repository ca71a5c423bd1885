/*
 * Builds the editing control for a media store element. setUp adds a picture or file view, once
 * per visible language when the media is language dependent or once with a null language
 * otherwise, then a metadata view, an updating aspect and a status bar aspect.
 * MediaControlUpdating records the language dependence seen at setup and later reports whether it
 * has flipped, because the set of views built here depends on that flag. The status bar aspect
 * captures media and context, and it adds task and revision entries only when the host invokes it.
 */
package de.galbevo.firstspirit.ui.views.controls.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.ControlUpdating;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.Statusbar;
import de.galbevo.firstspirit.ui.views.aspects.statusbar.StatusbarSettingUp;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControls;
import de.galbevo.firstspirit.ui.views.swing.mediastore.file.FileView;
import de.galbevo.firstspirit.ui.views.swing.mediastore.picture.PictureView;

import java.util.List;

/**
 * Control factory for {@link de.galbevo.firstspirit.access.store.mediastore.Media} element of media store type.
 *
 */
public class MediaControlFactory extends IDProviderControlFactory<Media>
{

  @Override
  protected void setUp(final IDProviderControl<Media> control, final Media media, final ControlContext context)
  {
    final ViewContext viewContext = ViewContextImpl.from(context);

    // With two visible languages this branch adds two views, one per language, in the order the
    // list returns them.
    if (media.isLanguageDependent())
    {
        final List<Language> languages = context.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages();
        for (final Language language : languages)
        {
            addView(media, viewContext, control, language);
        }
        // The visible-language updater is registered only here, because the single view of a
        // language-independent media carries no language.
        IDProviderControls.addVisibleLanguageControlUpdater(control, viewContext);
    }
    else
    {
        // A null language marks the one view used for a media that is not language dependent.
        addView(media, viewContext, control, null);
    }

    IDProviderControls.addMetaDataView(control, media, viewContext, control.isReadOnly());

    // The updating aspect lets the host ask whether this control's view layout has gone stale.
    control.putAspect(ControlUpdating.TYPE, new MediaControlUpdating(media));

    control.putAspect(StatusbarSettingUp.TYPE, new StatusbarSettingUp()
    {
      @Override
      public void setUp(final Statusbar statusBar)
      {
        IDProviderControls.Status.addTask(statusBar, media, context);
        IDProviderControls.Status.addRevision(statusBar, media, context);
      }
    });
  }

  /**
   * Adds a view for a Media to a control.
   *
   * @param media the Media.
   * @param viewContext the viewContext.
   * @param control the control.
   * @param language the language.
   */
  private static void addView(final Media media, final ViewContext viewContext,
                              final IDProviderControl<Media> control, final Language language)
  {
      // Only the picture type gets a PictureView; every other media type falls through to a
      // FileView.
      if (media.getType() == Media.PICTURE)
      {
          control.addView(new PictureView(media, viewContext, language));
      }
      else
      {
          control.addView(new FileView(media, viewContext, language));
      }
  }

  @Override
  protected boolean isReadOnly(final Media model)
  {
      // Every media is reported as writable here, whatever its type or language dependence.
      return false;
  }

  /**
   * The control updating implementation for this control factory.
   */
  private static class MediaControlUpdating implements ControlUpdating
  {
    private final Media _media;
    /**
     * Snapshot taken once at construction; it is never refreshed, so it always reflects the state
     * at setup.
     */
    private final boolean _wasLanguageDependent;

    public MediaControlUpdating(final Media media)
    {
      _media = media;
      _wasLanguageDependent = media.isLanguageDependent();
    }

    @Override
    public boolean requiresUpdate()
    {
      // True only when the flag differs from setup, e.g. false at setup and true now gives true,
      // while false and false gives false.
      return _wasLanguageDependent != _media.isLanguageDependent();
    }
  }
}
