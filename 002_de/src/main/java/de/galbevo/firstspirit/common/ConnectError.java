package de.galbevo.firstspirit.common;

/**
 * This error is thrown, if the client can't connect to the server.
 */
public class ConnectError extends IOError
{
  public ConnectError(final String message, final Throwable cause)
  {
    super(message, cause);
    // Gives this failure its own error code key in place of the one from the parent class.
    setErrorCode("fs.exception.ConnectError");
  }
}
