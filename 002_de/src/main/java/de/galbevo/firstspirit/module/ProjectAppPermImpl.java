/*
 * Holds the group ids granted a project app and can remap them through a conversion dictionary;
 * the stored set is always a fresh concurrent copy.
 */
package de.galbevo.firstspirit.module;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.Dict;
import de.galbevo.firstspirit.module.configuration.ProjectAppPerm;
import de.galbevo.firstspirit.server.export.IdConversionHook;

import java.util.HashSet;
import java.util.Set;

/**
 * Default implementation of {@link ProjectAppPerm}.
 */
public class ProjectAppPermImpl implements ProjectAppPerm, IdConversionHook {

    private static final long serialVersionUID = 2L;

    private Set<Long> _groupIds;

    @Override
    public Set<Long> getGroups() {
        return _groupIds;
    }

    /**
     * Copies into a new ConcurrentHashSet, so later changes to the caller's set do not reach this
     * one; null becomes an empty set.
     */
    @Override
    public void setGroups(Set<Long> groups) {
        final ConcurrentHashSet<Long> copy = new ConcurrentHashSet<Long>();
        if (groups != null) {
            copy.addAll(groups);
        }
        _groupIds = copy;
    }

    /**
     * Ids found in the dictionary are replaced and the others are kept: {5, 7} with 5→12 becomes
     * {12, 7}. Ids that map to the same value collapse into one. Nothing happens while no groups
     * have been set.
     */
    @Override
    public void convertIds(Dict<Long, Long> conversionDict) {
        if (_groupIds != null) {
            final Set<Long> convertedIds = new HashSet<Long>();
            for (Long id : _groupIds) {
                convertedIds.add(conversionDict.isSet(id) ? conversionDict.get(id) : id);
            }
            setGroups(convertedIds);
        }
    }
}
