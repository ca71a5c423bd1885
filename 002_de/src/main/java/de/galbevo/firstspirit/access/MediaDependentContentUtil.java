package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.ContentWorkflowable;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowScriptContext;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.or.Session;
import de.galbevo.or.impl.PersistentList;
import de.galbevo.or.schema.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Releases content entities of a workflow together with the unreleased media they reference.
 */
@Deprecated
public class MediaDependentContentUtil {

	private MediaDependentContentUtil() {
		// hide utility-class constructor
	}

	/**
	 * Runs for one workflow element: collects its entity with its unreleased media, adds entities
	 * found in its persistent lists, then releases everything. Lock and missing-element failures
	 * first move the workflow to its error state and are then rethrown.
	 */
	public static void release(WorkflowScriptContext wfContext, String comment) throws WorkflowLockException {
		Map<WorkflowScriptContext, Workflowable> workflowables = new HashMap<WorkflowScriptContext, Workflowable>();
		Workflowable workflowable;
		try {
			workflowable = wfContext.getWorkflowable();
			workflowables.put(wfContext, workflowable);
			Host guiHost = wfContext.getGuiHost();
			Map<Entity, Set<BinaryMedium>> map = collectUnreleasedEntities(workflowables, guiHost);
			// The unmodifiable view keeps the aggregation pass from changing the map it iterates;
			// its results are merged into the same map only afterwards.
			map.putAll(collectAggregatedEntities(Collections.unmodifiableMap(map), guiHost));
			releaseEntities(map, comment);
		} catch (LockException e) {
			wfContext.gotoErrorState("Media dependent content release failed. - Element '" + e.getObjectId() + "' is locked by workflow!", e);
			throw new WorkflowLockException("Media dependent content release failed. - Element '" + e.getObjectId() + "' is locked by workflow!", null, e.getObjectId());
		} catch (ElementDeletedException e) {
			wfContext.gotoErrorState("Media dependent content release failed. - Element not found: " + e.getMessage(), e);
			throw new IllegalStateException("Media dependent content release failed. - Element not found: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static Map<Entity, Set<BinaryMedium>> collectAggregatedEntities(final Map<Entity, Set<BinaryMedium>> map, Host guiHost) {
		Map<Entity, Set<BinaryMedium>> result = new HashMap<Entity, Set<BinaryMedium>>();
		for (Map.Entry<Entity, Set<BinaryMedium>> entry : map.entrySet()) {
			Entity entity = entry.getKey();
			for (Map.Entry<String, Object> entityMap : entity.entrySet()) {
				Object value = entityMap.getValue();
				PersistentList list = getPersistentList(value);

				if (list != null) {
					Iterator<Entity> iterator = list.iterator();

					while (iterator.hasNext()) {
						Entity listEntry = iterator.next();
						// An empty set is put in first because collectUnreleaseMedia adds to the
						// set it finds in result for this entity.
						result.put(listEntry, new HashSet<BinaryMedium>());

						Set<BinaryMedium> mediums = collectUnreleaseMedia(listEntry, result, guiHost);

						// An unreleased list entry without unreleased media is dropped; released
						// entries stay even with an empty set.
						if (listEntry.isReleased() == false && mediums.size() == 0) {
							result.remove(listEntry);
						} else {
							result.get(listEntry).addAll(mediums);
						}
					}
				}
			}
		}
		return result;
	}

	protected static void releaseEntities(final Map<Entity, Set<BinaryMedium>> releaseMap, String comment) throws LockException, ElementDeletedException {
		for (Map.Entry<Entity, Set<BinaryMedium>> entry : releaseMap.entrySet()) {
			Entity entity = entry.getKey();
			Set<BinaryMedium> mediums = entry.getValue();
			// Media are released before their entity, so the entity never ends up released while
			// it refers to unreleased media.
			releaseMedia(mediums);

			// Each unreleased entity is released and committed on its own, with the same comment
			// each time.
			if (!entity.isReleased()) {
				Session session = entity.getSession();
				session.release(entity);
				session.commit(comment);
			}
		}
	}

	protected static void releaseMedia(Set<BinaryMedium> mediums) throws LockException, ElementDeletedException {
		for (BinaryMedium binMedium : mediums) { //iterate over all collected media
			Media media = binMedium.getMedium();
			// The lock is held only around the release; it is removed again even if release
			// throws.
			media.setLock(true);
			try {
				media.release();
			} finally {
				media.setLock(false);
			}
		}
	}

	/**
	 * Collects only unreleased entities (and their related media) from a set of {@link Workflowable}s.
	 *
	 * @param workflowables the workflowables to check
	 * @param guiHost the current gui-host for file-entity lookups
	 * @return a map containing the unreleased entities and their unreleased media-dependencies (if any)
	 */
	protected static Map<Entity, Set<BinaryMedium>> collectUnreleasedEntities(final Map<WorkflowScriptContext, Workflowable> workflowables, Host guiHost) {
		// Entities whose workflowable is not a ContentWorkflowable are skipped, so the result may
		// be empty.
		Map<Entity, Set<BinaryMedium>> result = new ConcurrentHashMap<Entity, Set<BinaryMedium>>();

		for (Map.Entry<WorkflowScriptContext, Workflowable> entry : workflowables.entrySet()) {
			Workflowable value = entry.getValue();
			if (value instanceof ContentWorkflowable) {
				ContentWorkflowable workflowable = (ContentWorkflowable) value;

				Entity entity = workflowable.getEntity();
				result.put(entity, new HashSet<BinaryMedium>());
				Set<BinaryMedium> mediums = collectUnreleaseMedia(entity, result, guiHost);

				result.get(entity).addAll(mediums);
			}
		}
		return result;
	}

	/**
	 * Collects only unreleased media-dependencies from a single entity.
	 *
	 * @param entity the entity to check for related media
	 * @param result a container for compound entity[s] - for entity aggregation - this call will also update the media-map for this entity (if any)
	 * @param guiHost the current gui-host for file-entity lookups
	 * @return a set of unreleased media for the given entity
	 */
	protected static Set<BinaryMedium> collectUnreleaseMedia(final Entity entity, final Map<Entity, Set<BinaryMedium>> result, Host guiHost) {
		// The set comes from result and is filled in place; callers must register the entity
		// first, otherwise the addAll calls below throw NullPointerException.
		Set<BinaryMedium> mediaSet = result.get(entity);
		for (Map.Entry<String, Object> entry : entity.entrySet()) {
			EditorWrapper editorWrapper = getEditorWrapper(entry.getValue());
			if (editorWrapper != null) {
				EditorValue<?> editorValue = getEditorValue(editorWrapper, guiHost);
				Project project = getProject(guiHost);
				if ((editorValue != null) && (project != null)) {
					//language dependent values are checked for every project language
					if (editorValue.isLanguageDependent()) {
						List<Language> languageList = project.getLanguages();
						mediaSet.addAll(getAllBinaryMedia(editorValue, languageList));
					} else {
						mediaSet.addAll(getAllBinaryMedia(editorValue, null));
					}
				}
			}
		}

		if (mediaSet == null) { //can occur if the entity has no entry in the result map
			return Collections.emptySet();
		} else {
			return mediaSet;
		}
	}

	protected static Set<BinaryMedium> getAllBinaryMedia(EditorValue<?> editorValue, List<Language> languageList) {
		Set<BinaryMedium> result = new HashSet<BinaryMedium>();

		// An empty language list yields no media; null stands for a language-independent value.
		if (languageList != null && languageList.isEmpty()) {
			return Collections.emptySet();
		} else if (languageList != null) {
			for (Language language : languageList) {
				Object o = editorValue.get(language);
				BinaryMedium medium = getBinaryMedium(o);

				// A release status other than 0 counts as unreleased. As in the
				// language-independent branch, empty media are excluded here.
				if (medium!= null && !medium.isEmpty() && medium.getMedium().getReleaseStatus() != IDProvider.RELEASED) {
					result.add(medium);
				}
			}
		} else {
			Object o = editorValue.get(null);
			BinaryMedium medium = getBinaryMedium(o);
			if (medium != null && !medium.isEmpty() && medium.getMedium().getReleaseStatus() != IDProvider.RELEASED) {
				result.add(medium);
			}
		}

		// An empty result comes back as the immutable empty set, which callers must not add to.
		if (result.isEmpty()) {
			return Collections.emptySet();
		} else {
			return result;
		}
	}

	protected static BinaryMedium getBinaryMedium(Object o) {
		if (isBinaryMedium(o)) {
			return (BinaryMedium) o;
		} else {
			return null;
		}
	}

	protected static boolean isBinaryMedium(Object o) {
		return o instanceof BinaryMedium;
	}

	protected static boolean isEditorWrapper(Object value) {
		return value instanceof EditorWrapper;
	}

	protected static EditorWrapper getEditorWrapper(Object value) {
		if (isEditorWrapper(value)) {
			return (EditorWrapper) value;
		} else {
			return null;
		}
	}

	protected static boolean isPersistentList(Object value) {
		return value instanceof PersistentList;
	}

	protected static PersistentList getPersistentList(Object value) {
		if (isPersistentList(value)) {
			return (PersistentList) value;
		} else {
			return null;
		}
	}

	protected static EditorValue<?> getEditorValue(EditorWrapper editorWrapper, Host guiHost) {
		// The false flag is passed through unchanged to getAccessEditor.
		return editorWrapper.getAccessEditor(guiHost.getUserService(), false);
	}

	protected static Project getProject(Host guiHost) {
		return guiHost.getProject();
	}
}
