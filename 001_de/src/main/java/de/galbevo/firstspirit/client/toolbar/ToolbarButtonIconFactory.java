/*
 * Creates state icons for a toolbar button by pairing one of its images with a background chosen
 * by button type: the plain background for normal and disabled, the hover background for rollover,
 * and the pressed background for pressed and selected. Null rollover and pressed images fall back
 * to the main image, and a null selected image to the resolved pressed one, so only the main image
 * is required. Each create call returns a new ToolbarOverlayIcon.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ToolbarButtonIconFactory {
  private final ToolbarButtonType _buttonType;
  private final Icon _backgroundIcon;
  private final Icon _hoverBackgroundIcon;
  private final Icon _pressedBackgroundIcon;
  private final Icon _normalIcon;
  private final Icon _rolloverIcon;
  private final Icon _pressedIcon;
  private final Icon _selectedIcon;

  /**
   * Example: with only icon given, rollover, pressed and selected all resolve to icon.
   */
  public ToolbarButtonIconFactory(final ToolbarButtonType buttonType, final Icon icon, final Icon rolloverIcon, final Icon pressedIcon, final Icon selectedIcon) {
    _buttonType = buttonType;
    _normalIcon = icon;
    _rolloverIcon = rolloverIcon != null ? rolloverIcon : icon;
    _pressedIcon = pressedIcon != null ? pressedIcon : icon;
    // Uses the already resolved pressed image, so the chain runs selected, then pressed, then
    // icon.
    _selectedIcon = selectedIcon != null ? selectedIcon : _pressedIcon;
    switch (buttonType) {
      case MORE_BUTTON:
        _backgroundIcon = IconLibrary.getIcon("toolbar/morebtn-background");
        _hoverBackgroundIcon = IconLibrary.getIcon("toolbar/morebtn-background-hover");
        _pressedBackgroundIcon = IconLibrary.getIcon("toolbar/morebtn-background-pressed");
        break;
      case NORMAL_BUTTON:
        _backgroundIcon = IconLibrary.getIcon("toolbar/background");
        _hoverBackgroundIcon = IconLibrary.getIcon("toolbar/background-hover");
        _pressedBackgroundIcon = IconLibrary.getIcon("toolbar/background-pressed");
        break;
      default:
        // The throw ensures all three final background fields are assigned on every path that
        // finishes the constructor.
        throw new IllegalStateException("unexpected button type '" + buttonType + '\'');
    }
  }

  public Icon createNormalIcon() {
    return new ToolbarOverlayIcon(_buttonType, _backgroundIcon, _normalIcon);
  }

  public Icon createRolloverIcon() {
    return new ToolbarOverlayIcon(_buttonType, _hoverBackgroundIcon, _rolloverIcon);
  }

  public Icon createPressedIcon() {
    return new ToolbarOverlayIcon(_buttonType, _pressedBackgroundIcon, _pressedIcon);
  }

  public Icon createDisabledIcon() {
    // The greyed image is rebuilt from the normal image on every call.
    return new ToolbarOverlayIcon(_buttonType, _backgroundIcon, new ImageIcon(ImageUtil.createDisabledImage(ImageUtil.iconToImage(_normalIcon))));
  }

  public Icon createSelectedIcon() {
    return new ToolbarOverlayIcon(_buttonType, _pressedBackgroundIcon, _selectedIcon);
  }

}
