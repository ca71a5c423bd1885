/*
 * Watches the current project for maintenance starts and triggers a maintenance exit when the
 * server ends sessions and the user is not allowed to stay. getModelTypes builds a dispatcher fed
 * by the connection model and the project model. The connection callback stores the connection.
 * The project callback registers this object with the server's event manager, filtered on the
 * project id and MAINTENANCE_STARTED, or unregisters it and sets the id to -1 when no project is
 * open. Handling EXIT_CLEANUP unregisters the listener, and onEvent checks the stored connection
 * and project id against each event.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.MaintenanceEvent;
import de.galbevo.firstspirit.server.event.MaintenanceEventFilter;
import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.util.Collection;
import java.util.Collections;

/**
 * Maintenance related controller that listens to maintenance events of the current project.
 */
public class MaintenanceHandler implements ModelChangeListener, ActionHandler, EventListener<MaintenanceEvent> {

  private ModelChangeDispatcher _dispatcher;
  private Connection _connection;
  private ServerConnection _serverConnection;
  /**
   * Id of the project being watched, or -1 while no project is open.
   */
  private long _projectId;

  @Override
  public Collection<ModelType> getModelTypes() {
    _dispatcher = new ModelChangeDispatcher();
    ConnectionHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<Connection>() {
      @Override
      public void onModelChange(final ActionProcess process, final Connection val) {
        _connection = val;
        if (val != null) {
          // When the connection becomes null, _connection is cleared but _serverConnection keeps
          // its previous value.
          _serverConnection = (ServerConnection) val;
        }
      }
    });

    ProjectHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(final ActionProcess process, final ProjectHandler.Model val) {
        if (val != null) {
          final Project currentProject = val.getCurrentProject();
          if (currentProject != null) {
            _projectId = currentProject.getId();
            // This branch relies on the connection model having been delivered before the project
            // model, since it reads _serverConnection without a null check.
            final EventManager eventManager = _serverConnection.getManager(EventManager.class);
            // Each project change removes the earlier registration before adding the listener
            // again.
            eventManager.removeEventListener(MaintenanceHandler.this);
            eventManager.addEventListener(
                new MaintenanceEventFilter(_projectId, MaintenanceEvent.Operation.MAINTENANCE_STARTED),
                MaintenanceHandler.this);
          } else {
            // Without a current project, the id is reset and the listener is removed if a server
            // connection was ever seen.
            _projectId = -1;
            if (_serverConnection != null) {
              final EventManager eventManager = _serverConnection.getManager(EventManager.class);
              eventManager.removeEventListener(MaintenanceHandler.this);
            }
          }
        } else {
          // A missing project model is treated the same as a model without a current project.
          _projectId = -1;
          if (_serverConnection != null) {
            final EventManager eventManager = _serverConnection.getManager(EventManager.class);
            eventManager.removeEventListener(MaintenanceHandler.this);
          }
        }

      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Collections.<ActionEventType>singleton(ApplicationEvents.EXIT_CLEANUP);
  }

  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    // Cleanup goes through _connection, so once the connection model has become null no listener
    // is removed here.
    if (_connection != null) {
      final ServerConnection serverConnection = (ServerConnection) _connection;
      final EventManager eventManager = serverConnection.getManager(EventManager.class);
      eventManager.removeEventListener(this);
    }
    return Handle.done();
  }

  /**
   * React on MaintenanceEvent. If sessions are to be ended and the user is not allowed to work during maintenance,
   * a maintenance exit is triggered.
   */
  @Override
  public void onEvent(final MaintenanceEvent event) {
    MaintenanceInfo maintenanceInfo = event.getInfo();
    if (maintenanceInfo.getEndSessions()) {

      // The permission check uses the project id held when the event arrives.
      if (!maintenanceInfo.isUserAllowed(_serverConnection, _projectId)) {
        ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
        // The exit event carries the same maintenance info that was received.
        actionProcessor.process(ApplicationEvents.maintenanceExit(event.getInfo()));
      }
    }
  }
}
