package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.gadgets.ValueState;

import java.io.Serializable;

/** To be implemented and published as an Aspect
 *  by Hosts containing ChildForms.
 *
 */
public interface ChildFormModifiable
{
    /**
     * Aspect token; ChildFormsNotificationHost looks this up on the Gadget and forwards
     * notifications to it.
     */
    public static final AspectType<ChildFormModifiable> TYPE = new AspectType<ChildFormModifiable>() {};

    boolean isModified(Serializable identifier);
    /**
     * Receives the modified flag reported for the ChildForm with this identifier.
     */
    void onModification(Serializable identifier, boolean modified);
    void onValidation(Serializable identifier, ValueState state);
}
