/*
 * Audit logger for feature file installation with no typed payload; the description quotes the
 * file name held in the diagnostic context.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.firstspirit.logging.MDCKey;

/**
 * AuditLogger for feature installation
 */
public class FeatureInstallLogger extends AuditLogger<Void> {

  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getShortDescription() {
    return "feature file '" + AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_FEATURE_FILE_NAME) + '\'';
  }
}
