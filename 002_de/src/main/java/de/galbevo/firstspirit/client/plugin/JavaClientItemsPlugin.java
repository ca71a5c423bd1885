/*
 * Subtype of ItemsPlugin for Java client item plug-ins; it adds no methods.
 */
package de.galbevo.firstspirit.client.plugin;

public interface JavaClientItemsPlugin<T extends Item<?>> extends ItemsPlugin<T> {}
