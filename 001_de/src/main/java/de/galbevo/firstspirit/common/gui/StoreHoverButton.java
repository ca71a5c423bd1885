package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.access.store.Store;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;

/**
 * A flat icon button with a hover effect in the color of a store: on rollover, press and
 * selection a rounded background in the store's color is painted behind the icon.
 * Without a store type the global store color is used.
 */
public class StoreHoverButton extends ToolButton
{
  private static final long serialVersionUID = 0L;

  /** Space around the icon, taken by the hover background. */
  private final int _padding;

  private Store.Type _storeType;

  public StoreHoverButton(final Store.Type storeType)
  {
    this(storeType, null);
  }

  public StoreHoverButton(final Icon icon)
  {
    this((Store.Type) null, icon);
  }

  public StoreHoverButton(final Action action)
  {
    this(action, null, null);
  }

  public StoreHoverButton(final Store.Type storeType, final Icon icon)
  {
    super(icon);
    // Called from the constructor, so an override must not read fields of its own class; they are
    // not yet set.
    _padding = getPadding();
    _storeType = storeType;
    init();
  }

  public StoreHoverButton(final Action action, final Store.Type storeType, final Icon icon)
  {
    super(action);
    _padding = getPadding();
    _storeType = storeType;
    if (icon != null)
    {
      // an explicit icon wins over the action's icon
      setIcon(icon);
    }
    init();
  }

  /**
   * @return the space around the icon in pixels
   */
  int getPadding()
  {
    // Added once to each dimension, not per side: a 16x16 icon becomes 21x21.
    return 5;
  }

  private void init()
  {
    setRolloverEnabled(true);
    setOpaque(false);
  }

  /**
   * Sets the store whose color is used for the hover effect.
   *
   * @param storeType the store type, {@code null} for the global store color
   */
  public void setStoreType(final Store.Type storeType)
  {
    _storeType = storeType;
    repaint();
  }

  @Override
  public Dimension getPreferredSize()
  {
    final Icon icon = getIcon();
    // An explicit preferred size wins over the icon-based one.
    if (icon == null || isPreferredSizeSet())
    {
      return super.getPreferredSize();
    }
    return new Dimension(icon.getIconWidth() + _padding, icon.getIconHeight() + _padding);
  }

  @Override
  public Dimension getMinimumSize()
  {
    // Unless set explicitly, the button never shrinks below its preferred size.
    return isMinimumSizeSet() ? super.getMinimumSize() : getPreferredSize();
  }

  @Override
  protected void paintComponent(final Graphics g)
  {
    final ButtonModel model = getModel();
    // A disabled button never shows the hover background.
    if (isEnabled() && (model.isRollover() || model.isPressed() || model.isSelected()))
    {
      final Color color = FsColors.Generic.getColor(_storeType != null ? _storeType : Store.Type.GLOBALSTORE);
      // pressed and selected look stronger than a plain rollover
      final int alpha = (model.isPressed() || model.isSelected()) ? 160 : 90;
      // A copy keeps the antialiasing hint and color off the graphics that super.paintComponent
      // uses.
      final Graphics2D g2 = (Graphics2D) g.create();
      try
      {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha));
        // Half the shorter side: on a 21x21 button the arc is 10.
        final int arc = Math.min(getWidth(), getHeight()) / 2;
        g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
      }
      finally
      {
        g2.dispose();
      }
    }
    // Painted after the background so the icon lies on top.
    super.paintComponent(g);
  }
}
