package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.UncheckedException;
import de.galbevo.common.util.CollectionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an action configuration object to persist.
 */
public class ActionConfigurationDTO implements Serializable, de.galbevo.common.Cloneable<ActionConfigurationDTO> {

  private static final long serialVersionUID = 1;

  /** The internal list of favorite actions of this configuration. */
  private List<ActionDescriptorDTO> _favoriteActions = new ArrayList<ActionDescriptorDTO>();



  /**
   * {@inheritDoc}
   */
  @Override
  public ActionConfigurationDTO clone() {
    try {
      final ActionConfigurationDTO clone = (ActionConfigurationDTO) super.clone();
      // The list is deep-cloned so changes to the clone's favorites leave the original untouched.
      clone._favoriteActions = CollectionUtil.deepClone(_favoriteActions);
      return clone;
    }
    catch (CloneNotSupportedException e) {
      throw new UncheckedException(e);
    }
  }

  /**
   * Returns the list of action descriptions of all favorite actions.
   * IMPORTANT: To make your changes on this list persistent, don't forget to persist this
   * action configuration. Note: this list is never null.
   * 
   * @return the favorite action list
   */
  public List<ActionDescriptorDTO> getFavoriteActions() {
    // The field can be null after setFavoriteActions(null) or after deserialization, so it is
    // created lazily to keep this getter non-null.
    if (_favoriteActions == null) {
      _favoriteActions = new ArrayList<ActionDescriptorDTO>();
    }
    return _favoriteActions;
  }


  /**
   * Sets the list of action descriptions.
   * 
   * @param favoriteActions favorite actions list
   */
  public void setFavoriteActions(final List<ActionDescriptorDTO> favoriteActions) {
    _favoriteActions = favoriteActions;
  }


  /**
   * This class represents the DTO object of an action descriptor.
   */
  public static class ActionDescriptorDTO implements Serializable, de.galbevo.common.Cloneable<ActionDescriptorDTO> {

    private static final long serialVersionUID = 1L;

    /** The plugin name. */
    private String _plugin;

    /** The item identifier. */
    private String _itemIdentifier;



    /**
     * {@inheritDoc}
     */
    @Override
    public ActionDescriptorDTO clone() {
      try {
        // Both fields are immutable strings, so a shallow copy is enough.
        return (ActionDescriptorDTO) super.clone();
      }
      catch (CloneNotSupportedException e) {
        throw new UncheckedException(e);
      }
    }


    /**
     * Gets the item plugin name.
     * 
     * @return the item plugin name
     */
    public String getPlugin() {
      return _plugin;
    }


    /**
     * Sets the item plugin name.
     * 
     * @param plugin the item plugin name
     */
    public void setPlugin(final String plugin) {
      _plugin = plugin;
    }


    /**
     * Gets the item identifier.
     * 
     * @return the item identifier
     */
    public String getItemIdentifier() {
      return _itemIdentifier;
    }


    /**
     * Sets the item identifier.
     * 
     * @param itemIdentifier the item identifier
     */
    public void setItemIdentifier(final String itemIdentifier) {
      _itemIdentifier = itemIdentifier;
    }

  }

}
