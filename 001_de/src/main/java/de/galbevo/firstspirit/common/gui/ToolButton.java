package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.GuiUtil;

import java.awt.Insets;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * <p>
 * A flat tool bar button without border, focus and margin, which can use different
 * icons for the rollover and the pressed state and can optionally act as a toggle button.
 * </p>
 *
 */
public class ToolButton extends ToggableButton
{
  private static final long serialVersionUID = 1;

  /**
   * Constant for an Action-Property of the kind icon. The value will be set as the
   * button's rollover icon.
   */
  public static final String ROLLOVER_ICON = "icon.rollover";

  /**
   * Constant for an Action-Property of the kind icon. The value will be set as the
   * button's pressed icon.
   */
  public static final String PRESSED_ICON = "icon.pressed";

  static final Insets insets = new Insets(0, 0, 0, 0);

  /**
   * Builder fields left unset keep the button's own defaults; only the toggle mode is always
   * applied.
   */
  public static class Builder
  {
    private Icon _icon;
    private Icon _hover;
    private Icon _pressed;
    private Icon _disabled;
    private Icon _selected;
    private Action _action;
    private String _tooltip;
    private boolean _toggable;

    public Builder action(final Action action)
    {
      _action = action;
      return this;
    }

    public Builder icon(final Icon icon)
    {
      _icon = icon;
      return this;
    }

    public Builder hover(final Icon icon)
    {
      _hover = icon;
      return this;
    }

    public Builder pressed(final Icon icon)
    {
      _pressed = icon;
      return this;
    }

    public Builder disabled(final Icon icon)
    {
      _disabled = icon;
      return this;
    }

    public Builder selected(final Icon icon)
    {
      _selected = icon;
      return this;
    }

    public Builder tooltip(final String text)
    {
      _tooltip = text;
      return this;
    }

    public Builder toggable(final boolean toggable)
    {
      _toggable = toggable;
      return this;
    }

    public ToolButton build()
    {
      // The package-private constructor is used, which also clears the border before init() runs.
      ToolButton button = new ToolButton();

      if (_action != null)
      {
        // The action is applied first, so the explicit icons and tooltip set below override
        // anything the action configured.
        button.setAction(_action);
      }
      if (_icon != null)
      {
        button.setIcon(_icon);
      }
      if (_hover != null)
      {
        button.setRolloverIcon(_hover);
      }
      if (_pressed != null)
      {
        button.setPressedIcon(_pressed);
      }
      if (_disabled != null)
      {
        button.setDisabledIcon(_disabled);
      }
      if (_selected != null)
      {
        button.setSelectedIcon(_selected);
      }
      if (_tooltip != null)
      {
        button.setToolTipText(_tooltip);
      }

      // Called even when toggling was never requested; switching on installs a ToggleButtonModel
      // unless one is already present.
      button.setToggleMode(_toggable);

      // Every button built here gets the same GUI test identifier.
      GuiUtil.setGuiTestIdentifier("clipboard", button);

      return button;
    }
  }
  /**
   * Defaults to false, so setText drops text from callers and from actions until this is set.
   */
  boolean _useText;

  ToolButton()
  {
    super();

    setBorder(null);

    init();
  }

  /**
   * Creates a new flat button.
   *
   * @param icon  the normal icon
   */
  public ToolButton(Icon icon)
  {
    super(icon);

    init();
  }

  public ToolButton(Icon normal, Icon rollOver, Icon pressed)
  {
    this(normal);

    // use icons for the remaining modes
    setRolloverIcon(rollOver);
    setPressedIcon(pressed);
  }

  public ToolButton(Action action)
  {
    super(action);

    init();
  }

  public ToolButton(Action action, Icon rollOver, Icon pressed)
  {
    this(action);

    // use icons for the remaining modes
    setRolloverIcon(rollOver);
    setPressedIcon(pressed);
  }

  public ToolButton(Action action, Icon normal, Icon rollOver, Icon pressed)
  {
    // The normal icon is set after the action constructor so it wins over the action's own icon.
    this(action, rollOver, pressed);

    setIcon(normal);
  }

  @Override
  public void setToggleMode(boolean value)
  {
    if (value)
    {
      if (!(getModel() instanceof JToggleButton.ToggleButtonModel))
      {
        setModel(new JToggleButton.ToggleButtonModel());
      }
    }
    else
    {
      if (!(getModel() instanceof DefaultButtonModel) || getModel() instanceof JToggleButton.ToggleButtonModel)
      {
        setModel(new DefaultButtonModel());
      }
    }
  }

  /**
   * don't paint the content area, if we have a pressed-icon
   *
   */
  @Override
  public boolean isContentAreaFilled()
  {
    // if we have a pressed-icon, draw the icon, not the content area
    return ((getPressedIcon() == null) && getModel().isPressed());
  }

  private void init()
  {
    setFocusPainted(false);
    setBorderPainted(false);

    setContentAreaFilled(false);
    setMargin(insets);

    setRequestFocusEnabled(false);
  }

  @Override
  public void setText(String text)
  {
    if (_useText)
    {
      super.setText(text);
    }
  }

  @Override
  public boolean isFocusable()
  {
    // Works together with init() to keep the button out of keyboard focus traversal.
    return false;
  }

  @Override
  protected void configurePropertiesFromAction(Action action)
  {
    // Runs the standard action setup first. Rollover and pressed icons are then replaced only when
    // the action holds a non-null value, which must be an Icon.
    super.configurePropertiesFromAction(action);

    if (action != null)
    {
      if (action.getValue(ROLLOVER_ICON) != null)
      {
        setRolloverIcon((Icon) action.getValue(ROLLOVER_ICON));
      }
      if (action.getValue(PRESSED_ICON) != null)
      {
        setPressedIcon((Icon) action.getValue(PRESSED_ICON));
      }
    }
  }
}
