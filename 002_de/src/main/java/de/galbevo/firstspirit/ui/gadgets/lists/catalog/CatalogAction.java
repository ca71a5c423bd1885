package de.galbevo.firstspirit.ui.gadgets.lists.catalog;

import com.google.common.annotations.GwtCompatible;

/**
 * Enum type for catalog actions.
 */
@GwtCompatible
public enum CatalogAction {

  /**
   * Means the creation of a new catalog entry.
   */
  NEW,

  /**
   * Means the removal of an existing catalog entry.
   */
  REMOVE,

  /**
   * Means the editing of an existing catalog entry.
   */
  EDIT;


  /**
   * Default method to convert action name to {@link CatalogAction} object.
   * 
   * @param action Name representation of {@link CatalogAction}, matched ignoring case
   * 
   * @return CatalogAction Action object or {@code null} if passed name is
   *         {@code null} or matches no action.
   */
  public static CatalogAction from(final String action) {
    // A null name gives null rather than an exception.
    if (action == null) {
      return null;
    }
    // Names match ignoring case, so "edit", "Edit" and "EDIT" all give EDIT.
    for (final CatalogAction catalogAction : CatalogAction.values()) {
      if (catalogAction.name().equalsIgnoreCase(action)) {
        return catalogAction;
      }
    }
    // Unlike valueOf, an unknown name gives null instead of throwing, so callers must check for
    // null.
    return null;
  }

  /**
   * Defines the interface of catalog action model components.
   */
  @GwtCompatible
  public interface Model {

    /**
     * Gets whether a specific catalog action is enabled or not.
     * 
     * @param action The {@link CatalogAction} object that identifies the action which status
     *        is queried. Must not be {@code null}.
     * 
     * @return boolean {@code true} when the action is enabled otherwise {@code false}.
     */
    public boolean isEnabled(final CatalogAction action);

    /**
     * Sets whether or not a specific catalog action is enabled.
     * 
     * @param action The action to acccess its status.
     * @param enabled The new enabled status of that action.
     */
    public void setEnabled(CatalogAction action, boolean enabled);

  }

}
