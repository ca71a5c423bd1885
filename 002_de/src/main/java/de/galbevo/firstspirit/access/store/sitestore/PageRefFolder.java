package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.mediastore.Media;

/**
 * This interface offers methods to manipulate folders and page references
 * in the site store.
 * <br/>
 * A ref folder may be used as a copy target if a complex copy action is to be implemented,
 * which includes the creation of new or the copying of existing page references. However,
 * when you create a new page reference, you must also explicitly generate all contents
 * belonging to it, because a newly create page has no contents.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRef#copyTo
 * @see SiteStoreFolder#copyTo
 */
public interface PageRefFolder extends SiteStoreFolder, Referenceable, PackagePoolItem, StoreElementFolder {

  /**
   * The type for high resolution graphical navigation images.
   *
   * @see #getGraphicalNavigationMedia
   * @see #getGraphicalNavigationMediaUid
   * @see #setGraphicalNavigationMedia
   */
  public final static int MEDIA          = 0;

  /**
   * The type for the high resolution mouseover graphical navigation images.
   *
   * @see #getGraphicalNavigationMedia
   * @see #getGraphicalNavigationMediaUid
   * @see #setGraphicalNavigationMedia
   */
  public final static int MEDIA_MOUSEOVER = 1;

  /**
   * The type for the high resolution selected graphical navigation images.
   *
   * @see #getGraphicalNavigationMedia
   * @see #getGraphicalNavigationMediaUid
   * @see #setGraphicalNavigationMedia
   */
  public final static int MEDIA_SELECTED  = 2;

  /**
   * The type for the high resolution selected mouseover graphical navigation
   * images.
   *
   * @see #getGraphicalNavigationMedia
   * @see #getGraphicalNavigationMediaUid
   * @see #setGraphicalNavigationMedia
   */
  public final static int MEDIA_SELECTED_MOUSEOVER = 3;

  /**
   * <p>Returns the primary element for managing view-specific attributes.</p>
   *
   * @return the FolderLangSpec.
   */
  public FolderLangSpec getFolderLangSpec(Language language);

  /**
   * <p>Returns whether this elements refers to a content folder.</p>
   * @return true: Folder; false: page reference.
   */
  @Override
  public boolean isFolder();

  /**
   * <p>Returns the position of the folder.</p>
   *
   * @return The position of the folder as an Integer.
   */
  int getPosition();

  /**
   * <p>Returns the media referenced for graphical navigation.</p>
   *
   * @param mediaType the media type (MEDIA | MEDIA_MOUSEOVER | MEDIA_SELECTED | MEDIA_SELECTED_MOUSEOVER)
   * @return The media referenced for graphical navigation.
   */
  Media getGraphicalNavigationMedia(int mediaType);

  /**
   * Returns the path for the media referenced for graphical navigation.<br>
   * The path starts with the uid of the media store.<br>
   * For example: <code>2@mediapool/page.gif</code><br>
   *
   * @param mediaType the media type (MEDIA | MEDIA_MOUSEOVER | MEDIA_SELECTED | MEDIA_SELECTED_MOUSEOVER)
   * @return The media referenced for graphical navigation, <code>null</code> if the media is not set
   */
  String getGraphicalNavigationMediaUid(int mediaType);

  /**
   * <p>Sets the media referenced for graphical navigation.</p>
   * 
   * @param mediaType the media type (MEDIA | MEDIA_MOUSEOVER | MEDIA_SELECTED | MEDIA_SELECTED_MOUSEOVER)
   * @param media the new media.
   * @throws LockException if this page reference is not locked.
   */
  void setGraphicalNavigationMedia(int mediaType, Media media);
}
