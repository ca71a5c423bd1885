/*
 * Builds a security exception that records the refused store element, as a readable string made
 * once at construction, and the refused permission, either as a number checked against
 * Permission.PERMISSIONS or as a free string. Permission labels go lazily into a map, localized
 * from a resource bundle when one is given and otherwise set to the constant names. The first call
 * that builds the map fixes its labels for all later calls.
 */
package de.galbevo.firstspirit.access;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Signals that a permission on a {@link StoreElement}
 * is withheld.
 */
public class AccessSecurityException extends SecurityException  implements LocalizableError{

  private static final long serialVersionUID = 8382508817282573006L;
  /**
   * Stays 0 when the string constructor is used.
   */
  private int _permission;
  /**
   * Null until getLocalizedMessage or getPermissionLabel first builds it; the bundle of that call,
   * or none, fixes the labels.
   */
  private Map<Integer, String> _perm2Label;
  /**
   * Set only by the string constructor; getPermissionLabel falls back to it.
   */
  private String _permissionString;
  private String _elementString;
  
  /**
   * Constructs a new AccessSecurityException for one of the permissions of {@link Permission}.
   * @param message
   * @param element
   * @param permission
   */
  public AccessSecurityException(final String message,final StoreElement element, final int permission) {
    super(message);
    // The element string is built before the permission check, so a null element fails with
    // NullPointerException even for a valid permission.
    _elementString = initStoreElementString(element);
    boolean validPerm = false;
    // Linear search of the allowed values; any permission not among them aborts construction with
    // IllegalArgumentException.
    for (int perm : Permission.PERMISSIONS) {
      if (perm == permission) {
        validPerm = true;
        break;
      }
    }
    if (!validPerm) {
      throw new IllegalArgumentException("permission '" + permission + "' is not a valid permission of "+ Permission.class.getName());
    }
    _permission = permission;
  }
  
  /**
   * Constructs a new AccessSecurityException.
   * @param message
   * @param element
   * @param permissionString
   */
  public AccessSecurityException(final String message,final StoreElement element, final String permissionString) {
    super(message);
    _elementString = initStoreElementString(element);
    _permissionString = permissionString;
  }
  
  @Override
  public String getErrorCode() {
    return "fs.exception.AccessSecurityException";
  }
  
  @Override
  public String getLocalizedMessage(final ResourceBundle bundle) {
    // Building the labels with this bundle makes a later getPermissionLabel return localized
    // labels; the message below does not use them.
    if (_perm2Label == null) initPermissionLabels(bundle);
    String result = null;
    if (bundle != null) {
      // ResourceBundle.getString throws MissingResourceException for an absent key, so no fallback
      // below is reached then.
      result = bundle.getString(getErrorCode());
    }
    // Without a bundle, falls back to the constructor message, then to toString if that is null
    // too.
    if (result == null) result = getLocalizedMessage();
    if (result != null) return result;
    return toString();
  }
  
  private void initPermissionLabels(final ResourceBundle bundle) {
    _perm2Label = new HashMap<Integer, String>();
    for (int permission : Permission.PERMISSIONS) {
      String label;
      // Each constant gets its bundle text, or its own name without a bundle. A listed value
      // matching no case maps to null, which getPermissionLabel reports as unknown.
      switch (permission) {
        case Permission.CAN_APPEND_FOLDER:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanAppendFolder") : "CAN_APPEND_FOLDER";
          break;
        case Permission.CAN_APPEND_LEAF:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanAppendLeaf") : "CAN_APPEND_LEAF";
          break;
        case Permission.CAN_CHANGE:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanChange") : "CAN_CHANGE";
          break;
        case Permission.CAN_CHANGE_PERMISSION:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanChangePermission") : "CAN_CHANGE_PERMISSION";
          break;
        case Permission.CAN_DELETE_FOLDER:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanDeleteFolder") : "CAN_DELETE_FOLDER";
          break;
        case Permission.CAN_DELETE_LEAF:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanDeleteLeaf") : "CAN_DELETE_LEAF";
          break;
        case Permission.CAN_META_CHANGE:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanMetaChange") : "CAN_META_CHANGE";
          break;
        case Permission.CAN_META_SEE:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanMetaSee") : "CAN_META_SEE";
          break;
        case Permission.CAN_READ:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanRead") : "CAN_READ";
          break;
        case Permission.CAN_RELEASE:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanRelease") : "CAN_RELEASE";
          break;
        case Permission.CAN_SEE:
          label = bundle != null ? bundle.getString("fs-resource.fs.access.store.Permission_CanSee") : "CAN_SEE";
          break;
        default:
          label = null;
          break;
      }
      _perm2Label.put(permission, label);
    }
  }
  
  @Override
  public Map<String, Object> getContext() {
    return UncheckedException.constructContext(this);
  }

  @Override
  public boolean isInfoOnly() {
    return true;
  }
  
  /**
   * Returns a string describing the StoreElement this exception occurred.
   * The string provides a human-readable description of the StoreElement suitable for debugging purposes.
   * For example: "My Folder(ID=65536)"
   * 
   * @return the name of the StoreElement
   */
  public String getStoreElementString(){
    return _elementString;
  }
  
  private String initStoreElementString(final StoreElement element) {
    final String elementString;
    // Elements with an ID show UID or name plus the ID, e.g. UID news and ID 42 give news(ID=42).
    if (element instanceof IDProvider){
      final StringBuilder msg = new StringBuilder();
      final IDProvider idProvider = (IDProvider) element;
      // Reading the UID is bracketed by privileged access, released in finally even if getUid
      // throws. The cast requires such an element to be an AbstractStoreElement, otherwise
      // ClassCastException.
      if (idProvider.hasUid()) {
        ((AbstractStoreElement) element).requestPrivilegedAccess();
        try {
          msg.append(idProvider.getUid());
        } finally {
          ((AbstractStoreElement)element).returnPrivilegedAccess();
        }
      } else {
        msg.append(idProvider.getName());
      }
      msg.append("(ID=");
      msg.append(idProvider.getId());
      msg.append(')');
      elementString = msg.toString();
    } else {
      // Other elements use their plain name, without an ID suffix.
      elementString = element.getName();
    }
    return elementString;
  }
 
  /**
   * Returns the permission this {@code AccessSecurityException} is associated to.
   * 
   * @return the permission ID (see {@link Permission}), 0 if permission is unknown
   */
  public int getPermission() {
    return _permission;
  }
  
  /**
   * Returns the permission label (see {@link Permission}), otherwise the permission string
   * or "unknown" if the label is unknown.
   * 
   * @return label label describing the type of permission (permission change, read, ...)
   */
  public String getPermissionLabel() {
    // Without an earlier getLocalizedMessage call the labels become constant names such as
    // CAN_READ and stay so afterwards.
    if (_perm2Label == null) initPermissionLabels(null);
    final String label = _perm2Label.get(_permission);
    if (label != null) return label;
    // Reached for a null label or an unlisted permission, e.g. 0 from the string constructor
    // unless 0 is listed. Yields the permission string, or unknown if that is null too.
    return _permissionString != null ? _permissionString : "unknown";
  }
  
}
