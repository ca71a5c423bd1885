/*
 * Points a model's context at the gadget now shown for the model's language in the host control.
 * The language leads to a language identifier, which picks a view among the host control's views.
 * That view's request handler returns the gadget matching the model's gadget identifier, and that
 * gadget's ChildFormContextAware aspect supplies the new delegate. If any step yields null, the
 * model is left unchanged.
 */
package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContextAware;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetRequestHandler;
import de.galbevo.firstspirit.ui.views.Control;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.controls.templatestore.LanguageIdentifier;

/**
 * Helpers for ChildFormModels
 */
public enum ChildFormModels {;
  public static void refresh(final ChildFormModel model, final SpecialistsBroker broker, final Control hostControl) {
    final Language language = model.getContext().getLanguage();

    final LanguageIdentifier languageIdentifier = broker.requireSpecialist(UIViewAgent.TYPE).getIdentifier(language);
    final View languageView = languageIdentifier.identify(hostControl.getViews());

    if (languageView != null) {
      final SwingGadgetRequestHandler handler = languageView.getAspect(SwingGadgetRequestHandler.TYPE);
      if (handler != null) {
        // Asks the view for the gadget with the same gadget identifier as the model's current
        // context.
        final SwingGadgetGetResponse response = handler.handle(new SwingGadgetGetRequest(model.getContext().getGadgetIdentifier()));
        final SwingGadget gadget = response.getGadget();
        if (gadget != null) {
          final ChildFormContextAware childFormContextAware = gadget.getAspect(ChildFormContextAware.TYPE);
          if (childFormContextAware != null) {
            // Through the wrapper, the child forms view is redirected to the new context too.
            model.setContextDelegate(childFormContextAware.getChildFormContext());
          }
        }
      }
    }
  }
}
