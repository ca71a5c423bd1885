package de.galbevo.firstspirit.common;

/**
 * Thrown, when there is a synchronization mismatch.
 */
public class SyncError extends ConnectError
{
  /**
   * Raised when a synchronization mismatch is detected. It carries a message key and an optional
   * cause.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Erzeugt eine SyncError mit gewünschten Fehlertext und optional verschachtelter Exception
   *
   * @param messageKey Fehlerbeschreibung
   * @param t          Verschachtelte Exception
   */
  public SyncError(String messageKey, Throwable t)
  {
    super(messageKey, t);
  }
}
