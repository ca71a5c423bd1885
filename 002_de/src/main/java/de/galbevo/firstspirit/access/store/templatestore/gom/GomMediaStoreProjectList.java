/*
 * Lists the projects a mediastore selection may draw from. It maps the LOCAL tag to the local
 * entry class and REMOTE to the remote entry class, on top of the mappings the base project list
 * provides.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

/**
 * Implementation of class {@link GomMediaStoreProjectList}.
 */
public class GomMediaStoreProjectList extends AbstractGomProjectList
{
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   *
   * @see GomElement#getGomElementMappings()
   */
  @Override
  public Map<String, Class<? extends GomElement>> getGomElementMappings() {
    final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
    mappings.put(GomMediaStoreLocalProjectEntry.TAG, GomMediaStoreLocalProjectEntry.class);
    mappings.put(GomMediaStoreRemoteProjectEntry.TAG, GomMediaStoreRemoteProjectEntry.class);
    return mappings;
  }
}
