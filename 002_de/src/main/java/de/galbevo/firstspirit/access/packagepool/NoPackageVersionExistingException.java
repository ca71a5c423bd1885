package de.galbevo.firstspirit.access.packagepool;

/**
 * This exception is thrown, if a dependency between two packages
 * is requested but at least one of the packages has no version
 */
public class NoPackageVersionExistingException extends RuntimeException {
  
  /**
   * Thrown when a dependency is requested but one of the packages has no version yet.
   */
  public NoPackageVersionExistingException(String errorMsg) {
    super(errorMsg);
  }
}
