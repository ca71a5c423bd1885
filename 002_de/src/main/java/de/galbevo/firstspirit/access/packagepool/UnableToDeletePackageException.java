/*
 * Exception that reports why a package could not be deleted. It carries a cause code from the
 * three constants, plus subscriptions or a dependent package that are set after construction.
 */
package de.galbevo.firstspirit.access.packagepool;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This exception is thrown, if <code>Package.delete()</code> can not be executed correctly.
 * To get the correct failure status, use <code>getCauseType()</code>
 */
public class UnableToDeletePackageException extends RuntimeException {

  public static final int SUBSCRIPTIONS_EXISTING = 0;
  public static final int OUTGOING_DEPENDENCY_EXISTING = 1;
  public static final int INCOMING_DEPENDENCY_EXISTING = 2;
  
  
  /**
   * The constructor always replaces this default with causeType, which is not checked against the
   * three constants.
   */
  private int _type = SUBSCRIPTIONS_EXISTING;
  private Collection<Subscription> _subscriptions;
  private Package _dependentPackage;
  
  public UnableToDeletePackageException(String errorMsg, int causeType) {
    super(errorMsg);
    
    _type = causeType;
    // Starts empty, so getSubscriptions returns an empty list until setSubsriptions is called.
    _subscriptions = new ArrayList<Subscription>();
  }
  
  public int getCauseType() {
    return _type;
  }
  
  public void setSubsriptions(Collection<Subscription> subscriptions) {
    _subscriptions = subscriptions;
  }
  
  public Collection<Subscription> getSubscriptions() {
    return _subscriptions;
  }
  
  public void setDependentPackage(Package depedentPackage) {
    _dependentPackage = depedentPackage;
  }
  
  public Package getDependentPackage() {
    return _dependentPackage;
  }
}
