package de.galbevo.firstspirit.logging;

/**
 * List of all MDC keys relevant for FS.
 */
public enum MDCKey {
    /** used to mark all log entries of node ID generation with an individual ID */
    MDC_GENERATED_NODE_ID("g-node"),
    /** used to mark all log entries of section ID generation with an individual ID */
    MDC_GENERATED_SECTION_ID("g-sec"),
    /**
     * In conjunction with {@link #MDC_AUDIT_ORIGINATING_USER} this key is used to pin the details of the change
     * of single entities (Template, Schemadisposition,...)
     */
    MDC_GENERATED_ENTITY_ID("g-entity"),
    /** used to mark the name of the user who originated this log entry */
    MDC_AUDIT_ORIGINATING_USER("audit-originating-user"),
    /** used to denote the connection from those logged in audit entries the user originated from */
    MDC_AUDIT_CONNECTION("audit-connection"),
    /** used to mark the log entries in audit-logs, which come from a certain project. */
    MDC_AUDIT_PROJECT("audit-project"),
    /** used to mark log entries in audit-logs, which come from a certain module. */
    MDC_AUDIT_MODULE_NAME("audit-module-name"),
    /** used to mark log entries in audit-logs, which come from a certain App of the given Project, this Entry is found in */
    MDC_AUDIT_PROJECT_APP_NAME("audit-project-app-name"),
    /** used to mark log entries in audit-logs, which come from a certain description. */
    MDC_AUDIT_DESCRIPTION("audit-description"),
    /**
     * In conjunction with {@link #MDC_AUDIT_ORIGINATING_USER} this key is used to pin the details of the change
     * of single users
     */
    MDC_AUDIT_CHANGED_USER("audit-changed-user"),
    /**
     * used to mark log entries to mark feature files (like module updates).
     */
    MDC_AUDIT_FEATURE_FILE_NAME("feature-file-name"),

    /**
     * used to mark entries who's content regard changes in relation to added or removed users of usergroups
     */
    MDC_AUDIT_ADDED_REMOVED_USERS("audit-added-removed-users"),

    /**
     * used to mark entries who's content regard changes in relation to assigned or removed groups of usergroups
     */
    MDC_AUDIT_ADDED_REMOVED_GROUPS("audit-added-removed-groups");
    /**
     * This string, not the constant's name, is what appears as the key in "{key=value}" MDC
     * blocks.
     */
    private final String _key;

    MDCKey(final String key) {
        _key = key;
    }

    /**
     * The returned key must not contain ',' or '=', because LogInfo splits MDC blocks on those
     * characters.
     */
    public String getKey() {
        return _key;
    }
}
