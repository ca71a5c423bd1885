package de.galbevo.firstspirit.server.module;

import de.galbevo.common.UncheckedException;

/**
 * This exception indicates that the module is not licensed.
 */
public class LicenseModuleException extends UncheckedException {
    private static final String ERROR_CODE = "fs-resource.exception.LicenseModuleException";
    private static final long serialVersionUID = 0L;

    private String _moduleName;

    /**
     * Constructor for this exception.
     * @param moduleName The name of the module for which the exception occurred.
     */
    public LicenseModuleException(String moduleName) {
        // The module name is kept both in the message and in a field, so callers can read it
        // without parsing the message.
        super("module \"" + moduleName + "\" is not licensed!");
        this._moduleName = moduleName;
    }

    public LicenseModuleException(String moduleName, Throwable cause) {
        super("module \"" + moduleName + "\" is not licensed!", cause);
        this._moduleName = moduleName;
    }

    @Override
    public String getErrorCode() {
        // The same error code is returned for every instance, whatever the module name.
        return ERROR_CODE;
    }

    public String getModuleName() {
        return _moduleName;
    }

}
