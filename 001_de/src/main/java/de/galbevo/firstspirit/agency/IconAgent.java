package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;

import java.util.NoSuchElementException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Provides access to icons and preview images.
 */
public interface IconAgent {

  /**
   * Key for looking up this agent through the broker's requireSpecialist.
   */
  @SuppressWarnings("TypeMayBeWeakened")
  SpecialistType<IconAgent> TYPE = new SpecialistType<IconAgent>(null) {};


  /**
   * Agent-method: Retrieves the preview image for a store-element.
   *
   * @param item     The store-element.
   * @param language The language to use.
   * @return The image icon, or null if there is no preview.
   */
  ImageIcon getIcon(IDProvider item, Language language);


  /**
   * Cached icon-retrieval method. Retrieves the preview image for a store-element and returns it
   * as an ImageIcon. As opposed to {@link #getIcon(IDProvider, Language)} this is <strong>not</strong> a
   * <em>synchronous</em> method: If no Icon is <em>immediately</em> available, it will return the ImageIcon
   * {@link de.galbevo.firstspirit.client.common.icons.IconLibrary#loaderProgress24x24}, but
   * will at the same time try to load a "real" preview image asynchronously which can later (once loaded) be obtained through
   * repeated calls to this method.
   *
   * @param item     The IDProvider.
   * @param language The language to use.
   * @return The image icon, or the loader-progress-icon ({@link de.galbevo.firstspirit.client.common.icons.IconLibrary#loaderProgress24x24}).
   */
  ImageIcon getIconDelayed(IDProvider item, Language language);


  /**
   * Check to see if the given icon is a delayed icon, i.e. a loader-progress-icon ({@link de.galbevo.firstspirit.client.common.icons.IconLibrary#loaderProgress24x24}).
   *
   * @param icon The icon to check.
   * @return Whether the given icon is a loader-progress-icon.
   */
  boolean isDelayed(ImageIcon icon);


  /**
   * Get an icon that only takes a store-element type into account, but no specific store-element.
   * No preview-image is used for the generated icon.
   *
   * @param clazz The class of the store element
   * @throws NoSuchElementException if there is no simple icon for this class.
   */
  Icon getSimpleIcon(Class<? extends StoreElement> clazz) throws NoSuchElementException;

  /**
   * Get the icon for a store-element type as an icon.<br>
   * If possible, the icon as configured in the corresponding icon card will be used.
   *
   * @param clazz The class of the store element
   * @throws NoSuchElementException if there is no icon for this class.
   */
  Icon getIcon(Class<? extends StoreElement> clazz) throws NoSuchElementException; // if there is no icon for this class.

  /**
   * Get an icon for a media using store informations.
   *
   * @param media    The media.
   * @param language The language to use.
   * @param small    If true, the small icon is used as a basis - if possible.
   * @return The image icon, or null if there is no preview.
   */
  ImageIcon getExtensionBasedIcon(Media media, Language language, boolean small);

  /**
   * Determines an icon for media editing based on the media's extension. Only
   * applies for <em>editable</em> media types.
   *
   * @param media    Media
   * @param language Language
   * @return Icon
   */
  ImageIcon getExtensionBasedTinyIcon(Media media, Language language);

  /**
   * Returns the icon with the given name.<br>
   * For project-specific icons the name has to have the form "storeElement:Name".<br>
   * Wildcards are allowed.
   *
   * @param iconName name of the icon
   * @return icon or null, if requested icon is not found
   */
  ImageIcon getIcon(String iconName);
}
