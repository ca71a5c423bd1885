/*
 * Aspect that gives access to a gadget's child forms, either as a list or one at a time by
 * identifier, failing with NoSuchChildFormException when none matches.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;
import java.util.List;

public interface ChildFormContaining
{
    public static final AspectType<ChildFormContaining> TYPE = new AspectType<ChildFormContaining>() {};

    public List<ChildForm> getChildForms();
    public ChildForm getChildForm(Serializable identifier) throws NoSuchChildFormException;
}
