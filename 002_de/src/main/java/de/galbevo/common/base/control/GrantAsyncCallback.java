/*
 * Supplies a grant decision later by reporting grant, rejection or failure to the given
 * GrantCallback.
 */
package de.galbevo.common.base.control;

public interface GrantAsyncCallback {

    public void getGrant(GrantCallback callback);
}
