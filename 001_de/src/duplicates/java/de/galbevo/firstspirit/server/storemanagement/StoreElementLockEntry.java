/*
 * Lock entry for one store element: the constructor passes the IDs to the superclass with the lock
 * type fixed to STORE_ELEMENT and keeps the store type, which only this class reads.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.server.LockEntryImpl;
import de.galbevo.firstspirit.server.LockManager;

public class StoreElementLockEntry extends LockEntryImpl {

   private static final long serialVersionUID = 0L;

   private final de.galbevo.firstspirit.access.store.Store.Type _storeType;

   public StoreElementLockEntry(long projectId, long objectId, long sessionId, long userId,
                                 de.galbevo.firstspirit.access.store.Store.Type storeType) {
      super(projectId, objectId, LockManager.LockType.STORE_ELEMENT, sessionId, userId);
      _storeType = storeType;
   }

   public de.galbevo.firstspirit.access.store.Store.Type getStoreType() {
      return _storeType;
   }

   @Override
   public boolean equals(final Object o) {
      // Equality is decided entirely by the superclass.
      return super.equals(o);
   }

}
