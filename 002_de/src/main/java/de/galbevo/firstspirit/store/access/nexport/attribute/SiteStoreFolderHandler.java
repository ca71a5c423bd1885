/*
 * Carries a site store folder's start node across export and import. Export writes two info
 * entries keyed by the start node's id, holding its uid and the name of its uid type. It writes
 * them only when a start node exists and has a uid. Import dispatches on the concrete folder
 * class: page-ref folders and the site store root each adjust their own attributes from the id
 * map, info map and parent, and any other folder is left as it is.
 */
package de.galbevo.firstspirit.store.access.nexport.attribute;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipInfoMap;
import de.galbevo.firstspirit.store.access.nexport.ElementAttributeHandler;
import de.galbevo.firstspirit.store.access.sitestore.PageRefFolderImpl;
import de.galbevo.firstspirit.store.access.sitestore.SiteStoreRootImpl;

import java.io.IOException;
import java.util.Map;

public class SiteStoreFolderHandler implements ElementAttributeHandler<SiteStoreFolder> {
  /**
   * These are key prefixes, and the start node id is appended to each: an id of 7 gives
   * StartNodeUid_7 and StartNodeUidType_7.
   */
  public static final String START_NODE_UID_ATTR = "StartNodeUid_";
  public static final String START_NODE_UID_TYPE_ATTR = "StartNodeUidType_";

  @Override
  public Class<SiteStoreFolder> getTargetClass() {
    return SiteStoreFolder.class;
  }

  @Override
  public void export(ZipInfoMap info, SiteStoreFolder folder) {
    StartNode startNode = folder.getStartNode();
    if (startNode != null && startNode.hasUid()) {
      info.put(START_NODE_UID_ATTR + startNode.getId(), startNode.getUid());
      info.put(START_NODE_UID_TYPE_ATTR + startNode.getId(), startNode.getUidType().name());
    }
  }

  @Override
  public void adjust(ImportIdMap idMap, Map<String, String> info, SiteStoreFolder folder, StoreElement parent) throws IOException {
    if (folder instanceof PageRefFolderImpl) {
      ((PageRefFolderImpl) folder).adjustAttributes(idMap, info, parent);
      return;
    }
    if (folder instanceof SiteStoreRootImpl) {
      ((SiteStoreRootImpl) folder).adjustAttributes(idMap, info, parent);
    }
  }
}
