/*
 * Lists the content nodes a dataset form may draw from, reading the non-release content store and
 * keeping only readable nodes.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomContentReferenceEntry;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.LinkedList;
import java.util.List;

public class DatasetUtil {
  /**
   * Returns the readable content nodes referenced by the form, or all readable content nodes if the form names none.
   *
   * @param broker a {@link de.galbevo.firstspirit.agency.SpecialistsBroker} object.
   * @param form   a {@link de.galbevo.firstspirit.access.store.templatestore.gom.GomDataset} object.
   * @return a {@link java.util.List} object with {@link de.galbevo.firstspirit.access.store.contentstore.Content2} elements.
   */
  public static List<Content2> getAvailableContentNodes(final SpecialistsBroker broker, final GomDataset form) {
    final GomList<GomContentReferenceEntry> list = form.getSources();
    final List<Content2> nodes = new LinkedList<Content2>();
    // With no sources, every readable Content2 in the store is returned in store iteration order.
    // With sources, each named uid is looked up in source order, unknown or unreadable ones are
    // dropped, and a name listed twice is added twice.
    if (list.size() == 0) {
      // The false argument selects the non-release store whatever the calling editor's release
      // state.
      final Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE, false);
      final Listable<Content2> content2Listable = store.getChildren(Content2.class, true);
      for (Content2 contentNode : content2Listable) {
        if (contentNode != null && contentNode.getPermission().canRead()) {
          nodes.add(contentNode);
        }
      }
    } else {
      final ContentStoreRoot contentStore = (ContentStoreRoot) broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.CONTENTSTORE, false);
      for (GomContentReferenceEntry source : list) {
        Content2 contentNode = (Content2) contentStore.getStoreElement(source.getName().toString(), Content2.UID_TYPE);
        if (contentNode != null && contentNode.getPermission().canRead()) {
          nodes.add(contentNode);
        }
      }
    }
    return nodes;
  }

}
