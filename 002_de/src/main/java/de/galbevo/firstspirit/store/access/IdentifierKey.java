package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Wrapper class for a node identifier and its type.
 *
 */
public final class IdentifierKey {

  private final String _identifier;
  private final IDProvider.UidType _type;

  public IdentifierKey(final String uid, final IDProvider.UidType uidType) {
    _identifier = uid;
    _type = uidType;
  }

  /**
   * Creates a new identifier key for the given element.
   *
   * @param element the element for which to create an identifier key.
   * @see #accept(IDProvider)
   */
  public IdentifierKey(final IDProvider element) {
    // All three checks run at construction, so a key never holds a null type or identifier and
    // hashCode and equals need no null handling.
    if (!element.hasUid()) {
      throw new IllegalArgumentException("Element has no unique identifier!");
    }
    final IDProvider.UidType type = element.getUidType();
    if (type == null) {
      // The cast to AbstractStoreElement is used only to build the message and fails for other
      // IDProvider implementations.
      throw new IllegalArgumentException("No unique identifier type found for element '" + ((AbstractStoreElement) element).getTagName() + " ID:" + element.getId() + "'!");
    }
    _type = type;
    _identifier = element.getUid();
    if (_identifier == null) {
      throw new IllegalArgumentException("Unique Identifier missing for element '" + ((AbstractStoreElement) element).getTagName() + " ID:" + element.getId() + "'!");
    }
  }

  /**
   * Returns whether the given element is acceptable or not.
   *
   * @param element the element to test.
   * @return whether the element has a unique identifier and a unique identifier type.
   */
  public static boolean accept(IDProvider element) {
    return element.hasUid() && element.getUidType() != null;
  }

  /**
   * Returns this node's identifier.
   *
   * @return The identifier.
   */
  public final String getIdentifier() {
    return _identifier;
  }


  /**
   * Returns the type of this identifier.
   *
   * @return The type.
   */
  public final IDProvider.UidType getType() {
    return _type;
  }


  @Override
  public final int hashCode() {
    // Example: with an identifier hash of 1 and ordinal 2, the result is (1 << 28) ^ (8 ^ 2) =
    // 268435466; keys differing only in type differ only in the low bits.
    return _identifier.hashCode() << 28 ^ (_identifier.hashCode() << 3 ^ _type.ordinal());
  }

  @Override
  public final boolean equals(final Object o) {
    return o == this || (o instanceof IdentifierKey) && equals((IdentifierKey) o);
  }

  private boolean equals(final IdentifierKey other) {
    // Both type and identifier must match, so equal UIDs of different types are different keys.
    return _type == other._type && _identifier.equals(other._identifier);
  }

  @Override
  public String toString() {
    return super.toString() + '{' + _identifier + '/' + _type + '}';
  }

}
