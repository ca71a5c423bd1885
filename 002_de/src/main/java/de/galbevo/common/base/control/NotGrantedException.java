package de.galbevo.common.base.control;

/**
 * Raised when an action is not granted; may carry the rejected type.
 */
public class NotGrantedException extends ActionProcessingException {

    private static final long serialVersionUID = 1L;
    private ActionEventType _type;

    public NotGrantedException() {}

    public NotGrantedException(ActionEventType type) {

        // Throws NullPointerException for a null type; use the no-argument constructor instead.
        super(type.toString());
        _type = type;
    }

    /**
     * @return the event type that was not granted, or null if none was given.
     */
    public ActionEventType getType() {

        return _type;
    }
}
