package de.galbevo.firstspirit.access.project;

import de.galbevo.firstspirit.access.Language;

/**
 * Diese Klasse beschreibt eine Bildauflösung.
 */
public interface Resolution {

  /** Name of the default resolution that represents the original image. */
  String ORIGINAL_RESOLUTION_NAME = "ORIGINAL";

  /** Name of the resolution that is used for previews of medias. */
  String PREVIEW_RES_NAME = "PREVIEW";


  /**
   * Returns the system name.
   *
   * To get the name/labeling of the resolution within the application use {@link #getDisplayName(Language)}.
   *
   * @return the system name
   */
  String getUid ();

  /**
   * Returns the user defined display name of this resolution.
   *
   * @param language the language of which the name should be retrieved
   * @return the display name
   */
  String getDisplayName(Language language);

  /**
   * Sets the system name of this resolution.
   *
   * The name is defined by the user and should not contain any whitespace characters
   * that could influence the filename in server-based file systems.
   *
   * @param uid the system name
   * @deprecated The uid can't be set manually because the name doesn't influence anything and should only be accessed via {@link #getUid()}
   */
  @Deprecated
  void setUid (String uid);

  /**
   * Sets the display name of this resolution.
   *
   * @param language the language of the display name
   * @param displayName the new display name
   */
  void setDisplayName(Language language, String displayName);

  /**
   * Returns the descriptive text of this resolution in the context
   * of the current user language.
   *
   * @return the description
   */
  String getDescription ();

  /**
   * Returns the descriptive text of this resolution.
   *
   * @param language the language of which the description should be retrieved
   * @return the description
   */
  String getDescription(Language language);

  /**
   * Sets the descriptive text of this resolution.
   *
   * @param description the new description
   */
  void setDescription (String description);

  /**
   * Sets the descriptive text of this resolution.
   *
   * @param language the language of the description
   * @param description the new description
   */
  void setDescription(Language language, String description);

  /**
   * Returns the maximum height of all images uploaded using this resolution.
   *
   * @return the height
   */
  int getHeight ();

  /**
   * Sets the maximum height of pixels of the images to be scaled using this
   * resolution.
   *
   * @param height the height
   */
  void setHeight (int height);

  /**
   * Returns the maximum width of all images uploaded using this resolution.
   *
   * @return the width
   */
  int getWidth ();

  /**
   * Sets the maximum width of pixels of the images to be scaled using this
   * resolution.
   *
   * @param width the width
   */
  void setWidth (int width);

  /**
   * Returns whether this resolution is the original resolution (i.e. it scales
   * the images to their original size and format) or not.
   *
   * @return whether this resolution is the original resolution or not.
   */
  boolean isOriginal ();

  /**
   * Returns whether images using this resolution only scale to fit the
   * rectangle of width and height.
   *
   * @return whether the aspect ratio of scaled images is kept or not.
   */
  boolean getKeepAspectRatio ();

  /**
   * Sets whether images using this resolution only scale to fit the
   * rectangle of width and height.
   *
   * @param keepAspectRatio whether the aspect ratio of scaled images should be kept or not.
   */
  void setKeepAspectRatio (boolean keepAspectRatio);

  /**
   * Returns whether images are cut to this resolution around their focus area rather than scaled.
   *
   * @return whether smart cropping is used
   */
  boolean isSmartCropping ();

  /**
   * Sets whether images are cut to this resolution around their focus area rather than scaled.
   *
   * @param smartCropping whether smart cropping is to be used
   */
  void setSmartCropping (boolean smartCropping);
}
