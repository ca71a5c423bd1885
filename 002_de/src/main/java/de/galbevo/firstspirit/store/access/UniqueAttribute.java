package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.storage.Type;

/**
 * Represents a unique attribute. This attribute contains the name of the unique
 * attribute and the type of id this UUID represents.
 */
public final class UniqueAttribute {
  private final IDProvider.UidType _uidType;
  private final String _uniqueAttribute;

  UniqueAttribute(IDProvider.UidType uidType, String uniqueAttribute) {
    _uidType = uidType;
    _uniqueAttribute = uniqueAttribute;
  }

  /**
   * Returns attribute name of the unique attribute.
   */
  public String getUidAttributeName() {
    return _uniqueAttribute;
  }

  /**
   * Returns just the unique attribute (UUID) value.
   */
  public String getUid(StoreNode node) {
    // Returns null when the node lacks the attribute.
    return node.getAttribute(_uniqueAttribute);
  }

  /**
   * Returns the storage type of the storage that stores the UUID.
   */
  public Type getStorageType() {
    return _uidType.getType();
  }

  /**
   * Returns the store type of the container that stores the UUID.
   */
  public Store.Type getStoreType() {
    return _uidType.getStoreType();
  }

  /**
   * Returns just the unique attribute (UUID) value.
   */
  public String getUid(StoreElementDTO dto) {
    return dto.getNode().getAttribute(_uniqueAttribute);
  }

  /**
   * Returns the UUID type of the UUID.
   */
  public IDProvider.UidType getUidType() {
    return _uidType;
  }

  /**
   * Equality and hash depend only on the storage type; two instances with different attribute
   * names or store types but the same storage type count as equal, so at most one of them survives
   * in a hash set.
   */
  @Override
  public int hashCode() {
    return getStorageType().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return (o == this) || ((o instanceof UniqueAttribute) && equals((UniqueAttribute) o));
  }

  private boolean equals(UniqueAttribute ua) {
    return getStorageType().equals(ua.getStorageType());
  }
}
