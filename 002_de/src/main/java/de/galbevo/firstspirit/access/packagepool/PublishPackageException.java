package de.galbevo.firstspirit.access.packagepool;

import java.util.ArrayList;
import java.util.List;

/**
 * This exception is thrown, if <code>Package.publishPackage()</code> can not be executed correctly
 */
public class PublishPackageException extends RuntimeException {
  
  /**
   * Replaced by the constructor argument, so it can end up null if null is passed.
   */
  private List<String> _errorSubscriptionNames= new ArrayList<String>();
  private int _updateSubscriptionsCount = 0;
  
  /**
   * updateSubscriptionsCount counts subscriptions that were updated or needed no update;
   * errorSubscriptionNames lists those that failed.
   */
  public PublishPackageException(String errorMsg, List<String> errorSubscriptionNames, int updateSubscriptionsCount) {
    super(errorMsg);
    
    _errorSubscriptionNames = errorSubscriptionNames;
    _updateSubscriptionsCount = updateSubscriptionsCount;
  }
  
  /**
   * Retrieves the names of the subscriptions, that have an error status
   */
  public List<String> getErrorSubscriptionNames() {
    // Returns the stored list itself, so changes to it show up in this exception.
    return _errorSubscriptionNames;
  }

  /**
   * Retrieves the number of subscriptions, that are updated successfully
   * or have no update
   */
  public int getUpdateSubscriptionsCount() {
    return _updateSubscriptionsCount;
  }
}
