package de.galbevo.common.base.control;

import java.io.Serializable;

/**
 * This type resembles the value which cannot exist; it cannot be instantiated.
 */
public final class Nothing implements Serializable {

    private static final long serialVersionUID = 1L;

    private Nothing() {

        // Even reflective instantiation fails, so a Nothing value is always null.
        throw new UnsupportedOperationException("Cannot instanciate nothing!");
    }
}
