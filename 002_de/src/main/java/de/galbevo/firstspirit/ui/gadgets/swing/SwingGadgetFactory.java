package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.module.GadgetComponent;

/**
 * Generification of gadget factory, to deliver {@link SwingGadgetContext}s and swing gadgets.
 */
public interface SwingGadgetFactory<E extends GomElement> extends GadgetComponent.GadgetFactory<SwingGadget, E, SwingGadgetContext<E>> {

  /**
   * Creates a {@link SwingGadget}.
   *
   * @param context context to be used for gadget creation
   * @return the created gadget
   */
  @Override
  SwingGadget create(SwingGadgetContext<E> context);

}
