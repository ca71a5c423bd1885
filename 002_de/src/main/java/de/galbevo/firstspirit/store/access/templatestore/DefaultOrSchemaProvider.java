/*
 * Supplies an OR schema taken from a ContentManager for one session-handler identifier, together
 * with a user id set through withUserId. The schema is fetched on the first getOrSchema call and
 * then cached, and setOrSchema replaces the cached value.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.or.schema.Schema;

/**
 * A default provider
 */
public class DefaultOrSchemaProvider implements OrSchemaProvider
{
    private final ContentManager _contentManager;
    private final SessionHandlerIdentifier _identifier;
    private long _userId;
    private Schema _schema;

    public DefaultOrSchemaProvider(final SessionHandlerIdentifier identifier, final ContentManager contentManager)
    {
        _contentManager = contentManager;
        _identifier = identifier;
    }

    /**
     * Returns this so the call can be chained after the constructor; without it the user id stays
     * 0.
     */
    public DefaultOrSchemaProvider withUserId(final long userId)
    {
        _userId = userId;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema getOrSchema()
    {
        if (_schema == null) {
            // Fetched once and cached; setting null through setOrSchema makes the next call fetch
            // it again.
            _schema = _contentManager.getSchema(_identifier, null);
        }
        return _schema;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setOrSchema(final Schema value)
    {
        _schema = value;
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getUserId()
	{
		return _userId;
	}
}
