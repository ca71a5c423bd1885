package de.galbevo.firstspirit.access.admin;

import de.galbevo.firstspirit.access.project.Project;

/**
 * Common base for a quickstart configuration.
 * 
 *
 *
 * @see de.galbevo.firstspirit.access.project.Project#getQuickstart(de.galbevo.firstspirit.access.admin.Quickstart.Type)
 * @see de.galbevo.firstspirit.access.admin.ProjectStorage
 * @see de.galbevo.firstspirit.access.admin.JavaClientQuickstart
 * @see de.galbevo.firstspirit.access.admin.WebEditQuickstart
 * @see de.galbevo.firstspirit.access.admin.JavaClientQuickstart.Type
 */
public interface Quickstart {

  /**
   * Enumerates all supported quickstart types.
   * 
   *
   */
  enum Type {
    /**
     * These are the values getType() returns. JAVA_CLIENT goes with JavaClientQuickstart and
     * WEBEDIT with WebEditQuickstart.
     */
    JAVA_CLIENT, WEBEDIT
  };
  
  /**
   * Gets the project this quickstart is bound to.
   * 
   * @return Project this Quickstart is defined for.
   */
  Project getProject();

  /**
   * Gets the type of this quickstart.
   * 
   * @return Type of this Quickstart
   * @see de.galbevo.firstspirit.access.admin.Quickstart.Type
   */
  Type getType();

}
