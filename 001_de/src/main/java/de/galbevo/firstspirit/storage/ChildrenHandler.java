/*
 * Detects changes to a store node's child list by comparing the comma-separated child ids in a
 * file's new and old content, and records what it finds as a ChildrenChangeDetailImpl in the
 * revision metadata. handle accepts only store-element data whose base file type is one of the
 * children types in the static map; that map also gives the store type used to look up element
 * infos. When both contents exist, equals works out which children were added, moved or removed.
 * When only one exists, every id in it counts as added or as removed. Ids whose element info
 * cannot be found are logged and left out of the detail.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * handles changed 'child' infos
 */
public class ChildrenHandler extends AbstractChangeHandler {

  private static final Class<ChildrenHandler>       LOGGER           = ChildrenHandler.class;
  /**
   * Filled once by the static block and only read afterwards. The plain and the release children
   * type of each store map to the same store type, and any other type makes handle return false.
   */
  private static final Map<Type, Store.Type> _type2StoreType  = new HashMap<Type, Store.Type>();


  static {
    _type2StoreType.put(Types.PAGE_STORE_NODE_CHILDS, Store.Type.PAGESTORE);
    _type2StoreType.put(Types.PAGE_STORE_NODE_RELEASE_CHILDS, Store.Type.PAGESTORE);
    _type2StoreType.put(Types.CONTENT_STORE_NODE_CHILDS, Store.Type.CONTENTSTORE);
    _type2StoreType.put(Types.CONTENT_STORE_NODE_RELEASE_CHILDS, Store.Type.CONTENTSTORE);
    _type2StoreType.put(Types.MEDIA_STORE_NODE_CHILDS, Store.Type.MEDIASTORE);
    _type2StoreType.put(Types.MEDIA_STORE_NODE_RELEASE_CHILDS, Store.Type.MEDIASTORE);
    _type2StoreType.put(Types.SITE_STORE_NODE_CHILDS, Store.Type.SITESTORE);
    _type2StoreType.put(Types.SITE_STORE_NODE_RELEASE_CHILDS, Store.Type.SITESTORE);
    _type2StoreType.put(Types.TEMPLATE_STORE_NODE_CHILDS, Store.Type.TEMPLATESTORE);
    _type2StoreType.put(Types.TEMPLATE_STORE_NODE_RELEASE_CHILDS, Store.Type.TEMPLATESTORE);
    _type2StoreType.put(Types.GLOBAL_STORE_NODE_CHILDS, Store.Type.GLOBALSTORE);
    _type2StoreType.put(Types.GLOBAL_STORE_NODE_RELEASE_CHILDS, Store.Type.GLOBALSTORE);
  }

  @Override
  public boolean handle(final ContentMetaData<?> contentMetaData, final ContentWrapper contentWrapper,
                        final ServerStoreManager serverStoreManager) {

    if (contentMetaData.getType() != ContentMetaData.Type.STOREELEMENT_DATA){
      return false;
    }

    final Type type = contentWrapper.getFile().getType().getBaseType();
    final Store.Type storeType = _type2StoreType.get(type);
    if (storeType == null){
      return false;
    }

    // diff new and old content;
    boolean changed = false;
    try {
      // Whether the detail is a release one comes from the type's debug string, not from the map:
      // a type whose debug string ends in RELEASE_CHILDS yields a release detail.
      final boolean release = type.toDebugString().endsWith("RELEASE_CHILDS");
      String newChildrenContent = contentWrapper.getStringContent();
      String oldChildrenContent = contentWrapper.getOldStringContent();

      List<Long> newChildren = new ArrayList<Long>();
      List<Long> oldChildren = new ArrayList<Long>();

      final ChildrenChangeDetailImpl changeDetail =
              new ChildrenChangeDetailImpl(release);

      // A null or empty new content falls through to the removed-only branch. An empty old content
      // with non-empty new content means every new child counts as added.
      if (newChildrenContent != null && newChildrenContent.length() > 0) {
        newChildren = getChildrenList(newChildrenContent);

        if (oldChildrenContent != null && oldChildrenContent.length() > 0) {
          oldChildren = getChildrenList(oldChildrenContent);
          if (!equals(newChildren, oldChildren, changeDetail, storeType, contentWrapper, serverStoreManager)){
            changed = true;
          }
        } else if (!newChildren.isEmpty()) {
          for (Long addedChild : newChildren) {
            try {
              changeDetail.addAddedElement(serverStoreManager.getBasicElementInfo(contentWrapper.getRepositoryHandle(),
                      storeType, contentWrapper.getRevision(), addedChild));
            }catch (ElementNotFoundException e){
              Logging.logError("error creating element info for added element [project=" + contentWrapper.getRepositoryHandle() + ", rev=" + contentWrapper.getRevision().getId() +  ", id=" + addedChild + "] - " + e, LOGGER);
            }
          }
          // changed is set even if every lookup failed, so an empty detail can still be recorded.
          changed = true;
        }

      } else if (oldChildrenContent != null && oldChildrenContent.length() > 0) {
        oldChildren = getChildrenList(oldChildrenContent);
        if (!oldChildren.isEmpty()) {
          for (Long removedChild : oldChildren) {
            try {
              changeDetail.addRemovedElement(serverStoreManager.getBasicElementInfo(contentWrapper.getRepositoryHandle(),
                      storeType, contentWrapper.getRevision(), removedChild));
            }catch (ElementNotFoundException e){
              Logging.logError("error creating element info for removed element [project=" + contentWrapper.getRepositoryHandle() + ", rev=" + contentWrapper.getRevision().getId() +  ", id=" + removedChild + "] - " + e, LOGGER);
            }
          }
          changed = true;
        }
      }

      // Only a change is recorded, and the cast expects STOREELEMENT_DATA metadata to be a
      // StoreElementContentMetaData.
      if (changed) {
        Logging.logDebug("children changed " + getDebugIdentifier(contentWrapper) + " - new children size=" + newChildren.size() + ", oldChidren size=" + oldChildren.size(), LOGGER);
        contentWrapper.getRevisionMetaData().addStoreElementChangeInfo(((StoreElementContentMetaData)contentMetaData).getContentMetaInfo(), changeDetail);
      }
    } catch (IOException e){
      // The IOException is logged, and handle returns whatever value changed had reached by then.
      Logging.logError("error checking children changes for file '" + contentWrapper.getFile() + " - " + e.getMessage(), LOGGER);
    }

    return changed;
  }

