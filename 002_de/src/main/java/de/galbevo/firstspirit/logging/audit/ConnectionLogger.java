/*
 * Audit logger for connection events with no typed payload; its description is just the simple
 * class name.
 */
package de.galbevo.firstspirit.logging.audit;

/**
 * AuditLogger for connection related updates
 */
class ConnectionLogger extends AuditLogger<Void> {

  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getShortDescription() {
    return this.getLoggerClass().getSimpleName();
  }

}
