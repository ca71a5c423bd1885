package de.galbevo.firstspirit.client.control;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.forms.InappropriateValueException;

/**
 * Aspect of a control holding a value.
 *
 */
public interface ControlSupporting
{

    /**
     * This aspect type is the key used to look up this aspect on a control.
     */
    public static final AspectType<ControlSupporting> TYPE = new AspectType<ControlSupporting>(){};

    /**
     * @return the value class of the values this control takes and gives.
     */
    Class<?> getValueType();

    /**
     * is this {@link ControlSupporting} set?
     */
    boolean isSet();

    /**
     * is this control empty?
     */
    boolean isEmpty();

    /**
     * return the value held by this {@link ControlSupporting}.
     *
     * For unset controls it may give {@code null}.
     */
    Object getValue();

    /**
     * Try to take in the given value in this control.
     *
     * @param value
     * @throws InappropriateValueException to inform the caller, that the value is inappropriate and has vetoed being assimilated.
     */
    void assimilateValue(final Object value) throws InappropriateValueException, UnsupportedOperationException;

    /**
     * Set this {@link ControlSupporting} to a default value.
     */
    void setToDefault() throws UnsupportedOperationException;
}
