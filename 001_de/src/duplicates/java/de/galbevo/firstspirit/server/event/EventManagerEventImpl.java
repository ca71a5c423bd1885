/*
 * Event of type EVENT_MANAGER that records an operation applied to a subscription for another
 * event type, passing null as the second base-constructor argument. Both fields are set only in
 * the constructor and only read afterwards.
 */
package de.galbevo.firstspirit.server.event;

/**
 * Implementation of the event manager event
 */
public class EventManagerEventImpl extends EventImpl implements EventManagerEvent
{
  private EventType _subscribedEventType;
  private Operation _operation;

  public EventManagerEventImpl(final Operation operation, final EventType type)
  {
    super(EventType.EVENT_MANAGER, null);
    _operation = operation;
    _subscribedEventType = type;
  }

  @Override
  public EventType getSubscribedEventType()
  {
    return _subscribedEventType;
  }

  @Override
  public Operation getOperation()
  {
    return _operation;
  }

  @Override
  public String toString()
  {
    return "EventManagerEvent[subscribed event type=" + _subscribedEventType + ", op=" + _operation + ']';
  }

}
