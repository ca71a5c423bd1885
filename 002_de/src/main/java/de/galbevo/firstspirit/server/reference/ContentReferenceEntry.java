/*
 * Records a reference to a database entity in the content store, kept as a DTO that names the
 * schema uid and entity type plus either the entity's global id or its key values. Lookups first
 * get the schema from the template store of the user service for this entry's release, either by a
 * forced load or from the cache only. They then find the entity through the schema's OR schema and
 * its session for that release. The referenced element is worked out by walking the schema's table
 * templates, and content built on a matching template is preferred. Remote entries hand out their
 * DTO wrapped with the current project id.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.database.EntityTypeNotFoundException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.DatasetImpl;
import de.galbevo.firstspirit.store.templatestore.SchemaUtil;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.lang.ref.SoftReference;
import java.util.Objects;
import java.util.UUID;

/**
 * An entry for content reference tracking
 * 
 */
public class ContentReferenceEntry extends AbstractEntry<Entity> {

    private static final long serialVersionUID = 0L;

    /**
     * Identifies the target entity; every lookup, bulk load and display text in this class goes
     * through it.
     */
    private final ContentRefDTO _dto;
    /**
     * Set from the user service connection in the entity constructor and decides whether getDTO
     * wraps the DTO with the project id.
     */
    private final boolean _remote;

    public ContentReferenceEntry(final UserService userService, final Schema schema, final Entity entity, final boolean release) {
        // Entities with a gid get a GID based DTO and all others a key value based one; with a
        // null user service the entry is not remote.
        this(userService, (entity.getGid() != null) ? ContentRefDTO.createGidBasedDTO(schema, entity) : ContentRefDTO.createKeyValueBasedDTO(schema, entity), userService != null && userService.getConnection().isRemote(), release);
        // Set after the delegated constructor because this() must come first; the garbage
        // collector may clear this soft reference when memory is short.
        _objectRef = new SoftReference<Entity>(entity);
    }

    public ContentReferenceEntry(final UserService userService, final ContentRefDTO dto, final boolean remote, final boolean release) {
        super(userService, release);
        _dto = dto;
        _remote = remote;
    }

    @Override
    public Entity getReferencedObject() {
        // Always forces the schema load, so this may read the template store; the result is null
        // when the schema, the entity type or the entity can't be found.
        return getReferencedEntity(getSchema(true));
    }

    /**
     * With forceLoad the template store loads the schema by uid; otherwise the schema is returned
     * only if already cached. The cast assumes the store root is a DefaultStoreRoot, and without a
     * user service the result is null.
     */
    private Schema getSchema(final boolean forceLoad) {
        final UserService userService = _userService;
        if (userService != null) {
            if (forceLoad) {
                return (Schema)userService.getStore(Store.Type.TEMPLATESTORE, getRelease()).getStoreElement(_dto.getSchemaUid(), Schema.UID_TYPE);
            }
            return (Schema)((DefaultStoreRoot)userService.getStore(Store.Type.TEMPLATESTORE, getRelease())).getStoreElementIfCached(_dto.getSchemaUid(), Schema.UID_TYPE);
        }
        return null;
    }

    /**
     * A null schema, an unknown entity type or an ORException all give null instead of an error,
     * so callers only need a null check.
     */
    private Entity getReferencedEntity(final Schema schema) {
        if (schema == null) {
            return null;
        }
        try {
            final EntityType entityType = schema.getOrSchema().getEntityType(_dto.getEntityTypeName());
            if (entityType == null) {
                return null;
            }
            if (_dto.getType() == ContentRefDTO.RefType.GID) {
                // A GID DTO whose gid is null fails here with a NullPointerException, which the
                // ORException handler below does not catch.
                return schema.getSession(getRelease()).find(entityType, Objects.requireNonNull(_dto.getGid(), "GID of content reference is null."));
            } else {
                return schema.getSession(getRelease()).find(_dto.getEntityTypeName(), _dto.getKeyValues());
            }
        } catch (final ORException ignored) {
        }
        return null;
    }

    @Override
    void bulkLoad(final BulkLoader bulkLoader) {
        // Like the lookups above, nothing is loaded when the schema is missing.
        final Schema schema = getSchema(true);
        if (schema == null) {
            return;
        }
        // Only queues the entity with the bulk loader under the same key that the single lookup
        // uses, the gid or the key values.
        final Session session = schema.getSession(getRelease());
        if(_dto.getType() == ContentRefDTO.RefType.GID) {
            bulkLoader.addEntity(session, _dto.getEntityTypeName(), _dto.getGid());
        } else {
            bulkLoader.addEntity(session, _dto.getEntityTypeName(), _dto.getKeyValues());
        }
    }

    @Override
    public void refresh() {
        // The superclass is refreshed first, then the schema and its release session, so later
        // lookups read fresh state; when the schema can't be loaded only the superclass is
        // refreshed.
        super.refresh();
        final Schema schema = getSchema(true);
        if (schema != null) {
            schema.refresh();
            final Session session = schema.getSession(getRelease());
            session.refresh();
        }
    }

