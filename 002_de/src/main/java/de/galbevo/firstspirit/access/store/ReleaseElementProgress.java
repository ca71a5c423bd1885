package de.galbevo.firstspirit.access.store;

import java.util.EnumMap;
import java.util.Set;

/**
 * Monitors the progress of releasing elements.
 */
public interface ReleaseElementProgress {

    /**
     * Returns information about elements that have been really released.
     *
     * @return set of {@link BasicInfo} about elements that have been really released
     */
    Set<BasicInfo> getReleasedElementInfos();

    /**
     * Returns information about elements that had problems during the release with their associated problems
     * (see {@link ReleaseProblem}).
     *
     * @return map with the {@link ReleaseProblem} as a key and a set of
     * {@link BasicInfo} about elements associated with the {@link ReleaseProblem}.
     */
    EnumMap<ReleaseProblem, Set<BasicInfo>> getProblematicElementsInfo();

}
