package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * This exception is thrown if an object from the store does not resemble the specified reference.
 *
 */
public class ReferenceMismatchException extends IllegalStateException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after serialization the element is null and only the message is left.
     */
    private final transient IDProvider _element;

    public ReferenceMismatchException(final String message, final IDProvider element)
    {
        super(message);
        _element = element;
    }

    public IDProvider getElement()
    {
        return _element;
    }

}
