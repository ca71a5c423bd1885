/*
 * For a page reference, collects the future timeline points: when the effective page switches
 * between scheduled alternatives, and when sections of each page begin or stop being visible while
 * that page is in effect. getEntries splits time into consecutive periods, each keyed by the start
 * of one page and ending just before the next starts. It then calls collectSectionLifespan for
 * each period, which adds only those section boundaries falling inside it. All points go into one
 * sorted set.
 */
package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.AltPageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Provides the lifespans of {@link de.galbevo.firstspirit.access.store.pagestore.Section sections}.
 * <p>
 * The entries are computed on every call, taking scheduled page references into account.
 */
public class SectionLifespanTimelineProvider implements FutureTimelineProvider {
    private BaseContext _context;

    public void setUp(final BaseContext baseContext) {
        this._context = baseContext;
    }

    public void tearDown() {
    }

    @Override
    public long getRange() {
        return 0;
    }

    @Override
    public Collection<TimelineEntry> getEntries(final IDProvider element, final Language language) {
        // Only page references yield entries; any other element, or a reference without a page,
        // gives an empty list.
        if (!(element instanceof PageRef)) {
            return Collections.emptyList();
        }
        final PageRef pageRef = (PageRef)element;
        final Page page = pageRef.getPage();
        if (page == null) {
            return Collections.emptyList();
        }

        // One timestamp is taken once so that every comparison against the present within this
        // call agrees.
        final long NOW = System.currentTimeMillis();
        // The TreeSet returns entries in order and keeps just one of any entries that compare as
        // equal.
        final SortedSet<TimelineEntry> result = new TreeSet<>();

        // Collect active pages by their start time (given in milliseconds). Scheduled refs without a page are skipped.
        final SortedMap<Long, Page> allPages = new TreeMap<>();
        // Only the scheduled references for the given language are considered.
        for (final AltPageRef altPageRef : pageRef.getPageLangSpec(language).getScheduledPageRefs()) {
            final Page altPage = altPageRef.getPage();
            if (altPage != null) {
                // hack to ensure that this date is actually after the start of the day
                allPages.put(altPageRef.getValidFrom().getTime() + 1, altPage);
            }
        }
        // ensure the current page is included
        if (allPages.isEmpty() || allPages.firstKey() > NOW) {
            // If no scheduled page has started yet, the current page covers the time from now
            // until the first scheduled start. For example, with one scheduled start at
            // now+3600000 the map becomes {now: current page, now+3600001: scheduled page}.
            allPages.put(NOW, pageRef.getPage());
        }

        // inspect page periods
        final Iterator<Map.Entry<Long, Page>> time2pageIt = allPages.entrySet().iterator();
        // The map holds at least one entry here, so this first next() has an element to return.
        Map.Entry<Long, Page> left = time2pageIt.next();
        do {
            final Map.Entry<Long, Page> right = time2pageIt.hasNext() ? time2pageIt.next() : null;
            final long from = left.getKey();
            // Each period ends one millisecond before the next period starts, and the last one is
            // open-ended. For example, keys 1000 and 5001 give the periods [1000, 5000] and [5001,
            // Long.MAX_VALUE].
            final long until = right != null ? right.getKey() - 1 : Long.MAX_VALUE;
            if (from <= until) {
                // A page switch becomes a point only if it lies in the future. The section
                // boundaries below are still collected for periods that began in the past.
                if (from > NOW) {
                    result.add(TimelineEntry.Factory.create(new Date(from)));
                }

                collectSectionLifespan(result, left.getValue(), from, until);
            }
            left = right;
        } while (left != null);

        return result;
    }

    private void collectSectionLifespan(
        final Collection<TimelineEntry> result, final Page page, final long pageVisibleFrom, final long pageVisibleUntil) {
        // walk all sections of the page
        for (final Section<?> section : page.getChildren(Section.class, true)) {
            try {
                // A null lifespan means the section has no time limits and adds nothing. Otherwise
                // index 0 is the start and index 1 is the last visible moment.
                final long[] lifespan = section.getLifespan();
                if (lifespan != null) {
                    final long sectionVisibleFrom = lifespan[0];
                    // A boundary counts only inside the period of its page, so changes to a
                    // section while another page is in effect are ignored. These bounds are not
                    // compared with the present.
                    if (sectionVisibleFrom >= pageVisibleFrom && sectionVisibleFrom <= pageVisibleUntil) {
                        result.add(TimelineEntry.Factory.create(new Date(sectionVisibleFrom)));
                    }

                    final long sectionVisibleUntil = lifespan[1];
                    if (sectionVisibleUntil >= pageVisibleFrom && sectionVisibleUntil <= pageVisibleUntil) {
                        // the section becomes invisible right after its last visible moment
                        result.add(TimelineEntry.Factory.create(new Date(sectionVisibleUntil + 1)));
                    }
                }
            } catch (final ReferenceNotFoundException e) {
                // A broken section reference is logged as a warning and skipped. Any other failure
                // is logged as an error and the loop continues with the next section.
                Logging.logWarning("Invalid SectionReference: " + e.getMessage(), SectionLifespanTimelineProvider.class);
            } catch (final Throwable e) {
                Logging.logError("Failed to get section lifespan: " + e.getMessage(), e, SectionLifespanTimelineProvider.class);
            }
        }
    }
}
