package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

/**
 * A typed set of {@link GadgetIdentifier GadgetIdentifiers}.
 */
public interface GadgetChangeSet extends Iterable<GadgetIdentifier> {
  /**
   * Indicates that this change set is empty, i.e. {@link #contains(de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier)}
   * returns <code>false</code> for all gadgets.
   *
   * @return <code>true</code> if empty.
   */
  boolean isEmpty();

  /**
   * Returns <code>true</code> if the given gadget is contained in this change set.
   *
   * @param id of the gadget
   * @return <code>true</code> if contained
   */
  boolean contains(GadgetIdentifier id);
}
