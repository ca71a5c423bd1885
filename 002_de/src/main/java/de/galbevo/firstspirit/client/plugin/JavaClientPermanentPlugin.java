/*
 * Subtype of Plugin that adds no methods and only marks the plug-in kind.
 */
package de.galbevo.firstspirit.client.plugin;

public interface JavaClientPermanentPlugin extends Plugin {}
