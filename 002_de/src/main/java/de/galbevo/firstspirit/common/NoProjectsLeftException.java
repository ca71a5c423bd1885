package de.galbevo.firstspirit.common;

/**
 * Indicates that the {@link de.galbevo.firstspirit.server.ServerEnvironment} already has opened its maximum amount of authorized {@link de.galbevo.firstspirit.access.ServerSession sessions} on the projects.
 * Meaning: you cannot open any more projects
 */
public class NoProjectsLeftException extends CMSException {

  private static final long serialVersionUID = -8178169770372139263L;
  final int maxProjects;

  /**
   * Constructor of this class
   *
   * @param maximumNumberOfAllowedProjects the maximum allowed projects for the server environment
   */
  public NoProjectsLeftException(final int maximumNumberOfAllowedProjects) {
    // The message is fixed and does not include the limit; callers read it with getMaxProjects.
    super("Maximum number of projects exceeded!");
    this.maxProjects = maximumNumberOfAllowedProjects;
  }

  /**
   * Returns the maximum number of projects that are authorized for this server
   *
   * @return the maximum number of opened projects
   */
  public int getMaxProjects() {
    return maxProjects;
  }
}
