package de.galbevo.firstspirit.module;

import de.galbevo.common.HideJavaDoc;

/**
 * Should be thrown if the component cannot be found.
 */
public class NoSuchComponentException extends RuntimeException {

    /**
     * Part of the serialized form; keep it unchanged unless the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private final String _name;

    /**
     * Creates the exception for the component with the given name.
     *
     * @param name The name of the component that could not be found.
     */
    @HideJavaDoc
    public NoSuchComponentException(final String name) {
        // The message embeds the name; a null name is shown as "null".
        super("There is no component registered as '" + name + "'!");
        _name = name;
    }

    /**
     * Returns the name of the component that could not be found.
     *
     * @return The name of the component.
     */
    public String getName() {
        return _name;
    }

}
