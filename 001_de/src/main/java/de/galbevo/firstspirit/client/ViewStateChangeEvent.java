package de.galbevo.firstspirit.client;

/**
 * Marker interface for view state change events.
 */
public interface ViewStateChangeEvent {
}
