package de.galbevo.firstspirit.logging.audit;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.MappedDiagnosticContext;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.manager.ServerManager;

/**
 * <p>
 * Enum used to provide a central access point for all technical audit logging needs.
 * </p>
 * <p>
 * This enum also provides some general helper functions to clear MDC values,
 * and of course the general log formatting for this type of audit logging
 * </p>
 */
public enum AuditLogging {

  /**
   * audit logger for project properties
   */
  PROJECT_PROPERTIES(new ProjectDTOLogger()),

  /**
   * audit logger for schedule entries
   */
  SCHEDULE_ENTRY(new ScheduleEntryLogger()),

  /**
   * audit logger for schedule templates
   */
  SCHEDULE_TASK_TEMPLATE(new ScheduleTaskTemplateLogger()),

  /**
   * audit logger for modules
   */
  MODULE(new ModuleLogger()),

  /**
   * audit logger for module configurations
   */
  MODULE_CONFIGURATION(new ModuleConfigurationLogger()),

  /**
   * audit logger for project apps
   */
  PROJECT_APP(new ProjectAppLogger()),

  /**
   * audit logger for user properties
   */
  USER(new UserLogger()),

  /**
   * audit logger for a connection
   */
  CONNECTION(new ConnectionLogger()),

  /**
   * audit logger for the project
   */
  PROJECT(new ProjectLogger()),

  /**
   * audit logger for a feature file
   */
  FEATURE(new FeatureInstallLogger()),

  /**
   * audit logger for users assigned to a project
   */
  USERS(new ProjectUsersLogger()),

  /**
   * audit logger for groups assigned to a project
   */
  GROUPS(new ProjectGroupsLogger());

  /**
   * constant for "changed" messages on audit log output
   */
  public static final String CHANGED = "changed";

  /**
   * constant for "installed" messages on audit log output
   */
  public static final String INSTALLED = "installed";

  /**
   * constant for "updated" messages on audit log output
   */
  public static final String UPDATED = "updated";

  /**
   * constant for "uninstalled" messages on audit log output
   */
  public static final String UNINSTALLED = "uninstalled";

  /**
   * constant for "created" messages on audit log output
   */
  public static final String CREATED = "created";

  /**
   * constant for "deleted" messages on audit log output
   */
  public static final String DELETED = "deleted";

  private final AuditLogger<?> _logger;

  AuditLogging(final AuditLogger<?> logger) {
    this._logger = logger;
  }

  /**
   * Check if this AuditLogging is ready to be used.
   *
   * @param serverManager reference to the running server.
   * @return true if AuditLogging is enabled
   */
  public boolean isLoggingEnabled(final ServerManager serverManager) {
    // All three checks must pass: the feature toggle, the server property (false when unset), and
    // the logger's own level check.
    return TsFeatures.TS_199325.isEnabled() && serverManager.getBooleanProperty("audit.logging.enabled", false) && this._logger.isEnabled();
  }

  /**
   * Gets the AuditLogger of this constant.
   *
   * @param <T> the audi logger type
   * @return the AuditLogger of this constant
   */
  @SuppressWarnings("unchecked")
  public <T> AuditLogger<T> logger() {
    // This cast is not checked. The caller must ask for the type argument that matches the logger
    // held by this constant.
    return (AuditLogger<T>) _logger;
  }

  /**
   * set a MDC value, check for null value.
   *
   * @param key   the key constant
   * @param value the value to store
   */
  static void setMDCValue(final MDCKey key, final String value) {

    // Null removes the key. Otherwise a stale value from earlier work on the same thread would
    // stay in later audit lines.
    if (value != null) {
      Logging.getMappedDiagnosticContext().putMDC(key.getKey(), value);
    } else {
      Logging.getMappedDiagnosticContext().removeMDC(key.getKey());
    }
  }

  /**
   * get a MDC value, check if not null.
   *
   * @param key the key constant
   * @return value stored or null
   */
  static String getMDCValue(final MDCKey key) {

    return getMDCValue(key, false);
  }

