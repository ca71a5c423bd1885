package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.List;

/**
 * Configuration elements which provide mixin elements.
 */
public interface GomPolymorphic {

  /**
   * May throw ConfigurationException when the mixins cannot be resolved from the configuration.
   */
  public List<GomElement> getMixins() throws ConfigurationException;

}
