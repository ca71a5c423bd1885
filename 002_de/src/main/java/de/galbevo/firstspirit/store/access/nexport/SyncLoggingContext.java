package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;

/**
 * Class to store the current Synchronization operation an additional information about
 * the current element processed. This is used for logging and debugging purposes.
 * All properties are stored as ThreadLocal
 */
public class SyncLoggingContext {

    /**
     * Each step of an import or export run; the flag tells which of the two runs it belongs to and
     * the message describes it for logs.
     */
    public enum Operation {
        IMPORT_INSTALL_NEW(true, "Import installing new elements"),
        IMPORT_UPDATE(true, "Import updating elements"),
        IMPORT_UPDATE_ROOT(true, "Import updating properties of root elements"),
        IMPORT_DELETE_OBSOLETE(true, "Import deleting obsolete elements"),
        IMPORT_ENTITIES_IMPORT(true, "Import installing entities"),
        IMPORT_POST_DELETE_OBSOLETE(true, "Import removing obsolete target project elements"),
        IMPORT_GLOBAL_FILES(true, "Import project properties"),
        IMPORT_META_FILES(true, "Import writing meta data files"),
        EXPORT_META_FILES(false, "Export writing meta data files"),
        EXPORT_PARSE_FILES(false, "Export parsing file system"),
        EXPORT_INIT_FILES(false, "Export initialising files"),
        EXPORT_WRITE_DIRECTORIES(false, "Export writing directories"),
        EXPORT_WRITE_FILES(false, "Export writing files"),
        EXPORT_WRITE_GLOBAL_FILES(false, "Export writing project property files"),
        EXPORT_DELETE_OBSOLETE_GLOBAL_FILES(false, "Export deleting obsolete project property files");

        private final boolean _isImport;
        private final String _message;

        private Operation(boolean isImport, String message) {
            _isImport = isImport;
            _message = message;
        }

        public boolean isImport() {
            return _isImport;
        }

        public boolean isExport() {
            return !_isImport;
        }

        public String getMessage() {
            return _message;
        }
    }

    /**
     * One context per thread, created on first access, so concurrent runs do not overwrite each
     * other's state.
     */
    private static final ThreadLocal<SyncLoggingContext> CONTEXT = new ThreadLocal<SyncLoggingContext>() {
        @Override
        protected SyncLoggingContext initialValue() {
            return new SyncLoggingContext();
        }
    };

    private Operation _currentOperation;
    private String _currentElementInfo;

    /**
     * Private so instances come only from get(), one per thread.
     */
    private SyncLoggingContext() {
    }

    /**
     * Return the current SyncLoggingContext
     *
     * @return the ThreadLocal SyncLoggingContext
     */
    public static SyncLoggingContext get() {
        // Never null; the first call on a thread creates an empty context with no operation.
        return CONTEXT.get();
    }

    public Operation getCurrentOperation() {
        return _currentOperation;
    }

    public String getCurrentElementInfo() {
        return _currentElementInfo;
    }

    /**
     * Sets the SyncLoggingContext
     *
     * @param operation   the operation
     * @param elementInfo the elementInfo
     */
    public void setCurrentOperation(final Operation operation, final String elementInfo) {
        // Operation and element are always set together so the element info never belongs to an
        // earlier step.
        _currentOperation = operation;
        _currentElementInfo = elementInfo;
    }

    /**
     * Sets the current operation information for an ImportElement
     *
     * @param operation     the operation taken
     * @param importElement the element
     */
    void setCurrentImportElement(final Operation operation,
                                 final ImportElement importElement) {
        _currentOperation = operation;
        // Uses the element's path string as info; a null element throws before anything is logged.
        _currentElementInfo = importElement.getPathString();
    }

    /**
     * Sets the current operation information for the given Global Export
     *
     * @param operation  the operation taken
     * @param constraint the collection of exports
     */
    void serCurrentGlobalExport(final Operation operation,
                                final ExportUtil.GlobalExport constraint) {
        _currentOperation = operation;
        // A null constraint resets the info rather than keeping the one from the previous step.
        if (constraint != null) {
            // The enum name is turned to camel case for display.
            _currentElementInfo = StringUtil.toCamelCase(constraint.name());
        } else {
            _currentElementInfo = null;
        }
    }

    /**
     * Sets the current operation information for an ExportTreeNode
     *
     * @param operation      the operation taken
     * @param exportTreeNode the node that was worked on
     */
    void setCurrentExportTreeNode(final Operation operation,
                                  final ExportTreeNode exportTreeNode) {
        _currentOperation = operation;
        // Records the directory path of the node; a null node throws after the operation has
        // already been replaced.
        _currentElementInfo = exportTreeNode.getDirectory().getPath();
    }

    /**
     * Clears the Current operation, so subsequent actions do not erroneously show the last operation.
     */
    public void clear() {
        // Should be called once a run ends, since the thread, for example a pooled one, keeps its
        // context.
        _currentOperation = null;
        _currentElementInfo = null;
    }
}