  /**
   * Returns true when both lists hold the same ids at the same positions, and fills changeDetail
   * as a side effect. Example: old [7,8,9] and new [8,7,10] give 8 moved (1,0), 7 moved (0,1) and
   * 10 added; 9 is left in the map and reported as removed, so the method returns false.
   */
  private boolean equals(final List<Long> newChildren, final List<Long> oldChildren, final ChildrenChangeDetailImpl changeDetail, final Store.Type storeType, final ContentWrapper contentWrapper, final ServerStoreManager serverStoreManager) throws IOException {
    final int oldSize = oldChildren.size();
    final int newSize = newChildren.size();
    boolean changed = false;

    final Map<Long, Integer> id2Pos = new HashMap<Long, Integer>();

    // build map id to pos
    for (int i = 0; i < oldSize; i++) {
      // If an id appears twice in the old list, its later index wins.
      id2Pos.put (oldChildren.get(i), i);
    }

    // check new positions
    for (int newPos = 0; newPos < newSize; newPos ++) {
      Long child = newChildren.get(newPos);
      // Removing the entry instead of just reading it leaves only ids missing from the new list
      // for the deletion pass. A duplicate id in the new list finds nothing the second time and is
      // reported as added.
      Integer oldPos = id2Pos.remove(child);
      if (oldPos == null) {
        // new child
        try {
          changeDetail.addAddedElement(serverStoreManager.getBasicElementInfo(contentWrapper.getRepositoryHandle(), storeType, contentWrapper.getRevision(), child));
          changed = true;
        }catch (ElementNotFoundException e){
          Logging.logError("error creating element info for added element [project=" + contentWrapper.getRepositoryHandle() + ", id=" + child + "] - " + e, LOGGER);
        }
      } else if (oldPos != newPos) {
        // re-ordered child
        try {
          changeDetail.addReorderedElement(serverStoreManager.getBasicElementInfo(contentWrapper.getRepositoryHandle(), storeType, contentWrapper.getRevision(), child), oldPos, newPos);
          changed = true;
        }catch (ElementNotFoundException e){
          Logging.logError("error creating element info for reordered element [project=" + contentWrapper.getRepositoryHandle() + ", Id=" + child + "] - " + e, LOGGER);
        }
      }
    }

    // add remaining (deleted) children
    for (Long removedChild : id2Pos.keySet()) {
      try {
        changeDetail.addRemovedElement(serverStoreManager.getBasicElementInfo(contentWrapper.getRepositoryHandle(), storeType, contentWrapper.getRevision(), removedChild));
        changed = true;
      }catch (ElementNotFoundException e){
        Logging.logError("error creating element info for deleted element [project=" + contentWrapper.getRepositoryHandle() + ", id=" + removedChild + "] - " + e, LOGGER);
      }
    }
    // A failed lookup does not set changed, so a difference whose element infos all fail to load
    // returns true, as if the lists were equal.
    return !changed;
  }

  private List<Long> getChildrenList(String childrenString) {
    List<Long> children = new ArrayList<Long>();
    if (childrenString != null) {
      // StringTokenizer skips empty tokens, so "3,,5" gives [3, 5]. Tokens are not trimmed, and
      // any token that is not a decimal long, such as " 5", makes Long.parseLong throw a
      // NumberFormatException that handle does not catch.
      StringTokenizer st = new StringTokenizer(childrenString, ",");
      while (st.hasMoreTokens()) {
        children.add(Long.valueOf(Long.parseLong(st.nextToken())));
      }
    }
    return children;
  }
}
