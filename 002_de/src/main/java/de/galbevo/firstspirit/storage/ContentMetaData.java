package de.galbevo.firstspirit.storage;

import java.io.Serializable;

/**
 * To publish some meta data an {@link #getContentMetaInfo()}-implementation
 * is required (e.g. XML or JSON) as well as a custom {@link ContentMetaData} by implementing all requirements.
 *
 * @param <T> for example JSON or XML
 */
public abstract class ContentMetaData<T> implements Serializable {

    /**
     * Defines the source/data which is provided by implementations.
     */
    public enum Type {
        /**
         * The only source type so far; subclasses pass it to the constructor to say where their
         * meta data comes from.
         */
        STOREELEMENT_DATA
    }

    private final Type _type;

    private static final long serialVersionUID = 1L;

    /**
     * The type is fixed at construction and cannot change later.
     */
    protected ContentMetaData(final Type type) {
        _type = type;
    }

    public Type getType() {
        return _type;
    }

    public abstract T getContentMetaInfo();
}
