/*
 * Wraps a user id and an operation in a USER-typed event whose two final fields are fixed at
 * construction and read through plain getters and toString.
 */
package de.galbevo.firstspirit.server.event;

/**
 * Implementation of the {@link UserEvent} interface.
 */
public class UserEventImpl extends EventImpl implements UserEvent
{
  private static final long serialVersionUID = -2641625772574926683L;

  private final long               _userId;
  private final UserEvent.Operation _operation;

  /*
   * Creates a new user event
   */
  public UserEventImpl(final long userId, final UserEvent.Operation operation)
  {
    // Every instance is tagged USER here; neither field can change after this constructor.
    super(EventType.USER);

    _userId    = userId;
    _operation = operation;
  }

  public long getUserId ()
  {
    return _userId;
  }

  public UserEvent.Operation getOperation()
  {
    return _operation;
  }

  @Override
  public String toString()
  {
    // The hex suffix comes from hashCode() as resolved in the class hierarchy.
    return getClass().getSimpleName()
      + "[userId="+_userId
      + ", operation="+_operation + "]@"
        + Integer.toHexString(hashCode());
  }
}
