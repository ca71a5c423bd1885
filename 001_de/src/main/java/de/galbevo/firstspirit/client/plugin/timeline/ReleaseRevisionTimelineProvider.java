/*
 * Turns the revisions in which an element was added to or removed from a release during the last
 * 56 days into timeline entries. getEntries runs addReleaseRevisions for the element and, for a
 * page reference with a page, again for that page. Both runs fill one sorted set, so the two
 * histories are merged in order and entries that compare as equal appear once. setUp and tearDown
 * do nothing.
 */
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
 * Provides the revisions when an element has been added to or removed from a release.
 */
public class ReleaseRevisionTimelineProvider implements HistoryTimelineProvider {
    /**
     * 56 days in milliseconds: 1000*60*60*24*56 = 4,838,400,000. This is beyond the int range,
     * which is why the factors are long literals.
     */
    private static final long RANGE = 1000L * 60L * 60L * 24L * 56L;

    public void setUp(final BaseContext baseContext) {
    }

    public void tearDown() {
    }

    @Override
    public long getRange() {
        return RANGE;
    }

    @Override
    public Collection<TimelineEntry> getEntries(final IDProvider element, final Language language) {
        final SortedSet<TimelineEntry> result = new TreeSet<TimelineEntry>();
        addReleaseRevisions(element, result);

        // If this is a pageref, add the contained page as well.
        if (element instanceof PageRef) {
            final Page page = ((PageRef)element).getPage();
            if (page != null) {
                addReleaseRevisions(page, result);
            }
        }

        return result;
    }

    private void addReleaseRevisions(final IDProvider element, final SortedSet<TimelineEntry> result) {
        // get release revision history entries of the given element
        final ConfigurableRevisionFilter filter = ConfigurableRevisionFilter.builder()
            .modificationDetailLevel(ConfigurableRevisionFilter.ModificationDetailLevel.RELEASE_OPERATION)
            .build();
        // The history is read from now back to now minus RANGE. The filter limits the revisions to
        // those at release-operation detail level.
        final List<Revision> revisions =
            element.getHistory(new Date(), new Date(System.currentTimeMillis() - RANGE), 0, filter);

        for (final Revision revision : revisions) {
            // Each revision yields one entry, and the sorted set puts them in order.
            result.add(TimelineEntry.Factory.create(revision));
        }
    }
}
