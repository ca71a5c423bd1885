package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * When this aspect is given by a {@link SwingGadget} implementation and the result of {@link #isWidthFixed()} is <code>true</code>,
 * the gadget tries to set a constant PreferredSize and Constraints setting in its component to avoid any shrinkage of the gadget, as well
 * when using <code>GroupLayout</code> as when grow in size, when using any GridBag-based layout.
 */
public interface WidthFixable {

  /**
   * Key for looking up this aspect via getAspect; gadgets that do not register it are treated as
   * not width-fixed, since the interface gives no other way to ask.
   */
  AspectType<WidthFixable> TYPE = new AspectType<WidthFixable>(){};

  /**
   * @return value to determine if the width of this gadget is meant to have a constant size or not.
   */
  boolean isWidthFixed();
}
