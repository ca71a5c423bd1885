package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.store.LockException;

public class WorkflowLockException extends LockException {
  /**
   * Fixed value keeps serialized instances compatible across builds. Change it only when the
   * serialized form changes.
   */
  private static final long serialVersionUID = 5561389188648794891L;

  /**
   * Constructs a new exception that is thrown, if the operation
   * could not be performed because the workflow is already locked.
   * @param message the detail message
   * @param currentOwner the current owner of that lock
   * @param objectId the id of the Object that cannot be locked
   */
  public WorkflowLockException(String message, User currentOwner, long objectId)
  {
    super(message, currentOwner, objectId);
    // Runs after the super call, so this code replaces any error code set there.
    setErrorCode("fs.exception.WorkflowLockException");
  }
}
