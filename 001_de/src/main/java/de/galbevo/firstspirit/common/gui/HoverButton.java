package de.galbevo.firstspirit.common.gui;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * The hover button extends the {@link ToolButton} but uses an hover effect.<br>
 * Internally the hover style is derived by the given icon size.
 */
public class HoverButton extends ToolButton
{
  private static final long serialVersionUID = 0L;
  
  /**
   * Defines the available styles on which the display of the button looks
   * depend on.
   */
  public enum Style
  {
    /**
     * The default round style for a standard result icon.
     */
    ROUND,
    
    /**
     * The hover style for a square icon.
     */
    SQUARE,
    
    /**
     * The hover style for a square icon with the size 16x16px.
     */
    SQUARE_SMALL,
    
    /**
     * The hover style for a rectangular icon with the size 11x25px.
     */
    RECT;
  }
  
  /*
   * Renderer style features.
   */
  private Style _style;
  
  /**
   * Constructor to create a hover button only with a single icon for the hover
   * button automatically deciding about the appropriate style.
   * 
   * @param icon the icon for the button
   */
  public HoverButton(final Icon icon)
  {
    super(icon, null, null);
    calculateStyle();
  }
  
  /**
   * Constructor to create a hover button from an action and automatically
   * deciding about the appropriate style with an icon taken from the
   * <code>SMALL_ICON</code> value of the action.
   * 
   * @param action the action to be bound to the button
   */
  public HoverButton(final Action action)
  {
    // A SMALL_ICON value that is not an Icon throws ClassCastException here, before the style is
    // worked out.
    super(action, (Icon) action.getValue(Action.SMALL_ICON), null, null);
    calculateStyle();
  }
  
  /**
   * Constructor to create a hover button from an action and automatically
   * deciding about the appropriate style unless an alternative icon is set
   * as parameter.
   * 
   * @param action the action to be bound to the button
   * @param icon the icon for the button unless the action icon should not be used
   */
  public HoverButton(final Action action, final Icon icon)
  {
    super(action, icon, null, null);
    calculateStyle();
  }
  
  /**
   * Evaluated the visual style for the renderer depending
   * on the icon size.
   */
  private void calculateStyle()
  {
    final Icon icon = getIcon();
    
    // Without an icon, _style stays null. The icon getters then fall back to the round background,
    // and init() uses the default 28x30 size.
    if(icon != null)
    {
      final int w = icon.getIconWidth();
      final int h = icon.getIconHeight();
      
      // Sizes must match exactly. An 11x26 or 16x17 icon falls through to ROUND.
      if(w == 11 && h == 25)
      {
        _style = Style.RECT;
      }
      else if(w == 16 && h == 16)
      {
        _style = Style.SQUARE_SMALL;
      }
      else
      {
        _style = Style.ROUND;
      }
    }
    
    // Runs even when there is no icon, so the fixed size and rollover flag are always set.
    init();
  }
  
  /**
   * Initializes style values used in this class.
   */
  private void init()
  {
    final Icon icon = getIcon();
    final Dimension d;
    
    if(icon != null)
    {
      // Overly given icon dimensions
      final int extra = (_style != Style.RECT) ? 5 : 0;
      // The background frame needs room around the icon: a 24x24 icon gives a 29x29 button. RECT
      // keeps the bare icon size, so 11x25 stays 11x25.
      d = new Dimension(icon.getIconWidth() + extra, icon.getIconHeight() + extra);
    }
    else
    {
      // Get default dimension
      d = new Dimension(28,30);
    }
    
    // Set consistent button size
    setPreferredSize(d);
    // Preferred, maximum and minimum are all the same, so layout managers can neither stretch nor
    // shrink the button.
    setMaximumSize(d);
    setMinimumSize(d);
    
    // Enforce rollover to be set on true
    // If false, no hover events are released
    setRolloverEnabled(true);
    
    // Ensure repaint on change
    repaint();
  }
  
  @Override
  public Icon getPressedIcon()
  {
    // A null style occurs for a button built without an icon. It uses the round background, like
    // ROUND.
    if(_style == null)
    {
      return getStatefulIcon(IconLibrary.EMPTY_pressed);
    }
    
    switch (_style)
    {
      case SQUARE:
        return getStatefulIcon(IconLibrary.EMPTY1_pressed);
      case SQUARE_SMALL:
        return getStatefulIcon(IconLibrary.EMPTY2_pressed);
      case RECT:
        return getStatefulIcon(IconLibrary.EMPTY3_pressed);
      case ROUND:
      default:
        return getStatefulIcon(IconLibrary.EMPTY_pressed);
    }
  }
  
  @Override
  public Icon getSelectedIcon()
  {
    // The selected state reuses the pressed background combined with the current foreground.
    return getPressedIcon();
  }
  
  @Override
  public Icon getRolloverIcon()
  {
    if(_style == null)
    {
      return getStatefulIcon(IconLibrary.EMPTY_over);
    }
    
    switch(_style)
    {
      case SQUARE:
        return getStatefulIcon(IconLibrary.EMPTY1_over);
      case SQUARE_SMALL:
        return getStatefulIcon(IconLibrary.EMPTY2_over);
      case RECT:
        return getStatefulIcon(IconLibrary.EMPTY3_over);
      case ROUND:
      default:
        return getStatefulIcon(IconLibrary.EMPTY_over);
    }
  }
  
  @Override
  public Icon getRolloverSelectedIcon()
  {
    // The rollover-selected state reuses the rollover background.
    return getRolloverIcon();
  }
  
  /**
   * Combines a style background with the foreground icon. The selected icon is used only when the
   * model is selected and such an icon is set; otherwise the normal icon is used.
   */
  private Icon getStatefulIcon(final Icon backgroundIcon)
  {
    final Icon foregroundIcon;
    
    // Swap icon depending on selection state
    if(getModel().isSelected() && super.getSelectedIcon() != null)
    {
      foregroundIcon = super.getSelectedIcon();
    }
    else
    {
      foregroundIcon = getIcon();
    }
    
    return IconLibrary.getCachedOverlay(backgroundIcon, foregroundIcon);
  }
  
  @Override
  public void paint(final Graphics g)
  {
    // Paint square-small style background on-the-fly
    if(_style == Style.SQUARE_SMALL)
    {
      // SQUARE_SMALL bypasses super.paint. It draws the rollover background in every state, then
      // the icon on top at the inset offset.
      final int x = getInsets().top;
      final int y = getInsets().left;
      
      // Paint rollover frame
      getRolloverIcon().paintIcon(this, g, x, y);
      
      // Paint icon
      final Icon icon = getIcon();
      
      if(icon != null)
      {
        icon.paintIcon(this, g, x, y);
      }
    }
    else
    {
      super.paint(g);
    }
  }
  
}
