package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.List;

/**
 * Provides information about currently locked elements in a connected FirstSpirit-server-instance.
 */
public interface LockAgent {

    /**
     * The specialist type for obtaining elements which are locked by third parties.
     */
    SpecialistType<LockAgent> TYPE = new SpecialistType<LockAgent>() {};

    /**
     * Returns a list of all locked resources.
     *
     * @return the complete list of locked resources
     */
    List<IDProvider> getLockedElements();
}
