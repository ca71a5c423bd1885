package de.galbevo.firstspirit.ui.properties;

import de.galbevo.firstspirit.ui.properties.PropertiesModel.DialogView;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * An interface for a specialized {@link PropertiesModel.Dialog} dialog content for Swing.
 */
public interface SwingDialogView extends DialogView<JComponent, Icon> {

  /**
   * @return A Swing component containing the editor
   */
  public JComponent getWidget();

  /**
   * Narrowed to Swing's Icon type.
   */
  public Icon getIcon();

  /**
   * Same as getIcon, narrowed to Swing's Icon type.
   */
  public Icon getSmallIcon();
}
