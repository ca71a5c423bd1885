package de.galbevo.or;

import java.sql.SQLException;

/**
 * Represents exceptions usually occurring during executing a query.<br>
 * <br>
 *
 * The class QueryException inherits from ORException,
 * allowing methods to rely on this kind of exceptions being thrown.
 * 
 * @la.wrapper de.galbevo.or.QueryException
 * @lingo.isSafeToCall true
 */
public class QueryException extends ORException {
  /**
   * Fixed serial version; change it only when the serialized form may no longer be read by older
   * copies.
   */
  private static final long serialVersionUID = 0;

  /**
   * Creates a new instance of QueryException with the specified detail message.
   * 
   * @param msg the message
   * 
   * @la.isSafeToCall true
   */
  public QueryException(String msg) {
    super(msg);
  }

  /**
   * Creates a new instance of QueryException with the specified
   * {@link SQLException}. 
   * 
   * @param ex the SQL exception
   * 
   * @la.isSafeToCall true
   */
  public QueryException(SQLException ex) {
    // Keeps the SQLException as the cause so callers can still reach the driver's error details.
    super(ex);
  }

  /**
   * Creates a new instance of QueryException with the specified cause.
   * 
   * @param cause the cause
   * 
   * @la.isSafeToCall true
   */
  public QueryException(Throwable cause) {
    super(cause);
  }
  
  @Override
  public String getErrorCode() {
    // Error code the caller uses to look up the message; it must stay equal to the key it is
    // looked up under.
    return "fs-resource.exception.QueryException";
  }
  
}
