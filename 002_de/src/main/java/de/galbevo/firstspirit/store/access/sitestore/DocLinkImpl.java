package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.DocLink;
import de.galbevo.firstspirit.store.access.BasicStoreElement;

import java.io.IOException;
import java.util.Map;

/**
 * Implementation class for a link node.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.DocLink
 */
public class DocLinkImpl extends BasicStoreElement implements DocLink
{
  public final static String TAG_NAME = "DOCLINK";

  /** attribute for the target id */
  public final static String ATTRIBUTE_TARGET_ID = "target";
  /** attribute for the element's linked store */
  static final String ATTRIBUTE_TARGET_STORE = "store";

  private Long _linkedId;


  /**
   * constructor.
   * @param store         the store the element belongs to
   * @param parent        the parent store element.
   * @param attributeMap  the attributes to put into the node.
   */
  DocLinkImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap)
  {
    super(store, parent, attributeMap);
    // The site store is this element's default target store, so an explicit "sitestore" attribute
    // adds nothing and is dropped.
    if (Store.Type.SITESTORE.getName().equals(getAttribute(ATTRIBUTE_TARGET_STORE)))
      removeAttribute(ATTRIBUTE_TARGET_STORE); // remove superfluous attribute
  }


  /** @return tag name as used in the export/import xml */
  @Override
  public String getTagName()
  {
    return TAG_NAME;
  }

  /** @return the linked id */
  @Override
  public long getTargetId()
  {
    // The target id is parsed once and cached. A missing or non-numeric attribute throws here.
    if (_linkedId == null) _linkedId = new Long(getAttribute(ATTRIBUTE_TARGET_ID));
    return _linkedId.longValue();
  }

  /**
   * Sets the linked id.
   */
  void setTargetId(long value)
  {
    // The cached id and the attribute are set together so they stay consistent.
    _linkedId = value;
    setAttribute(ATTRIBUTE_TARGET_ID, String.valueOf(value));
  }

  /** @return the name of the store which contains the target of this DocLink */
  public String getTargetStoreType()
  {
    return getTargetType().getName();
  }

  /** @return the store-type which contains the target of this DocLink */
  public Store.Type getTargetType()
  {
    final String targetStore = getAttribute(ATTRIBUTE_TARGET_STORE);
    // A missing or empty store attribute means the target lives in this element's own store.
    return (targetStore == null || (targetStore.length() <= 0))
      ? getStore().getType()
      : Store.Type.forName(targetStore);
  }

  /**
   * @param targetStore a store-as-root to get the target from
   * @return the target for the link. If this method returns <b>null</b> then the target could not be found.
   *     An Exception is thrown only if the parameter is null.
   */
  @Override
  public IDProvider getTarget(final Store targetStore)
  {
    if (targetStore == null) throw new NullPointerException(getClass() + ".getTarget(null)");
    return targetStore.getStoreElement(getTargetId());
  }

  /**
   * @param release set to true to get the target from the release store.
   * @return the IDProvider-type-entry the linkAttribute points to or null if linkedId cannot be found in the
   *     linked-to store.
   */
  @Override
  public IDProvider getTarget(final boolean release)
    throws IOException
  {
    return getTarget(getUserService().getStore(getTargetType(), release));
  }

  @Override
  public int compareTo(final StoreElement storeElement)
  {
    // Any two DocLinkImpl instances compare as equal, so links have no order among themselves.
    if (storeElement instanceof DocLinkImpl) return (0);
    else return (super.compareTo(storeElement));
  }

  /**
   * Updates the attributes of this link from the given link and clears the cached attributes.
   *
   * @param newLink the new-stuff for this link.
   */
  public void updateNode(final DocLinkImpl newLink)
  {
    updateAttributes(newLink);
    // The cached attributes are cleared after copying so reads reflect the new link's values.
    clearCachedAttributes();
    _linkedId = null;
  }
}
