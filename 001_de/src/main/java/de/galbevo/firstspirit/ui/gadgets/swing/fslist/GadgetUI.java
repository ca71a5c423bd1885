/*
 * Declares the calls a list gadget's UI makes on a Swing gadget to install, uninstall, update and
 * enable it, and the actions it offers.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;

public interface GadgetUI
{
    void installGadgetUI(SwingGadget swingGadget);

    void uninstallGadgetUI(SwingGadget swingGadget);

    void update(SwingGadget swingGadget);

    void setEnabled(SwingGadget swingGadget, boolean enabled);

    Iterable<GadgetAction> getActions();

    Iterable<GadgetAction> createSubFormActions();
}
