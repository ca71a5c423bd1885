package de.galbevo.firstspirit.common;

/**
 * Tritt ein, wenn ein Timeout ausgelöst wurde.
 */
public class TimeoutError extends IOError
{
  /**
   * Raised when a timeout occurs. It carries a message key and an optional cause.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Erzeugt eine TimeoutError mit gewünschten Fehlertext und optional verschachtelter Exception
   *
   * @param messageKey Fehlerbeschreibung
   * @param t          Verschachtelte Exception
   */
  public TimeoutError(String messageKey, Throwable t)
  {
    super(messageKey, t);
  }
}
