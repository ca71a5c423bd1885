package de.galbevo.common;

import java.io.Serializable;

/**
 * Singleton placeholder that stands in where a real null cannot be stored or sent.
 */
public class Null implements Serializable, Cloneable<Null> {

    /**
     * Global statically defined serial version unique id.
     */
    private static final long serialVersionUID = 0L;

    /**
     * The instance of the class.
     */
    public static final Null INSTANCE = new Null();

    /**
     * Private constructor.
     */
    private Null() {
        // empty
    }

    @Override
    public String toString() {
        return "<null>";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @findbugs.SuppressWarnings("CN_IDIOM_NO_SUPER_CALL")
    public Null clone() {
        // Returns itself so that a clone never creates a second instance.
        return this;
    }

    /**
     * Resolves the read instance to the singleton.
     *
     * @return the singleton instance
     */
    private Object readResolve() {
        // Keeps deserialized copies identical to INSTANCE so that reference comparisons still
        // hold.
        return INSTANCE;
    }


}
