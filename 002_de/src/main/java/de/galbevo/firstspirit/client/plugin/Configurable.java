/*
 * Takes a plug-in's name and its parsed configuration; Plugins.createPlugin calls it right after
 * instantiation.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.xml.Property;

public interface Configurable {

  void configure(String name, Property configuration);

}
