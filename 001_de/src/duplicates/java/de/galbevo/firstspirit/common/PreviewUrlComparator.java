/*
 * Decides whether two preview URLs are alike by a chain of checks that returns false at the first
 * mismatch and true only when every check passes. Base URL (ignoring case), project, language,
 * release flag, template set, revision and query string must match, while session ids may differ
 * when either one is negative. Node ids may differ only for a SITE/PAGE pair, and then the
 * broker's store agent looks up the site node to confirm it points at that page.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AlikenessComparator;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.base.store.PreviewUrl;

/**
 * Comparator for {@link PreviewUrl}s that makes it easy to check for similarity.
 */
public class PreviewUrlComparator implements AlikenessComparator<PreviewUrl>
{
  /**
   * Used only when the node ids differ, to fetch the store agent for the site-store lookup.
   */
  private final SpecialistsBroker _broker;

  /**
   * A class object, not a logger instance; it is passed to Logging as the key for the trace check
   * and the trace call.
   */
  private final static Class<PreviewUrlComparator> LOGGER = PreviewUrlComparator.class;

  public PreviewUrlComparator(final SpecialistsBroker broker)
  {
    _broker = broker;
  }

  @Override
  public boolean alike(final PreviewUrl newUrl, final PreviewUrl oldUrl) // NOSONAR Cyclomatic Complexity > 10
  {
    if (newUrl == null || oldUrl == null) // NOSONAR Gotta have these NPE checks to avoid NPEs ;(
    {
      return false;
    }

    if (!newUrl.getBaseUrl().equalsIgnoreCase(oldUrl.getBaseUrl()))
    {
      return false;
    }

    if (newUrl.getProjectId() != oldUrl.getProjectId())
    {
      return false;
    }

    final PreviewUrl.Type newType = newUrl.getType();
    final PreviewUrl.Type oldType = oldUrl.getType();
    // SITE and PAGE form one group; a URL in that group is never alike with one outside it.
    final boolean newIsProducerType = newType == PreviewUrl.Type.SITE || newType == PreviewUrl.Type.PAGE;
    final boolean oldIsProducerType = oldType == PreviewUrl.Type.SITE || oldType == PreviewUrl.Type.PAGE;

    if (newIsProducerType != oldIsProducerType)
    {
      return false;
    }

    final boolean nodesAreDifferent = newUrl.getNodeId() != oldUrl.getNodeId();
    // Different nodes are allowed only across types, so two PAGE URLs for different nodes fail
    // here, while a SITE/PAGE pair goes on to the site-store check below.
    if (nodesAreDifferent && newType == oldType)
    {
      return false;
    }

    // same language is ok
    if (!Objects.equal(newUrl.getLanguageAbbreviation(), oldUrl.getLanguageAbbreviation()))
    {
      return false;
    }

    // for-release flags should be same
    if (newUrl.isForRelease() != oldUrl.isForRelease())
    {
      return false;
    }

    // same template set id is ok
    if (newUrl.getTemplateSetId() != oldUrl.getTemplateSetId())
    {
      return false;
    }

    // session ids may be different (if one is outdated) unless both are valid sessions
    final long newSession = newUrl.getSessionId();
    final long oldSession = oldUrl.getSessionId();
    // A negative id counts as no valid session, so new 5 with old -1 passes, but new 5 with old 7
    // fails.
    if (newSession != oldSession && newSession > -1 && oldSession > -1)
    {
      return false;
    }

    // revision ids should be equal
    final long newRevision = newUrl.getRevisionId();
    final long oldRevision = oldUrl.getRevisionId();
    if (newRevision != oldRevision)
    {
      return false;
    }

    // entity ids should also be same
    final long newEntityId = newUrl.getEntityId();
    final long oldEntityId = oldUrl.getEntityId();
    if (nodesAreDifferent)
    {
      // The pair has different types here, so at most one is PAGE and at most one is SITE; any
      // other pairing leaves -1 and fails just below.
      final long pageId = newType == PreviewUrl.Type.PAGE ? newUrl.getNodeId() : oldType == PreviewUrl.Type.PAGE ? oldUrl.getNodeId() : -1;
      final long siteId = newType == PreviewUrl.Type.SITE ? newUrl.getNodeId() : oldType == PreviewUrl.Type.SITE ? oldUrl.getNodeId() : -1;
      if (pageId == -1 || siteId == -1)
      {
        return false;
      }
      // The new URL's release flag picks the store; it equals the old flag, which was already
      // checked.
      final IDProvider siteStoreNode = ((StoreAgent) _broker.requireSpecialist(StoreAgent.TYPE)).getStore(Store.Type.SITESTORE, newUrl.isForRelease()).getStoreElement(siteId);
      if (siteStoreNode == null)
      {
        return false;
      }
      // A site node that is not a PageRef skips the page check and is still treated as matching.
      if (siteStoreNode instanceof PageRef)
      {
        final Page page = ((PageRef) siteStoreNode).getPage();
        if (page == null || page.getId() != pageId)
        {
          return false;
        }
      }
      // Only a non-negative new entity id is compared: new -1 with old 42 passes, but new 7 with
      // old 42 fails.
      if (newEntityId > -1 && newEntityId != oldEntityId)
      {
        return false;
      }
    }
    else
    {
      if (newEntityId != oldEntityId)
      {
        return false;
      }
    }

    final String newQueryString = newUrl.getQueryString();
    final String oldQueryString = oldUrl.getQueryString();
    if (!NullSafe.equal(newQueryString, oldQueryString))
    {
      return false;
    }

    // The guard keeps the string concatenation from running when trace logging is off.
    if (Logging.isTraceEnabled(LOGGER))
    {
      Logging.logTrace(newUrl + "<=equal=>" + oldUrl, LOGGER);
    }

    return true;
  }
}
