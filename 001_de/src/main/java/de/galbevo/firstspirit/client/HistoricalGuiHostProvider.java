package de.galbevo.firstspirit.client;

import de.galbevo.firstspirit.access.GuiHost;

/**
 * Provides GuiHosts of the current or a preceding DateVersion.
 */
public interface HistoricalGuiHostProvider
{

  /**
   * Returns a guiHost for the specified dateVersion.
   *
   * @param dateVersion Specifies the revision to be used by the returned guiHost.
   *
   * @return The guiHost for the given dateVersion
   */
  GuiHost requestGuiHost(long dateVersion);
}
