package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;

/**
 * Base interface for providers of {@link TimelineEntry timeline entries}.
 *
 * @see FutureTimelineProvider
 * @see HistoryTimelineProvider
 */
public interface TimelineEntryProvider {

  /**
   * The range in milliseconds to be investigated.
   */
  long getRange();

  /**
   * Returns the timeline entries for the given IDProvider.
   *
   * @param element IDProvider for which the timeline data have to be returned.
   * @param language active language in the CMS tree
   * @return A list of <code>TimelineEntry</code> objects. The list should never be <code>null</code>.
   */
  Collection<TimelineEntry> getEntries(IDProvider element, Language language);
}
