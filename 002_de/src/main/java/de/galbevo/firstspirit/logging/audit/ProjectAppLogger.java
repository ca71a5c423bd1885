/*
 * Audit logger for project app descriptors; the description combines the project app name and the
 * module name from the diagnostic context.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.module.descriptor.ProjectAppDescriptor;

/**
 * AuditLogger for auditable module project apps
 */
class ProjectAppLogger extends AuditLogger<ProjectAppDescriptor> {

  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    String moduleInfos = "project app of unknown module";

    final String moduleName = this.getModuleInformation();
    final String projectAppName = this.getProjectAppInformation();
    final String type = this.getAuditDescription();
    // All three context values, including the audit description, must be present; if any is
    // missing, the generic "project app of unknown module" is used.
    if (moduleName != null && projectAppName != null && type != null) {
      moduleInfos = "projectapp '" + projectAppName + "' of module " + moduleName;
    }
    return moduleInfos;
  }
}
