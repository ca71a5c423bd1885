package de.galbevo.firstspirit.server.event;

import java.io.Serializable;

/**
 * Dummy event carrying a custom payload object.
 */
public class DummyEventImpl extends EventImpl
{
  private static final long serialVersionUID = 1L;
  private final Serializable _object;

  /**
   * Default constructor.
   */
  DummyEventImpl()
  {
    // Leaves the payload null; toString then prints "DummyEventImpl[null]".
    this(null);
  }

  /**
   *
   * @param object Custom object as payload.
   */
  public DummyEventImpl(final Serializable object)
  {
    super(EventType.DUMMY, null);
    _object = object;
  }

  public Serializable getObject()
  {
    return _object;
  }

  @Override
  public String toString()
  {
    // Example: a payload "x" prints as "DummyEventImpl[x]".
    return getClass().getSimpleName() + '[' + _object + ']';
  }
}
