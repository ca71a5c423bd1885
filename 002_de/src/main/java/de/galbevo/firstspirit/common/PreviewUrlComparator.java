/*
 * Decides whether two preview URLs point at the same preview by checking their fields in turn and
 * returning false at the first mismatch. Site and page types count as one family, so a page URL
 * and a site URL for different nodes can still be alike when the site store element with the site
 * id is a page reference to that page. That element is looked up through the broker's store agent,
 * in the release or current site store. Differing session ids only count against alikeness when
 * both ids are set.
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

public class PreviewUrlComparator implements AlikenessComparator<PreviewUrl> {

  private final SpecialistsBroker _broker;
  /**
   * The class object itself serves as the logging category passed to Logging.
   */
  private static final Class<PreviewUrlComparator> LOGGER = PreviewUrlComparator.class;

  public PreviewUrlComparator(final SpecialistsBroker broker) {
    this._broker = broker;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean alike(final PreviewUrl newUrl, final PreviewUrl oldUrl) {
    // check null
    if ((newUrl == null) || (oldUrl == null)) {
      return false;
    }

    boolean nodesAreDifferent;

    // baseUrl
    if (!newUrl.getBaseUrl().equalsIgnoreCase(oldUrl.getBaseUrl())) {
      return false;
    }

    // projectId
    if (newUrl.getProjectId() != oldUrl.getProjectId()) {
      return false;
    }

    // type
    final PreviewUrl.Type newType = newUrl.getType();
    final PreviewUrl.Type oldType = oldUrl.getType();
    // SITE and PAGE form one group, and a type outside that group only matches another type
    // outside it: SITE against PAGE passes here, while SITE against any other type fails.
    final boolean newIsProducerType = (newType == PreviewUrl.Type.SITE) || (newType == PreviewUrl.Type.PAGE);
    final boolean oldIsProducerType = (oldType == PreviewUrl.Type.SITE) || (oldType == PreviewUrl.Type.PAGE);
    if (newIsProducerType != oldIsProducerType) {
      return false;
    }

    // nodeId
    nodesAreDifferent = newUrl.getNodeId() != oldUrl.getNodeId();

    // same type but different nodes
    if (nodesAreDifferent && (newType == oldType)) {
      // Different node ids are tolerated only across different types, such as a SITE URL compared
      // with a PAGE URL.
      return false;
    }

    // language
    if (!Objects.equal(newUrl.getLanguageAbbreviation(), oldUrl.getLanguageAbbreviation())) {
      return false;
    }

    // releaseMode
    if (newUrl.isForRelease() != oldUrl.isForRelease()) {
      return false;
    }

    // templateSetId
    if (newUrl.getTemplateSetId() != oldUrl.getTemplateSetId()) {
      return false;
    }

    // sessionId
    final long newSession = newUrl.getSessionId();
    final long oldSession = oldUrl.getSessionId();
    if (newSession != oldSession) {
      // differing sessions only matter if both are set
      if ((newSession > -1) && (oldSession > -1)) {
        return false;
      }
    }

    // revisionId
    final long newRevision = newUrl.getRevisionId();
    final long oldRevision = oldUrl.getRevisionId();
    if (newRevision != oldRevision) {
      return false;
    }

    // entityId
    final long newEntityId = newUrl.getEntityId();
    final long oldEntityId = oldUrl.getEntityId();
    if (nodesAreDifferent) {
      // check, if the new PreviewUrl has another entityId/nodeId combination as oldUrl
      // -> if true, both PreviewUrls must match a model/site/pageref combination

      // pageId
      final long pageId = (newType == PreviewUrl.Type.PAGE) ? newUrl.getNodeId() : (oldType == PreviewUrl.Type.PAGE) ? oldUrl.getNodeId() : -1;
      // siteId
      final long siteId = (newType == PreviewUrl.Type.SITE) ? newUrl.getNodeId() : (oldType == PreviewUrl.Type.SITE) ? oldUrl.getNodeId() : -1;
      // Both ids are needed, so this only goes on when one URL is PAGE and the other SITE; two
      // non-site, non-page URLs of different types with different nodes stop here.
      if ((pageId == -1) || (siteId == -1)) {
        return false;
      }

      // The release flag of the new URL is used, which is safe because both URLs passed the
      // release mode check above.
      final IDProvider siteStoreNode = _broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE, newUrl.isForRelease()).getStoreElement(siteId);
      if (siteStoreNode == null) {
        return false;
      }

      // A site store element that is not a page reference skips the page check and is accepted at
      // this step.
      if (siteStoreNode instanceof PageRef) {
        final Page page = ((PageRef) siteStoreNode).getPage();
        if (page == null || page.getId() != pageId) {
        // page does not fit siteId
          return false;
        }
      }

      // only if they do not reference the same nodes entityIds must match
      if (newEntityId > -1) {
        if (newEntityId != oldEntityId) {
          return false;
        }
      }

    } else {
      // check, if both PreviewUrls have same entityId
      // -> if not, this is quite possibly a different PreviewUrl
      if (newEntityId != oldEntityId) {
        return false;
      }
    }

    // queryString
    final String newQueryString = newUrl.getQueryString();
    final String oldQueryString = oldUrl.getQueryString();
    if (!NullSafe.equal(newQueryString, oldQueryString)) {
      return false;
    }

    // The check avoids building the concatenated trace message when trace logging is off.
    if (Logging.isTraceEnabled(LOGGER)) {
      Logging.logTrace(newUrl + "<=equal=>" + oldUrl, LOGGER);
    }
    
    return true;
  }

}
