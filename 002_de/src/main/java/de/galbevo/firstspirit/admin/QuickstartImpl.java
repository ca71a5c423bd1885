package de.galbevo.firstspirit.admin;

import de.galbevo.firstspirit.access.admin.Quickstart;
import de.galbevo.firstspirit.access.project.Project;

/**
 * Abstract base of quickstarts, holding the project they belong to.
 */
public abstract class QuickstartImpl implements Quickstart {

  /**
   * Set once by the constructor and never reassigned here; it may be null if passed so.
   */
  private Project _project;


  public QuickstartImpl(final Project project) {
    _project = project;
  }

  @Override
  public Project getProject() {
    return _project;
  }
}
