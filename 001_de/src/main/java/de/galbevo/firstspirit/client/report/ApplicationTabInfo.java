/*
 * Read-only view of one application tab for reports: its name, selection state, register status,
 * application type and count of registered URLs.
 */
package de.galbevo.firstspirit.client.report;

import de.galbevo.firstspirit.client.gui.applications.ApplicationType;
import de.galbevo.firstspirit.manager.ClientApplicationManager;

public interface ApplicationTabInfo {
  String getName();

  boolean isSelected();

  ClientApplicationManager.AppTabRegisterStatus getRegisterStatus();

  ApplicationType<?,?> getApplicationType();

  int getRegisteredUrlsCount();

}
