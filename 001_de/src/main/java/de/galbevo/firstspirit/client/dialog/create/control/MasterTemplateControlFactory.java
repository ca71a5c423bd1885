/*
 * Fills a control for master templates with up to two views, and only when canSee lets the current
 * user see the template. First comes a preview image view, added when the template carries preview
 * bytes that decode to an image. Then comes a non-editable form view showing the template's GOM
 * provider in the meta language alone. A failure while loading the image is logged and does not
 * stop the form view from being added. The factory declares that it handles permissions itself and
 * reports every template as read-only.
 */
package de.galbevo.firstspirit.client.dialog.create.control;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.MasterTemplate;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.client.dialog.create.view.ImageView;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.ViewContextImpl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControl;
import de.galbevo.firstspirit.ui.views.controls.IDProviderControlFactory;
import de.galbevo.firstspirit.ui.views.swing.FormView;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;

/**
 * The {@link MasterTemplateControlFactory} creates {@link IDProviderControl}s
 * for {@link MasterTemplate}s.
 */
class MasterTemplateControlFactory extends IDProviderControlFactory<MasterTemplate> {

  @Override
  protected void setUp(final IDProviderControl<MasterTemplate> control, final MasterTemplate element, final ControlContext context) {
    // default behaviour: add views only if current user has read permission
    if (canSee(element)) {

      // Add an ImageView for the preview Image
      try {
        final byte[] previewImage = element.getPreviewImage();
        // A template without preview bytes, or whose bytes ImageUtil turns into a null image,
        // simply gets no image view.
        if (previewImage != null) {
          final BufferedImage image = ImageUtil.loadImageFromByteArray(previewImage);
          if (image != null) {
            control.addView(new ImageView(context, image), null);
          }
        }
      } catch (IOException e) {
        // An IOException here only skips the image view; execution continues and the form view
        // below is still added.
        Logging.logError("Failure retrieving preview image", e, MasterTemplateControlFactory.class);
      }

      // Add a FormView
      final ViewContext viewContext = ViewContextImpl.from(context);
      // The form is built against the template store with editing and the validation bar switched
      // off. Its language list holds exactly one entry, the meta language supplied by the
      // LanguageAgent.
      final SwingMultiFormView swingMultiFormView = SwingMultiFormView.Builder.on(context, element.getGomProvider(), Store.Type.TEMPLATESTORE)
              .editable(false)
              // Restrict the languages to the meta language
              .languages(Collections.singletonList(context.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage()))
              .withValidationBar(false)
              .toView();

      // When an image view exists, it is added before this form view.
      control.addView(new MasterTemplateFormView(viewContext, element, swingMultiFormView), null);
    }
  }

  @Override
  protected boolean handlesPermissions() {
    // Pairs with setUp, which does its own permission check through canSee before adding any view.
    return true;
  }

  @Override
  protected boolean isReadOnly(final MasterTemplate model) {
    return true;
  }

  /**
   * A form view over the template's multi-form view, fixed to the meta language. Its identifier
   * and display name come from the UIViewAgent's form identity.
   */
  private static class MasterTemplateFormView extends FormView {

    private final ViewContext _viewContext;

    MasterTemplateFormView(final ViewContext viewContext, final MasterTemplate element, final SwingMultiFormView swingMultiFormView) {
      super(viewContext,
              element,
              false,
              swingMultiFormView,
              viewContext.requireSpecialist(LanguageAgent.TYPE).getMetaLanguage(),
              null);
      // Kept so that getIdentifier can look up the UIViewAgent on each call.
      _viewContext = viewContext;
    }

    @Override
    public View.Identifier getIdentifier() {
      return _viewContext.requireSpecialist(UIViewAgent.TYPE).getIdentifier(UIViewAgent.Identity.FORM);
    }

    @Override
    public String getDisplayName() {
      // The display name is the text form of that identifier.
      return getIdentifier().toString();
    }
  }
}
