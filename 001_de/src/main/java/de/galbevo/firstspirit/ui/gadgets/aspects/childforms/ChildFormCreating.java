package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

/** An interface to be implemented by UI elements that <strong>create
 * new ChildForm instances</strong>.
 */
public interface ChildFormCreating {

    /** Token for aspect detection. */
    public static final AspectType<ChildFormCreating> TYPE = new AspectType<ChildFormCreating>() {};
}
