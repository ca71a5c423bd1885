package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

/** An Aspect whose implementations can deliver a new Instance of ChildFormsView.
 */
public interface ChildFormsViewAware
{
    /**
     * Aspect token for factories of ChildFormsView instances.
     */
    public static final AspectType<ChildFormsViewAware> TYPE = new AspectType<ChildFormsViewAware>() {};

    /**
     * Returns a new view for each call, bound to the given context.
     */
    ChildFormsView create(ChildFormContext context);
}
