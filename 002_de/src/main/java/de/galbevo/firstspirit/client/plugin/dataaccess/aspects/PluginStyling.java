package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.awt.Color;

/**
 * Interface whose implementations provide the corresponding color of the plugin.
 *
 */
public interface PluginStyling
{
  /**
   * The aspect type for this interface.
   */
  static final DataAccessAspectType<PluginStyling> TYPE = DataAccessAspectType.create( PluginStyling.class );

  /**
   * Returns the color related to the plugin.
   *
   * @return Returns the color related to the plugin.
   */
  Color getColor();
}
