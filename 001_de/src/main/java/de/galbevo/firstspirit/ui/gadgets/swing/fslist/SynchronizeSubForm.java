/*
 * Immutable request carrying whether to show a sub form, its index in the list and the object that
 * issued it. The single viewport creates one with show set to true, the entry's index and itself
 * as source. Every instance reports the same "subForm" type, created once, and toString lists all
 * three fields.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;

/**
 * Synchronize the state of fold-out elements 
 */
public class SynchronizeSubForm implements SynchronizationRequest {

  private static final Type TYPE = Type.create("subForm");

  private final boolean _show;
  private final int _subFormIndex;
  private final Object _source;

  SynchronizeSubForm(final boolean show, final int subFormIndex, final Object source) {
    _show = show;
    _subFormIndex = subFormIndex;
    _source = source;
  }

  public SynchronizationRequest.Type getType() {
    return TYPE;
  }

  boolean show() {
    return _show;
  }

  int index() {
    return _subFormIndex;
  }

  Object getSource() {
    return _source;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SynchronizeSubForm");
    sb.append("{_show=").append(_show);
    sb.append(", _subFormIndex=").append(_subFormIndex);
    sb.append(", _source=").append(_source);
    sb.append('}');
    return sb.toString();
  }
}
