/*
 * Combines a base icon with an overlay and supplies a localized tool-tip about unsaved changes,
 * looked up through the localization agent whenever the tip is requested.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.common.icons.ToolTipIcon;

import javax.swing.Icon;

/**
 * An overlay icon specified for elements that have been modified.
 *
 */
class ModificationOverlayIcon extends OverlayIcon implements ToolTipIcon {

  private final LocalizationAgent _localizationAgent;

  ModificationOverlayIcon(final Icon icon, final Icon overlay, final LocalizationAgent localizationAgent) {
    super(icon, overlay);
    _localizationAgent = localizationAgent;
  }

  @Override
  public String getToolTipText() {
    // The message is fetched on every call, so no text is cached in this icon.
    return _localizationAgent.getMessage("fs-resource.fs.client.gui.tabbing.StoreTypedElementTabConfiguration_TooltipUnsavedChanges");
  }

}
