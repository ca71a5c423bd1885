package de.galbevo.firstspirit.access.store;

import de.galbevo.common.UncheckedException;

/**
 * An ElementNotFoundRuntimeException is thrown by the store if
 * a searched element is not found but it would be a faulty condition to throw an IOException
 *
 * @see #getStoreElementId()
 * @see #getStoreElementUid()
 */
public class ElementNotFoundRuntimeException extends UncheckedException {
  private static final long serialVersionUID = 1L;

  private final Store.Type _store;

  private final String _uid;

  private final String _name;

  private final long _id;

  /**
   * Creates a new ElementNotFoundRuntimeException
   *
   * @param storeType the {@link Store.Type store type} in which the element was not found
   * @param name      name of the element which was not found
   * @param errorCode to provide the correct error message
   */
  public ElementNotFoundRuntimeException(final Store.Type storeType,
                                         final String name,
                                         final String errorCode) {
    // The name is stored as both uid and name, so hasStoreElementUid is true for any non-null
    // name, and getName returns that name.
    _uid = name;
    _name = name;
    _store = storeType;
    // -1 marks an unknown id, as in the two-argument constructor.
    _id = -1;
    // Only this constructor takes the error code from the caller. The others always use the fixed
    // ElementNotFoundRuntimeException code.
    setErrorCode(errorCode);
  }

  /**
   * Creates a new ElementNotFoundRuntimeException
   *
   * @param storeType the {@link Store.Type store type} in which the element was not found
   * @param uid       uid or name of the element which was not found
   */
  public ElementNotFoundRuntimeException(final Store.Type storeType,
                                         final String uid) {
    // Delegates with id -1 and the same string as uid and name, so it matches the three-argument
    // form except for the error code.
    this(storeType, -1, uid, uid);
  }

  /**
   * Creates a new ElementNotFoundRuntimeException
   *
   * @param storeType the {@link Store.Type store type} in which the element was not found
   * @param id        id of the element that was not found
   * @param uid       uid of the element that was not found
   * @param name      name of the element that was not found
   */
  public ElementNotFoundRuntimeException(final Store.Type storeType,
                                         final long id,
                                         final String uid,
                                         final String name) {
    _uid = uid;
    _name = name;
    _store = storeType;
    _id = id;
    setErrorCode("fs-resource.exception.ElementNotFoundRuntimeException");
  }

  public ElementNotFoundRuntimeException(final IDProvider idProvider) {
    // getUid is only called when hasUid is true, because IDProvider.getUid throws
    // UnsupportedOperationException for elements without a uid. Such elements are recorded with a
    // null uid.
    this(idProvider.getStore().getType(),
         idProvider.getId(),
         idProvider.hasUid() ? idProvider.getUid() : null,
         idProvider.getName());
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
    // Prefers the uid and falls back to the name only when the uid is null.
    return hasStoreElementUid() ? getStoreElementUid() : getStoreElementName();
  }

}
