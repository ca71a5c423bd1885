package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * Base interface of contexts
 *
 */
public interface BaseContext extends SpecialistsBroker {
  /**
   * Issues a log message on the DEBUG level.
   *
   * @param message the message String to be logged
   */
  void logDebug(String message);

  /**
   * Issues a log message on the INFO level.
   *
   * @param message the message String to be logged
   */
  void logInfo(String message);

  /**
   * Issues a log message on the WARN level.
   *
   * @param message the message String to be logged
   */
  void logWarning(String message);

  /**
   * Issues a log message on the ERROR level.
   *
   * @param message the message String to be logged
   */
  void logError(String message);

  /**
   * Issues a log message on the ERROR level.
   *
   * @param message   the message String to be logged
   * @param throwable the associated exception to be logged
   */
  void logError(String message, Throwable throwable);

  /**
   * This method checks the current {@linkplain Env environment}.
   *
   * @param env the environment to check for.
   * @return {@code true} if the given {@linkplain Env environment} matches.
   */
  boolean is(Env env);

  /**
   * The available environments.
   */
  enum Env {
    /** Preview environment. */
    PREVIEW,
    /** Generation environment. */
    GENERATION,
    /** Web-Edit environment. */
    WEBEDIT,
    /** Architect environment. */
    ARCHITECT,
    /** Content-Manager environment. */
    MANAGER,
    /** In executing a FirstSpirit-Button. */
    FS_BUTTON,
    /** In one of the drop-handler invocations. */
    DROP,
    /** In headless state. */
    HEADLESS,
    /** Context of FormHandler execution */
    FORM,
    /** Context of Report generation */
    REPORT
  }
}
