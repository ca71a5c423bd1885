/*
 * Unchecked exception that keeps a description of the reference whose access was denied; its
 * message comes from the wrapped cause.
 */
package de.galbevo.firstspirit.store.access;

public class AccessDeniedException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  private final String _referenceDescription;

  public AccessDeniedException(final String referenceDescription, final Throwable cause) {
    super(cause);
    _referenceDescription = referenceDescription;
  }

  public String getReferenceDescription() {
    return _referenceDescription;
  }
}
