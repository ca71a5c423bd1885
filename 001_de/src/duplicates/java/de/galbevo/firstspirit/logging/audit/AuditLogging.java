/*
 * Enum that keeps one shared audit logger per kind of audited change, plus static helpers that
 * read, write and clear audit values in the mapped diagnostic context and format audit entries. An
 * AuditLogger's log method calls logChanges once for each enabled child with logDiff false, then
 * once for itself with logDiff true, so diffs come only from the root logger. Values set in the
 * context before logging feed the message, and close resets them through clearMDCValues.
 */
package de.galbevo.firstspirit.logging.audit;

import de.galbevo.common.base.Logging;
import de.galbevo.common.base.MappedDiagnosticContext;
import de.galbevo.firstspirit.logging.MDCKey;
import de.galbevo.firstspirit.manager.ServerManager;

/**
 * The available audit loggers and helpers for the audit values stored in the mdc (see {@link MDCKey}).
 */
public enum AuditLogging {

	PROJECT_PROPERTIES(new ProjectDTOLogger()),
	SCHEDULE_ENTRY(new ScheduleEntryLogger()),
	SCHEDULE_TASK_TEMPLATE(new ScheduleTaskTemplateLogger()),
	MODULE(new ModuleLogger()),
	MODULE_CONFIGURATION(new ModuleConfigurationLogger()),
	PROJECT_APP(new ProjectAppLogger()),
	USER(new UserLogger()),
	CONNECTION(new ConnectionLogger()),
	PROJECT(new ProjectLogger()),
	FEATURE(new FeatureInstallLogger()),
	USERS(new ProjectUsersLogger()),
	GROUPS(new ProjectGroupsLogger()),
	;

	/**
	 * Default verb that logChanges uses when no audit description is set in the context.
	 */
	public static final String CHANGED = "changed";
	public static final String INSTALLED = "installed";
	public static final String UPDATED = "updated";
	public static final String UNINSTALLED = "uninstalled";
	public static final String CREATED = "created";
	public static final String DELETED = "deleted";

	private final AuditLogger<?> _logger;

	AuditLogging(final AuditLogger<?> logger) {
		_logger = logger;
	}

	/**
	 * Both the server property, false when absent, and the logger's own level check must hold;
	 * either one switched off disables audit output.
	 */
	public boolean isLoggingEnabled(final ServerManager serverManager) {
		return serverManager.getBooleanProperty("audit.logging.enabled", false)
				&& _logger.isEnabled();
	}

	/**
	 * The cast is unchecked, so the caller must ask for the type that this constant's logger
	 * actually handles.
	 */
	@SuppressWarnings("unchecked")
	public <T> AuditLogger<T> logger() {
		return (AuditLogger<T>) _logger;
	}

	static void setMDCValue(final MDCKey key, final String value) {
		// A null value removes the key rather than storing null, which lets clearMDCValues reset
		// entries through this method.
		if (value != null) {
			Logging.getMappedDiagnosticContext().putMDC(key.getKey(), value);
		} else {
			Logging.getMappedDiagnosticContext().removeMDC(key.getKey());
		}
	}

	static String getMDCValue(final MDCKey key) {
		return getMDCValue(key, false);
	}

	/**
	 * With clear true the value is read and then removed, making it a one-time read.
	 */
	static String getMDCValue(final MDCKey key, final boolean clear) {
		final MappedDiagnosticContext mdc = Logging.getMappedDiagnosticContext();
		final String value = mdc.getMDC(key.getKey());
		if (clear) {
			mdc.removeMDC(key.getKey());
		}
		return value;
	}

	/**
	 * The originating user and connection entries are not touched here and stay in the context.
	 */
	static void clearMDCValues() {
		setMDCValue(MDCKey.MDC_AUDIT_PROJECT, null);
		setMDCValue(MDCKey.MDC_AUDIT_MODULE_NAME, null);
		setMDCValue(MDCKey.MDC_AUDIT_PROJECT_APP_NAME, null);
		setMDCValue(MDCKey.MDC_AUDIT_DESCRIPTION, null);
		setMDCValue(MDCKey.MDC_AUDIT_CHANGED_USER, null);
		setMDCValue(MDCKey.MDC_AUDIT_FEATURE_FILE_NAME, null);
		setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_USERS, null);
		setMDCValue(MDCKey.MDC_AUDIT_ADDED_REMOVED_GROUPS, null);
	}

	static void logChanges(final AuditLogger<?> logger, final String description, final boolean logDiff, final Object... objects) {
		Object oldObject = null;
		Object newObject = null;
		// With two or more objects, the first two are taken as old and new and the rest are
		// ignored. A single object counts as the new one. With none, both stay null and only the
		// summary line is logged.
		if (objects.length > 1) {
			oldObject = objects[0];
			newObject = objects[1];
		} else if (objects.length > 0) {
			newObject = objects[0];
		}

		// For example, user u1, audit description created, description project and project p7 give
		// "u1 created project for p7".
		final StringBuilder builder = new StringBuilder();
		final String user = logger.getOriginatingUserInformation();
		builder.append(user == null ? "UNKNOWN USER" : user);

		final String shortDescription = logger.getAuditDescription();
		if (shortDescription != null) {
			builder.append(' ').append(shortDescription).append(' ');
		} else {
			builder.append(' ').append(CHANGED).append(' ');
		}

		builder.append(description);

		final String projectIds = logger.getProjectInformation();
		if (projectIds != null) {
			builder.append(" for ").append(projectIds);
		}

		final String connectionInfo = logger.getConnectionInformation();
		if (connectionInfo != null) {
			builder.append('\n').append(connectionInfo);
		}


		Logging.logInfo(builder.toString(), logger.getLoggerClass());

		// With an old object and debug or diff trace enabled, the minimal diff goes to debug and
		// the full diff to trace, but only if something changed. Without an old object, only the
		// full dump of the new object is traced.
		if (logDiff && newObject != null) {
			if (oldObject != null && (Logging.isDebugEnabled(logger.getLoggerClass()) || Logging.isTraceEnabled(logger.getDiffLoggerClass()))) {
				final DiffResult diffResult = DiffResult.getDiffResult(oldObject, newObject);

				if (diffResult.hasChanges()) {
					Logging.logDebug(diffResult.getMinimalDiff(), logger.getLoggerClass());
					Logging.logTrace(diffResult.getCompleteDiff(), logger.getDiffLoggerClass());
				}
			} else if (Logging.isTraceEnabled(logger.getDiffLoggerClass())) {
				Logging.logTrace(DiffResult.getCompleteDiff(newObject), logger.getDiffLoggerClass());
			}
		}

		builder.setLength(0);
	}
}
