/*
 * Fills in the modified state of each import element by comparing it with its local target element
 * and with the source info recorded at the last import. The static setStates builds an updater,
 * which first drops orphaned source infos, and then walks every element tree depth-first. Entity
 * elements get only a file-hash check, and their children are not visited. Other elements are
 * checked for local and external changes, moved parents, changed siblings and extra local
 * children, or else are marked as not found.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionOperation;
import de.galbevo.firstspirit.store.access.AbstractStoreElement;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.ExportFileSystem;
import de.galbevo.firstspirit.store.access.nexport.ExportParameters;
import de.galbevo.firstspirit.store.access.nexport.ExportTreeNode;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.nexport.ImportContext;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportElement;
import de.galbevo.firstspirit.store.access.nexport.importer.ImportInfoImporter;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class StateUpdater {
	private static final Class<?> LOGGER = StateUpdater.class;

	private final ImportContext _context;

	private StateUpdater(final ImportContext context) {
		_context = context;
		ImportInfoImporter.removeOrphanedSourceInfos(_context); // Orphaned source infos will be counted as element not found
	}

	public static void setStates(ImportContext context, Collection<ImportElement> elements) {
		StateUpdater updater = new StateUpdater(context);
		updater.setStates(elements);
	}

	public void setStates(Collection<ImportElement> elements) {
		for (ImportElement element : elements) {
			setStates(element);
		}
	}

	void setStates(final ImportElement element) {
		// Runs first so that getTargetElement below reflects the resolved local element.
		ExportUtil.initTargetElement(_context, element);

		if (element.isEntityElement()) {
			setEntityState(element);
		} else {
			IDProvider targetElement = element.getTargetElement();
			ElementModifiedState state = element.getElementState();
			if (targetElement != null) {
				setElementState(element, targetElement);
				setPathAndSiblingState(element, targetElement);

				// The children comparison is skipped once the element is already known to be
				// modified locally.
				if (!state.isLocalElementModified()) {
					setChildrenState(element, targetElement);
				}
			} else {
				state.setLocalElementNotFound();
				// A source info without a local element means the element was imported before and
				// has since been deleted locally. No source info means it never existed here.
				state.setLocalElementDeleted(_context.getElementSourceInfo(element.getId()) != null);
			}
			// Children are visited even when the target is missing, so they are also marked not
			// found or deleted.
			for (ImportElement child : element.getChildren()) {
				setStates(child);
			}
		}
	}

	private void setElementState(ImportElement importElement, IDProvider targetElement) {
		byte[] externalFilesHash = SyncUtil.getFileHandleHash(importElement);
		ElementModifiedState state = importElement.getElementState();
		ElementSourceInfo sourceInfo = _context.getElementSourceInfo(importElement.getId());
		if (sourceInfo != null) {
			long targetRevision = sourceInfo.getRevision();
			// Counts as locally modified only if neither the current revision nor the last edit
			// revision equals the recorded one. Example: recorded 10, current 11 is a release on
			// top of edit 10, so the element is not modified.
			state.setLocalElementModified(ExportUtil.getRevisionId(targetElement) != targetRevision && getLastEditRevision(targetElement) != targetRevision);
			byte[] lastImportHash = sourceInfo.getFilesHash();
			// The external baseline is the hash recorded at import. Without one, the local element
			// is re-exported and hashed.
			if (lastImportHash != null) {
				state.setExternalModified(lastImportHash, externalFilesHash);
			}
			else {
				byte[] localElementHash = getLocalElementHash(targetElement);
				state.setExternalModified(localElementHash, externalFilesHash);
			}
		} else {
			byte[] localElementHash = getLocalElementHash(targetElement);
			state.setExternalModified(localElementHash, externalFilesHash);
		}
	}

	private void setEntityState(ImportElement element) {
		ElementModifiedState state = element.getElementState();
		// The target can be missing while a source info still exists, so both checks run
		// independently.
		if (element.getTargetElement() == null) {
			state.setLocalElementNotFound();
		}
		ElementSourceInfo sourceInfo = _context.getEntitySourceInfo(element.getName());
		if (sourceInfo != null) {
			byte[] filesHash = SyncUtil.getFileHandleHash(element);
			byte[] sourceHash = getSourceHash(element, sourceInfo);
			state.setExternalFilesModified(filesHash, sourceHash);
		}
		else {
			// With no recorded source info, the entity's files are always treated as externally
			// modified.
			state.setExternalFilesModified(true);
		}
	}

	private void setPathAndSiblingState(ImportElement importElement, IDProvider targetElement) {
		ImportElement importParent = importElement.getParent();
		String localParent = getIdentifier(targetElement.getParent());
		String extParent = getIdentifier(importParent);
		ElementModifiedState state = importElement.getElementState();
		// Compares parent identifiers. For a root, either side may be null.
		state.setPathModified(extParent, localParent);

		// Siblings are checked only when the store keeps sibling order, and only if the import
		// carries all children of its parent, since otherwise neighbours in the import are
		// incomplete.
		if (!state.isSiblingModified() && ExportUtil.hasSiblingOrder(targetElement)) {
			if (importElement.isExtraElement() || importParent == null || !importParent.isAllChildren()) {
				return;
			}
			Pair<IDProvider, IDProvider> localSiblings = getSiblings(targetElement);
			String prevLocalSibling = getIdentifier(localSiblings.getKey());
			String prevExtSibling = getIdentifier(importElement.getPreviousSibling());
			state.setSiblingModified(prevExtSibling, prevLocalSibling);
			// The next sibling is compared only when the previous ones matched.
			if (!state.isSiblingModified()) {
				String nextLocalSibling = getIdentifier(localSiblings.getValue());
				String nextExtSibling = getIdentifier(importElement.getNextSibling());
				state.setSiblingModified(nextExtSibling, nextLocalSibling);
			}
		}
	}

	private void setChildrenState(ImportElement importElement, IDProvider targetElement) {
		// Only exports that contain all children can reveal local extras. Any local child missing
		// from the export marks the element as externally modified, and the loop stops at the
		// first one.
		if ("1".equals(importElement.getInfoProperty("AllChildren"))) {
			Set<String> extChildren = new HashSet<>();
			for (ImportElement child : importElement.getChildren()) {
				extChildren.add(child.getNodeIdentifier());
			}
			for (IDProvider child : targetElement.getChildren(IDProvider.class)) {
				String identifier = FeatureUtil.getNodeIdentifier(child);
				if (!extChildren.contains(identifier)) {
					ElementModifiedState state = importElement.getElementState();
					state.setExternalElementModified(true);
					break;
				}
			}
		}
	}

	/**
	 * Exports just this element, without parents or children, into an export file system and
	 * hashes its file handles. The element must be an AbstractStoreElement for the cast.
	 * IOException is rethrown as IllegalStateException.
	 */
	static byte[] getLocalElementHash(IDProvider element) {
		try {
			ExportParameters exportParameters = new ExportParameters();
			exportParameters.setExportParents(false);
			exportParameters.setExportChildren(false);
			exportParameters.setExportLostAndFound(true);
			exportParameters.addElement(element);

			ExportFileSystem exportFileSystem = new ExportFileSystem(exportParameters, (((AbstractStoreElement) element).getUserService()));
			ExportTreeNode treeNode = exportFileSystem.obtainTreeNode(element);
			if (treeNode == null) {
				throw new IllegalStateException("Unable to get export tree node for element " + AccessImplUtil.getElementLogString(element));
			}
			return SyncUtil.getFileHandleHash(treeNode);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getIdentifier(IDProvider element) {
		if (element != null) {
			return FeatureUtil.getNodeIdentifier(element);
		}
		return null;
	}

	private static String getIdentifier(ImportElement element) {
		if (element != null) {
			return element.getNodeIdentifier();
		}
		return null;
	}

	private static String getIdentifier(IdProviderReference element) {
		if (element != null) {
			return element.getUid();
		}
		return null;
	}

	/**
	 * Scans the parent's children for the element and returns its neighbours. Either side is null
	 * at the ends. Both are null when there is no parent or the element is not among the children.
	 */
	private static Pair<IDProvider, IDProvider> getSiblings(IDProvider element) {
		if (element != null) {
			IDProvider parent = element.getParent();
			if (parent != null) {
				Iterator<IDProvider> it = parent.getChildren(IDProvider.class).iterator();
				IDProvider previous = null;
				while (it.hasNext()) {
					IDProvider e = it.next();
					if (e.equals(element)) {
						IDProvider next = null;
						if (it.hasNext()) {
							next = it.next();
						}
						return new Pair<>(previous, next);
					}
					previous = e;
				}
			}
		}
		return new Pair<>(null, null);
	}


	private static byte[] getSourceHash(ImportElement importElement, ElementSourceInfo sourceInfo) {
		byte[] sourceHash = sourceInfo.getFilesHash();
		// Falls back to the hash of the import's file infos when no files hash was recorded.
		if (sourceHash == null) {
			sourceHash = SyncUtil.getFileInfoHash(importElement);
		}
		return sourceHash;
	}

	/**
	 * Returns the id of the last edit revision (not approval).
	 * If the current revision is an approval revision, the revision before is selected.
	 * Otherwise the current revision is selected.
	 */
	private static long getLastEditRevision(IDProvider element) {
		// Only released elements in projects that use release can have a release as their newest
		// revision. The newest two revisions are fetched, and if the newest is a release, the one
		// before it is returned. An IOException is logged, and the method falls back to the
		// current revision.
		if (element.getProject().useRelease() && element.isReleaseSupported() && element.isReleased()) {
			try {
				List<Revision> revisions = element.getHistory(HistoryProvider.UNTIL_NOW, HistoryProvider.EVER_SINCE, 2, null);
				if (revisions.size() == 2) {
					Revision revision = revisions.get(0);
					if (isReleaseOperation(revision.getMetaData().getOperation())) {
						return revisions.get(1).getId();
					}
				}
			} catch (IOException e) {
				Logging.logError("Unable to load revision metadata - " + e, e, LOGGER);
			}
		}
		return ExportUtil.getRevisionId(element);
	}

	private static boolean isReleaseOperation(RevisionOperation<?> operation) {
		// Both release kinds count, and a null operation does not.
		return operation != null && (operation.getType() == RevisionOperation.OperationType.RELEASE ||
				operation.getType() == RevisionOperation.OperationType.SERVER_RELEASE);
	}
}
