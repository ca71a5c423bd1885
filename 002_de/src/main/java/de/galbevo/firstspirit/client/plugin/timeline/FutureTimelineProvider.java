package de.galbevo.firstspirit.client.plugin.timeline;

import de.galbevo.firstspirit.client.plugin.Plugin;

/**
 * Marker interface for future-oriented timeline providers.
 */
public interface FutureTimelineProvider extends TimelineEntryProvider, Plugin {

}