  /**
   * get a MDC value, check if not null.
   *
   * this method also supports removing the MDC context.
   *
   * @param key the key constant
   * @param clear true if value should be removed after getting it
   * @return value stored or null
   */
  static String getMDCValue(final MDCKey key, final boolean clear) {

    final MappedDiagnosticContext mdc = Logging.getMappedDiagnosticContext();

    // The value is read before any removal, so a clearing read still returns what was stored.
    final String ret = mdc.getMDC(key.getKey());
    if (clear) {
      mdc.removeMDC(key.getKey());
    }
    return ret;
  }

  /**
   * clear all MDC values used by audit logging.
   */
  static void clearMDCValues() {

    // Only these eight keys are cleared. The originating user and connection keys are left in
    // place.
    setMDCValue(MDCKey.MDC_AUDIT_PROJECT, null);
    setMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME, null);
    setMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME, null);
    setMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION, null);
    setMDCValue(MDCKey.MDC_AUDIT_CHANGED_USER, null);
    setMDCValue(MDCKey.MDC_AUDIT_FEATURE_FILE_NAME, null);
    setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS, null);
    setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS, null);
  }

  /**
   * do log an audit line with optional log Diff if appropriate
   *
   * @param logger          The AuditLogger to use;
   * @param description     the description after action
   * @param logDiff         true if changes should be reported as debug log
   * @param objects         Array of objects that where changed.
   */
  static void logChanges(final AuditLogger<?> logger, final String description, final boolean logDiff, final Object... objects) {

    Object oldObject = null;
    Object newObject = null;
    // With two or more arguments the first is the old state and the second the new one, and any
    // further arguments are ignored. A single argument counts as the new state with no old one.
    if (objects.length > 1) {
      oldObject = objects[0];
      newObject = objects[1];
    } else if (objects.length > 0) {
      newObject = objects[0];
    }

    final StringBuilder builder = new StringBuilder();

    // add user info to the message.
    final String userInfo = logger.getOriginatingUserInformation();
    // Example line: "UNKNOWN USER changed project properties for { project : demo ; id : 7 }",
    // followed on a new line by the connection if one is set.
    builder.append(userInfo == null ? "UNKNOWN USER" : userInfo);

    // use diff message if provided, else use default message.
    final String diffDescriptionMessage = logger.getAuditDescription();
    // A stored audit description replaces the verb "changed", for example with INSTALLED or
    // DELETED.
    if (diffDescriptionMessage != null) {
      builder.append(' ').append(diffDescriptionMessage).append(' ');
    }
    else {
      builder.append(' ').append(CHANGED).append(' ');
    }

    // add description to the log
    builder.append(description);

    // append project info if available
    final String projectInfo = logger.getProjectInformation();
    if (projectInfo != null) {
      builder.append(" for ").append(projectInfo);
    }

    // append connection info if available
    final String connection = logger.getConnectionInformation();
    if (connection != null) {
      builder.append('\n').append(connection);
    }
    Logging.logInfo(builder.toString(), logger.getLoggerClass());

    if (logDiff && newObject != null) {
      // Computing a diff can be costly, so it runs only when debug or diff trace output would
      // actually be written.
      if (oldObject != null && (Logging.isDebugEnabled(logger.getLoggerClass()) || Logging.isTraceEnabled(logger.getDiffLoggerClass()))) {
        final DiffResult diffResult = DiffResult.getDiffResult(oldObject, newObject);
        // A diff with no changes writes nothing at all, not even the headers.
        if (diffResult.hasChanges()) {
          // modifications have been done
          Logging.logDebug(diffResult.getMinimalDiff(), logger.getLoggerClass());
          Logging.logTrace(diffResult.getCompleteDiff(), logger.getDiffLoggerClass());
        }
      }
      else if (Logging.isTraceEnabled(logger.getDiffLoggerClass())) {
        // just store a complete dump
        Logging.logTrace(DiffResult.getCompleteDiff(newObject), logger.getDiffLoggerClass());
      }
    }

    builder.setLength(0);
  }
}
