package de.galbevo.firstspirit.client.recorder;

import java.util.List;

/**
 * The Interface BackTraceProvider.
 */
public interface BackTraceProvider<T> {

    /**
     * Gets the data.
     *
     * @return the data
     */
    public List<T> getData();

}
