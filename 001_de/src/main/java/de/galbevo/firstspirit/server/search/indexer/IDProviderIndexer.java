/*
 * Fills a Lucene document for a store element from the element, its current revision and the
 * document previously indexed for it. The single index method writes identity fields first: the
 * entity key for datasets, the node id for other elements. It then adds parent, type and store,
 * and revision, change and creation history. Last come names per editorial language, the uid,
 * release state, the workflow lock and a metadata flag. Creator, earlier editors and releasers are
 * carried over from oldDoc when present, so oldDoc must be the earlier document for the same
 * element; creation info is worked out only when oldDoc has no creator.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.Tasks;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.query.fsql.FsNamespace;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.firstspirit.server.storemanagement.NodeCreationInfo;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.workflow.model.State;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.util.Arrays;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Generic over the element class so one implementation serves any IDProvider subtype; instances
 * come only from create, which binds the class token that getElementClass returns.
 */
public class IDProviderIndexer<T extends IDProvider> extends AbstractElementIndexer<T> {

    private final Class<T> _type;

    public static <T extends IDProvider> IDProviderIndexer<T> create(final Class<T> type) {
        return new IDProviderIndexer<T>(type);
    }

    private IDProviderIndexer(final Class<T> type) {
        _type = type;
    }

    @Override
    public Class<T> getElementClass() {
        return _type;
    }

