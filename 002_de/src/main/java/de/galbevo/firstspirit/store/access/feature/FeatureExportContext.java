/*
 * Collects the id translations and generated identifiers that feature export needs, all held in
 * memory for the lifetime of one context. Target ids map to source ids and source project ids,
 * with unmapped ids passing through unchanged. Each element gets one stable ElementGid on first
 * request. Named-object references are grouped into sorted sets per exporter class. Element and
 * global source infos are not collected here and are always reported as empty.
 */
package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.AbstractSyncContext;
import de.galbevo.firstspirit.store.access.nexport.BaseExportContext;
import de.galbevo.firstspirit.store.access.nexport.GlobalExporter;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.GlobalExportSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NameGid;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Specialized export context for features.
 * Used when creating feature exports.
 */
public final class FeatureExportContext extends AbstractSyncContext implements BaseExportContext {
    /**
     * Lookup falls back to the target id itself, so after addSourceId(5, 9), getSourceId(5) is 9
     * while getSourceId(7) stays 7.
     */
    private final Map<Long, Long> _target2SourceId = new HashMap<Long, Long>();
    private final Map<Long, Long> _target2SourceProjectId = new HashMap<Long, Long>();
    /**
     * Keyed by the element's long id; the first gid created for an id is reused for the rest of
     * this context.
     */
    private final Map<Long, ElementGid> _elementGids = new HashMap<Long, ElementGid>();

    private final SortedMap<String, SortedSet<NamedObjectReference>> _namedObjectReferences = new TreeMap<String, SortedSet<NamedObjectReference>>();

    FeatureExportContext(UserService userService) {
        super(userService);
    }

    @Override
    public long getSourceId(final long targetId) {
        final Long source = _target2SourceId.get(targetId);
        return source != null ? source : targetId;
    }

    @Override
    public void addSourceId(final long targetId, final long sourceId) {
        _target2SourceId.put(targetId, sourceId);
    }

    @Override
    public long getSourceProjectId(final long targetId) {
        final Long source = _target2SourceProjectId.get(targetId);
        return source != null ? source : targetId;
    }

    @Override
    public void addSourceProjectId(final long targetId, final long sourceId) {
        _target2SourceProjectId.put(targetId, sourceId);
    }

    @Override
    public ElementGid getCreateElementGid(final IDProvider element, final UUID uuid) {
        final Long id = element.getLongID();
        ElementGid gid = _elementGids.get(id);
        if (gid == null) {
            // The uuid argument matters only on the first call for an element; later calls return
            // the cached gid even with a different uuid, and a null uuid gets a random one.
            if (uuid != null) {
                gid = new ElementGid(uuid);
            } else {
                gid = new ElementGid(UUID.randomUUID());
            }
            _elementGids.put(id, gid);
        }
        return gid;
    }

    @Override
    public NameGid getNameGid(final String type, final String name) {
        // Builds a new NameGid on every call; nothing is cached.
        return new NameGid(type, name);
    }

    @Override
    public void addNamedObjectReference(final Class<? extends GlobalExporter> exporterClass, final NamedObjectReference reference) {
        // Groups by simple class name, so two exporter classes with the same simple name share one
        // set; the TreeSet drops references its ordering treats as equal.
        final String exporterName = exporterClass.getSimpleName();
        SortedSet<NamedObjectReference> references = _namedObjectReferences.get(exporterName);
        if (references == null) {
            references = new TreeSet<NamedObjectReference>();
            _namedObjectReferences.put(exporterName, references);
        }
        references.add(reference);
    }

    @Override
    public Collection<ElementSourceInfo> getElementSourceInfos() {
        // No element source infos are recorded in this context.
        return Collections.emptyList();
    }

    @Override
    public SortedMap<String, SortedSet<NamedObjectReference>> getNamedObjectReferences() {
        // Returns the live internal map, so later additions are visible to callers who kept it.
        return _namedObjectReferences;
    }

    @Override
    public Collection<GlobalExportSourceInfo> getGlobalSourceInfos() {
        return Collections.emptyList();
    }
}
