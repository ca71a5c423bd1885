package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

import java.io.IOException;

/**
 * Represents a "link" (alias) to a leaf in the site store.
 *
 * @see DocumentGroup#addLink(IDProvider)
 */
public interface DocLink extends StoreElement {

  /**
   * Gets the store UID of the page reference this link is linked to.
   *
   * @return The UID of the page reference.
   */
  public long getTargetId();

  /**
   * Gets the page reference this link is linked to.
   *
   * @return  The PageRef referenced by this DocLink.
   *
   * @see     #getTarget(boolean)
   */
  public IDProvider getTarget(Store store);

  /**
   * Returns the IDProvider referenced by this DocLink.
   *
   * @return  The Leaf referenced by this DocLink.
   *
   * @throws  IOException if an error occurred
   */
  public IDProvider getTarget(boolean pUseWrkFrm) throws IOException;
}
