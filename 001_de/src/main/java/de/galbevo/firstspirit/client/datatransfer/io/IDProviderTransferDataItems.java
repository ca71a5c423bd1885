package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Factory for {@link IDProviderTransferDataItem} implementations.
 *
 */
public class IDProviderTransferDataItems {

  /**
   * Factory method to creates a new instance.
   *
   * @param idProvider   data of this object is stored in the TransferDataItem
   * @param project      project the given object belongs to.
   * @param language     language if the given object belongs to.
   * @param broker specialist broker
   * @param <T>          type of the given IDProvider.
   * @return created IDProviderTransferDataItem
   */
  public static <T extends IDProvider> IDProviderTransferDataItem<T> create(T idProvider, Project project, Language language, SpecialistsBroker broker) { //NOSONAR
    // Media are split into picture and file items so that stream and extension come from the
    // matching media API; every other IDProvider gets the generic item.
    if (idProvider instanceof Media) {
      final Media media = (Media) idProvider;
      // media type 1 is a picture
      //noinspection unchecked
      return (IDProviderTransferDataItem<T>) ((Media.PICTURE == media.getType())
                                              ? createPictureItem(media, project, language, broker)
                                              : createFileItem(media, project, language, broker));
    }
    // The generic item exports the element as a zip through the store element export.
    return new IDProviderTransferDataItem<>(idProvider, project, language, broker);
  }

  /**
   * Factory Method for {@link PictureTransferDataItem}.
   *
   * @param media        data of this object is stored in the TransferDataItem
   * @param project      project the given object belongs to.
   * @param language     language if the given object belongs to.
   * @param broker specialist broker
   * @return created PictureTransferDataItem.
   */
  public static IDProviderTransferDataItem<Media> createPictureItem(Media media, Project project, Language language, SpecialistsBroker broker) {
    return new PictureTransferDataItem(media, project, language, broker);
  }

  /**
   * Factory method for {@link FileTransferDataItem}.
   *
   * @param media        data of this object is stored in the TransferDataItem
   * @param project      project the given object belongs to.
   * @param language     language if the given object belongs to.
   * @param broker specialist broker
   * @return created FileTransferDataItem.
   */
  public static IDProviderTransferDataItem<Media> createFileItem(Media media, Project project, Language language, SpecialistsBroker broker) {
    return new FileTransferDataItem(media, project, language, broker);
  }

}
