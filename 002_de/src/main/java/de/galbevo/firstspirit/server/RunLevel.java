package de.galbevo.firstspirit.server;

/**
 * A enumeration of the different milestones during startup and shutdown of a FirstSpirit server.
 *
 * @see RunLevelHolder
 */
public enum RunLevel {
  /** The server or the framework isn't running;  */
  SHUTDOWN(0),
  /** The server or the framework isn't fully started.
   */
  IN_PROGRESS(20),
  /** Indicates that all components within the application core of FirstSpirit™ were started.
   */
  CORE_STARTED(40),
  /** Indicates that the application at the {@code firstspirit} webapp context root was started successfully.
   */
  ROOT_WEBAPP_STARTED(60),
  /** Indicates that all 'core-webapps' were started.
   */
  CORE_WEBAPPS_STARTED(80),
  /** Indicates that all webapps were started (core-webapps and user webapps).
   * This is the application steady state.
   */
  STARTED(100);

  /**
   * Gaps of 20 between levels leave room for intermediate stages; ordering is by this value, not
   * by ordinal.
   */
  private final int _level;

  RunLevel(int level) {
    _level = level;
  }

  /**
   * The level of the {@link RunLevel}. A higher level indicates that more components were started.
   *
   * @return the level of this {@link RunLevel} as [0-100]
   */
  public int level() {
    return _level;
  }

  @Override
  public String toString() {
    // Zero-padded to three digits, for example 40 gives "040" and 100 gives "100"; this text is
    // written into the lock file.
    return String.format("%03d", _level);
  }

}
