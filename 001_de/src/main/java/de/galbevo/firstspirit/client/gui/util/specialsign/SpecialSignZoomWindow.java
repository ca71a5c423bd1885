package de.galbevo.firstspirit.client.gui.util.specialsign;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

/**
 * A zoom window for special signs.
 */
class SpecialSignZoomWindow extends Window {
  /**
   * The table behind this zoom window.
   */
  private final SpecialSignTable _specialSignTable;

  /**
   * The zoom factor of the character shown inside this window.
   */
  private final float _zoomFactor;

  /**
   * The renderer used for representing the special sign.
   */
  private final SpecialSignRenderer _renderer;

  private int _x;
  private int _y;

  /**
   * Construct a new Instance.
   *
   * @param owner             the owner system window
   * @param specialSignTable  the table
   * @param zoomFactor        factor of magnification
   */
  public SpecialSignZoomWindow(final Window owner, final SpecialSignTable specialSignTable, final float zoomFactor) {
    super(owner);

    _specialSignTable = specialSignTable;
    _zoomFactor = zoomFactor;

    _renderer = new SpecialSignRenderer(false);
    _renderer.setForeground(Color.WHITE);
    add(_renderer);
  }

  /**
   * See {@inheritDoc}.
   */
  @Override
  public void setFont(final Font f) {
    super.setFont(f);

    // This check is needed because the Window constructor may call setFont before _renderer is
    // assigned.
    if (_renderer != null) {
      // The zoomed glyph is drawn in bold at the base size times the factor. A 12pt font becomes
      // 30pt at a factor of 2.5.
      _renderer.setFont(f.deriveFont(Font.BOLD, f.getSize() * _zoomFactor));
    }
  }

  /**
   * Configure the zoom of the character, related to the area of the window it should fit.
   *
   * @param c the character
   * @param x x-position inside the table
   * @param y y-position inside the table
   */
  public void configure(final Character c, final int x, final int y) {
    // The character must not be null; the table only calls this after checking for null.
    _renderer.setText(Character.toString(c));

    _x = x;
    _y = y;
  }

  /**
   * See {@inheritDoc}.
   */
  @Override
  public void paint(final Graphics g) {
    // draw table to the background
    final Graphics2D g2 = (Graphics2D) g;
    final Composite c = g2.getComposite();
    // The table is painted behind the window at 10% opacity, shifted by the cell offset so the
    // area under the window lines up.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
    g.translate(-_x, -_y);
    _specialSignTable.paint(g);
    g.translate(_x, _y);

    // draw some translucent rectangle
    final Color backup = g.getColor();
    g.setColor(getBackground());
    g.fill3DRect(0, 0, getWidth(), getHeight(), true);
    g.setColor(backup);
    // The saved composite is restored before the child renderer paints, so the glyph is drawn
    // fully opaque.
    g2.setComposite(c);

    // call paint for childs
    super.paint(g);
  }
}
