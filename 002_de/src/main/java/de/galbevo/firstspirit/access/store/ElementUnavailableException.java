package de.galbevo.firstspirit.access.store;

/**
 * An ElementUnavailableException is thrown if an {@link IDProvider} was unavailable
 * for a specific given unique identifier according its {@link IDProvider.UidType}.
 * Can be thrown by the batch import for example
 */
public class ElementUnavailableException extends Exception {
  
  private static final long serialVersionUID = 1L;
  
  private final String _uid;
  
  private final IDProvider.UidType _uidType;
  
  /**
   * No message is passed to super, so getMessage returns null. The uid and its UidType are
   * reachable only through the getters.
   */
  public ElementUnavailableException(String uid, IDProvider.UidType uidType) {
    _uid = uid;
    _uidType = uidType;
  }

  /**
   * @return the uid of the unavailable {@link IDProvider}
   */
  public String getUid() {
    return _uid;
  }
  
  /**
   * @return the {@link IDProvider.UidType} of the unavailable {@link IDProvider}
   */
  public IDProvider.UidType getUidType() {
    return _uidType;
  }
}
