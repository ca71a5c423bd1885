/*
 * Maps XML element names read from a media store import onto factories that build the matching
 * store element implementations. When the parser meets a tag, getElementFactory looks it up in a
 * static table and falls back to the base StoreHandler for any name not in it. One shared instance
 * is exposed and no other can be created. Each factory hands the element's attribute map straight
 * to the constructor it calls.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessStoreContext;
import de.galbevo.firstspirit.store.access.StoreHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * A {@link de.galbevo.firstspirit.store.access.StoreHandler} to read {@link de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot MediaStores} from an XML input source.
 */
public final class MediaStoreHandler extends StoreHandler {

  /**
   * Keys are matched exactly and case-sensitively, so a tag spelled "medium" would miss this table
   * and go to the base handler; the initial capacity of 10 covers the six entries.
   */
  private static Map<String, StoreHandler.ElementFactory> ELEMENT_FACTORIES = new HashMap<>(10);

  static {
    // The static block runs in textual order before INSTANCE is built at the next declaration, so
    // the table is complete before any handler exists.
    ELEMENT_FACTORIES.put("MEDIASTORE", new MediaStoreRootFactory());
    ELEMENT_FACTORIES.put("MEDIANODE", new MediaFolderFactory());
    ELEMENT_FACTORIES.put("MEDIUM", new MediaFactory());
    ELEMENT_FACTORIES.put("PICTURE", new PictureFactory());
    ELEMENT_FACTORIES.put("RESOLUTION", new ResolutionFactory());
    ELEMENT_FACTORIES.put("FILE", new FileFactory());
  }

  /**
   * Single shared handler; the private constructor below keeps callers from creating others.
   */
  public static final StoreHandler INSTANCE = new MediaStoreHandler();

  private MediaStoreHandler() {
  }

  @Override
  protected StoreHandler.ElementFactory getElementFactory(String qName) {
    // For "PICTURE" this returns a PictureFactory; for a tag absent from the table the result is
    // null and the base class decides instead.
    final StoreHandler.ElementFactory elementFactory = ELEMENT_FACTORIES.get(qName);
    return elementFactory != null ? elementFactory : super.getElementFactory(qName);
  }

  /**
   * Only the root factory ignores store and parent and builds its element from the context's user
   * service, element cache and release flag, since a root has no parent.
   */
  private static class MediaStoreRootFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      return new MediaStoreRootImpl(context.getUserService(), context.getElementCache(), attributeMap, context.isRelease());
    }
  }

  /**
   * These factories all pass the store, the parent element and the attributes through unchanged.
   */
  private static class MediaFolderFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      return new MediaFolderImpl(store, parent, attributeMap);
    }
  }

  private static class MediaFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      return new MediaImpl(store, parent, attributeMap);
    }
  }

  private static class PictureFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      return new PictureImpl(store, parent, attributeMap);
    }
  }

  private static class ResolutionFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      // A RESOLUTION tag produces a PictureResolutionImpl, the per-picture resolution entry, not a
      // project Resolution.
      return new PictureResolutionImpl(store, parent, attributeMap);
    }
  }

  private static class FileFactory implements StoreHandler.ElementFactory {
    @Override
    public AbstractStoreElement create(AccessStoreContext context, String qName, Store store,
                                       StoreElement parent, Map<String, String> attributeMap) {
      return new FileImpl(store, parent, attributeMap);
    }
  }

}
