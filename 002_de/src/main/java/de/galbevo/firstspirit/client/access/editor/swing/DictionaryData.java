package de.galbevo.firstspirit.client.access.editor.swing;

import java.util.Map;

/**
 * The dictionary data class holds the information about a dictionary, which
 * is retrieved from and send to FirstSpirit
 * <p>
 * Instances are available through
 * {@link SpellService#getServerDictionaryConfiguration()}
 * </p>
 */
public interface DictionaryData {
  /**
   * @return true, if the dictionary can be written to by all users with access to it
   */
  boolean isReadWrite();

  /**
   * Configure, if the dictionary can be written to by all users with access to it
   *
   * @param readWrite writable dictionary or not
   */
  void setReadWrite(final boolean readWrite);

  /**
   * @return true, if the dictionary is used by at least one group
   */
  boolean isInUse();

  /**
   * Marks whether at least one group uses this dictionary.
   */
  void setInUse(final boolean inUse);

  /**
   * Get the absolute name of the dictionary file
   *
   * @return name of the dictionary
   */
  String getName();

  /**
   * Short form of the name returned by getName.
   */
  String getShortName();

  /**
   * @return true, if the dictionary is project specific. False, if it is server wide
   */
  boolean isProjectLocal();

  /**
   * Marks the dictionary as project specific (true) or server wide (false).
   */
  void setProjectLocal(final boolean projectLocal);

  /**
   * Get corresponding dictionary from parent project
   *
   * @return Dictionary from parent project this dictionary depends on
   */
  DictionaryData getParent();

  /**
   * Set the parent
   *
   * @param parent dictionary from parent
   */
  void setParent(final DictionaryData parent);

  /**
   * Set the read/write permission of a group for this dictionary.
   *
   * @param groupName Name of the group
   * @param readWrite allow permission to add additional words
   */
  void setGroupReadWritePermission(final String groupName, final boolean readWrite);

  /**
   * @param groupName Name of the group
   * @return {@code true} if the group is allowed to write to the dictionary
   */
  boolean hasGroupReadWritePermission(final String groupName);

  /**
   * @return Map of all groups with their associated read/write permissions
   */
  Map<String, Boolean> getGroupReadWritePermissions();

  /**
   * Set a new map of all groups with their associated read/write permissions
   *
   * @param permissions group names mapped to their read/write permission
   */
  void setGroupReadWritePermissions(final Map<String, Boolean> permissions);

}
