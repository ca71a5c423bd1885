package de.galbevo.firstspirit.registry;

import java.io.IOException;

/**
 * Interface for listeners that receive {@link ValueMap}s of iterated values and can stop the iteration.
 * @see Registry#iterateValues(String, String, Key, Object, ValueListener, boolean, Transaction)
 * @see Registry#iterateValues(String, String, long, ValueListener, Transaction)
 * @see ValueMap
 */
public interface ValueListener {

    /**
     * Returns `true` to continue iteration,
     * false to finish.
     *
     * @return {@code true} to continue, {@code false} to finish.
     */
    public boolean nextValue(ValueMap<?> vm) throws IOException;

}
