/*
 * Creates horizontal panels and labels for info displays. The labels can shrink to one pixel wide.
 * When a label has no explicit tooltip, it shows its full text as a tooltip once it is drawn
 * narrower than its preferred width.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.client.gui.UnderlinedLabel;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public enum InfoPanels {
  ; // only methods

  /**
   * Prepares a inner panel for flexible content
   */
  public static JPanel createPanel() {
    final JPanel panel = new JPanel();
    // X_AXIS lays the panel's children out left to right.
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    return panel;
  }

  /**
   * Prepares label for flexible content
   */
  public static JLabel createLabel() {
    return createLabel("");
  }

  public static JLabel createLabel(String text) {
    return new InfoLabel(text);
  }

  public static UnderlinedLabel createUnderlinedLabel(String text) {
    return new UnderlinedInfoLabel(text);
  }

  /**
   * A non-empty explicit tooltip wins; the empty tooltip set in the constructors counts as none.
   * Example: a label 80 pixels wide with a preferred width of 120 returns its text, while at 120
   * or wider it returns null and no tooltip appears.
   */
  private static String getToolTipText(final JLabel label) {
    String toolTipText = label.getToolTipText();
    if (toolTipText != null && !toolTipText.isEmpty()) {
      return toolTipText;
    }

    // extra check if tooltip is need. this maybe superfluous
    if (label.getWidth() < label.getPreferredSize().width) {
      return label.getText();
    }

    return null;
  }

  private static class InfoLabel extends JLabel {

    InfoLabel(String text) {
      super(text);
      setToolTipText(""); // activate tooltip support for this component
    }

    @Override
    public Dimension getMinimumSize() {
      final Dimension size = super.getMinimumSize();
      // Only the width is forced to one pixel, so a layout can squeeze the label below its text
      // width while its height is kept.
      size.width = 1;
      return size;
    }

    @Override
    public String getToolTipText(final MouseEvent event) {
      return InfoPanels.getToolTipText(this);
    }
  }

  private static class UnderlinedInfoLabel extends UnderlinedLabel {

    UnderlinedInfoLabel(String text) {
      super(text);
      setToolTipText(""); // activate tooltip support for this component
    }

    @Override
    public Dimension getMinimumSize() {
      final Dimension size = super.getMinimumSize();
      size.width = 1;
      return size;
    }

    @Override
    public String getToolTipText(final MouseEvent event) {
      return InfoPanels.getToolTipText(this);
    }
  }
}
