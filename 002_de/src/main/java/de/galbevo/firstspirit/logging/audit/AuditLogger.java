package de.galbevo.firstspirit.logging.audit;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.logging.MDCKey;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Logger used to log audit trails to specific types
 * <p>Use the {@link AuditLogging} enumerator to get the desired AuditLogger<p/>
 *
 * @param <T> type that is handled by this AuditLogger
 */
public abstract class AuditLogger<T> implements Serializable, Closeable {

  private static final long serialVersionUID = 1L;

  /**
   * Utility method to log changes to the specified objects.<p>
   * If there is only zero (not recommended) or one argument an audit trail is logged.<p>
   * If there are two or more arguments exactly one audit trail will be logged with a diff between the first an second
   * argument. All additional arguments will be ignored for the diff.
   *
   * @param objects the objects that are subject to the audit entry
   */
  @SafeVarargs
  public final void log(final T... objects) {

    // Does nothing unless both the feature toggle and this logger's own level check pass, so
    // objects are never prepared or diffed when no output would appear.
    if (TsFeatures.TS_199325.isEnabled() && this.isEnabled()) {
      try {
        this.prepare(objects);
        // Children run before the parent and never get a diff, so the parent's line is written
        // last and is the only one with debug or trace diff output.
        for (final AuditLogger<T> child : this.getChildLogger()) {
          if (child.isEnabled()) {
            // Each child is prepared separately, because a child only takes part when its own
            // isEnabled check passes.
            child.prepare(objects);
            AuditLogging.logChanges(child, child.getShortDescription(), false, (Object[]) objects);
          }
        }
        AuditLogging.logChanges(this, this.getShortDescription(), true, (Object[]) objects);
      }
      catch (final RuntimeException e) {
        // Runtime failures while building the audit output are logged and swallowed, so auditing
        // never aborts the change being audited.
        Logging.logError("Error generating audit log output - " + e, e, this.getLoggerClass());
      }
    }
  }

  @Override
  public void close() {
    // Clears the shared audit MDC keys for the current thread. The originating user and connection
    // keys are not in that list and remain set.
    AuditLogging.clearMDCValues();
  }

  /**
   * Optional preparation for logging
   *
   * @param objects The objects that where manipulated.
   */
  protected void prepare(final T[] objects) {
    // nothing to do for base logger
  }

  /**
   * is this AuditLogger enabled?
   *
   * @return result of the check.
   */
  protected boolean isEnabled() {
    // Trace is checked on the diff logger class, which subclasses may set to a separate class.
    // That lets the complete dump alone switch a logger on.
    return Logging.isInfoEnabled(getClass()) || Logging.isDebugEnabled(getClass()) || Logging.isTraceEnabled(getDiffLoggerClass());
  }

  /**
   * returns a short descriptive text for the specified audit type (this logger handles).
   *
   * @return short description of this AuditLogger
   */
  protected abstract String getShortDescription();

  /**
   * gets a List of child AuditLogger that are enabled at the same time.
   *
   * @return List of AuditLogger(s).
   */
  protected List<AuditLogger<T>> getChildLogger() {
    // An empty list means no child loggers run. ProjectDTOLogger overrides this to add the users
    // and groups loggers.
    return Collections.emptyList();
  }

  /**
   * gets the name of the originating user (login name)
   *
   * @return login name or null if information is not available.
   */
  String getOriginatingUserInformation() {

    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ORIGINATING_USER);
  }

  /**
   * Method to set the name of the originating user (login name) as an multi threading safe context.
   *
   * @param userInfo the user name info
   */
  public void setOriginatingUserInformation(final String userInfo) {
    // Values live in the mapped diagnostic context of the calling thread. Passing null removes the
    // key rather than storing null.
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ORIGINATING_USER, userInfo);
  }

  /**
   * Gets the name of the connection from which the action occurred
   *
   * @return the connection name or null if information is not available
   */
  String getConnectionInformation() {

    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_CONNECTION);
  }

  /**
   * Method to set the name of the connection from which the action occured as an multi threading safe context
   *
   * @param connectionInfo the connection name
   */
  public void setConnectionInformation(final String connectionInfo) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_CONNECTION, connectionInfo);
  }

  /**
   * gets the name of the project
   *
   * @return the project name
   */
  String getProjectInformation() {
    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_PROJECT);
  }

  /**
   * Utility method to set the name of the project as an multi threading safe information
   *
   * @param projectDTO the project information
   */
  public void setProjectInformation(final String projectDTO) {

    // ProjectDTOLogger.prepare overwrites this value with the formatted name and id of the last
    // logged object.
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_PROJECT, projectDTO);
  }

  /**
   * gets the name and the version of the module
   *
   * @return the module name and version
   */
  public String getModuleInformation() {

    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME);
  }

  /**
   * Utility method to set the name and version of the module installed as an multi threading safe information
   *
   * @param moduleInfo the installed module infos
   */
  public void setModuleInformation(final String moduleInfo) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME, moduleInfo);
  }

  /**
   * gets the module and project app name
   *
   * @return the combined name of module and project app name
   */
  String getProjectAppInformation() {
    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME);
  }

  /**
   * Utility method to the module and project app name installed as an multi threading safe information
   *
   * @param projectAppInfos the installed projectapp infos
   */
  public void setProjectAppInformation(final String projectAppInfos) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME, projectAppInfos);
  }

  /**
   * get an optional user provided description of the changes
   *
   * @return the user provided description or null if unavailable
   */
  String getAuditDescription() {
    return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION);
  }

  /**
   * set an optional user provided description of the changes
   *
   * @param description the user provided description to set.
   */
  public void setAuditDescription(final String description) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION, description);
  }

  /**
   * set the login name of the user that has been changed
   *
   * @param userName the login name of the user.
   */
  public void setChangedUserInformation(final String userName) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_CHANGED_USER, userName);
  }

  /**
   * set the filename of the feature file that was installed.
   *
   * @param fileName the filename to store.
   */
  public void setFeatureFileInformation(final String fileName) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_FEATURE_FILE_NAME, fileName);
  }

  /**
   * set user information to be written to the audit log
   *
   * @param userInfoString the information about added and removed users.
   */
  public void setAddedRemovedUsersInformation(final String userInfoString) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS, userInfoString);
  }

  /**
   * set group information to be written to the audit log
   *
   * @param groupInfoString the information about added and removed groups.
   */
  public void setAddedRemovedGroupsInformation(final String groupInfoString) {
    AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS, groupInfoString);
  }

  /**
   * get the Class used for logging.
   *
   * @return the Class for logging.
   */
  protected Class<?> getLoggerClass() {
    return this.getClass();
  }

  /**
   * get the Class used for diff logging.
   *
   * @return th Class for diff logging.
   */
  protected Class<?> getDiffLoggerClass() {
    return this.getClass();
  }
}
