package de.galbevo.firstspirit.client.gui.relationgraph.feature;

import de.galbevo.firstspirit.agency.LocalizationAgent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Toolbar action switching the model to its next sync mode; icon and tooltip show the current one.
 */
public class ToggleSynModeToolbarAction extends AbstractAction {
  private final FeatureActionHandler _handler;
  private final FeatureRelationModel _model;

  public ToggleSynModeToolbarAction(final FeatureActionHandler handler, final FeatureRelationModel model) {
    _handler = handler;
    _model = model;
    // Taken from the model so icon and tooltip are right before the first click.
    update(model.getSyncMode());
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // The switch returns the mode now active, which is shown at once.
    update(_model.toogleFollowMode());
  }

  private void update(final FeatureRelationModel.SyncMode mode) {
    putValue(Action.SMALL_ICON, mode.getIcon());
    // The tooltip is the localized text of the mode's key, looked up on every switch.
    putValue(Action.SHORT_DESCRIPTION, _model.getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage(mode.getKey()));
  }
}
