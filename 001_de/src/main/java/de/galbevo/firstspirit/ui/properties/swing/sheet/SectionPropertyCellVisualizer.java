package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.properties.PropertiesModel;

import java.awt.Color;

import javax.swing.JComponent;

public class SectionPropertyCellVisualizer implements PropertyCellVisualizer<PropertiesModel.Section> {
  /**
   * Exposed so other code can paint section rows; the component below draws nothing itself.
   */
  public final static Color BACKGROUND = FsColors.Background.SHINYGREY;

  // the section has a general background color, so just return an empty component
  private final JComponent _component = new JComponent() {
  };

  @Override
  public JComponent getCellVisualizerComponent() {
    return _component;
  }

  @Override
  public void load(PropertiesModel.Section property) {
    // nothing to do for a section
  }
}
