/*
 * Binds each ChangeType to the handler that processes it, the helper that persists its details,
 * and a one-byte flag stored with it. Lookups run from a ChangeType and back from a stored flag.
 */
package de.galbevo.firstspirit.storage;

public enum ChangeTypeImpl {
  /**
   * Each flag must stay unique for forPersistenceFlag to resolve it. Changing one would leave
   * flags written earlier unresolvable.
   */
  PERMISSION(ChangeType.PERMISSION, new PermissionHandler(), PermissionChangeDetailImpl.PERSISTENCE_UTIL, (byte) 'p'),
  XML(ChangeType.XML, new XmlHandler(), XmlChangeDetail.PERSISTENCE_UTIL, (byte) 'x'),
  DATA_XML(ChangeType.DATA_XML, new DataXmlHandler(), DataXmlChangeDetail.PERSISTENCE_UTIL, (byte) 'd'),
  META_DATA_XML(ChangeType.META_DATA_XML, new MetaXmlHandler(), MetaXmlChangeDetail.PERSISTENCE_UTIL, (byte) 'm'),
  CHILDREN(ChangeType.CHILDREN, new ChildrenHandler(), ChildrenChangeDetailImpl.PERSISTENCE_UTIL, (byte) 'c'),
  REFERENCES(ChangeType.REFERENCES, new ReferencesHandler(), ReferencesChangeDetailImpl.PERSISTENCE_UTIL, (byte) 'r');

  private final ChangeType _changeType;
  private final transient ChangeHandler _changeHandler;
  private final transient RevisionChangePersistenceUtil<?> _persistenceUtil;
  private final byte _persistenceFlag;

  ChangeTypeImpl(ChangeType changeType, ChangeHandler changeHandler, RevisionChangePersistenceUtil<?> persistenceUtil, byte persistenceFlag) {
    _changeType = changeType;
    _changeHandler = changeHandler;
    _persistenceUtil = persistenceUtil;
    _persistenceFlag = persistenceFlag;
  }

  /**
   * Linear search by identity over the constants; an unmatched or null ChangeType throws
   * IllegalArgumentException.
   */
  static ChangeTypeImpl forChangeType(ChangeType changeType) {
    for (ChangeTypeImpl changeTypeImpl : values()) {
      if (changeTypeImpl.getChangeType() == changeType) {
        return changeTypeImpl;
      }
    }
    throw new IllegalArgumentException("no ChangeTypeImpl found for ChangeType '" + changeType + '\'');
  }

  /**
   * An unknown flag throws, and the message shows it as a number, so 'p' would appear as 112.
   */
  static ChangeTypeImpl forPersistenceFlag(byte persistenceFlag) {
    for (ChangeTypeImpl changeTypeImpl : values()) {
      if (changeTypeImpl.getPersistenceFlag() == persistenceFlag) {
        return changeTypeImpl;
      }
    }
    throw new IllegalArgumentException("could not map change type - unknown persistence flag '" + persistenceFlag + '\'');
  }

  public ChangeType getChangeType() {
    return _changeType;
  }

  public ChangeHandler getHandler() {
    return _changeHandler;
  }

  public RevisionChangePersistenceUtil<?> getPersistenceUtil() {
    return _persistenceUtil;
  }

  public byte getPersistenceFlag() {
    return _persistenceFlag;
  }

}
