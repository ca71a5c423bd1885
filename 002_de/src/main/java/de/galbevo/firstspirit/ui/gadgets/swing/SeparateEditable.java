package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Aspect which implies that the corresponding component can be edited separately without the need for an additional
 * form mode.
 */
public interface SeparateEditable {

  /**
   * The empty anonymous subclass makes this a distinct aspect key; each TYPE constant is its own
   * instance.
   */
  AspectType<SeparateEditable> TYPE = new AspectType<SeparateEditable>() {
  };
}
