package de.galbevo.firstspirit.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tip showing an icon above its text.
 */
public class JToolTipWithIcon extends JToolTip {

  private final JLabel _label;

  public JToolTipWithIcon(final Icon icon, final JComponent component) {
    setComponent(component);
    setLayout(new BorderLayout());
    _label = new JLabel(icon);
    _label.setOpaque(false);
    _label.setVerticalTextPosition(SwingConstants.BOTTOM);
    _label.setHorizontalTextPosition(SwingConstants.CENTER);
    add(_label, BorderLayout.CENTER);
  }

  @Override
  public void setTipText(final String tipText) {
    super.setTipText(tipText);
    // _label is null until the constructor body has run.
    if (_label != null) {
      _label.setText(tipText);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    // The size is that of the label, which holds both icon and text, plus the tool tip's insets.
    final Dimension size = _label.getPreferredSize();
    final Insets insets = getInsets();
    return new Dimension(size.width + insets.left + insets.right, size.height + insets.top + insets.bottom);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // the label paints the text, the tool tip only its background and border
    setUI(new BasicToolTipUI() {
      @Override
      public void paint(final Graphics g, final JComponent c) {
        // nothing: children are painted by the component
      }

      @Override
      public Dimension getPreferredSize(final JComponent c) {
        // Null leaves the size to the tool tip's own getPreferredSize.
        return null;
      }
    });
  }
}
