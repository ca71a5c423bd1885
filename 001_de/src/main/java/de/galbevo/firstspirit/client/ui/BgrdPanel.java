package de.galbevo.firstspirit.client.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel painting the dialog background, a light vertical gradient, under its non-opaque children; its insets can be set.
 */
public class BgrdPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private Insets _panelInsets;

  public BgrdPanel() {
    super();
  }

  public BgrdPanel(final LayoutManager layout) {
    super(layout);
  }

  public void setPanelInsets(final Insets insets) {
    _panelInsets = insets;
    revalidate();
  }

  @Override
  public Insets getInsets() {
    if (_panelInsets == null) {
      return super.getInsets();
    }
    final Insets insets = super.getInsets();
    // The extra insets add to those of the border. A border inset of 2 and a panel inset of 5 give
    // 7 on that side. Each call returns a new Insets object.
    return new Insets(insets.top + _panelInsets.top, insets.left + _panelInsets.left,
                      insets.bottom + _panelInsets.bottom, insets.right + _panelInsets.right);
  }

  @Override
  protected void paintComponent(final Graphics g) {
    final Color background = getBackground();
    // A non-opaque panel or one without a background paints nothing of its own, so what lies below
    // shows through.
    if (!isOpaque() || background == null) {
      super.paintComponent(g);
      return;
    }
    // The gradient is set on a copy of the graphics, so the paint does not carry over to the
    // children; the copy is disposed in finally.
    final Graphics2D g2 = (Graphics2D) g.create();
    try {
      // The gradient runs from the brighter background at the top to the plain background at the
      // bottom.
      g2.setPaint(new GradientPaint(0, 0, background.brighter(), 0, getHeight(), background));
      g2.fillRect(0, 0, getWidth(), getHeight());
    } finally {
      g2.dispose();
    }
  }
}
