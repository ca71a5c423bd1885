/*
 * Wraps one media element as transfer data. The static factory captures the element, a persistence
 * language and a broker. getTransferableDataItems builds its single item from these three and the
 * element's own project.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProviderAdapter;

import java.util.Collection;
import java.util.Collections;

public class MediaTransferDataProvider extends TransferDataProviderAdapter<IDProvider>
{
  private final Media _element;
  private final Language _persistencyLanguage;
  private final SpecialistsBroker _broker;

  private MediaTransferDataProvider(
      final Media element,
      final Language persistencyLanguage,
      final SpecialistsBroker broker)
  {
    _element = element;
    _persistencyLanguage = persistencyLanguage;
    _broker = broker;
  }

  /**
   * This factory is the only way to create instances, because the constructor is private.
   */
  public static MediaTransferDataProvider from(
      final Media element,
      final Language persistencyLanguage,
      final SpecialistsBroker broker)
  {
    return new MediaTransferDataProvider(element, persistencyLanguage, broker);
  }

  @Override
  public Collection<TransferDataItem<Media>> getTransferableDataItems()
  {
    // Returns a one-element immutable singletonList, so callers cannot add items. The element's
    // project is looked up on every call rather than stored.
    return Collections.<TransferDataItem<Media>>singletonList(IDProviderTransferDataItems.create(_element, _element.getProject(), _persistencyLanguage, _broker));
  }
}
