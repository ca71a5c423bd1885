/*
 * A transfer data item made only through from, which sets its store type and a type icon taken
 * from that store type and the data. The header is a localized message looked up through the
 * broker's LocalizationAgent on each call. The extract is the data's segment when the data is a
 * SegmentProvider, and otherwise the inherited extract.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.search.SegmentProvider;

public final class QuerySegmentTransferDataItem<T> extends SimpleTransferDataItem<T> {
   private final SpecialistsBroker _broker;

   private QuerySegmentTransferDataItem(final T data, final SpecialistsBroker broker) {
      super(data);
      _broker = broker;
   }

   public static <T> QuerySegmentTransferDataItem<T> from(final T data, final Store.Type storeType, final SpecialistsBroker broker) {
      final QuerySegmentTransferDataItem<T> dataItem = new QuerySegmentTransferDataItem<T>(data, broker);
      // The icon is chosen from both the store type and the data itself.
      dataItem.setTypeIcon(TransferUtil.getTypeIcon(storeType, data));
      dataItem.setStoreType(storeType);
      return dataItem;
   }

   @Override
   public String getHeader() {
      // The lookup runs on every call and is not cached.
      return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.ui.gadgets.swing.QuerySegment_Header");
   }

   @Override
   public String getExtract() {
      final T data = getData();
      if (data instanceof SegmentProvider) {
         // Query data gives its own segment text instead of the default extract.
         return ((SegmentProvider)data).getSegment();
      }
      return super.getExtract();
   }
}
