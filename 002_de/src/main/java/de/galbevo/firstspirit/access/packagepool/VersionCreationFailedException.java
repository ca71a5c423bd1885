package de.galbevo.firstspirit.access.packagepool;

/**
 * This exception is thrown, if a version of a package can not be created correctly.
 * To get the correct failure status, use the field <code>error</code>
 */
public class VersionCreationFailedException extends RuntimeException {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Values for the public field error.
   */
  public static final int UPDATE_VERSION_MISSING_REFERENCES = 1;
  public static final int VERSION_NOT_RELEASED_ELEMENTS = 2;
  
  /**
   * Public and final, so it is fixed once the exception is created.
   */
  public final int error;
  /**
   * Empty by default, but the constructor replaces it, so it may be null.
   */
  protected String _elementDetail = "";
  
  public VersionCreationFailedException(int errorCode, String errorMsg, String elementdetail) {
    super(errorMsg);
    
    error = errorCode;
    _elementDetail = elementdetail;
  }
  
  public String getStoreElementDetail() {
    return _elementDetail;
  }
}
