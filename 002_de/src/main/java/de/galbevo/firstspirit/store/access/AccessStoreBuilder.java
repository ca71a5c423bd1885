/*
 * Builds store trees and single store elements for one store type, either from XML text or from
 * DTOs fetched from the store manager. The main getStore asks getSubTree for the context's
 * revision, project, store type and release flag. It parses the first DTO as the store root and
 * each later DTO against that root, and registers every result in the context's element cache. All
 * parsing goes through the StoreHandler singleton that getStoreHandler picks for the context's
 * store type.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentStoreHandler;
import de.galbevo.firstspirit.store.access.globalstore.GlobalStoreHandler;
import de.galbevo.firstspirit.store.access.mediastore.MediaStoreHandler;
import de.galbevo.firstspirit.store.access.pagestore.PageStoreHandler;
import de.galbevo.firstspirit.store.access.sitestore.SiteStoreHandler;
import de.galbevo.firstspirit.store.access.templatestore.TemplateStoreHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccessStoreBuilder {
  @SuppressWarnings("UnusedDeclaration")
  private static final Class<AccessStoreBuilder> LOGGER = AccessStoreBuilder.class;

  /**
   * Subtree depth requested from the store manager for the first load of a store.
   */
  private static final int INITIAL_LOAD_DEPTH = 1;

  /**
   * The finally block logs the elapsed milliseconds, so a failed load is logged too. Runtime
   * exceptions pass through unchanged, and checked ones are wrapped with the store type and
   * release flag.
   */
  public static Store getStore(final AccessStoreContext context) {
    final long start = System.nanoTime();
    try {
      final UserService userService = context.getUserService();
      final Revision revision = userService.getRevision();
      // The user service must also be a PublicAccess to reach the manager provider; any other type
      // fails here with a ClassCastException, which is rethrown unchanged.
      final PublicAccess publicAccess = (PublicAccess) userService;
      final StoreManager manager = (StoreManager) publicAccess.getManagerProvider().getManager("StoreManager");

      final List<StoreElementDTO> elementDTOs = manager.getSubTree(revision, context.getProject().getId(),
          context.getStoreType().getName(), -1L, INITIAL_LOAD_DEPTH, context.isRelease());
      // An empty result means there is no root for this revision, so the load fails rather than
      // returning an empty store.
      if (elementDTOs.isEmpty()) {
        throw new IllegalStateException("no root node for project " + context.getProject().getId() + ", " + context.getStoreType() + ", " +
            (context.isRelease() ? "release" : "current") + ", revision " + revision);
      }
      // The root is parsed with a null store because the root is the store itself; it is then
      // cached with itself as owning store.
      final DefaultStoreRoot store = (DefaultStoreRoot) getStore(context, elementDTOs.get(0));
      context.getElementCache().addStoreElement(store, store);
      // subList(1, size) skips the root, so each later DTO is parsed against the new root and
      // cached under it.
      for (final StoreElementDTO elementDTO : elementDTOs.subList(1, elementDTOs.size())) {
        context.getElementCache().addStoreElement(store, getStoreElement(context, store, elementDTO));
      }
      return store;
    } catch (RuntimeException rex) {
      throw rex;
    } catch (Exception e) {
      throw new RuntimeException("Unable to parse " + (context.isRelease() ? "release " : "current ") + context.getStoreType().getName() + ": " + e, e);
    } finally {
      Logging.logInfo(
          context.getStoreType() + "(" + context.isRelease() + ") loaded in " +
              TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms", AccessStoreBuilder.class);
    }
  }

  /**
   * Parses XML into a store root; no store is passed because the parsed root is the store.
   */
  public static Store getStore(final AccessStoreContext context, final String xml) {
    return (Store) parse(context, null, xml);
  }

  public static StoreElement getStoreElement(final AccessStoreContext context,
                                             final Store store,
                                             final String xml) {
    return parse(context, store, xml);
  }

  public static Store getStore(final AccessStoreContext context, final StoreElementDTO storeRootDTO) {
    return (Store) parse(context, null, storeRootDTO);
  }

  public static DefaultStoreElement getStoreElement(final AccessStoreContext context,
                                                    final Store store,
                                                    final StoreElementDTO elementDTO) {
    return parse(context, store, elementDTO);
  }

  public static StoreElement parse(final AccessStoreContext context, final Store store, final String xml) {
    //noinspection ConstantConditions
    return getStoreHandler(context.getStoreType()).parse(context, store, xml);
  }

  /**
   * Narrows the handler result to DefaultStoreElement. On a failed cast it throws a new
   * ClassCastException naming project, store type, release state, tag, node id and both revision
   * ids, so the offending node can be found.
   */
  public static DefaultStoreElement parse(final AccessStoreContext context, final Store store, final StoreElementDTO dto) {
    try {
      //noinspection ConstantConditions
      return (DefaultStoreElement) getStoreHandler(context.getStoreType()).parse(context, store, dto);
    } catch (ClassCastException e) {
      throw new ClassCastException("Cannot parse dto as DefaultStoreElement: project=" + store.getProject().getId() + ", store="
          + store.getType().getName() + " (" + (context.isRelease() ? "release" : "current") + "), tag="
          + dto.getNode().getTag() + ", node-id=" + dto.getId() + ", revision=" + dto.getRevisionId() + '/' + dto.getReleaseRevisionId());
    }
  }

  /**
   * Each store type maps to its handler singleton; a type without a case falls through to
   * IllegalArgumentException.
   */
  public static StoreHandler getStoreHandler(final Store.Type type) {
    switch (type) {
      case PAGESTORE:
        return PageStoreHandler.INSTANCE;
      case MEDIASTORE:
        return MediaStoreHandler.INSTANCE;
      case CONTENTSTORE:
        return ContentStoreHandler.INSTANCE;
      case SITESTORE:
        return SiteStoreHandler.INSTANCE;
      case TEMPLATESTORE:
        return TemplateStoreHandler.INSTANCE;
      case GLOBALSTORE:
        return GlobalStoreHandler.INSTANCE;
    }
    throw new IllegalArgumentException("no handler for " + type);
  }

  /**
   * Shortens XML for log output and turns newlines into spaces. Text over 60 characters becomes
   * substring(1, 60) plus '...': for a 100-character string, that is the 59 characters at indexes
   * 1 to 59, then the ellipsis.
   */
  public static String getDebugString(final String xml) {
    return (xml.length() > 60) ? xml.substring(1, 60).replace('\n', ' ') + "..." : xml.replace('\n', ' ');
  }
}
