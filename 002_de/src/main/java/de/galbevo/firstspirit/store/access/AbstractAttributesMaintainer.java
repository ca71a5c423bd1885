package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.manager.RepositoryManager;

/**
 * Attribute helper bound to one owning store element; every external attribute call goes to that
 * owner's external attribute map.
 */
public abstract class AbstractAttributesMaintainer {
  /**
   * file encoding used for exported data
   */
  public static final String EXPORT_FILE_ENCODING = "UTF-8";
  private final DefaultStoreElement _owner;

  protected AbstractAttributesMaintainer(final DefaultStoreElement owner) {
    _owner = owner;
  }

  protected DefaultStoreElement getOwner() {
    return _owner;
  }

  /**
   * Looked up on each call rather than cached, so a map the owner replaces is still the one used.
   */
  private ExternalAttributeMap getExternalAttributeMap() {
    return _owner.getExternalAttributeMap();
  }

  // --------------------------------------
  //              external attributes
  // --------------------------------------

  /**
   * Associates the specified external attribute with the specified value in the owner's external attribute map.
   *
   * @param name   name with which the specified value is to be associated.
   * @param value  value to be associated with the specified name.
   * @param sticky sticky flag of the attribute.
   */
  protected void putExternalAttribute(final String name, final Object value, final boolean sticky) {
    getExternalAttributeMap().put(name, value, sticky);
  }

  /**
   * @param key          the attribute to retrieve
   * @param resetSticky flag if sticky state should be reset, if present
   *
   * @return the external attribute that matches the specified key
   *         or null if there is no mapping for the key.
   */
  protected Object getExternalAttribute(final String key, boolean resetSticky) {
    return getExternalAttributeMap().get(key, resetSticky);
  }

  protected boolean isExternalAttributeSticky(String key) {
    return getExternalAttributeMap().isSticky(key);
  }

  /**
   * Looked up by name through the owner's connection on each call; the cast fails if that name
   * yields another manager type.
   */
  protected RepositoryManager getRepositoryManager() {
    return (RepositoryManager) getOwner().getConnection().getManager("RepositoryManager");
  }

  protected long getProjectId() {
    return getOwner().getProject().getId();
  }

  protected void removeExternalAttribute(final String key) {
    getExternalAttributeMap().remove(key);
  }
}
