/*
 * Shows a modal dialog holding a WorkflowActionPanel so the user can enter the parameters for a
 * task's workflow transition, and returns whatever the panel reports. perform can be called from
 * any thread. Off the Swing event dispatch thread, it runs itself again on that thread through
 * invokeAndWait and passes the result back through an AtomicReference. On the dispatch thread it
 * builds, sizes and centers the dialog, then blocks in setVisible(true) until the panel's callback
 * stores the parameters and hides the dialog. If the dialog closes without the callback firing,
 * the reference is still empty and null is returned.
 */
package de.galbevo.firstspirit.client.gui.workflow;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.TransitionParameters;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.server.taskmanagement.TaskUtil;
import de.galbevo.firstspirit.workflow.TransitionConfigurationOperation;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Implementation for {@link TransitionConfigurationOperation}.
 */
public class TransitionConfigurationOperationImpl implements TransitionConfigurationOperation 
{
  /**
   * The component ID of the dialog for the task action panel. May be used to identify and find the dialog window.
   */
  public static final String GUI_ID_DIALOG = TransitionConfigurationOperationImpl.class.getName() + "$WorkflowActionPanel";

  /**
   * Used here to look up the localization and UI agents, and passed on to the panel.
   */
  private final SpecialistsBroker _broker;

  private final GuiHost _host;

  /**
   * Creates an implementation of {@link TransitionConfigurationOperation}.
   *
   * @param broker    the broker
   * @param host      the host of the calling module
   */
  public TransitionConfigurationOperationImpl(final SpecialistsBroker broker, final GuiHost host) {
    _broker = broker;
    _host = host;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TransitionParameters perform(final Task task, final Transition transition)
  {
    // Swing components must be built and shown on the dispatch thread; the nested perform call
    // below runs there, so it takes the other branch.
    if(!SwingUtilities.isEventDispatchThread())
    {
      final AtomicReference<TransitionParameters> reference = new AtomicReference<>();
      try
      {
        SwingUtilities.invokeAndWait(new Runnable()
        {
          @Override
          public void run()
          {
            reference.set(perform(task, transition));
          }
        });
      }
      catch(InterruptedException | InvocationTargetException e)
      {
        // An interruption, or an exception thrown while building or showing the dialog, is
        // rethrown unchecked with the original as its cause.
        throw new IllegalStateException(e);
      }
      // invokeAndWait returns only after run has finished, so the reference already holds the
      // dialog's result, which may be null.
      return reference.get();
    }

    final AtomicReference<TransitionParameters> reference = new AtomicReference<>();
    final IDProvider storeElement = TaskUtil.getStoreElement(task);
    final Window activeWindow = GuiUtil.getActiveWindow(null);
    // The dialog is modal, so setVisible(true) further down does not return until the dialog is
    // hidden.
    final SelfDisposingDialog dialog = new SelfDisposingDialog(activeWindow, true);
    // The fixed name lets other code find this window by GUI_ID_DIALOG.
    dialog.setName(GUI_ID_DIALOG);

    final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
    final UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);

    // The result is stored before the dialog is hidden because hiding releases the blocked
    // setVisible call, and perform reads the reference right after it.
    final UnaryProcedure<TransitionParameters> callback = new UnaryProcedure<TransitionParameters>()
    { 
      @Override
      public void invoke(final TransitionParameters parameter)
      {
        reference.set(parameter);
        dialog.setVisible(false);
      }
    };
    final WorkflowActionPanel workflowActionPanel = new WorkflowActionPanel(_broker, _host, task, storeElement, transition, callback);
    // The title is the localized popup label followed by the transition target's name, in the UI
    // display language, in parentheses.
    dialog.setTitle(localizationAgent.getMessage("de.galbevo.firstspirit.client.workflow.WorkflowActionPopup") + " (" + TaskUtil.getName(uiAgent.getDisplayLanguage(), transition.getTarget(), "") + ")");
    dialog.add(workflowActionPanel);
    dialog.pack();

    // The width is the packed preferred width plus 100 pixels, capped at the screen width. For
    // example, a preferred width of 1900 on a 1920-wide screen gives 2000, which is cut to 1920.
    // The height is always 450.
    final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    int width = dialog.getPreferredSize().width + 100;
    if (width > d.getWidth())
    {
      width = (int) d.getWidth();
    }

    dialog.setSize(new Dimension(width, 450));

    GuiUtil.centerWindow(dialog, activeWindow);
    dialog.setVisible(true);

    return reference.get();
  }
}
