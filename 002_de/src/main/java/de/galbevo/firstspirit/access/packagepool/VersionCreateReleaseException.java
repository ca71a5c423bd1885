package de.galbevo.firstspirit.access.packagepool;

/**
 * This exception is thrown, if a project that is published is finally set to workflow "Released"
 * but there are elements within the project that are not set to workflow "Released" and may 
 * not be set (e.g. because the user has no corresponding schemarights etc.)
 */
public class VersionCreateReleaseException extends VersionCreationFailedException {
	
  /**
   * Separate serialVersionUID from the parent class, which uses 1.
   */
  private static final long serialVersionUID = 2L;
  
  public VersionCreateReleaseException(String errorMsg, String elementdetail) {
    // Always carries error code VERSION_NOT_RELEASED_ELEMENTS.
    super(VERSION_NOT_RELEASED_ELEMENTS, errorMsg, elementdetail);
  }
}
