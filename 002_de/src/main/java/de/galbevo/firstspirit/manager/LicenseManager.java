package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.common.PublicManager;

import java.io.File;
import java.io.IOException;

@PublicManager
public interface LicenseManager {
  /** The unique name of the manager. */
  String NAME = "LicenseManager";
  /**
   * Interface fields are evaluated once when the interface is initialized; if the system property
   * cmsroot is unset, the path starts with the text null.
   */
  final String CONFIG_PATH = System.getProperty("cmsroot") + File.separator + "conf" + File.separator + "fs-license.conf";

  /**
   * Callable without authorization, like getLicenseType.
   */
  @NotAuthorized
  boolean isFeatureLicensed(String feature);

  String getLicenseConf() throws IOException;

  void setLicenseConf(String license) throws IOException;

  /**
   * Returns the current {@link de.galbevo.firstspirit.manager.LicenseManager.LicenseType}.
   *
   * @return the current license type.
   */
  @NotAuthorized
  LicenseType getLicenseType();

  /**
   * Returns the current {@link de.galbevo.firstspirit.manager.LicenseManager.LicenseScope}.
   *
   * @return current license scope.
   */
  LicenseScope getLicenseScope();

  void startServerLicenseCheck();

  /**
   * Returns the amount of available Caas slots.
   *
   * @return the amount of available Caas slots.
   */
  int getCaasSlots();

  /**
   * The constants are in declaration order, so reordering them changes their ordinal values.
   */
  enum LicenseType {
    PRODUCTION,
    DEVELOPMENT,
    DEMO,
    STAGING,
    TRAINING,
    DEVELOPER
  }

  /**
   * The constants are in declaration order, so reordering them changes their ordinal values.
   */
  enum LicenseScope {
    SINGLE,
    CORPORATE,
    SERVICE
  }
}
