/*
 * Holds an ordered list of favorite action descriptors and hands out builders for new descriptors.
 */
package de.galbevo.firstspirit.webedit.server;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of an {@link ActionConfiguration}.
 */
public class ActionConfigurationImpl implements ActionConfiguration {

  private final List<ActionDescriptor> _favoriteActions = new ArrayList<ActionDescriptor>();

  @Override
  public List<ActionDescriptor> getFavoriteActions() {
    // Returns a copy, so callers editing the list change nothing here until they call
    // setFavoriteActions.
    return new ArrayList<ActionDescriptor>(_favoriteActions);
  }

  @Override
  public void setFavoriteActions(final List<ActionDescriptor> favoriteActions) {
    _favoriteActions.clear();
    _favoriteActions.addAll(favoriteActions);
  }

  @Override
  public ActionDescriptor.Builder createDescriptor() {
    return new ActionDescriptorImpl.BuilderImpl();
  }
}
