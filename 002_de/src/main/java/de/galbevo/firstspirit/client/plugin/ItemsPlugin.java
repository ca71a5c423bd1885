/*
 * Plug-in that supplies a collection of items of type A.
 */
package de.galbevo.firstspirit.client.plugin;

import java.util.Collection;

public interface ItemsPlugin<A extends Item<?>> extends Plugin {

  Collection<? extends A> getItems();

}
