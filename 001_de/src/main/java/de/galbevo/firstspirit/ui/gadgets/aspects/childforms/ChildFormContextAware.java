package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

/** Intended to be implemented by views containing Store content
 *  such as form data.
 */
public interface ChildFormContextAware
{
    /**
     * Aspect token for views that hold Store content.
     */
    public static final AspectType<ChildFormContextAware> TYPE = new AspectType<ChildFormContextAware>() {};

    public ChildFormContext getChildFormContext();
    /**
     * Writes pending view edits back to the Store content.
     */
    public void storeChanges();
}
