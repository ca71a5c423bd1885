package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.storage.ConfigurableRevisionFilter;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Shows the release revisions of an element (and of the page of a given page reference) within the last 56 days.
 */
public class ReleaseRevisionTimelineProvider implements HistoryTimelineProvider {

  // 56 days in milliseconds
  private static final long RANGE = 4838400000L;

  /**
   * No context is needed, because the entries depend only on the element.
   */
  @Override
  public void setUp(BaseContext context) {
    // do nothing
  }

  @Override
  public void tearDown() {
    // do nothing
  }

  @Override
  public long getRange() {
    // 56 days as 56 * 24 * 3600 * 1000 = 4838400000 ms.
    return RANGE;
  }

  @Override
  public Collection<TimelineEntry> getEntries(IDProvider element, Language language) {

    // The TreeSet orders entries by timestamp and drops any entry that compares equal to one
    // already present.
    SortedSet<TimelineEntry> result = new TreeSet<TimelineEntry>();
    addReleaseRevisions(element, result);
    // For a page reference, the referenced page's releases are merged into the same timeline.
    if (element instanceof PageRef) {
      Page page = ((PageRef)element).getPage();
      if (page != null) {
        addReleaseRevisions(page, result);
      }
    }
    return result;
  }

  private void addReleaseRevisions(IDProvider element, SortedSet<TimelineEntry> result) {

    // only the revisions of release operations
    ConfigurableRevisionFilter filter = ConfigurableRevisionFilter.builder().modificationDetailLevel(ConfigurableRevisionFilter.ModificationDetailLevel.RELEASE_OPERATION).build();
    // query all revisions in expected range
    List<Revision> revisions = element.getHistory(new Date(), new Date(System.currentTimeMillis()-RANGE), 0, filter);
    // Each release revision becomes an entry at its commit or creation time.
    for (Revision revision : revisions) {
      result.add(TimelineEntry.Factory.create(revision));
    }
  }

}
