/*
 * Export-side contract: look up and record target-to-source ids for elements and projects, create
 * GIDs for target elements, and collect named object references per global exporter class.
 * AbstractContext returns -1 for unknown ids.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementSourceInfo;
import de.galbevo.firstspirit.store.access.nexport.sync.NamedObjectReference;

import java.util.Collection;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.UUID;

public interface BaseExportContext extends BaseSyncContext {
	long getSourceId(long targetId);

	void addSourceId(long targetId, long sourceId);

	long getSourceProjectId(long targetProjectId);

	void addSourceProjectId(long targetId, long sourceId);

	ElementGid getCreateElementGid(IDProvider targetElement, UUID uuid);

	void addNamedObjectReference(Class<? extends GlobalExporter> exporterClass, NamedObjectReference reference);

	@Override
	Collection<ElementSourceInfo> getElementSourceInfos();

	/**
	 * Sorted by key, with sorted reference sets, so iteration order is stable.
	 */
	SortedMap<String, SortedSet<NamedObjectReference>> getNamedObjectReferences();
}
