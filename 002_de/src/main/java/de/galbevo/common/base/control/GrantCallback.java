/*
 * Receives the outcome of a grant decision; Ignore discards all three outcomes and leaves only
 * onFailure open to override.
 */
package de.galbevo.common.base.control;

public interface GrantCallback {

    void onGrant();

    void onReject();

    void onFailure(Throwable cause);

    class Ignore implements GrantCallback {

        @Override
        public final void onGrant() {}

        @Override
        public final void onReject() {}

        @Override
        public void onFailure(Throwable cause) {}
    }
}
