package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Mutable set of changed gadget ids, backed by a HashSet, so duplicates collapse and iteration
 * order is unspecified.
 */
class GadgetChangeSetImpl implements GadgetChangeSet {
  private final Set<GadgetIdentifier> _changes = new HashSet<GadgetIdentifier>();

  @Override
  public boolean isEmpty() {
    return _changes.isEmpty();
  }

  @Override
  public boolean contains(GadgetIdentifier id) {
    return _changes.contains(id);
  }

  /**
   * Adds a change.
   *
   * @param change to add
   */
  protected void add(GadgetIdentifier change) {
    _changes.add(change);
  }

  /**
   * Removes a change.
   *
   * @param change to be removed
   */
  protected void remove(GadgetIdentifier change) {
    _changes.remove(change);
  }

  /**
   * Removes all contained changes.
   */
  protected void clear() {
    _changes.clear();
  }

  @Override
  public Iterator<GadgetIdentifier> iterator() {
    return _changes.iterator();
  }

  @Override
  public GadgetChangeSet clone() {
    // The copy has its own backing set, so changes to either set do not affect the other.
    GadgetChangeSetImpl fork = new GadgetChangeSetImpl();
    fork._changes.addAll(_changes);
    return fork;
  }

  /**
   * Replaces contained changes with the given changes. Caution: the given changes will not be kept.
   *
   * @param changes to adopt
   */
  protected void adopt(GadgetChangeSet changes) {
    // Clearing first means a null argument simply empties the set; passing this same set would
    // also empty it before copying.
    _changes.clear();
    if(changes != null) {
      for(GadgetIdentifier change : changes) {
        add(change);
      }
    }
  }
}
