/*
 * Receives whether handling finished or failed; Ignore is a final implementation that discards
 * both.
 */
package de.galbevo.common.base.control;

public interface HandleCallback {

    void onHandled();

    void onFailure(Throwable cause);

    public final class Ignore implements HandleCallback {

        public void onHandled() {}

        public void onFailure(Throwable cause) {}
    }
}
