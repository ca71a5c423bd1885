package de.galbevo.firstspirit.client.gui.relationgraph.action;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;

/**
 * Action to show the element in the respective navigation view.
 *
 */
public class ActionShowElement extends AbstractAction {

  private static final long serialVersionUID = 1L;

  /**
   * Transient and not serializable along with the action; the fields are only for use within the
   * session.
   */
  private final transient ActionProcessor _processor;
  private final transient List<? extends IDProviderProvider> _selection;

  /**
   * Creates the show element button.
   *
   * @param broker specialist broker for getting the correct label
   * @param processor {@link ActionProcessor} to handle user input
   * @param selection object to be shown
   */
  public ActionShowElement(final SpecialistsBroker broker, final ActionProcessor processor, final List<? extends IDProviderProvider> selection) {
    // The label is resolved once, when the action is built.
    super(broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.relationgraph.feature.ActionShowElement"));
    _processor = processor;
    _selection = selection;
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // The element is fetched again when the action runs and may be null by then, so it is checked
    // once more instead of relying on isEnabled().
    final IDProvider element = _selection.get(0).getElement();
    if (element != null) {
      ClientUtil.show(element)
          .actionProcessor(_processor)
          .execute();
    }
  }

  @Override
  public boolean isEnabled() {
    // Only a single selection with an existing element can be shown in the navigation view.
    return _selection.size() == 1 &&
           _selection.get(0).getElement() != null;
  }
}
