package de.galbevo.firstspirit.io;

/**
 * <p>Objects implementing this interface can decide whether {@link FileSystem} operations should</p>
 * <p>be allowed or not. The interface is defined in such a way, that it can easily be used in a</p>
 * <p>lambda expression.</p>
 */
public interface RestrictedFileSystemAccess
{
	enum Operation {SEE, READ, WRITE, DELETE }

  /**
   * Determines whether an operation on a specified file to decide whether the operation should be performed or not.
   * @param operation the operation to perform on the file. See {@link Operation#SEE} for a listing of possible operations.
   * @param file the file which should be operated on
   * @return <code>true</code> when the operation is allowed and <code>false</code> otherwise
   */
  boolean isAllowed(Operation operation, FileHandle file);

  /**
   * This {@link RestrictedFileSystemAccess} instance allows only listing and read operations
   */
  RestrictedFileSystemAccess READ_ONLY_ACCESS = new RestrictedFileSystemAccess()
  {
    @Override
    public boolean isAllowed(Operation operation, FileHandle file)
    {
      // SEE and READ are allowed; WRITE and DELETE are refused for every file.
      return operation == Operation.SEE || operation == Operation.READ;
    }
  };
}
