package de.galbevo.firstspirit.webedit.server;

import java.util.List;

/**
 * A specification describing the configuration of a single Webedit action configuration.
 */
public interface ActionConfiguration {

  /**
   * Getter and setter exchange the whole favourite-action list at once.
   */
  List<ActionDescriptor> getFavoriteActions();

  void setFavoriteActions(List<ActionDescriptor> favoriteActions);

  ActionDescriptor.Builder createDescriptor();
}
