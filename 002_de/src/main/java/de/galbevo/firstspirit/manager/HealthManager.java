package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

import java.util.Date;

/**
 * The {@code HealthManager} checks for available updates.
 */
@PublicManager
public interface HealthManager {
  /** The name of the manager. */
  String NAME = "HealthManager";

  /**
   * The flag for automatic update checks, set by the setter and read by the getter below.
   */
  void setCheckAutomatically(boolean checkAutomatically);
  boolean isCheckAutomatically();
  Date getLastUpdateTime();
  void checkForUpdate();

  /**
   * Reports the state for one project; UNKNOWN is one of the possible answers.
   */
  UpdateState getUpdateState(final String project);

  enum UpdateState {
    UNKNOWN, UPDATE_AVAILABLE, UP_TO_DATE
  }
}
