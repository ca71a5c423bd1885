package de.galbevo.firstspirit.access.store;

import de.galbevo.common.CheckedException;

/**
 * An ElementDeletedException is thrown by the store if a interaction with an element is not possible,
 * because the element has been deleted (e.g. item in page map was in navigation and deleted after
 * its page ref object was read via a store query).
 */
public class ElementDeletedException extends CheckedException {
  private static final long serialVersionUID = 7087412524775321089L;

  private final Store.Type _store;

  private final String _uid;

  private final String _name;
  
  private final long _id;

  public ElementDeletedException(Store.Type storeType, long id, String uid, String name) {
    _uid = uid;
    _name = name;
    _store = storeType;
    _id = id;
    // The error code is set on every construction, and the IDProvider constructor gets it through
    // delegation.
    setErrorCode("fs.exception.ElementDeletedException");
  }

  public ElementDeletedException(IDProvider idProvider) {
    // getUid is only called when hasUid is true, because it throws for elements without a uid. A
    // null uid then makes getName fall back to the element name.
    this(idProvider.getStore().getType(), idProvider.getId(), idProvider.hasUid() ? idProvider.getUid() : null, idProvider.getName());
  }

  public Store.Type getStore() {
    return _store;
  }

  public boolean hasStoreElementUid() {
    return _uid != null;
  }

  public String getStoreElementUid() {
    return _uid;
  }

  public String getStoreElementName() {
    return _name;
  }
  
  public long getStoreElementId() {
    return _id;
  }

  public String getName() {
    return hasStoreElementUid() ? getStoreElementUid() : getStoreElementName();
  }
}
