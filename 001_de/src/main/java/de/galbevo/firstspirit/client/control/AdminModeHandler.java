/*
 * Keeps the logged-in user of the current connection and switches that user's server admin mode on
 * request. A CONNECTION_INIT event stores the connection's user and forces admin mode off for
 * server admins. A later SET_ADMIN_MODE event applies the requested flag to that stored user.
 * After each switch request it may show a warning about locked elements, refreshes the active UI
 * element and dispatches a global refresh event. All collaborators are fetched from the broker at
 * call time, so SET_ADMIN_MODE only changes a user after a connection event has supplied one.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.LockAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Provides actions around the FirstSpirit Server Admin Mode.
 * Enrols for {@link ApplicationEvents#SET_ADMIN_MODE} and {@link ConnectionEvents#CONNECTION_INIT}
 * and uses a {@link SpecialistsBroker}.
 *
 */
public class AdminModeHandler implements ActionHandler
{
  private final SpecialistsBroker _broker;
  /**
   * User from the most recent CONNECTION_INIT; null before any connection and after a disconnect,
   * whose payload is null.
   */
  private User _user;

  public AdminModeHandler(final SpecialistsBroker broker)
  {
    this._broker = broker;
  }

  /**
   * enrol for this event types
   *
   * @return handled action event types
   */
  @Override
  public Collection<ActionEventType> getHandleTypes()
  {
    return Arrays.asList(ApplicationEvents.SET_ADMIN_MODE, ConnectionEvents.CONNECTION_INIT);
  }

  @Override
  public Handle<?> getHandle(ActionProcess process, ActionEvent event)
  {
    if (ApplicationEvents.SET_ADMIN_MODE.equals(event.getType()))
    {
      // A null payload counts as false, so admin mode is switched off; a payload that is not a
      // Boolean fails the cast with a ClassCastException.
      final Boolean adminMode = (Boolean) event.getData();
      setAdminMode(_user, (adminMode != null) && adminMode);
    }
    else if (ConnectionEvents.CONNECTION_INIT.equals(event.getType()))
    {
      final Connection connection = (Connection) event.getData();
      // A disconnect event carries null, which clears _user here.
      final User user = (connection != null ? connection.getUser() : null);
      if (user != null && user.isServerAdmin())
      {
        // Each new connection starts with admin mode off, even for server admins.
        user.setAdminMode(false);
      }
      _user = user;
    }
    return Handle.done();
  }

  private void setAdminMode(final User user, final boolean adminMode)
  {
    // For a null or non-admin user nothing is changed or logged, but the refresh steps below still
    // run.
    if (user != null && user.isServerAdmin())
    {
      user.setAdminMode(adminMode);
      Logging.logInfo("Setting admin mode for user '" + user.getLoginName() + "' to " + adminMode, getClass());
      // The warning appears only when leaving admin mode while at least one element is locked.
      if (!adminMode && hasLockedElements())
      {
        // requireNonNull throws a NullPointerException if no request operation is registered, so
        // no warning is shown silently missing.
        Objects.requireNonNull(_broker.requireSpecialist(OperationAgent.TYPE)
                .getOperation(RequestOperation.TYPE))
          .perform(_broker.requireSpecialist(LocalizationAgent.TYPE)
            .getMessage("fs-resource.fs.client.gui.SetAdminModeAction.LockedNodesWarning"));
      }
    }

    // The refresh runs whether or not the user's mode actually changed.
    final GuiStoreElement activeUiElement = _broker.requireSpecialist(UIStoreAgent.TYPE).getActiveUiElement();
    if (activeUiElement != null)
    {
      activeUiElement.refresh(true);
    }

    // A REFRESH event is sent through the events agent so other views reload as well.
    _broker.requireSpecialist(ActionEventsAgent.TYPE).process(ApplicationEvents.refresh(), null);
  }

  private boolean hasLockedElements()
  {
    // requestSpecialist may yield null here; a missing lock agent is treated as having no locked
    // elements.
    final LockAgent lockAgent = _broker.requestSpecialist(LockAgent.TYPE);
    return lockAgent != null && !lockAgent.getLockedElements().isEmpty();
  }
}
