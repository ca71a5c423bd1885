package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.forms.RemoteFormData;
import de.galbevo.firstspirit.module.GadgetContext;

/**
 * Swing specific {@link GadgetContext} implementation.
 */
public interface SwingGadgetContext<E extends GomElement> extends GadgetContext<E> {

  /**
   * Delivers the swing view mode for the gadget context.
   *
   * @return the view mode.
   */
  SwingFormViewMode getViewMode();

  /**
   * Returns the host for notifications.
   *
   * @return the notification host.
   */
  NotificationHost getNotificationHost();

  /**
   * Gives access to the form element which hosts the form gadget. Be aware, that only form gadgets embedded in forms delivering form data support this
   * functionality.
   *
   * @return the {@link RemoteFormData}
   * @throws RemoteFormData.InaccessibleException if no {@link RemoteFormData} is available for this call.
   */
  RemoteFormData getElementFormData() throws RemoteFormData.InaccessibleException;

  /**
   * Returns the monoglot language object which should be used to persist simple values. Expect null if configured for
   * multilingual persistence.
   *
   * @return the monoglot object, if configured for monoglot persistence, else null.
   * @see Monoglot
   */
  Monoglot getMonoglot();
}
