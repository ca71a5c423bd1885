package de.galbevo.firstspirit.client.gui.comparison;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;

/**
 * Static helpers shared by the comparison views.
 */
public class ComparisonHelper
{
  /**
   * Obtains the same element in a revision different from its current one.
   *
   * @param element the element to look for in a previous revision
   * @param revision the revision to be searched for the element
   *
   * @return the element from the given revision, or {@code null} if it is not found there
   */
  public static IDProvider getInRevision(final IDProvider element, final Revision revision)
  {
    try
    {
      // A missing element shows up as a RuntimeException caused by ElementNotFoundException, which
      // maps to null.
      return element.getInRevision(revision);
    }
    catch (final RuntimeException e)
    {
      if (e.getCause() instanceof ElementNotFoundException)
      {
        // ignore
      }
      else
      {
        // Any other failure is rethrown unchanged.
        throw e;
      }
    }
    return null;
  }
}
