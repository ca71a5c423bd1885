/*
 * Pairs each inline preview control option with a localized menu label and tooltip, both read from
 * the client resource bundle once, when the enum constants are first initialized. The label is
 * what toString returns, so Swing lists and combo boxes that render items through toString show
 * the localized text. forOption maps a plain option value back to its constant, falling back to
 * BOTH.
 */
package de.galbevo.firstspirit.admin.gui.clientapps;

import de.galbevo.firstspirit.access.project.InlinePreviewConstraints.InlinePreviewControlOption;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

public enum HighlightingControl {

  BOTH(InlinePreviewControlOption.BOTH
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_BOTH")
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_BOTH_ToolTip")
  ),
  BROWSER_FOLLOWS_CLIENT(InlinePreviewControlOption.BROWSER_FOLLOWS_CLIENT
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_PREVIEW_FOLLOWS_CLIENT")
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_PREVIEW_FOLLOWS_CLIENT_ToolTip")
  ),
  CLIENT_FOLLOWS_BROWSER(InlinePreviewControlOption.CLIENT_FOLLOWS_BROWSER
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_CLIENT_FOLLOWS_PREVIEW")
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_CLIENT_FOLLOWS_PREVIEW_ToolTip")
  ),
  NONE(InlinePreviewControlOption.NONE
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_NONE")
      , CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.client.ClientMenuBar_ViewMenu.InlinePreviewControlOption_NONE_ToolTip")
  );

  private final InlinePreviewControlOption _option;
  private final String _label;
  private final String _toolTip;

  /**
   * The strings are resolved when the constants are created and never reloaded, so a later locale
   * change does not affect these labels.
   */
  private HighlightingControl(final InlinePreviewControlOption option, final String label, final String toolTip) {
    _option = option;
    _label = label;
    _toolTip = toolTip;
  }

  public InlinePreviewControlOption getOption() {
    return _option;
  }

  /**
   * Returns the localized label rather than the constant name; name() still gives the
   * identifier-style name.
   */
  @Override
  public String toString() {
    return _label;
  }

  public String getToolTipText() {
    return _toolTip;
  }

  /**
   * Linear scan with identity comparison over the four constants, e.g. forOption(NONE) returns
   * NONE; null, or any value no constant wraps, yields BOTH.
   */
  public static HighlightingControl forOption(final InlinePreviewControlOption option) {
    for (final HighlightingControl control : values()) {
      if (control.getOption() == option) {
        return control;
      }
    }

    return BOTH;
  }
}
