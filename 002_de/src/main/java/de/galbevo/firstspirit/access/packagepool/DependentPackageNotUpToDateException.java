package de.galbevo.firstspirit.access.packagepool;

/**
 * This exception is thrown, if a <code>Subscription</code> is pulled 
 * and dependencies between this package and other packages exist
 * and one of the dependent packages is not uptodate at the subscriber
 * 
 */
public class DependentPackageNotUpToDateException extends RuntimeException {
  
  /**
   * Stays null when the constructor is given null.
   */
  private Package _dependentPackage = null;
  
  /**
   * Carries the package that blocked the pull, so callers can report or update it first.
   */
  public DependentPackageNotUpToDateException(String errorMsg, Package dependentPackage) {
    super(errorMsg);
    
    _dependentPackage = dependentPackage; 
  }
  
  /**
   * Retrieves the <code>Package</code>, on which the subscription to be 
   * pulled depends
   */
  public Package getDependentPackage() {
    return _dependentPackage;
  }
}
