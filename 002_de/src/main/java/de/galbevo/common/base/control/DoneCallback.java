package de.galbevo.common.base.control;

/**
 * Completion callback; exactly which method fires is up to the caller.
 */
public interface DoneCallback {

    void onDone();

    void onFailure(Throwable cause);


    /**
     * No-op base so subclasses override only the outcome they care about.
     */
    abstract class Adapter implements DoneCallback {

        @Override
        public void onDone() {}

        @Override
        public void onFailure(Throwable cause) {}
    }
}
