/*
 * Gives an item a string identifier.
 */
package de.galbevo.firstspirit.client.plugin;

public interface ItemIdentifiable {

  String getIdentifier();

}
