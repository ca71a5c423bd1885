package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Provides access to the view-specific properties of a folder.
 */
public interface FolderLangSpec extends StoreElement {

  /**
   * Returns the label of a folder in a certain language.
   *
   * @return The label of a folder in a certain language.
   */
  public String getLabel();

  /**
   * Sets the label of a folder in a certain language.
   *
   * @param label The label for the specified language.
   * @throws LockException if the site store element containing this folder is not locked.
   */
  public void setLabel( String label );

  /**
   * Returns the comment of a folder.
   * 
   * @return The comment.
   */
  public String getComment();

  /**
   * Sets the comment of a folder.
   * 
   * @param comment The new comment.
   * @throws LockException if the site store element containing this page reference is not locked.
   */
  public void setComment( String comment );

  /**
   * Returns the language of this view.
   * 
   * @return The language of this view.
   */
  public Language getLanguage();

  /**
   * Gets the keywords for the specified language.
   * 
   * @return The keywords.
   */
  public String getKeywords();

  /**
   * Sets the keywords.
   * @param keywords The new keywords.
   * @throws LockException if the site store element containing this folder is not locked.
   */
  public void setKeywords( String keywords );

  /**
   * Returns whether the folder is visible.
   * 
   * @return <code>true</code> if the folder is visible, <code>false</code> otherwise.
   */
  public boolean isVisible();

  /**
   * Sets whether the folder is visible.
   *
   * @param visible <code>true</code> if the folder should be visible, <code>false</code> otherwise.
   * @throws LockException if the site store element containing this folder is not locked.
   */
  public void setVisible( boolean visible );

  /**
   * Returns whether the folder is to be shown in the sitemap.
   *
   * @return  Whether the folder is to be shown in the sitemap.
   * @see     #setShowInSiteMap(boolean)
   */
  boolean getShowInSiteMap();

  /**
   * Sets whether the folder is to be shown in the sitemap.
   *
   * @param flag  Whether the folder is to be shown in the sitemap.
   * @throws LockException if the set is locked by someone else
   * @see #getShowInSiteMap()
   */
  void setShowInSiteMap(boolean flag);
}
