package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

@PublicManager
public interface JmxManager {
  /** The unique name of the manager. */
  String NAME = "JmxManager";

  /**
   * Returns the JMX connection URL as a string.
   */
  String getJMXConnectionUrl();
}
