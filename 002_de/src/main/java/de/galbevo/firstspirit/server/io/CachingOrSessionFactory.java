/*
 * Puts a CachingFactory keyed by SessionHandlerIdentifier in front of the parent session factory,
 * so the parent creates a session only on a cache miss, with duplicate creation prevented.
 * schemaChanged lets the parent handle the change and then evicts the cached session, so the next
 * getSession builds a new one. Writable factories use a schema provider that loads the schema node
 * lazily from the project's template store and holds it only weakly; read-only factories keep the
 * parent's provider. The user and projects come from the manager provider, used as a
 * ServerConnection.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.store.access.templatestore.OrSchemaProvider;
import de.galbevo.or.Session;

import java.lang.ref.WeakReference;

public class CachingOrSessionFactory extends OrSessionFactoryImpl {
    private final CachingFactory<SessionHandlerIdentifier, Session> _cache;

    public CachingOrSessionFactory(final ServerConnection serverConnection, final CacheType cacheType) {
        this(serverConnection, cacheType, false);
    }

    public CachingOrSessionFactory(final ServerConnection serverConnection, final CacheType cacheType, final boolean readOnly) {
        super(serverConnection, readOnly);
        // The loader must call super.getSession: this class's getSession reads the cache, so
        // calling it here would loop back into the cache.
        this._cache = CachingFactory.create(new UnaryFunction<Session, SessionHandlerIdentifier>() {
            @Override
            public Session invoke(final SessionHandlerIdentifier id) {
                return CachingOrSessionFactory.super.getSession(id);
            }
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, cacheType);
    }

    @Override
    public Session getSession(final SessionHandlerIdentifier id) {
        return _cache.get(id);
    }

    @Override
    public void schemaChanged(final SessionHandlerIdentifier id) {
        super.schemaChanged(id);
        // After eviction, the next getSession for this id goes to the parent again.
        _cache.remove(id);
    }

    @Override
    protected OrSchemaProvider createSchemaProvider(final SessionHandlerIdentifier id) {
        if (_readOnly) {
            return super.createSchemaProvider(id);
        }
        return new OrSchemaProvider() {
            // Starts empty, so the first getOrSchema loads the node; once the node is garbage
            // collected, the next call loads it again.
            private WeakReference<Schema> _schema = new WeakReference<Schema>(null);

            @Override
            public de.galbevo.or.schema.Schema getOrSchema() {
                Schema schemaNode = _schema.get();
                if (schemaNode == null) {
                    final Project project = CachingOrSessionFactory.this.getConnection().getProjectById(id.getProjectId());
                    // A project id that this connection cannot resolve fails with
                    // IllegalArgumentException naming the user's login and id.
                    if (project == null) {
                        final User user = CachingOrSessionFactory.this.getConnection().getUser();
                        throw new IllegalArgumentException("invalid project id " + id.getProjectId() + " for user '" + user.getLoginName() + "' (id=" + user.getId()+ ')');
                    }
                    final TemplateStoreRoot templateStore = project.getUserService().getTemplateStore();
                    // An element of another type under this id throws ClassCastException; a
                    // missing one throws IllegalStateException below.
                    schemaNode = (Schema) templateStore.getStoreElement(id.getSchemaId());
                    if (schemaNode == null) {
                        throw new IllegalStateException("Schema " + id.getSchemaId() + " not found in project " + id.getProjectId());
                    }
                    _schema = new WeakReference<Schema>(schemaNode);
                }
                return schemaNode.getOrSchema();
            }

            @Override
            public void setOrSchema(final de.galbevo.or.schema.Schema value) {
                // intentionally ignored
            }

            @Override
            public long getUserId() {
                return CachingOrSessionFactory.this.getConnection().getUser().getId();
            }
        };
    }

    @Override
    protected long getUserId() {
        return getConnection().getUser().getId();
    }

    private ServerConnection getConnection() {
        // Relies on the manager provider being a ServerConnection; any other type throws
        // ClassCastException.
        return (ServerConnection) getManagerProvider();
    }
}
