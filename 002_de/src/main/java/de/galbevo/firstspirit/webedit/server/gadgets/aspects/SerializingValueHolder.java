package de.galbevo.firstspirit.webedit.server.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;

/**
 * A SerializingValueHolder is an aspect that connects the server-side gadget and the client-side gadget implementation.
 * The implementation has to provide an additional serialized representation of the value type (<tt>T</tt>) which may be transported to the client,
 * e.g. {@link String} or an array type.
 *
 * @param <T> the value type
 * @param <S> a {@link String} or array representation of T
 */
public interface SerializingValueHolder<T, S extends Serializable> {
    /**
     * Aspect key used to look up this aspect on an Aspectable gadget. It is declared with the raw
     * SerializingValueHolder type, so the lookup does not fix T or S. The anonymous subclass gives
     * it its own identity as a key.
     */
    AspectType<SerializingValueHolder> TYPE = new AspectType<SerializingValueHolder>() {
    };

    /**
     * Returns the value being held.
     *
     * @return the value. May be <code>null</code>
     */
    T getValue();

    /**
     * Changes the value being held.
     *
     * @param value the new value. May be <code>null</code>
     */
    void setValue(T value);

    /**
     * Returns an indication of whether the value being held is considered as "empty".
     * The definition of "empty" is considered by the implementor. It may include <code>null</code> values.
     *
     * @return <code>true</code> if the value is considered "empty"; <code>false</code> otherwise.
     */
    boolean isEmpty();

    /**
     * Returns the serialized representation of the value being held in {@link #getValue()}.
     *
     * @return the value as a {@link String} or array type.
     *
     * @see #setSerializedValue(java.io.Serializable)
     */
    S getSerializedValue();

    /**
     * sets the stored value using the <em>S</em>erialized form
     *
     * @param value the value in the serialized equivalent of its object form
     *
     * @see #getSerializedValue()
     */
    void setSerializedValue(S value);
}
