/*
 * Audit logger for user property changes; the description names the changed user from the
 * diagnostic context, or reads "user null" when none is set.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

/**
 * AuditLogger for user properties updates
 */
class UserLogger extends AuditLogger<UserDTO> {

  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getShortDescription() {

    return "user " + AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_CHANGED_USER);
  }
}
