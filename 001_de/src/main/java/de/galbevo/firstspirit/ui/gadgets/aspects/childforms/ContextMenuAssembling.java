/*
 * Aspect that lets a gadget add entries to a popup menu for the child forms addressed by the given
 * set of identifiers.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuContainer;

import java.io.Serializable;
import java.util.Set;

public interface ContextMenuAssembling
{
    public static final AspectType<ContextMenuAssembling> TYPE = new AspectType<ContextMenuAssembling>() {};

    void assemble(PopupMenuContainer menu, Set<Serializable> identifiers);
}
