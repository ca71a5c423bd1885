package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A visualizer for an {@code InfoText} property: its text and icon, not editable.
 */
public class InfoTextPropertyCellVisualizer implements PropertyCellVisualizer<PropertiesModel.InfoText> {

  private final JLabel _label = new JLabel();

  @Override
  public void load(final PropertiesModel.InfoText property) {
    // One label serves every load; text and icon are both overwritten each time.
    _label.setText(property.getText());
    _label.setIcon(property.getIcon());
  }

  @Override
  public JComponent getCellVisualizerComponent() {
    return _label;
  }
}
