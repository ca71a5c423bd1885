package de.galbevo.firstspirit.ui.gadgets.lists.index;

import com.google.common.annotations.GwtCompatible;

/**
 * <p>
 * Enum type for index actions.
 * </p>
 * 
 */
@GwtCompatible
public enum IndexAction {

  /**
   * <p>
   * Means the creation of a new index entry.
   * </p>
   */
  ADD, 
  
  /**
   * <p>
   * Means the creation of a new contained index entry.
   * </p>
   */
  NEW, 
  
  /**
   * <p>
   * Means the removal of an existing index entry.
   * </p>
   */
  REMOVE, 
  
  /**
   * <p>
   * Means the editing of an existing index entry.
   * </p>
   */
  EDIT;
  

  /**
   * Default method to convert action name to {@link IndexAction} object.
   * 
   * @param action Name representation of {@link IndexAction}, matched ignoring case
   * 
   * @return IndexAction Action object or {@code null} if passed name is
   *         {@code null} or matches no action.
   */
  public static IndexAction from( final String action ) {
    // A null name gives null rather than an exception.
    if ( action == null ) {
      return null;
    }
    // Names match ignoring case; "add" gives ADD and "new" gives NEW, which are separate actions.
    for ( final IndexAction indexAction : IndexAction.values() ) {
      if ( indexAction.name().equalsIgnoreCase( action ) ) {
        return indexAction;
      }
    }
    // Unlike valueOf, an unknown name gives null instead of throwing, so callers must check for
    // null.
    return null;
  }

  /**
   * <p>
   * Defines the interface of index action model components.
   * </p>
   */
  @GwtCompatible
  public interface Model {

    /**
     * <p>
     * Gets whether a specific index action is enabled or not.
     * </p>
     * 
     * @param action The {@link IndexAction} object that identifies the action which status
     *        is queried. Must not be {@code null}.
     * 
     * @return boolean {@code true} when the action is enabled otherwise {@code false}.
     */
    public boolean isEnabled( final IndexAction action );

    /**
     * <p>
     * Sets whether or not a specific index action is enabled.
     * </p>
     * 
     * @param action The action to access its status.
     * @param enabled The new enabled status of that action.
     */
    public void setEnabled( final IndexAction action, final boolean enabled );

  }

}
