/*
 * Unchecked exception for a child form lookup that found no match. It keeps the requested
 * identifier for handlers, and the one-argument constructor builds a message that embeds it.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import java.io.Serializable;

public class NoSuchChildFormException extends RuntimeException
{
    private static final long serialVersionUID = 0L;
    private final Serializable _identifier;

    public NoSuchChildFormException(Serializable identifier)
    {
        this("Requested ChildForm identified by '" + identifier + "' not found.", identifier);
    }

    public NoSuchChildFormException(String message, Serializable identifier)
    {
        super(message);
        _identifier = identifier;
    }

    public Serializable getIdentifier()
    {
        return _identifier;
    }
}
