package de.galbevo.firstspirit.client.plugin.dataaccess;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.agency.Image;

/**
 * Common superinterface of the different types of data access plug-ins for which plug-in items can be added.
 * <br><br>
 * For more details, refer to the corresponding documentation for extensions of the FirstSpirit client.
 *
 * @param <D> The class of the data objects provided by this data snippet provider.
 * @see de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataTemplating
 */
public interface DataSnippetProvider<D>
{
  /**
   * Returns the representating icon for the data object.
   *
   * @param object The data object for which an icon is to be returned.
   *
   * @return An imaging agent that represents the icon of the data object.
   */
  Image<?> getIcon( D object );

  /**
   * Returns the imaging agent from which a thumbnail view of the data object is to be created.
   *
   * @param object The data object whose thumbnail image is to be returned.
   * @param language The language selected for the thumbnails.
   *
   * @return An imaging agent for the thumbnail image.
   */
  Image<?> getThumbnail( D object, Language language );

  /**
   * Returns an HTML fragment that can be displayed in the snippet's header.
   * It does not have to be a complete document.
   *
   * @param object The data object that provides the HTML fragment.
   * @param language The selected language.
   *
   * @return An HTML fragment for the header.
   */
  String getHeader( D object, Language language );

  /**
   * Returns an HTML fragment that can be displayed in the snippet's contents area.
   * It does not have to be a complete document.
   *
   * @param object The data object that provides the HTML fragment.
   * @param language The selected language.
   *
   * @return An HTML fragment for the contents area.
   */
  String getExtract( D object, Language language );
}
