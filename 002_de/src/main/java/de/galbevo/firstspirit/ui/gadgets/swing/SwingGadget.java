package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.aspects.Aspectable;

/**
 * A gadget with Swing-Component as visual representation.
 */
public interface SwingGadget extends Aspectable, Gadget, SwingComponentProvider {

}
