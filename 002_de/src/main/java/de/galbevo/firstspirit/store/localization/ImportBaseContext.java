package de.galbevo.firstspirit.store.localization;

import de.galbevo.common.Default;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides element locking and version management for an import.
 * See also {@link #validateRevision(IDProvider, Long)} that ensures that only stuff is imported that has not
 * been changed meanwhile.
 */
public class ImportBaseContext extends LocalizationBaseContext {

    /**
     * Caches each validation result by element identifier, so each element is checked and logged
     * only once per import. A first failure stays a failure, even after the element changes.
     */
    private final Map<String, Boolean> _element2revisionValidation = new HashMap<String, Boolean>();
    /**
     * Conflicts abort by default. When this is false, every revision check passes and the cache is
     * not filled.
     */
    private boolean _abortOnVersionConflict = true;

    /**
     * Creates a new instance.
     *
     * @param delegate      The delegate.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     */
    private ImportBaseContext(final BaseContext delegate, final LogListener logListener) {
        super(delegate, logListener);
    }

    /**
     * Creates a new instance.
     *
     * @param broker        The broker.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     */
    private ImportBaseContext(final SpecialistsBroker broker, final LogListener logListener) {
        super(broker, logListener);
    }

    /**
     * Creates a new instance.
     *
     * @param delegate      The delegate.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     * @return              The new import base context.
     */
    public static ImportBaseContext create(final BaseContext delegate, final LogListener logListener) {
        return new ImportBaseContext(delegate, logListener);
    }

    /**
     * Creates a new instance.
     *
     * @param broker        The broker.
     * @return              The new import base context.
     */
    public static ImportBaseContext create(final SpecialistsBroker broker) {
        return create(broker, null);
    }

    /**
     * Creates a new instance.
     *
     * @param broker        The broker.
     * @param logListener   The log listener that is used for logging the messages via {@link #logInfo(String)}.
     * @return              The new import base context.
     */
    public static ImportBaseContext create(final SpecialistsBroker broker, final LogListener logListener) {
        return new ImportBaseContext(broker, logListener);
    }

    /**
     * Creates a new import context.
     *
     * @param configuration     The eplicit import configuration, see also {@link ImportContext#getConfiguration()}.
     * @param sourceLanguage    The source language, see also {@link ImportContext#getSourceLanguage()}.
     * @param targetLanguage    The target language, see also {@link ImportContext#getTargetLanguage()}.
     * @param exportVersion     The version of the export file, see also {@link ImportContext#getExportVersion()}.
     * @param <C>               The type of the import configuration.
     * @return                  The new context.
     */
    public <C> ImportContext<C> derive(final C configuration, final Language sourceLanguage, final Language targetLanguage, final String exportVersion) {
        return new ImportContextImpl<C>(this, configuration, sourceLanguage, targetLanguage, exportVersion);
    }

    /**
     * Implements the version conflict strategy. Set to {@code true} to abort a on version conflict, set to
     * {@code false} to perform an import anyway. A conflict occurs if an element to be imported has been modified since
     * its export.
     *
     * @param abortOnVersionConflict    {@code true} for version conflict abort, {@code false} to import anyway.
     */
    @Default("true")
    public void setAbortOnVersionConflict(boolean abortOnVersionConflict) {
        _abortOnVersionConflict = abortOnVersionConflict;
    }

    /**
     * Sets the lock for the element.
     * Make sure to unlock the element via the returned {@link de.galbevo.firstspirit.store.localization.ImportContext.ElementHandle#dispose()} handle as soon as possible.
     *
     * @param element       The element to be locked.
     * @param recursive     Whether child elements shall be locked, as well.
     *
     * @return              The handle of the locked element or {@code null} if locking did not succeed.
     */
    public ImportContext.ElementHandle prepare(final IDProvider element, final boolean recursive) {
        // Only locks this call sets are released by the handle. An element that was already locked
        // stays locked after dispose.
        final boolean wasLocked = element.isLocked();

        try {
            if (!wasLocked) {
                // If locking fails, null is returned and no handle exists, so callers must check
                // for null before saving or disposing.
                element.setLock(true, recursive);
            }
        } catch (LockException e) {
            logError("Element locked", e);
            return null;
        } catch (ElementDeletedException e) {
            logError("Element deleted", e);
            return null;
        }

        return new ElementHandleImpl(element, recursive, wasLocked);
    }

    /**
     * Checks whether the revision of the element is different to the revision delivered in the export file.
     * <br/><br/>
     * <b>Remember:</b> The revision number is only set, if version management has been activated for the store the element
     * resides in!
     *
     * @param element       The current store element.
     * @param revisionId    The revision given in the import file.
     *
     * @return              {@code true} if current revision and given revision are the same, {@code false} otherwise (import shall be cancelled).
     */
    public boolean validateRevision(final IDProvider element, final Long revisionId) {
        if (!_abortOnVersionConflict) {
            return true;
        }

        final String identifier = getIdentifier(element);

        if (_element2revisionValidation.containsKey(identifier)) {
            return _element2revisionValidation.get(identifier);
        }

        final Revision currentRevision = element.getRevision();
        final Long currentRevisionId = currentRevision != null ? currentRevision.getId() : null;

        // Two nulls compare equal. An element without version management therefore passes when the
        // file also carries no revision.
        boolean valid = Objects.equal(revisionId, currentRevisionId);
        if (!valid) {
            // An element without a uid is logged by its name.
            logError("Version conflict: Revision (" + currentRevisionId + ") of current store element (" +
                (element.hasUid() ? element.getUid() : element.getName()) +
                ") is different to revision of exported store element (" + revisionId +
                "), skipping import");
        }

        _element2revisionValidation.put(identifier, valid);
        return valid;
    }

    private static String getIdentifier(final IDProvider element) {
        final StringBuilder identifier = new StringBuilder();
        // Datasets are keyed by schema, entity type and technical id. Elements with a uid are
        // keyed by uid type and uid, and all others by store type, id and name. Keys from these
        // three kinds cannot collide with each other.
        if (element instanceof Dataset) {
            final Dataset dataset = (Dataset) element;
            final Entity entity = dataset.getEntity();
            final EntityType entityType = entity.getEntityType();

            identifier.append(entity.getSession().getSchema().getName()); identifier.append('$');
            identifier.append(entityType.getName()); identifier.append('$');
            identifier.append(ContentUtil.getTechnicalId(entity));
        } else if (element.hasUid()) {
            identifier.append(element.getUidType().name()); identifier.append('$');
            identifier.append(element.getUid());
        } else {
            identifier.append(element.getStore().getType().name()); identifier.append('$');
            identifier.append(element.getId()); identifier.append('$');
            identifier.append(element.getName());
        }

        return identifier.toString();
    }

    private class ElementHandleImpl implements ImportContext.ElementHandle {
        private final IDProvider _element;
        private final boolean _recursive;
        private final boolean _wasLocked;

        public ElementHandleImpl(final IDProvider element, final boolean recursive, final boolean wasLocked) {
            _element = element;
            _recursive = recursive;
            _wasLocked = wasLocked;
        }

        @Override
        public void save() {
            // Saves with the fixed comment "translated" and the same recursion as the lock.
            _element.save("translated", _recursive);
        }

        @Override
        public void dispose() {
            if (!_wasLocked) {
                try {
                    _element.setLock(false, _recursive);
                } catch (LockException e) {
                    logError("Element locked", e);
                } catch (ElementDeletedException e) {
                    logError("Element deleted", e);
                }
            }
        }
    }
}
