package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Assimilates a value.
 */
public interface AssimilatingValueHolder {

    /**
     * The anonymous subclass is what gives this AspectType its distinct identity.
     */
    AspectType<AssimilatingValueHolder> TYPE = new AspectType<AssimilatingValueHolder>() {};

    /**
     * Stores the given value in the GUI.
     *
     * @param value the value to be assimilated.
     * @param componentWillBeInvisible whether the component is expected to become invisible.
     */
    void assimilateValue(Object value, boolean componentWillBeInvisible);
}
