/*
 * Creates a new ModuleSwingGadget for the given module context on each call; the factory keeps no
 * state of its own, so instances are never shared between contexts.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.module;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomModule;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * A factory for swing gadgets for {@link GomModule}s.
 */
public class ModuleSwingGadgetFactory implements SwingGadgetFactory<GomModule> {
  @Override
  public SwingGadget create(final SwingGadgetContext<GomModule> context) {
    return new ModuleSwingGadget(context);
  }
}
