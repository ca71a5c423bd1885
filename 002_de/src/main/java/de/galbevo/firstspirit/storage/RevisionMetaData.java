/*
 * Read-only view of one revision's meta data: changed storage files, per-element change details
 * keyed by change type, and the operation performed.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.storage.File;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface RevisionMetaData extends Serializable
{
	Collection<File> getFiles();

	Map<BasicElementInfo, Map<ChangeType, RevisionChangeDetail>> getChangedStoreElements();

	RevisionOperation<?> getOperation();
}
