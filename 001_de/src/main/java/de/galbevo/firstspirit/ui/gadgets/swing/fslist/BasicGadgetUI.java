/*
 * Abstract base for gadget UIs. It reinstalls itself on update and enables or disables the
 * gadget's Swing component, while subclasses supply a handler for value changes and sub-form
 * actions.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.event.ValueChangeEvent;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

import java.awt.event.ActionEvent;

public abstract class BasicGadgetUI implements GadgetUI {

  public static BasicGadgetUI createGadgetUI(SwingGadget gadget) {
    // Always throws an Error naming the gadget's class, so this base yields no UI instance.
    throw new Error("GadgetUI.createUI not implemented. '" + gadget.getClass().getName() + '\'');
  }

  protected abstract GadgetHandler getHandler();

  @Override
  public void update(SwingGadget gadget) {
    if (gadget == null) {
      throw new IllegalStateException("NULL not a valid value for SwingGadget. GadgetUI '" + getClass().getName() + '\'');
    }
    // Uninstalls before installing, so an update on an installed gadget does not leave duplicate
    // UI state.
    this.uninstallGadgetUI(gadget);
    this.installGadgetUI(gadget);
  }

  @Override
  public void setEnabled(SwingGadget gadget, boolean editable) {
    gadget.getComponent().setEnabled(editable);
  }

  interface GadgetHandler {
    void valueChanged(ValueChangeEvent event);
    void subFormActionPerformed(ActionEvent event, int i);
  }

}
