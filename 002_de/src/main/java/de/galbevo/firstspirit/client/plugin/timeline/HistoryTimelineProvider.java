package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * Marker interface for history-oriented timeline providers.
 */
public interface HistoryTimelineProvider extends TimelineEntryProvider, Plugin {

}
