package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.base.store.templatestore.gom.ProjectConstraint;

import java.util.List;

/**
 * Provider of project information.
 */
public interface GomProjectProvider {

  /**
   * Returns the list of projects to be used as sources for this element.
   *
   * @return The list of projects to be used as sources.
   */
  @GomDoc(description = "Define projects to be used as sources.", since = "4.2")
  public AbstractGomProjectList getProjects();

  /**
   * Returns the constraints for the projects to be accessed by this element.
   *
   * @return The constraints for the projects to be accessed by this element.
   */
  public List<ProjectConstraint> projectConstraints();

}
