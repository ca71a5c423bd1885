package de.galbevo.firstspirit.access.store.contentstore.gom.list;

import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.editor.value.ContentFormsProducer;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;

import java.util.Collection;

/**
 * Form data forms producer for $Media's and $MediaFolder's.
 */
public interface MediaFormsProducer extends ContentFormsProducer
{
  /**
   * Creates the form data for a media element.
   *
   * @param media the media element
   * @return the 'generated' form data set
   */
  IdProvidingFormData create(Media media);

  /**
   * Creates the form data for a folder node (not recursive).
   *
   * @param folder the folder node
   * @return the 'generated' form data set
   */
  Collection<IdProvidingFormData> create(MediaFolder folder);
}
