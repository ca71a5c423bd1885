/*
 * Aspect for querying and changing the lock state of a child form addressed by its identifier. A
 * failed change is reported as a checked ChildLockException that wraps the underlying cause.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.childforms;

import de.galbevo.firstspirit.aspects.AspectType;

import java.io.Serializable;

public interface ChildFormLocking
{
    public static final AspectType<ChildFormLocking> TYPE = new AspectType<ChildFormLocking>() {};

    boolean isLocked(Serializable identifier);
    void setLock(Serializable identifier, boolean lock) throws ChildLockException;

    public static class ChildLockException extends Exception
    {
        private static final long serialVersionUID = -7492134505828572547L;

        public ChildLockException(Throwable reason)
        {
            super(reason);
        }
    }
}
