/*
 * Aspect for lock-based editing: reports modification and lock state, sets or removes the lock,
 * and stores changes when canStore allows.
 */
package de.galbevo.firstspirit.ui.views.controls.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

public interface Modifiable {
    public static final AspectType<Modifiable> TYPE = new AspectType<Modifiable>() {};

    boolean canModify();

    boolean isModified();

    boolean isLocked();

    void setLock(boolean restoreOnFailure);

    void removeLock();

    boolean canStore();

    void store();
}
