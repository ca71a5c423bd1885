/*
 * Holds the event types and factory methods for control state changes: lock status, showing and
 * hiding a control's context. Each event carries the control that raised it as origin and a model
 * as data. The show event also carries a forced flag. Events can only be built through the factory
 * methods, because the constructors are package-private.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;

/**
 * Action event types and events to communicate state changes of controls.
 *
 */
public enum ControlEvents
{
  /**
   * Empty constant list: the enum has no instances and serves only as a holder for static members.
   */
  ;
  /**
   * the lock status of a control has changed.
   */
  public static final ActionEventType CONTROL_LOCK_STATUS_CHANGED = new ActionEventType("controlLockStatusChanged");

  /**
   * Events of this type are sent as {@link ShowControlContextEvent}.
   */
  public static final ActionEventType SHOW_CONTROL_CONTEXT = new ActionEventType("showControlContext");
  public static final ActionEventType HIDE_CONTROL_CONTEXT = new ActionEventType("hideControlContext");

  public static class ControlEvent extends AbstractEvent
  {
    private final Object _model;
    private final Object _origin;

    ControlEvent(final ActionEventType eventType, final Object origin, final Object model)
    {
      super(eventType);
      this._origin = origin;
      this._model = model;
    }

    /**
     * Returns the model, not the origin, which callers get through getOrigin.
     */
    @Override
    public Object getData()
    {
      return _model;
    }

    public Object getOrigin()
    {
      return _origin;
    }
  }

  /**
   * Built only for SHOW_CONTROL_CONTEXT; the hide and lock events use the plain ControlEvent.
   */
  public static class ShowControlContextEvent extends ControlEvent
  {
    private final boolean _forced;

    ShowControlContextEvent(final ActionEventType eventType, final Object origin, final Object model,
                            final boolean forced)
    {
      super(eventType, origin, model);
      this._forced = forced;
    }

    public boolean isForced()
    {
      return _forced;
    }
  }

  public static ActionEvent lockStatusChanged(final Object origin, final Object model)
  {
    return new ControlEvent(CONTROL_LOCK_STATUS_CHANGED, origin, model);
  }

  public static ActionEvent showControlContext(final Object origin, final Object model, final boolean force)
  {
    return new ShowControlContextEvent(SHOW_CONTROL_CONTEXT, origin, model, force);
  }

  public static ActionEvent hideControlContext(final Object origin, final Object model)
  {
    return new ControlEvent(HIDE_CONTROL_CONTEXT, origin, model);
  }
}
