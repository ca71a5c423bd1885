/*
 * Stateless factory: each create call returns a new LabelSwingGadget built from the given context,
 * so one instance can create gadgets for any number of label models.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.label;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomLabel;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Creates {@link LabelSwingGadget}s.
 *
 */
public class LabelSwingGadgetFactory implements SwingGadgetFactory<GomLabel> {

  public LabelSwingGadgetFactory() {
  }

  @Override
  public SwingGadget create(final SwingGadgetContext<GomLabel> gomGroupGadgetContext) {
    return new LabelSwingGadget(gomGroupGadgetContext);
  }

}
