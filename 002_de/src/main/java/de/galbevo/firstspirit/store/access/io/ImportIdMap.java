/*
 * Records, during an import, how identifiers from the imported data map to identifiers in the
 * target project, in three tables: element ids, project ids, and UIDs keyed by type. An old id is
 * first registered with a shared placeholder and gets a real new id only when first asked for,
 * from the IdManager or the project service. The new id is then stored, so later lookups return
 * the same value. The dump methods copy the tables into caller-supplied maps.
 */
package de.galbevo.firstspirit.store.access.io;

import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.manager.IdManager;
import de.galbevo.firstspirit.store.access.IdentifierKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImportIdMap {
    /**
     * Placeholder meaning "registered but no new id yet"; the checks below compare against this
     * single instance, and Object equality is identity.
     */
    private static final Object NOT_YET_SET = new Object();
    private final Map<Long, Object> _ids;
    private final Map<IdentifierKey, Long> _uids;
    private final Map<Long, Object> _projectIds;
    private final Project _project;
    final PublicAccess _access;

    public ImportIdMap(Project project) {
        _project = project;
        _access = (PublicAccess) _project.getUserService();
        _ids = new HashMap<>();
        _uids = new HashMap<>();
        _projectIds = new HashMap<>();
    }

    public void addOldId(final Long id) {
        // Overwrites any existing entry, so calling this after addId resets that id to the
        // placeholder.
        _ids.put(id, NOT_YET_SET);
    }

    public void addId(final Long oldId, final Long newId) {
        if (oldId == null || newId == null) {
            throw new NullPointerException("param null");
        }
        _ids.put(oldId, newId);
    }

    public void addUid(final IDProvider.UidType type, final String uid, final Long id) {
        if (type == null || uid == null || id == null) {
            throw new NullPointerException("param null");
        }
        // UID lookups need both type and uid, since the key combines them.
        _uids.put(new IdentifierKey(uid, type), id);
    }

    public Long getId(final IDProvider.UidType type, final String uid) {
        return _uids.get(new IdentifierKey(uid, type));
    }

    public void addOldProjectId(final long id) {
        _projectIds.put(id, NOT_YET_SET);
    }

    public void addProjectId(final Long oldId, final Long newId) {
        if (oldId == null || newId == null) {
            throw new NullPointerException("param null");
        }
        _projectIds.put(oldId, newId);
    }

    /**
     * Throws IllegalArgumentException for an id that was never registered through addOldId or
     * addId, rather than returning null.
     */
    public Long getNewId(final Long oldId) throws IOException {
        final Object value = _ids.get(oldId);
        if (value == null) {
            throw new IllegalArgumentException("Id " + oldId + " not found in map!");
        }

        // Allocates lazily and stores the result, so a second call for the same old id returns the
        // same new id instead of drawing another.
        if (value == NOT_YET_SET) {
            final IdManager idManager = (IdManager) _access.getManagerProvider().getManager("IdManager");
            final long nextID = idManager.getNextId();
            _ids.put(oldId, nextID);
            return nextID;
        }

        return (Long) value;
    }

    /**
     * Same lazy scheme as getNewId, but new ids come from the project service's getNextProjectID
     * for this project.
     */
    public Long getNewProjectId(final Long oldId) throws IOException {
        final Object value = _projectIds.get(oldId);
        if (value == null) {
            throw new IllegalArgumentException("Id " + oldId + " not found in map!");
        }

        if (value == NOT_YET_SET) {
            final Long nextID = _access.getNextProjectID(_project);
            _projectIds.put(oldId, nextID);
            return nextID;
        }

        return (Long) value;
    }

    public boolean containsOldId(final Long oldId) {
        return _ids.containsKey(oldId);
    }

    /**
     * False both for unknown ids and for ids still holding the placeholder.
     */
    public boolean isIdMapped(final Long oldId) {
        final Object value = _ids.get(oldId);
        return value != null && !value.equals(NOT_YET_SET);
    }

    /**
     * Returns a fresh set of old ids that already have a new id; changing it does not affect this
     * map.
     */
    public Set<Long> getMappedIds() {
        final Set<Long> ids = new HashSet<>();
        for (final Map.Entry<Long, Object> entry : _ids.entrySet()) {
            if (!entry.getValue().equals(NOT_YET_SET)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    public boolean containsOldProjectId(final Long oldId) {
        return _projectIds.containsKey(oldId);
    }

    public boolean isProjectIdMapped(final Long oldProjectId) {
        final Object value = _projectIds.get(oldProjectId);
        return value != null && !value.equals(NOT_YET_SET);
    }

    public Set<Long> getMappedProjectIds() {
        final Set<Long> projectIds = new HashSet<>();
        for (final Map.Entry<Long, Object> entry : _projectIds.entrySet()) {
            if (!entry.getValue().equals(NOT_YET_SET)) {
                projectIds.add(entry.getKey());
            }
        }
        return projectIds;
    }

    /**
     * Adds into the given map and returns it. Unassigned ids are written as -1, e.g. ids 5→42 and
     * 7 unassigned give {5=42, 7=-1}.
     */
    public Map<Long, Long> dumpMappedIds(final Map<Long, Long> ids) {
        for (final Map.Entry<Long, Object> entry : _ids.entrySet()) {
            if (entry.getValue().equals(NOT_YET_SET)) {
                ids.put(entry.getKey(), -1L);
            } else {
                ids.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        return ids;
    }

    /**
     * Same output format as dumpMappedIds, applied to the project-id table.
     */
    public Map<Long, Long> dumpMappedProjectIds(final Map<Long, Long> ids) {
        for (final Map.Entry<Long, Object> entry : _projectIds.entrySet()) {
            if (entry.getValue().equals(NOT_YET_SET)) {
                ids.put(entry.getKey(), -1L);
            } else {
                ids.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        return ids;
    }

    /**
     * Flattens each key to its type's string form, a hyphen and the uid; a type printing as T with
     * uid "start" becomes "T-start".
     */
    public Map<String, Long> dumpMappedUIDs(final Map<String, Long> uids) {
        for (final Map.Entry<IdentifierKey, Long> entry : _uids.entrySet()) {
            uids.put(entry.getKey().getType().toString() + '-' + entry.getKey().getIdentifier(), entry.getValue());
        }
        return uids;
    }
}
