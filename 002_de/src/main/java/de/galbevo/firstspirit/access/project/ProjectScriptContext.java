package de.galbevo.firstspirit.access.project;

import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.UserService;

/**
 * Extension of {@link de.galbevo.firstspirit.access.Context} which provides access to {@link de.galbevo.firstspirit.access.project.Project}.
 *
 */
public interface ProjectScriptContext extends ScriptContext {

  /**
   * Returns the created {@link UserService} object.
   *
   * @return the {@link UserService}
   */
  UserService getUserService();

  /**
   * Returns the active {@link Project}.
   *
   * @return the {@link Project}
   */
  Project getProject();

}
