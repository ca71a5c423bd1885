package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.client.common.locale.AbstractWrappingLocalizableRuntimeException;

/**
 * Is thrown if an endless loop is detected in a GOM definition.
 */
public class EndlessEditorLoopException extends AbstractWrappingLocalizableRuntimeException {

    /**
     * Fixed serial version keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 6792842490095284711L;
    public static final String ENDLESS_EDITOR_LOOP_DESCRIPTOR = "fs-resource.fs.client.access.editor.EndlessEditorLoopException";
    /**
     * The ${name} placeholder is filled from the "name" parameter added in createCheckedException.
     */
    protected static final String ENDLESS_EDITOR_LOOP_MESSAGE = "Detected endless loop in GOM definition for '${name}'!";

    /**
     * Instantiates a new exception with a given top-level {@link de.galbevo.firstspirit.client.common.locale.AbstractWrappingLocalizableRuntimeException.CheckedException}.
     *
     * @param name name of the element whose GOM definition loops
     */
    public EndlessEditorLoopException( final String name ) {
        // The localizable checked exception is built first because the wrapping superclass needs
        // it at construction.
        super( createCheckedException( name ) );
    }

    /**
     * Creates a new checked exception with the given parameters.
     *
     * @param name name of the element whose GOM definition loops
     *
     * @return a new {@link AbstractWrappingLocalizableRuntimeException.CheckedException}.
     */
    private static AbstractWrappingLocalizableRuntimeException.CheckedException createCheckedException( final String name ) {
        final AbstractWrappingLocalizableRuntimeException.CheckedException checkedEx = new AbstractWrappingLocalizableRuntimeException.CheckedException( ENDLESS_EDITOR_LOOP_DESCRIPTOR,
                ENDLESS_EDITOR_LOOP_MESSAGE );
        // The parameter key must match the ${name} placeholder in the message template.
        checkedEx.addParameter( "name", name );
        return checkedEx;
    }

}
