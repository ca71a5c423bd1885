/*
 * Request carrying a set of selected form ids under the shared "selectedIds" type. The set is
 * stored by reference, not copied. The getter wraps it in an unmodifiable view, so callers cannot
 * change it through the request, but changes the creator makes to the original set still show
 * through.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.firstspirit.ui.gadgets.aspects.synchronization.SynchronizationRequest;

import java.util.Collections;
import java.util.Set;

/**
 * Synchronize the selected forms.
 */
public class SynchronizeSubFormIdentifierRequest implements SynchronizationRequest {

  private static final Type TYPE = Type.create("selectedIds");

  private final Set<Long> _selection;

  SynchronizeSubFormIdentifierRequest(final Set<Long> selection) {
    _selection = selection;
  }

  public SynchronizationRequest.Type getType() {
    return TYPE;
  }

  Set<Long> getSelection() {
    return Collections.unmodifiableSet(_selection);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SynchronizeSelectedIdsRequest");
    sb.append("{_selection=").append(_selection);
    sb.append('}');
    return sb.toString();
  }
}
