package de.galbevo.firstspirit.server;

/**
 * Exception thrown if a manager for the given name is not available.
 */
public class ManagerNotFoundException extends IllegalArgumentException {
  /**
   * Kept fixed so that serialized instances stay compatible across builds that do not change the
   * class shape.
   */
  private static final long serialVersionUID = 2L;
  /**
   * Instantiates a new manager not found exception.
   *
   * @param managerName
   *          the name of the manager that could not be found
   */
  public ManagerNotFoundException(String managerName) {
    // The manager name alone becomes the exception message, so callers reading getMessage() get
    // just the name.
    super(managerName);
  }
  /**
   * Instantiates a new manager not found exception.
   *
   * @param managerName
   *          the name of the manager that could not be found
   * @param cause
   *          the cause of this exception
   */
  public ManagerNotFoundException(String managerName, Throwable cause) {
    // Same message rule as above; the cause is kept for chained stack traces.
    super(managerName, cause);
  }
}
