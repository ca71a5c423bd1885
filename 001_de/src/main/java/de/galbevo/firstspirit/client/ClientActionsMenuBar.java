package de.galbevo.firstspirit.client;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.JMenuBarMacOsCompatible;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.swing.Menus;

import java.util.NoSuchElementException;

/**
 * The menu bar of the client window: one menu per group of the action group {@value #ACTION_GROUP_ID}.
 */
public class ClientActionsMenuBar extends JMenuBarMacOsCompatible {

  private static final long serialVersionUID = 1L;

  /**
   * The id of the action group whose sub-groups become the menus.
   */
  public static final String ACTION_GROUP_ID = "menuBar";

  public ClientActionsMenuBar(final SpecialistsBroker broker) {
    // The actions are created in the global scope with the given broker.
    final ActionContext context = new DefaultActionContext(broker, Scope.GLOBAL);
    try {
      final ActionGroup group = broker.requireSpecialist(ActionAgent.TYPE).createActionGroup(ACTION_GROUP_ID, context);
      Menus.appendGroupItems(context, this, group);
    } catch (NoSuchElementException e) {
      Logging.logWarning("No action group '" + ACTION_GROUP_ID + "' defined, the menu bar stays empty", e, ClientActionsMenuBar.class);
    }
  }
}
