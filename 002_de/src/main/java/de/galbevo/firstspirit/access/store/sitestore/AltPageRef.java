package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.store.pagestore.Page;

import java.util.Date;

/**
 * Provides access to a link between a page store element and a site store element with an alternative page group view.
 */
public interface AltPageRef extends Cloneable {

  /**
   * Returns the referenced page.
   * 
   * @return The referenced page.
   */
  public Page getPage();

  /**
   * Sets the page which is referenced by this page reference.
   * 
   * @param page the page belonging to this page reference
   * @throws LockException if the site store element containing this page reference is not locked
   */
  public void setPage( Page page );

  /**
   * Returns the first date of this scheduled page reference's availability.
   * @return the first date
   *
   */
  public Date getValidFrom();

  /**
   * Sets the first date of this scheduled page reference's availability.
   * @param validFrom the first date.
   * @throws LockException if the site store element containing this page reference is not locked
   */
  public void setValidFrom( Date validFrom );

  /**
   * Erzeugt eine Kopie dieses AltPageRef (unabhängig vom Store)
   *
   * @return Kopie von this
   */
  @HideJavaDoc
  public AltPageRef clone();
}
