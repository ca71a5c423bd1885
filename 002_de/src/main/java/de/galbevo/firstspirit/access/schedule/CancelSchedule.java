package de.galbevo.firstspirit.access.schedule;

/**
 * This exception may be thrown by an ScheduleAction to indicate that
 * no further processing of the current schedule make sense.
 * Remaining schedule tasks are interrupted and fail, but all already started tasks can
 * successfully terminate.
 */
public class CancelSchedule extends RuntimeException
{
  /**
   * Keep this value stable for serialization. The exception is unchecked, so a ScheduleAction can
   * throw it without declaring it.
   */
  private static final long serialVersionUID = -917890215588815213L;

  /**
   * Creates a new CancelSchedule-Exception with the specified detail message.
   * @param message the detail message.
   */
  public CancelSchedule(final String message)
  {
    super(message);
  }

  /**
   * Creates a new CancelSchedule-Exception with the specified detail message and cause.
   * @param message the detail message.
   * @param cause the cause of the exception.
   */
  public CancelSchedule(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Creates a new CancelSchedule-Exception of the specified cause.
   * @param cause the cause of the exception.
   */
  public CancelSchedule(final Throwable cause)
  {
    super(cause);
  }
}
