/*
 * Serializable value that identifies an element by uid, uid type and a release flag. Two pointers
 * are equal only when all three fields match, and hashCode is built from the same three fields so
 * hashing agrees with equals.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.io.Serializable;

/**
 * class to transport IDProvider dependencies by uid
 *
 * @see de.galbevo.firstspirit.access.store.IDProvider
 */
public class UidPointer implements Serializable {
  private static final long serialVersionUID = -7063746622974032110L;

  private final IDProvider.UidType _uidType;
  private final String _uid;
  private final boolean _release;

  public static UidPointer create(IDProvider.UidType uidType, String uid, boolean releasePointer) {
    return new UidPointer(uidType, uid, releasePointer);
  }

  public UidPointer(IDProvider.UidType uidType, String uid, boolean release) {
    _uidType = uidType;
    _uid = uid;
    _release = release;
  }

  public IDProvider.UidType getUidType() {
    return _uidType;
  }

  public String getUid() {
    return _uid;
  }

  public boolean isRelease() {
    return _release;
  }

  @Override
  public int hashCode() {
    // Folds the uid type, then the uid, then the release flag into a fixed seed, covering the same
    // fields that _equals compares.
    return HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(-15109213, _uidType), _uid), _release);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof UidPointer && _equals((UidPointer) obj);
  }

  private boolean _equals(UidPointer that) {
    return _release == that._release && _uidType == that._uidType && _uid.equals(that._uid);
  }

  @Override
  public String toString() {
    // Appends the fields after Object's identity string: a release pointer with uid "home" ends in
    // "{<type>,home,r}", and a non-release one ends in ",c}".
    return super.toString() + '{' + _uidType + ',' + _uid + (_release ? ",r}" : ",c}");
  }
}
