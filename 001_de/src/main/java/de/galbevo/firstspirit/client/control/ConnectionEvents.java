package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.firstspirit.access.Connection;

/**
 * Events communicating the {@link de.galbevo.firstspirit.access.Connection} to the FirstSpirit server
 * to the application.
 *
 */
public class ConnectionEvents
{

  /**
   * Use this to communicate a newly established connection, or the loss of it.
   *
   * needs a {@link de.galbevo.firstspirit.access.Connection} or {@code null} as payload.
   */
  public static final ActionEventType CONNECTION_INIT = new ActionEventType("ConnectionConnect");

  /**
   * use this to connect the application to a new connection.
   */
  public static ActionEvent connect(final Connection data)
  {
    // A null connection gives the same event as disConnect().
    return new DefaultActionEvent(CONNECTION_INIT, data);
  }

  /**
   * use this to communicate to the application that there is no connection any more.
   */
  public static ActionEvent disConnect()
  {
    // Handlers of CONNECTION_INIT must treat a null payload as the loss of the connection.
    return new DefaultActionEvent(CONNECTION_INIT, null);
  }
}
