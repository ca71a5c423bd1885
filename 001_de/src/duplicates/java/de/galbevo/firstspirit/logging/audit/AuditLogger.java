package de.galbevo.firstspirit.logging.audit;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.logging.MDCKey;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * An audit logger used to log changes of a specific type.
 */
public abstract class AuditLogger<T> implements Serializable, Closeable {

	private static final long serialVersionUID = 1L;

	public AuditLogger() {
	}

	@SafeVarargs
	public final void log(final T... objects) {
		if (isEnabled()) {
			try {
				// The root prepares first, then each enabled child prepares itself before logging.
				prepare(objects);

				for (final AuditLogger<T> child : getChildLogger()) {
					if (child.isEnabled()) {
						child.prepare(objects);

						AuditLogging.logChanges(child, child.getShortDescription(), false, objects);
					}
				}

				AuditLogging.logChanges(this, getShortDescription(), true, objects);
			} catch (RuntimeException e) {
				Logging.logError("Error generating audit log output - " + e, e, getLoggerClass());
			}
		}
	}

	@Override
	public void close() {
		// Clears the audit values but not the originating user or connection, which stay in the
		// context after close.
		AuditLogging.clearMDCValues();
	}

	String getOriginatingUserInformation() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_ORIGINATING_USER);
	}

	public void setOriginatingUserInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ORIGINATING_USER, value);
	}

	String getConnectionInformation() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_CONNECTION);
	}

	public void setConnectionInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_CONNECTION, value);
	}

	String getProjectInformation() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_PROJECT);
	}

	public void setProjectInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_PROJECT, value);
	}

	public String getModuleInformation() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME);
	}

	public void setModuleInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME, value);
	}

	String getProjectAppInformation() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME);
	}

	public void setProjectAppInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME, value);
	}

	String getAuditDescription() {
		return AuditLogging.getMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION);
	}

	public void setAuditDescription(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION, value);
	}

	public void setChangedUserInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_CHANGED_USER, value);
	}

	public void setFeatureFileInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_FEATURE_FILE_NAME, value);
	}

	public void setAddedRemovedUsersInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS, value);
	}

	public void setAddedRemovedGroupsInformation(String value) {
		AuditLogging.setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS, value);
	}

	/**
	 * Returns true, if this logger is enabled.
	 *
	 * @return true, if this logger is enabled.
	 */
	protected boolean isEnabled() {
		// Enabled when info or debug is on for this class, or trace is on for the diff class; the
		// diff class may differ from getClass().
		return Logging.isInfoEnabled(getClass())
				|| Logging.isDebugEnabled(getClass())
				|| Logging.isTraceEnabled(getDiffLoggerClass());
	}

	/**
	 * called on root AuditLogger instances before child AuditLoggers are called and the actual audit log is written
	 */
	protected void prepare(final T[] objects) {
	}

	/**
	 * @return the short description added to the log message
	 */
	protected abstract String getShortDescription();

	/**
	 * @return the nested sub logger instances or an empty List.
	 */
	protected List<AuditLogger<T>> getChildLogger() {
		return Collections.emptyList();
	}

	/**
	 * @return logger class
	 */
	protected Class<?> getLoggerClass() {
		return getClass();
	}

	/**
	 * Subclasses may return a different class for the diff output.
	 *
	 * @return Class to be responsible for trace output
	 */
	protected Class<?> getDiffLoggerClass() {
		return getClass();
	}
}
