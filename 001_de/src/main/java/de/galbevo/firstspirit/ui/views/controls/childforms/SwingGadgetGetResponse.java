package de.galbevo.firstspirit.ui.views.controls.childforms;

import de.galbevo.firstspirit.ui.gadgets.GadgetIdentifier;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.messaging.SwingGadgetResponse;

/**
 * SwingGadgetResponse carrying the identifier and the requested gadget.
 */
public class SwingGadgetGetResponse implements SwingGadgetResponse {

  private final GadgetIdentifier _identifier;
  private final SwingGadget _gadget;

  /**
   * Both values are stored as given; neither constructor argument is checked, so either may be
   * null and is handed back unchanged by the getters.
   */
  public SwingGadgetGetResponse(GadgetIdentifier identifier, SwingGadget gadget) {
    _identifier = identifier;
    _gadget = gadget;
  }

  /**
   * The GadgetIdentifier of the gadget the user tried to get.
   * @return The GadgetIdentifier of the gadget the user tried to get.
   */
  @Override
  public GadgetIdentifier getIdentifier() {
    return _identifier;
  }

  /**
   * The gadget the user tries to get.
   * @return The gadget the user tries to get.
   */
  public SwingGadget getGadget() {
    return _gadget;
  }
}
