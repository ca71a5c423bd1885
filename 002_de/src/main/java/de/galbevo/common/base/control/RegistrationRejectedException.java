/*
 * Exception for a rejected registration; its four constructors pass message and cause straight to
 * ActionProcessingException.
 */
package de.galbevo.common.base.control;

public class RegistrationRejectedException extends ActionProcessingException {

    private static final long serialVersionUID = 2L;

    public RegistrationRejectedException() {

        super();
    }

    public RegistrationRejectedException(String message, Throwable cause) {

        super(message, cause);
    }

    public RegistrationRejectedException(String message) {

        super(message);
    }

    public RegistrationRejectedException(Throwable cause) {

        super(cause);
    }
}