    @Override
    public IDProvider getReferencedElement() {
        // Same template walk as getReferencedElementIfCached, but the schema may be loaded for it.
        return getReferencedTemplate(getSchema(true));
    }

    @Override
    public IDProvider getReferencedElementIfCached() {
        // Uses only a cached schema, so this gives null instead of loading the schema.
        return getReferencedTemplate(getSchema(false));
    }

    /**
     * Returns the name of the entity type.
     */
    public String getEntityTypeName() {
        return _dto.getEntityTypeName();
    }

    /**
     * Returns the global id of the referenced entity if present; otherwise null is returned.
     */
    public UUID getGid() {
        return _dto.getGid();
    }

    /**
     * Starts with the schema; for each table template whose entity type name matches, it returns
     * the first content found for that template id. Example: templates A and B both match and no
     * content uses either, so B is returned. With no match the schema itself is returned.
     */
    private IDProvider getReferencedTemplate(IDProvider element) {
        if (element == null) {
            return element;
        }

        final String entityTypeName = _dto.getEntityTypeName();
        for (final TableTemplate template : element.getChildren(TableTemplate.class)) {
            try {
                final EntityType entityType = template.getEntityType();
                if (entityTypeName.equals(entityType.getName())) {
                    // fall back to the last matching template if no content uses it
                    element = template;
                    // _userService is not null here, since a schema is only found through it.
                    final Content2 content = ContentUtil.findContent(_userService.getStore(Store.Type.CONTENTSTORE, getRelease()), template.getId());
                    if (content != null) {
                        return content;
                    }
                }
            } catch (EntityTypeNotFoundException e) {
                // not expected to happen
                Logging.logError("The referenced entity type (database table) does not exist", e, ContentReferenceEntry.class);
            }
        }
        return element;
    }

    @Override
    public boolean isRemote() {
        return _remote;
    }

    @Override
    public Store.Type getStoreType() {
        return Store.Type.CONTENTSTORE;
    }

    @Override
    public int getType() {
        return ReferenceEntry.CONTENT_REFERENCE;
    }

    @Override
    public long getId() {
        return _dto.getId();
    }

    @Override
    public long getProjectId() {
        // -1 when the entry has no user service.
        return (_userService != null) ? _userService.getProject().getId() : -1;
    }

    @Override
    public String getReferenceString() {
        return _dto.getUniqueIdentifierName();
    }

    @Override
    public String getDisplayText() {
        return _dto.getUniqueIdentifierName();
    }

    @Override
    public boolean isBroken() {
        // Forces both the schema and the entity to load; the entry is broken when the entity isn't
        // found or its state is NOT_EXISTS.
        final Entity entity = getReferencedObject();
        return entity == null || entity.getState() == Entity.PersistentState.NOT_EXISTS;
    }

    @Override
    public RefDTO getDTO() {
        // Remote entries pair the DTO with the current project id; local entries return the DTO
        // unchanged.
        return _remote ? new ProjectContentRefDTO(getProjectId(), _dto) : _dto;
    }

    public String getSchemaUid() {
        return _dto.getSchemaUid();
    }

    /**
     * Loads the schema whether or not it is cached. It picks the best content for the entity and
     * language among this schema's templates with a matching entity type. Without such content it
     * builds a dataset from the template SchemaUtil finds, or gives null.
     */
    public Dataset getReferencedDataset(final Language language) {
        if (_userService == null) {
            return null;
        }

        final Schema schema = (Schema)((DefaultStoreRoot)_userService.getStore(Store.Type.TEMPLATESTORE, getRelease())).getStoreElement(getSchemaUid(), Schema.UID_TYPE);
        final Entity entity = getReferencedEntity(schema);
        if (entity == null) {
            return null;
        }
        final String entityTypeName = _dto.getEntityTypeName();
        final Content2 content = ContentUtil.findBestContent(entity, language, _userService.getStore(Store.Type.CONTENTSTORE, getRelease()), new Filter<TableTemplate>() {
            @Override
            public boolean accept(final TableTemplate element) {
                try {
                    // The schema is compared by identity, so only templates of the very schema
                    // object loaded above match; templates whose entity type can't be resolved are
                    // skipped.
                    return element.getSchema() == schema && entityTypeName.equals(element.getEntityType().getName());
                } catch (final EntityTypeNotFoundException e) {
                    return false;
                }
            }
        });

        if (content != null) {
            return content.getDataset(entity);
        } else {
            final TableTemplate hit = SchemaUtil.findTableTemplate(schema, entityTypeName);
            if (hit == null) {
                return null;
            }
            // No content was found, so a dataset is built straight from the table template and the
            // entity.
            return new DatasetImpl(_userService, hit, entity);
        }
    }
}
