/*
 * Aspect for deletion, looked up by TYPE: canDelete gates the delete call.
 */
package de.galbevo.firstspirit.ui.views.controls.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

public interface Deletable {
    public static final AspectType<Deletable> TYPE = new AspectType<Deletable>() {};

    boolean canDelete();

    void delete();
}
