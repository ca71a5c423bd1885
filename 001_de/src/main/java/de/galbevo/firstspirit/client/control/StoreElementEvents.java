/*
 * Defines the action event types for store element changes, plus factory methods that build events
 * carrying the affected element. Lock status and deletion get their own event classes, so the lock
 * flag or parent travels with the event. Refresh and change use a plain DefaultActionEvent with
 * the element as its data.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.access.store.IDProvider;

public class StoreElementEvents {
  
  /**
   * The type names are the strings passed to ActionEventType. Handlers match events against these
   * constants.
   */
  public final static ActionEventType STORE_ELEMENT_LOCK_STATUS_CHANGED = new ActionEventType("storeElementLocked");
  public final static ActionEventType STORE_ELEMENT_REFRESHED = new ActionEventType("storeElementRefreshed");
  public final static ActionEventType STORE_ELEMENT_DELETED = new ActionEventType("storeElementDeleted");
  public final static ActionEventType STORE_ELEMENT_CHANGED = new ActionEventType("storeElementChanged");
  
  /**
   * The parent is kept because a handler may need to refresh the container that held the removed
   * element.
   */
  public static ActionEvent deleted(IDProvider storeElement, IDProvider parent) {
    return new ElementDeletedEvent(storeElement, parent);
  }

  public static ActionEvent lockStatusChanged(IDProvider storeElement, boolean isLocked) {
    return new LockStatusChanged(storeElement, isLocked);
  }
  
  /**
   * Both refreshed and elementChanged events carry only the element. Handlers can tell them apart
   * only by their event type.
   */
  public static ActionEvent refreshed(IDProvider serverProvider) {
    return new DefaultActionEvent(STORE_ELEMENT_REFRESHED, serverProvider);
  }
  
  public static ActionEvent elementChanged(IDProvider serverStoreElement) {
    return new DefaultActionEvent(STORE_ELEMENT_CHANGED, serverStoreElement);
  }

  public static class LockStatusChanged extends AbstractEvent {

    private final IDProvider _element;
    private final boolean _locked;

    public LockStatusChanged(final IDProvider element, final boolean locked) {
      super(STORE_ELEMENT_LOCK_STATUS_CHANGED);
      _element = element;
      _locked = locked;
    }
    
    /**
     * Narrows the return type to IDProvider, so handlers read the element without a cast. The same
     * holds for ElementDeletedEvent.
     */
    @Override
    public IDProvider getData() {
      return _element;
    }

    public boolean isLocked() {
      return _locked;
    }
    
  }

  public static class ElementDeletedEvent extends AbstractEvent {

    private final IDProvider _element;
    private final IDProvider _parent;

    public ElementDeletedEvent(final IDProvider element, final IDProvider parent) {
      super(STORE_ELEMENT_DELETED);
      _element = element;
      _parent = parent;
    }

    @Override
    public IDProvider getData() {
      return _element;
    }

    public IDProvider getParent() {
      return _parent;
    }
  }
  
}
