package de.galbevo.firstspirit.common.gui;

import java.awt.Color;

/**
 * The {@link FsUiResources} registered in the factory registry: the colors of {@link GUIResources}.
 */
public class FsUiResourcesImpl implements FsUiResources {

  @Override
  public Color getColor(final String key) {
    // Colors come from GUIResources, so both return the same color for a key.
    return GUIResources.getColor(key);
  }
}
