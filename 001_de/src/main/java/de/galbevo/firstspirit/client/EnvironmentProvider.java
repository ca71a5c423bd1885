package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.BaseContext;

/**
 * Liefert die aktuelle Umgebung.
 */
public interface EnvironmentProvider {

  /**
   * Liefert die aktuelle Umgebung.
   *
   * @return die aktuelle Umgebung
   * @see BaseContext.Env
   */
  BaseContext.Env getEnvironment();
}
