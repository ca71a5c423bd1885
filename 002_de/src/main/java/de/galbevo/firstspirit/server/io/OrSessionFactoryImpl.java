package de.galbevo.firstspirit.server.io;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.io.OrSessionFactory;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.store.access.templatestore.DefaultOrSchemaProvider;
import de.galbevo.firstspirit.store.access.templatestore.OrSchemaProvider;
import de.galbevo.firstspirit.store.access.templatestore.SessionHandlerImpl;
import de.galbevo.or.Session;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.SessionImpl;

/**
 * Implementation of {@link OrSessionFactory} capable of directly providing ORMapper sessions suitable for use in
 * the server-side ORMapping classes.
 *
 */
public class OrSessionFactoryImpl implements OrSessionFactory {

	/**
	 * This flag is fixed at construction and decides whether each new session is read-only.
	 */
	final boolean _readOnly;
	private final ManagerProvider _managerProvider;

	private final CachingFactory<SessionHandlerIdentifier, OrSchemaProvider> _orSchemaProviders;

	protected OrSessionFactoryImpl(final ManagerProvider managerProvider) {
		this(managerProvider, false);
	}

	OrSessionFactoryImpl(final ManagerProvider managerProvider, final boolean readOnly) {
		_managerProvider = managerProvider;
		_readOnly = readOnly;
		// Schema providers are cached per identifier behind soft references, so memory pressure
		// can evict them and they are rebuilt on demand. Concurrent misses create only one
		// provider.
		_orSchemaProviders = CachingFactory.create(new UnaryFunction<OrSchemaProvider, SessionHandlerIdentifier>() {
			@Override
			 public OrSchemaProvider invoke(final SessionHandlerIdentifier manager) {
				return OrSessionFactoryImpl.this.createSchemaProvider(manager);
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT);
	}

	@Override
	public Session getSession(final SessionHandlerIdentifier id) {
		final ContentManager contentManager = _managerProvider.getManager(ContentManager.class);

		// A new session handler and session are built on every call; only the schema provider is
		// shared through the cache.
		SessionHandler sessionHandler = new SessionHandlerImpl(id, contentManager, _orSchemaProviders.get(id));
		if(_readOnly) {
            return SessionImpl.createReadOnlySession(sessionHandler);
        }
        else {
            return new SessionImpl(sessionHandler);
        }
	}

	@Override
	public void schemaChanged(final SessionHandlerIdentifier id) {
		// Removing the cached entry makes the next getSession build a fresh provider for the
		// changed schema.
		_orSchemaProviders.remove(id);
	}

	/**
	 * Override this method to customize the underlying {@link OrSchemaProvider} for your needs.
	 * The default implementation creates a {@link DefaultOrSchemaProvider} for the user which is returned by
	 * {@link #getUserId()}.
	 *
	 * @param id the id for the {@link de.galbevo.firstspirit.store.access.templatestore.SessionHandlerImpl}
	 *      this schema provider will be used with
	 * @return the newly created schema provider.
	 */
	protected OrSchemaProvider createSchemaProvider(final SessionHandlerIdentifier id) {
		final ContentManager contentManager = _managerProvider.getManager(ContentManager.class);
		return new DefaultOrSchemaProvider(id, contentManager).withUserId(getUserId());
	}

	/**
	 * When using the default implementation of {@link #createSchemaProvider}, returns the user id which is used to
	 * create the schema provider.
	 * <p/>
	 * Defaults to -1.
	 *
	 * @return the user id used for the schema provider.
	 */
	protected long getUserId() {
		return -1;
	}

	protected final ManagerProvider getManagerProvider() {
		return _managerProvider;
	}

}
