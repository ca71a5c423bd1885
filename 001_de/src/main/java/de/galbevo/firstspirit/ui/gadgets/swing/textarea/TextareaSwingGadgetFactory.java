/*
 * A factory that makes a new TextareaSwingGadget for each GomTextarea context it receives, with no
 * caching or checks of its own.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.textarea;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomTextarea;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Factory for textarea gadget.
 *
 */
public class TextareaSwingGadgetFactory implements SwingGadgetFactory<GomTextarea> {

  /**
   * Each call passes the context on unchanged and returns a fresh gadget.
   */
  @Override
  public SwingGadget create(SwingGadgetContext<GomTextarea> context) {
    return new TextareaSwingGadget(context);
  }

}
