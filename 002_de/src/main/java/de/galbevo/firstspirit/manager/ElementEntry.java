package de.galbevo.firstspirit.manager;

import java.io.Serializable;

/**
 * Interface for a managed element entry.
 *
 */
public interface ElementEntry extends Serializable
{
  /**
   * These are the entry types for elements kept in an archive.
   */
  public static enum Type
  {
    /**
     * To denote element versions that once were in use, but are not anymore.
     */
    OLD_VERSION,
    /**
     * To denote deleted elements.
     */
    DELETED,
    /**
     * To denote cached images whose resolution no longer exists.
     */
    OBSOLETE_CACHED_IMAGE
  }
}
