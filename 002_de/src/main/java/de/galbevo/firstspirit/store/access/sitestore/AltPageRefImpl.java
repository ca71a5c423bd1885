/*
 * Holds an alternative page choice: a page ID plus the date from which it applies, parsed from and
 * written back as "millis:pageId". For example "1000:7" yields page 7 valid from 1000 ms after the
 * epoch. Only the ID is kept; getPage looks the page up in the page store on each call.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;

import java.util.Date;

public class AltPageRefImpl implements AltPageRef {

  private final PageStoreRoot _pageStore;
  private long _pageId;
  private Date _validFrom;

  AltPageRefImpl(final PageStoreRoot pageStore, final String altpageref) {
    _pageStore = pageStore;
    // Splits at the first colon: the left part is epoch milliseconds, the right part the page ID;
    // a string without a colon makes substring throw.
    final int colonIndex = altpageref.indexOf(':');
    _pageId = Long.parseLong(altpageref.substring(colonIndex + 1));
    _validFrom = new Date(Long.parseLong(altpageref.substring(0, colonIndex)));
  }

  public AltPageRefImpl(final Page page, final Date validFrom) {
    _pageStore = (PageStoreRoot) page.getStore();
    _pageId = page.getId();
    _validFrom = validFrom;
  }

  public long getPageId() {
    return _pageId;
  }

  @Override
  public Page getPage() {
    // May return null if no element with this ID exists in the page store.
    return (Page) _pageStore.getStoreElement(_pageId);
  }

  public void setPageId(final long pageId) {
    _pageId = pageId;
  }

  @Override
  public void setPage(final Page page) {
    _pageId = page.getId();
  }

  @Override
  public Date getValidFrom() {
    return _validFrom;
  }

  @Override
  public void setValidFrom(final Date validFrom) {
    _validFrom = validFrom;
  }

  @Override
  public String toString() {
    // Produces the same "millis:pageId" form the string constructor parses; a null valid-from date
    // throws NullPointerException.
    return _validFrom.getTime() + ":" + _pageId;
  }

  @Override
  public AltPageRefImpl clone() {
    try {
      // Object.clone makes a shallow copy, so the clone shares the page store and the same Date
      // instance with the original.
      return (AltPageRefImpl) super.clone();
    }
    catch (final CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
