package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * <p>Base class for elements which can be located under {@link Page} elements, and therefore need special handling.</p>
 *
 */
public abstract class PageChildElement extends DefaultStoreElement {

  /**
   * <p>Default constructor for an empty element.</p>
   */
  @Deprecated
  PageChildElement(final Store theStore, final StoreElement theParent, final String theTagName, final Map<String, String> attributes) {
    // The tag name is ignored; the tag comes from the subclass's getTagName.
    this(theStore, (DefaultStoreElement) theParent, attributes);
  }

  PageChildElement(final Store theStore, final DefaultStoreElement theParent, final Map<String, String> attributes) {
    super(theStore, theParent, attributes);
  }

  @Override
  public String getName() {
    return getAttribute("name");
  }

  /**
   * Sets a new name (may be null).
   *
   * @param name the name.
   */
  public void setName(final String name) {
    setAttribute("name", name);
  }

  @Override
  public void setPermission(final User user, final Permission permission) {
    // Page children take their permissions from the page, so direct permission changes are
    // refused.
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void setPermission(final User[] users, final Permission permission) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void setPermission(final Group group, final Permission permission) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void removePermission(final User user) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void removePermission(final User[] user) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void removePermission(final Group group) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public boolean isReleaseSupported() {
    // Release belongs to the page; the release methods below always throw.
    return false;
  }

  @Override
  public int getReleaseStatus() {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public boolean isReleased() {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void release() {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public void release(final boolean winkflag) {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  @Override
  public User getReleasedBy() {
    throw new UnsupportedOperationException(getClass() + ": Method not supported!");
  }

  /**
   * Default implementation returns {@code false}.
   *
   * @return false.
   */
  public boolean isReference() {
    return false;
  }

  /**
   * Default implementation throws an {@link de.galbevo.firstspirit.access.ReferenceNotFoundException}.
   */
  public Section getReference() {
    throw new ReferenceNotFoundException(AccessImplUtil.getElementLogString(this) + " has no section reference", this, -1L);
  }

  @Override
  public boolean isWorkflowSupported() {
    return false;
  }

  /**
   * Returns the {@link Page} of this store element. Asks the parent up to two times.
   *
   * @return the page, or null if not found.
   */
  public Page getPage() {
    DefaultStoreElement myParent = getParent();
    // Only the parent and the grandparent are checked, for example body to page, or section to
    // body to page; deeper nesting gives null.
    for (int i = 0; i < 2 && myParent != null; i++) {
      if (myParent instanceof Page) {
        return (Page) myParent;
      }
      myParent = myParent.getParent();
    }
    return null;
  }

  /**
   * Remaps the PERMISSION_CHANGE_CONTENT to PERMISSION_CHANGE for special features in de.galbevo.firstspirit.store.access.pagestore
   *
   * @param permissionFlagsToCheck integer to check for  PERMISSION_CHANGE
   * @param permToRemove           is PERMISSION_CHANGE_CONTENT in most cases, but can be other if needed
   * @return new integer flag with interpreted PERMISSION_CHANGE_CONTENT
   */
  static int mapPermissionFlagToChange(int permissionFlagsToCheck, final int permToRemove) {
    // Only when every bit of permToRemove is set are those bits replaced by change (4); other bits
    // are kept. For example 16|1 = 17 becomes 4|1 = 5, while 1 stays 1.
    if ((permissionFlagsToCheck & permToRemove) == permToRemove) {
      permissionFlagsToCheck = (permissionFlagsToCheck & ~permToRemove) | 4;
    }
    return permissionFlagsToCheck;
  }
}
