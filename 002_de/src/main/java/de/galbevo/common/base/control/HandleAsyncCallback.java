/*
 * Produces a handling outcome later by reporting completion or failure to the given
 * HandleCallback.
 */
package de.galbevo.common.base.control;

public interface HandleAsyncCallback {

    public void getHandle(HandleCallback callback);
}
