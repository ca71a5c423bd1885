/*
 * Audit logger for module descriptors; the description names the module from the diagnostic
 * context, and complete diffs go to a private trace logger class that can be enabled separately.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

/**
 * AuditLogger for modules
 */
class ModuleLogger extends AuditLogger<ModuleDescriptor> {

  private static final long serialVersionUID = 1L;

  private static class CompleteDiff {}

  @Override
  protected Class<?> getDiffLoggerClass() {
    return CompleteDiff.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    String moduleName = "unknown module";

    final String serviceName = this.getModuleInformation();
    final String type = this.getAuditDescription();
    // Both the module name and an audit description must be set, or the line reads "unknown
    // module".
    if (serviceName != null && type != null) {
      moduleName = "module " + serviceName;
    }
    return moduleName;
  }
}
