/*
 * Unchecked exception with a description message and, optionally, an underlying cause attached
 * through initCause so both appear in stack traces.
 */
package de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard;

/**
 * Exception to be thrown by the wizard.
 */
public class QueryWizardException extends RuntimeException {
  private static final long serialVersionUID = 3137634362935147500L;

  public QueryWizardException(final String description) {
    super(description);
  }

  public QueryWizardException(final String description, final Throwable cause) {
    super(description);
    initCause(cause);
  }
}
