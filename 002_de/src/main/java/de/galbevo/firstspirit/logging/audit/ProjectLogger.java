/*
 * Project audit logger whose description is the project value read from the diagnostic context.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;

/**
 * AuditLogger for the (possibly) currently used project
 */
public class ProjectLogger extends AuditLogger<ProjectDTO> {

  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getShortDescription() {

    // Reading also removes the value, so any later call returns the text "null".
    return String.valueOf(AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_PROJECT, true));
  }
}