    @Override
    public void index(final T element, final Document oldDoc, final Document newDoc) {

        // The refresh happens before the revision and other values are read below, so it has to
        // stay first.
        if (element instanceof DefaultStoreElement) {
            StoreElements.forceRefresh(element);
        }
        final boolean isContent = element instanceof Dataset;
        final Revision revision = element.getRevision();

        final IDProvider parent;
        if (isContent) {
            Dataset dataset = (Dataset) element;
            Entity entity = dataset.getEntity();
            Identifier identifier = entity.getIdentifier();
            long entityId;
            // A temporal identifier supplies the id directly; otherwise the key must be a single
            // numeric value, and composite or non-numeric keys throw IllegalArgumentException. For
            // example, a key value of Integer 42 gives "42".
            if (identifier instanceof TemporalIdentifier) {
                entityId = ((TemporalIdentifier)identifier).getId();
            } else {
                if (identifier.size() != 1 || !(identifier.getValue(0) instanceof Number)) {
                    throw new IllegalArgumentException("no numeric key");
                }
                entityId = ((Number) identifier.getValue(0)).longValue();
            }
            final String idString = String.valueOf(entityId);
            addPlainField(newDoc, "entity", idString);
            // The key also goes into the analyzed content_ALL field, so it can be found there
            // together with that field's other text.
            addPlainAnalyzedField(newDoc, "content_ALL", idString);
            String schemaName = entity.getSession().getSchema().getName();
            addPlainField(newDoc, IndexFields.SCHEMA_NAME, schemaName);
            addPlainField(newDoc, IndexFields.TABLE_NAME, identifier.getEntityTypeName());
            // A dataset therefore records its own id as parentId, while other elements without a
            // parent get -1.
            parent = element; //content becomes its own parent
        } else {
            addPlainField(newDoc, "nid", String.valueOf(element.getId()));
            parent = element.getParent();
        }
        addPlainField(newDoc, "parentId", String.valueOf(parent != null ? parent.getId() : -1L));
        addPlainField(newDoc, IndexFields.NODE_TYPE, getType(element));
        addPlainField(newDoc, IndexFields.STORE, element.getStore().getType().getName());

        final String editorId;
        // Without a revision no editor is known, so all history fields are skipped and the release
        // block below writes no release entry.
        if (revision == null) {
            editorId = null;
        } else {
            editorId = Long.toString(revision.getEditorId());
            addPlainField(newDoc, "revision", String.valueOf(revision.getId()));
            // The latest change time is written twice: numerically under the "_.d" key and as a
            // plain string.
            addNumericField(newDoc, FsNamespace.Var.CHANGE_DATE_LATEST.key() + "_.d", revision.getCommitOrCreationTime());
            addPlainField(newDoc, "changeDateLatest", Long.toString(revision.getCommitOrCreationTime()));


            // Earlier change entries are carried over and the current one is appended as
            // "lastChanged:editorId", for example "5000:17".
            copyPlainFields(oldDoc, newDoc, IndexFields.CHANGE_DATE);
            addNumericField(newDoc, FsNamespace.Var.CHANGE_DATE.key() + "_.d", element.getLastChanged());
            addPlainField(newDoc, IndexFields.CHANGE_DATE, element.getLastChanged() + ":" + editorId);
            // CHANGED_BY acts as a set of editor ids. The copied ids are sorted so binarySearch
            // can test membership, and the editor is added only if absent: old ids {"3","9"} with
            // editor "5" add "5", while editor "9" adds nothing.
            String[] eIds = copyPlainFields(oldDoc, newDoc, IndexFields.CHANGED_BY);
            Arrays.sort(eIds);
            if (Arrays.binarySearch(eIds, editorId) < 0) {
                addPlainField(newDoc, IndexFields.CHANGED_BY, editorId);
            }

            // A creator already in oldDoc is kept along with its stored date string; only the
            // first indexing derives both through getCreationInfo. If the creator exists but the
            // numeric creation date is missing, only the time is derived again.
            final String createdBy = getFieldValue(oldDoc, IndexFields.CREATED_BY);
            final long creationTime;
            final String creationDateAndUser;
            if (createdBy == null) {
                Pair<String, Long> creationInfo = getCreationInfo(element, revision, editorId);
                eIds = new String[] {creationInfo.getKey()};
                creationTime = creationInfo.getValue();
                creationDateAndUser = Long.toString(creationTime) + ':' + eIds[0];
            } else {
                eIds = new String[] {createdBy};
                creationDateAndUser = getFieldValue(oldDoc, IndexFields.CREATION_DATE);
                Number storedCreationTime = getNumericValue(oldDoc, IndexFields.CREATION_DATE + "_.d");
                if(storedCreationTime == null){
                    Pair<String, Long> creationInfo = getCreationInfo(element, revision, editorId);
                    creationTime = creationInfo.getValue();
                } else {
                    creationTime = storedCreationTime.longValue();
                }
            }
            // eIds now holds exactly one entry, the creator id, in both branches.
            addPlainField(newDoc, IndexFields.CREATED_BY, eIds[0]);
            addPlainField(newDoc, IndexFields.CREATION_DATE, creationDateAndUser);
            addNumericField(newDoc, IndexFields.CREATION_DATE + "_.d", creationTime);
        }

        addField(newDoc, "name", element.getName());
        // Display names are added per editorial language, analyzed and unstored, next to the plain
        // name.
        for (final Language language : element.getProject().getEditorialLanguages()) {
            addField(newDoc, "name", language, element.getDisplayName(language), Field.Store.NO, Field.Index.ANALYZED);
        }

        if (element.hasUid()) {
            addPlainField(newDoc, IndexFields.UID, element.getUid());
            // uidlc indexes the uid again, unanalyzed and unstored, in a field of its own.
            addField(newDoc, "uidlc", null, element.getUid(), Field.Store.NO, Field.Index.NOT_ANALYZED);
        }

        if (element.isReleaseSupported()) {
            final int relStatus = getReleaseStatus(element);
            addPlainField(newDoc, IndexFields.RELEASE_STATUS, Integer.toString(relStatus));
            // NEVER_RELEASED means the element has no release revision. It is also indexed as
            // CHANGED, so a search for changed elements matches both values.
            if (relStatus == IDProvider.NEVER_RELEASED) {
                addPlainField(newDoc, IndexFields.RELEASE_STATUS, Integer.toString(IDProvider.CHANGED));
            }
            copyPlainFields(oldDoc, newDoc, IndexFields.RELEASE_DATE);
            final String[] releasedByIds = copyPlainFields(oldDoc, newDoc, IndexFields.RELEASED_BY);
            // The numeric release date is written whenever a release revision exists, which covers
            // both RELEASED and CHANGED.
            if (relStatus != IDProvider.NEVER_RELEASED) {
                addNumericField(newDoc, IndexFields.RELEASE_DATE + "_.d", element.getReleaseRevision().getCommitOrCreationTime());
            }
            // A release entry is written only when the current revision is the release revision
            // (RELEASED) and an editor is known.
            if (editorId != null && relStatus == IDProvider.RELEASED) {
                addPlainField(newDoc, IndexFields.RELEASE_DATE, element.getLastChanged() + ":" + editorId);
                // A linear contains check is used here because releasedByIds is not sorted, unlike
                // the editor ids above.
                if (!Arrays.asList(releasedByIds).contains(editorId)) {
                    addPlainField(newDoc, IndexFields.RELEASED_BY, editorId);
                }
            }
        }

        // An element without a task gets "-" as its lock value, which keeps it apart from tasks
        // whose model state locks ("1") or does not lock ("0") the element.
        final Task task = element.hasTask() ? element.getTask() : null;
        if (task != null) {
            final State modelState = task.getTaskState().getModelState();
            addPlainField(newDoc, IndexFields.WORKFLOW, Tasks.getIndexTerm(task));
            addPlainField(newDoc, IndexFields.WORKFLOW_LOCK, modelState.getStoreElementLock() ? "1" : "0");
        } else {
            addPlainField(newDoc, IndexFields.WORKFLOW_LOCK, "-");
        }

        addPlainField(newDoc, IndexFields.META_DATA_DEFINED, element.hasMeta() ? "1" : "0");
    }

