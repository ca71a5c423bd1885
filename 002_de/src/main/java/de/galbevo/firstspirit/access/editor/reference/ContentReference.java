/*
 * Refers to a content store entity inside a schema, built from a loaded entity, from a type name
 * with key values, or from a type name with a global id. Only the first form holds the entity
 * itself, so the other two report a null referenced object and count as broken. getReferenceEntry
 * turns whichever identification was given into a ContentReferenceEntry. The reference cannot be
 * retargeted.
 */
package de.galbevo.firstspirit.access.editor.reference;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.server.reference.ContentRefDTO;
import de.galbevo.firstspirit.server.reference.ContentReferenceEntry;
import de.galbevo.or.schema.Entity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ContentReference extends AbstractReference {
    private final Schema _schema;
    private final Entity _entity;

    private final String _entityTypeName;
    /**
     * Key values of the referenced entity; null when the reference was built from a global id.
     */
    private final List<?> _keyValue;
    private final UUID _gid;

    public ContentReference(final Schema schema, final Entity entity, final Language language) {
        super(language);
        _schema = schema;
        _entity = entity;
        // The entity must be non-null here, because its type name and key values are read at once.
        _entityTypeName = entity.getEntityType().getName();
        _keyValue = entity.getKeyValue().getValues();
        _gid = null;
    }

    public ContentReference(final Schema schema, final String entityTypeName, final Object[] keyValue, final Language language) {
        super(language);
        _entity = null;
        _schema = schema;
        _entityTypeName = entityTypeName;
        // Arrays.asList keeps the given array as its backing store, so later writes to that array
        // show through this list.
        _keyValue = Arrays.asList(keyValue);
        _gid = null;
    }

    public ContentReference(final Schema schema, final String entityTypeName, final UUID gid, final Language language) {
        super(language);
        _entity = null;
        _schema = schema;
        _entityTypeName = entityTypeName;
        _keyValue = null;
        _gid = gid;
    }

    @Override
    public String getTypeName() {
        return CONTENT_LINK;
    }

    @Override
    public Object getReferencedObject() {
        return _entity;
    }

    /**
     * Content Reference's don't provide configuration names.
     * @return {@code null}
     */
    @Override
    public String getRemoteName() {
        return null;
    }

    @Override
    public void setReferencedObject(final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Content Reference's haven't a reference string.
     *
     * @return {@code null}
     */
    @Override
    public String getReferenceString() {
        return null;
    }

    @Override
    public Store.Type getReferencedStoreType() {
        return Store.Type.CONTENTSTORE;
    }

    /**
     * @param release release the element
     * @param userService the userService
     * @return the ReferenceEntry
     * @see ContentReferenceEntry
     */
    @Override
    public ReferenceEntry getReferenceEntry(UserService userService, final boolean release) {
        // The userService argument is not used; the entry is built with the user service of the
        // schema's own store.
        UserService schemaUserService = _schema.getStore().getUserService();
        if (_entity != null) {
            return new ContentReferenceEntry(schemaUserService, _schema, _entity, release);
        }

        // With no loaded entity, a global id takes precedence over key values. The remote flag is
        // true only when that user service exists and its connection is remote.
        if (_entityTypeName != null) {
            if (_gid != null) {
                return new ContentReferenceEntry(schemaUserService, new ContentRefDTO(_schema.getUid(), _entityTypeName, _gid),
                        schemaUserService != null && schemaUserService.getConnection().isRemote(), release);
            }
            return new ContentReferenceEntry(schemaUserService, new ContentRefDTO(_schema.getUid(), _entityTypeName, _keyValue.toArray()),
                    schemaUserService != null && schemaUserService.getConnection().isRemote(), release);
        }

        // Reached only when no entity was given and the type name is null.
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + "{lang=" + getLanguage() + ',' + _entity + '}';
    }
}
