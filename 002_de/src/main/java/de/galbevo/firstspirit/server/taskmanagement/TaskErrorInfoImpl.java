/*
 * Mutable holder for the details of a failed task step: the acting user, the login and display
 * name, a comment, the throwable, an error text, and the activity that failed, both as an object
 * and as a numeric id.
 */
package de.galbevo.firstspirit.server.taskmanagement;

import de.galbevo.firstspirit.access.TaskErrorInfo;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.workflow.model.Activity;

public class TaskErrorInfoImpl implements TaskErrorInfo {
  /**
   * The user and the activity are transient, so a serialized copy comes back with them as null.
   * The login, name and activity id fields still identify them in that copy.
   */
  private transient User _user;
  private transient Activity _errorActivity;
  private String _userLogin;
  private String _userName;
  private String _comment;
  private Throwable _throwable;
  private String _errorInfo;
  /**
   * Stays 0 until setErrorActivityId is called, because setErrorActivity does not update it.
   */
  private long _errorActivityId;
  
  public User getUser() {
    return _user;
  }
  
  public String getUserLogin() {
    return _userLogin;
  }
  
  public String getUserName() {
    return _userName;
  }
  
  public String getComment() {
    return _comment;
  }
  
  public Throwable getThrowable() {
    return _throwable;
  }
  
  public String getErrorInfo() {
    return _errorInfo;
  }
  
  public long getErrorActivityId() {
    return _errorActivityId;
  }

  public Activity getErrorActivity() {
    return _errorActivity;
  }

  public void setUser(User user) {
    _user = user;
  }

  public void setUserLogin(String userLogin) {
    _userLogin = userLogin;
  }

  public void setUserName(String userName) {
    _userName = userName;
  }

  public void setComment(String comment) {
    _comment = comment;
  }

  public void setThrowable(Throwable throwable) {
    _throwable = throwable;
  }

  public void setErrorInfo(String errorInfo) {
    _errorInfo = errorInfo;
  }

  public void setErrorActivityId(long errorActivityId) {
    _errorActivityId = errorActivityId;
  }

  public void setErrorActivity(Activity errorActivity) {
    _errorActivity = errorActivity;
  }
  
}
