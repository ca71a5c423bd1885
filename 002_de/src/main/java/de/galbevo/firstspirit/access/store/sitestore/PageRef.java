package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.pagestore.Page;

/**
 * This store element links to a page in the page store. The same page
 * may be linked multiple times; otherwise the page reference refers
 * to a page that may be edited.
 */
public interface PageRef extends StartNode, Referenceable, Previewable, ContentProducer,PackagePoolItem {
  
  /**
   * This is the same UID type as DocumentGroup.UID_TYPE. Both kinds of site store leaf report
   * SITESTORE_LEAF.
   */
  public final static IDProvider.UidType UID_TYPE = IDProvider.UidType.SITESTORE_LEAF;

  /**
   * <p>Returns the name of this page reference.</p>
   *
   * @return The name of this page reference.
   * @deprecated this method returns the page's possibly misleading "internal" name, use {@link #getPageLangSpec(
 * de.galbevo.firstspirit.access.Language)} instead
   */
  @Override
  @Deprecated
  public String getName();

  /**
   * <p>Returns the id of a page.</p>
   *
   * @return The id of a page.
   */
  public long getPageId();

  /**
   * <p>Returns the page which this page reference refers to.</p>
   *
   * @return The referenced page.
   */
  public Page getPage();

  /**
   * Sets the page which this page reference refers to.
   *
   * @param page the page belonging to this pagereference
   * @throws LockException if the set is locked by someone else or is not locked by the current user
   */
  public void setPage(final Page page);

  /**
   * <p>Returns the position of the target page on its page group.</p>
   *
   * @return The position on the page group.
   */
  public int getPageGroupPosition();

  /**
   * <p>Returns the page group to which this page reference belongs.</p>
   *
   * @return The page group.
   * @see #setPageGroup(PageGroup)
   */
  public PageGroup getPageGroup();

  /**
   * <p>Sets the page group to which this page reference belongs.</p>
   *
   * @param pagegroup the page group
   * @throws LockException if this store object is not locked
   */
  public void setPageGroup( PageGroup pagegroup );

  /**
   * <p>Returns the primary element for managing view-specific attributes.</p>
   *
   * @param lang the language to get the pagelangspec for
   * @return the PageLangSpec
   */
  public PageLangSpec getPageLangSpec(final Language lang);

  /**
   * <p>Returns the Content2Params object of this page reference,
   * which is needed for retrieving Contents, if the page contains Content2 sections.</p>
   *
   * @return The Content2Params object of this page reference.
   */
  public Content2Params getContent2Params();

  /**
   * Gets the UID type of this page reference.
   *
   * @return The UID type of this page reference.
   */
  @Override
  public IDProvider.UidType getUidType();
  
  /**
   * Gets the UID of this page reference.
   *
   * @return The UID of this page reference.
   */
  @Override
  public String getUid();
  
  /**
   * A file name suggestion which may be used for creating urls. 
   * @since 3.0
   * @return the filename
   */
  @Override
  @ApiDoc(comment = "A filename suggestions which may be used for creating urls", since = "3.0")
  public String getFilename();
  
  /**
   * Sets or changes the filename which is used for the generated file.
   *
   * @param filename the filename to be used
   * @throws LockException if this store obeject is not locked.
   */
  public void setFilename(String filename);

  /**
   * @see de.galbevo.firstspirit.access.store.StoreElement#save()
   */
  @Override
  public void save();

  /**
   * Returns the containing folder typed as SiteStoreFolder, the supertype of PageRefFolder.
   */
  public SiteStoreFolder getParentFolder();

}
