package de.galbevo.firstspirit.access.store.templatestore;

/**
 * Marker interface which denotes that all elements directly implementing this interface are root elements
 * within their containing store.
 */
public interface RootFolder
{
}
