package de.galbevo.firstspirit.ui.gadgets.aspects.focus;

import de.galbevo.firstspirit.aspects.AspectType;

import java.awt.Component;

/** A token interface that allows Views to display
 *  corresponding UI elements in a focused look
 *  or de-focused look once they are acquired by a focus
 *  manager.
 *  <p>
 *  ChildFormsView subclasses are <strong>urged</strong>
 *  to implement this Aspect, in order to allow focus
 *  managers to correctly decorate them on view transitions.
 */
public interface SwingFocusMediating
{
    /**
     * Aspect token that focus managers use to find views to decorate.
     */
    public static final AspectType<SwingFocusMediating> TYPE = new AspectType<SwingFocusMediating>() {};

    /**
     * Called with focus true when the component gains focus and false when it loses it.
     */
    public void onFocus(Component gadgetComponent, boolean focus);
}
