package de.galbevo.firstspirit.access;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.workflow.model.Transition;

import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This SecurityException will be thrown, if a permission
 * for an {@link de.galbevo.firstspirit.workflow.model.Transition} failed.
 *
 */
public class TaskSecurityException extends SecurityException implements LocalizableError {

    /**
     * Fixed serial version. Keep it unchanged while the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String _transition;
    private final String _errorCode;

    /**
     * Creates a new instance of TaskSecurityException.
     *
     * @param transition the transition, that raised the exception
     */
    public TaskSecurityException(Transition transition) {
        // Keeps only the transition's string form, so the exception does not hold a reference to
        // the model object. A null transition throws NullPointerException here.
        _transition = transition.toString();
        _errorCode = "fs-resource.exception.TaskSecurityException";
    }

    /**
     * Creates a new instance of TaskSecurityException.
     *
     * @param errorCode the error code
     */
    public TaskSecurityException(String errorCode) {
        // No transition is known in this case, so getTransitionName() returns null.
        _transition = null;
        _errorCode = errorCode;
    }

    /**
     * Returns the transition that raised the exception.
     * This value may be null, if there is no available
     * transition.
     */
    public String getTransitionName() {
        return _transition;
    }

    @Override
    public String getErrorCode() {
        return _errorCode;
    }

    @Override
    public String getLocalizedMessage(ResourceBundle extResBundle) {
        // Falls back in three steps: the bundle text, then the standard message, then toString().
        // A missing key throws MissingResourceException; containsKey is avoided because some
        // bundles cannot list their keys.
        String localizedMessage;
        try {
            localizedMessage = extResBundle.getString(getErrorCode());
        } catch (MissingResourceException e) {
            localizedMessage = null;
        }
        if (localizedMessage == null) {
            localizedMessage = getLocalizedMessage();
        }
        return localizedMessage != null ? localizedMessage : this.toString();
    }

    @Override
    public Map<String, Object> getContext() {
        return UncheckedException.constructContext(this);
    }

    @Override
    public boolean isInfoOnly() {
        // Marks this as an informational error rather than a failure.
        return true;
    }
}
