/*
 * Builds future timeline points for a page reference: when scheduled alternate pages become
 * active, and where section lifespans start or end within each page's active window. getEntries
 * maps activation times to pages in time order, turns each pair of neighbouring keys into an
 * inclusive window, and passes each window with its page to collectSectionLifespan. Results go
 * into a sorted set, so the entries come back ordered by timestamp.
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
 * Shows lifespan details of the sections of the page (and its scheduled pages) of a given page reference.
 */
public class SectionLifespanTimelineProvider implements FutureTimelineProvider {

  private BaseContext _context;

  @Override
  public void setUp(BaseContext context) {
    _context = context;
  }

  @Override
  public void tearDown() {
  }

  @Override
  public long getRange() {
    // no preset range
    return 0;
  }

  @Override
  public Collection<TimelineEntry> getEntries(IDProvider element, Language language) {

    if (!(element instanceof PageRef)) {
      return Collections.emptyList();
    }
    PageRef pageRef = (PageRef)element;

    Page page = pageRef.getPage();
    if (page == null) {
      return Collections.emptyList();
    }

    // One instant is read once and reused for every comparison in this call, so all window
    // boundaries refer to the same now.
    final long NOW = System.currentTimeMillis();

    // TimelineEntryImpl compares by timestamp alone, so this set keeps one entry per instant and
    // silently drops later entries with an equal timestamp.
    SortedSet<TimelineEntry> result = new TreeSet<TimelineEntry>();

    SortedMap<Long, Page> allPages = new TreeMap<Long, Page>();
    // The TreeMap sorts scheduled pages by start time; two scheduled pages with the same validFrom
    // share a key, so only the one put last is kept.
    for (AltPageRef altPageRef : pageRef.getPageLangSpec(language).getScheduledPageRefs()) {
      final Page altPage = altPageRef.getPage();
      if (altPage != null) {
        // maps the point in time from which a scheduled page is active to that page
        allPages.put(altPageRef.getValidFrom().getTime() + 1, altPage);
      }
    }
    // The base page covers from NOW up to the first scheduled start only when no scheduled page
    // has begun yet; for example, a first key of NOW+1000 gives it the window [NOW, NOW+999]. With
    // no scheduled pages at all it covers [NOW, Long.MAX_VALUE].
    if (allPages.isEmpty() || allPages.firstKey() > NOW) {
      allPages.put(NOW, pageRef.getPage());
    }

    Iterator<Map.Entry<Long, Page>> time2pageIt = allPages.entrySet().iterator();
    // The map cannot be empty at this point because the step above fills an empty map, so this
    // first next() has an element.
    Map.Entry<Long, Page> left = time2pageIt.next();
    do {
      Map.Entry<Long, Page> right = time2pageIt.hasNext() ? time2pageIt.next() : null;
      // [pageVisibleFrom, pageVisibleUntil] (all times of that time range)
      long from = left.getKey();
      // A window ends one millisecond before the next page starts; the last window has no
      // successor and runs to Long.MAX_VALUE.
      long until = right != null ? right.getKey() - 1 : Long.MAX_VALUE;
      if (from <= until) {
        // Activation times at or before NOW are past, so only later page switches become entries,
        // while the sections of every window are still scanned.
        if (from > NOW) {
          result.add(TimelineEntry.Factory.create(new Date(from)));
        }
        collectSectionLifespan(result, left.getValue(), from, until);
      }
      // The loop ends after the window whose right neighbour was null, that is, the last one.
      left = right;
    } while (left != null);

    return result;
  }

  /**
   * Adds an entry for each section lifespan start or end that falls inside the page's inclusive
   * window; sections whose lifespan is null are skipped.
   */
  private void collectSectionLifespan(Collection<TimelineEntry> result, Page page, long pageVisibleFrom, long pageVisibleUntil) {

    for (Section<?> section : page.getChildren(Section.class, true)) {
      try {
        long[] lifespan = section.getLifespan();
        if (lifespan == null) {
          continue;
        }
        long sectionVisibleFrom = lifespan[0];
        // Start and end are tested on their own, so a section that starts before the window but
        // ends inside it still adds its end point.
        if (sectionVisibleFrom >= pageVisibleFrom && sectionVisibleFrom <= pageVisibleUntil) {
          result.add(TimelineEntry.Factory.create(new Date(sectionVisibleFrom)));
        }
        long sectionVisibleUntil = lifespan[1];
        if (sectionVisibleUntil >= pageVisibleFrom && sectionVisibleUntil <= pageVisibleUntil) {
          // the visible until is inclusive, so plus one is added
          result.add(TimelineEntry.Factory.create(new Date(sectionVisibleUntil+1)));
        }

      } catch (ReferenceNotFoundException e) {
        // A broken section reference only logs a warning, and the loop continues with the next
        // section.
        Logging.logWarning("Invalid SectionReference: " + e.getMessage(), SectionLifespanTimelineProvider.class);
      } catch (Throwable e) {
        // a failure for one section only skips that section
        Logging.logError("Failed to get section lifespan: " + e.getMessage(), e, SectionLifespanTimelineProvider.class);
      }
    }
  }

}
