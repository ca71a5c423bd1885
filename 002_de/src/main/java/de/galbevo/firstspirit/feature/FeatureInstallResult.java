package de.galbevo.firstspirit.feature;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Interface for the result of a feature install process.
 */
public interface FeatureInstallResult extends Serializable {

    /**
     * Get a map which contains the moved elements from LostAndFound.
     *
     * @return Map with entries of type Store.Type and of type java.util.List&lt;BasicElementInfo&gt;.
     * @deprecated use {@link #getLostAndFoundElements()} instead
     */
    @Deprecated
    EnumMap<Store.Type, List<BasicElementInfo>> getLostAndFoundStoreNodes();

    /**
     * Get a map which contains the moved elements to recycle bin.
     *
     * @return Map with entries of type StoreType and of type java.util.List&lt;BasicElementInfo&gt;.
     * @deprecated use {@link #getDeletedElements()} instead
     */
    @Deprecated
    EnumMap<Store.Type, List<BasicElementInfo>> getDeletedStoreNodes();

    /**
     * Returns all elements that were created during this install process.
     *
     * @return a set of created element information.
     */
    Set<BasicElementInfo> getCreatedElements();

    /**
     * Returns all elements that were updated during this install process.
     *
     * @return a set of updated element information.
     */
    Set<BasicElementInfo> getUpdatedElements();

    /**
     * Returns all elements that were deleted during this install process.
     *
     * @return a set of deleted element information.
     */
    Set<BasicElementInfo> getDeletedElements();

    /**
     * Returns all elements that were moved to lost and found during this install process.
     *
     * @return a set of lost and found element information.
     */
    Set<BasicElementInfo> getLostAndFoundElements();

    /**
     * Returns all elements that were moved during this install process.
     *
     * @return a set of moved element information.
     */
    Set<BasicElementInfo> getMovedElements();
}
