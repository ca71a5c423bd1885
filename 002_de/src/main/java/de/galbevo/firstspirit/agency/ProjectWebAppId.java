/*
 * Web app identifier that also names the project and web scope it belongs to.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.module.WebEnvironment;

public interface ProjectWebAppId extends WebAppId {
  Project getProject();
  WebEnvironment.WebScope getWebScope();
}
