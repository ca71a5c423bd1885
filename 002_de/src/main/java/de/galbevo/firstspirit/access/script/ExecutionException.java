package de.galbevo.firstspirit.access.script;

import de.galbevo.common.UncheckedException;

/**
 * Unchecked exception reporting logical errors during script execution.
 */
public class ExecutionException extends UncheckedException
{
  /** Constant <code>serialVersionUID=1L</code> */
  private static final long serialVersionUID       = 1L;

  /**
   * A value of -1 means the position is unknown; getMessage and getErrorCode both test for that
   * value.
   */
  private final int _lineNumber;
  private final int _columnNumber;


  /**
   * Create a new ExecutionException
   *
   *
   * @param message  Description of the error (should not be null)
   */
  public ExecutionException( final String message )
  {
    // Without a position, getMessage returns the plain message and getErrorCode returns the "_Msg"
    // key.
    this(message,-1,-1);
  }

  /**
   * Create a new ExecutionException
   *
   *
   * @param message  Description of the error (should not be null)
   * @param lineNumber			line number (-1 if unknown)
   * @param columnNumber			column number (-1 if unknown)
   */
  public ExecutionException( final String message, final int lineNumber, final int columnNumber )
  {
    super(message);
    this._lineNumber = lineNumber;
    this._columnNumber = columnNumber;
  }

  /**
   * Create a new ExecutionException
   *
   * @param cause  Original exception that causes this exception
   */
  public ExecutionException( final Throwable cause )
  {
    // The position defaults to -1 for both line and column, as in the message-only constructor.
    this(cause,-1,-1);
  }

  /**
   * Create a new ExecutionException
   *
   *
   * @param message  Description of the error (should not be null)
   * @param cause  Original exception that causes this exception
   */
  public ExecutionException( final String message, final Throwable cause )
  {
    this(message,cause,-1,-1);
  }

  /**
   * Create a new ExecutionException
   *
   *
   * @param message  Description of the error (should not be null)
   * @param cause  Original exception that causes this exception
   * @param lineNumber			line number (-1 if unknown)
   * @param columnNumber			column number (-1 if unknown)
   */
  public ExecutionException( final String message, final Throwable cause, final int lineNumber, final int columnNumber )
  {
    super(message, cause);
    this._lineNumber = lineNumber;
    this._columnNumber = columnNumber;
  }

  /**
   * Create a new ExecutionException
   *
   * @param cause  Original exception that causes this exception
   * @param lineNumber			line number (-1 if unknown)
   * @param columnNumber			column number (-1 if unknown)
   */
  public ExecutionException( final Throwable cause , final int lineNumber, final int columnNumber)
  {
    super(cause);
    this._lineNumber = lineNumber;
    this._columnNumber = columnNumber;
  }

  /**
   * Returns the line number at which the error occurred
   *
   * @return the line number at which the error occurred
   */
  public int getLineNumber()
  {
    return this._lineNumber;
  }

  /**
   * Returns the column number at which the error occurred
   *
   * @return the column number at which the error occurred
   */
  public int getColumnNumber() {
    return this._columnNumber;
  }

  /**
   * @see de.galbevo.common.UncheckedException#getMessage()
   */
  @Override
  public String getMessage()
  {
    final String msg = super.getMessage();
    if ( this._lineNumber != -1 )
    {
      if ( this._columnNumber != -1 )
        return msg + " at line " + this._lineNumber + ", column " + this._columnNumber;
      return msg + " at line " + this._lineNumber;
    }
    return msg;
  }

  @Override
  public String getErrorCode()
  {
    // Each key matches the shape of getMessage: "_MsgRowCol" with line and column, "_MsgRow" with
    // line only, "_Msg" with neither. The two methods must change together.
    if ( this._lineNumber != -1 )
    {
      if ( this._columnNumber != -1 )
        return "fs.exception.ExecutionException_MsgRowCol";
      return "fs.exception.ExecutionException_MsgRow";
    }
    return "fs.exception.ExecutionException_Msg";
  }
}
