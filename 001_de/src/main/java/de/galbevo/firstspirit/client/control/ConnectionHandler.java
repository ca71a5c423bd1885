/*
 * Owns the current server connection as a model of type CONNECTION_MODEL_TYPE. Each
 * CONNECTION_INIT event replaces the connection and marks this owner changed on the running
 * process, so model change listeners get notified. enrolForDispatch lets other components register
 * a receiver that gets the connection already cast, without checking model types themselves.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelOwner;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.Connection;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link ModelOwner} and {@link ActionHandler} providing a {@link Connection} model.
 *
 */
public class ConnectionHandler implements ModelOwner, ActionHandler
{
  public static final ModelType CONNECTION_MODEL_TYPE = new ModelType("Connection");

  /**
   * Package-private; null until the first CONNECTION_INIT and again after a disconnect event.
   */
  Connection _currentConnection;

  @Override
  public Connection getModel()
  {
    return _currentConnection;
  }

  @Override
  public ModelType getModelType()
  {
    return CONNECTION_MODEL_TYPE;
  }

  /**
   * registers the given receiver at the dispatcher for changes of the {@link #CONNECTION_MODEL_TYPE} model.
   */
  public static void enrolForDispatch(final ModelChangeDispatcher dispatcher, final ModelChangeReceiver<Connection> receiver)
  {
    final ModelChangeDispatcher.ModelUnit unit = new ModelChangeDispatcher.ModelUnit()
    {
      @Override
      public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
      {
        // Identity comparison works because the model type is a single static instance.
        if (event.getType() == CONNECTION_MODEL_TYPE)
        {
          // After a disconnect the model is null, so receivers must accept a null connection.
          final Connection connection = (Connection) event.getModel();
          receiver.onModelChange(process, connection);
        }
      }
    };

    dispatcher.register(CONNECTION_MODEL_TYPE, unit);
  }

  /**
   * Enrols for events of the {@link ConnectionEvents#CONNECTION_INIT}, which set the current
   * connection and mark the model changed.
   */
  @Override
  public Set<ActionEventType> getHandleTypes()
  {
    // Immutable single-element set; only connect and disconnect events reach this handler.
    return Collections.singleton(ConnectionEvents.CONNECTION_INIT);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event)
  {
    if(event.getType() == ConnectionEvents.CONNECTION_INIT)
    {
      final Object data = event.getData();
      // A null payload, as sent by disConnect, clears the connection; a non-Connection payload
      // fails the cast.
      _currentConnection = (Connection)data;
      // Marked changed even when the same connection arrives again, so receivers may be notified
      // without a real change.
      process.markChanged(this);
    }
    return Handle.done();
  }
}