    /**
     * The current revision counts as the creating one when its comment starts with "create node"
     * or "cs commit"; its editor and time are then used. Otherwise the node creation info of a
     * DefaultStoreElement is used, and failing both the creator is "-1" with the time of the
     * project's first revision.
     */
    private Pair<String, Long> getCreationInfo(T element, Revision revision, String editorId) {
        final String comment = revision.getComment();
        if (comment.startsWith("create node") || comment.startsWith("cs commit")) {
            return Pair.create(editorId, revision.getCommitOrCreationTime());
        }
        final NodeCreationInfo nodeCreationInfo = getNodeCreationInfo(element);
        if (nodeCreationInfo != null) {
            return Pair.create(Long.toString(nodeCreationInfo.getUserId()), nodeCreationInfo.getTime());
        }
        return Pair.create("-1", getTimeOfFirstRevision(element));
    }

    private NodeCreationInfo getNodeCreationInfo(final StoreElement element) {
        return element instanceof DefaultStoreElement ? ((DefaultStoreElement) element).getNodeCreationInfo() : null;
    }

    /**
     * The project revision for HistoryProvider.EVER_SINCE supplies the time; if that lookup throws
     * IllegalArgumentException, 0 is returned.
     */
    private long getTimeOfFirstRevision(final T element) {
        try {
            final Revision firstRevision = element.getProject().getRevision(HistoryProvider.EVER_SINCE);
            return firstRevision.getCommitOrCreationTime();
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /**
     * The type name is the runtime class's simple name with a trailing "Impl" removed, so PageImpl
     * gives "Page" and Dataset stays "Dataset".
     */
    private String getType(final IDProvider element) {
        final String name = element.getClass().getSimpleName();
        return name.endsWith("Impl") ? name.substring(0, name.length() - 4) : name;
    }

    private int getReleaseStatus(final IDProvider element) {
        // Returns NEVER_RELEASED if the element was never released, RELEASED if the current
        // revision is the release revision, and CHANGED otherwise.
        final Revision relRevision = element.getReleaseRevision();
        if (relRevision == null)
            return IDProvider.NEVER_RELEASED;
        // Equality of the current and release revisions decides between RELEASED and CHANGED.
        return element.getRevision().equals(relRevision) ? IDProvider.RELEASED : IDProvider.CHANGED;
    }

}
