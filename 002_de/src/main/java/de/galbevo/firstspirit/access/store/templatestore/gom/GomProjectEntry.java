package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

/**
 * Interface provided by entries of {@link GomProjectProvider#getProjects()}.
 */
public interface GomProjectEntry extends GomElement {

  /**
   * Returns this entry as {@link ProjectConstraint}.
   *
   * @return The entry as {@code ProjectConstraint}.
   */
  public ProjectConstraint asConstraint();

}
