package de.galbevo.firstspirit.ui.gadgets.swing.legacy;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.client.LegacyGadgetComponent;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetFactory;

/**
 * Creates {@link GuiEditorWrappingSwingGadget}s for a legacy editor. Loaded by name by
 * {@link LegacyGadgetComponent#getGadgetFactory(Class)}, which sets the specification before handing it out.
 */
public class GuiEditorWrappingSwingGadgetFactory<G extends GomElement> implements SwingGadgetFactory<G>, LegacyGadgetComponent.LegacyEditorWrapper {

  /**
   * Null until setSpecification is called; every gadget built by create uses the specification
   * held at that moment.
   */
  private LegacyGadgetComponent _specification;

  /**
   * Instantiated by reflection; the wrapped editor is given through {@link #setSpecification(LegacyGadgetComponent)}.
   */
  public GuiEditorWrappingSwingGadgetFactory() {
  }

  /**
   * Must be called before create; later calls affect only gadgets created afterwards.
   */
  @Override
  public void setSpecification(final LegacyGadgetComponent specification) {
    _specification = specification;
  }

  @Override
  public SwingGadget create(final SwingGadgetContext<G> context) {
    // Every call builds a gadget with a GUI editor of its own.
    return new GuiEditorWrappingSwingGadget<G>(context, _specification);
  }

}
