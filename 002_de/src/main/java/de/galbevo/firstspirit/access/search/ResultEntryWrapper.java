package de.galbevo.firstspirit.access.search;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

/**
 * The ResultEntryWrapper class is able to enhance an existing {@link ResultEntry} with
 * additional information like project id and project symbolic name.
 *
 */
public class ResultEntryWrapper
    implements ResultEntry
{

    private static final long serialVersionUID = 1L;

    private final ResultEntry _resultEntry;
    private transient IDProvider _idProvider;
    private volatile boolean _storeElementLoaded;
    /**
     * The broker is kept for toStoreElement, which resolves through it instead of through the
     * caller's broker.
     */
    private final transient SpecialistsBroker _broker;
    private final long _projectId;
    private final String _symName;

    /**
     * Creates a new ResultEntryWrapper to wrap the given {@link ResultEntry}
     * with the given {@link SpecialistsBroker} with an invalid project id
     * and a null symbolic name.
     *
     *
     * @param resultEntry The entry to wrap.
     * @param broker Broker to resolve the store element in {@link ResultEntry#toStoreElement}
     */
    public ResultEntryWrapper( final ResultEntry resultEntry, final SpecialistsBroker broker )
    {
        // A project id of -1 and a null symbolic name mark the project as not set.
        this(resultEntry, broker, -1, null);
    }

    /**
     * Creates a new ResultEntryWrapper to wrap the given {@link ResultEntry}
     * with the given project id and symbolic name.
     *
     *
     * @param resultEntry The entry to wrap.
     * @param broker Broker to resolve the store element in {@link ResultEntry#toStoreElement}
     * @param projectId Id of the project.
     * @param symName Symbolic name of the project.
     */
    public ResultEntryWrapper( final ResultEntry resultEntry, final SpecialistsBroker broker, final long projectId, final String symName )
    {
        this._resultEntry = resultEntry;
        this._broker = broker;
        this._projectId = projectId;
        this._symName = symName;
    }

    /**
     * Returns the project id.
     *
     *
     * @return the project id or -1 if not set.
     */
    public long getProjectId()
    {
        return this._projectId;
    }

    /**
     * Returns the symbolic name of the project.
     *
     *
     * @return the symbolic name of the project or null if not set.
     */
    public String getProjectSymName()
    {
        return this._symName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getData( final String key )
    {
        return this._resultEntry.getData( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getId()
    {
        return this._resultEntry.getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Store.Type getStoreType()
    {
        return this._resultEntry.getStoreType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getScore()
    {
        return this._resultEntry.getScore();
    }

    @Override
    public IDProvider toStoreElement( final SpecialistsBroker specialistsBroker )
    {
        // The broker argument is ignored; resolution always uses the broker given at construction.
        return toStoreElement();
    }

    /**
     * Returns the referenced store element of the {@link ResultEntry}
     * resolved by the {@link SpecialistsBroker} given at construction.
     *
     *
     * @return a {@link IDProvider} that represents this {@link ResultEntry}.
     */
    public IDProvider toStoreElement()
    {
        // A null result is not cached, so an element that does not resolve is looked up again on
        // every call.
        if ( this._idProvider == null )
        {
            this._idProvider = this._resultEntry.toStoreElement( this._broker );
            // The volatile flag is written after the field, so a thread that sees true also sees
            // the stored element. The flag means a lookup happened, not that it found an element.
            this._storeElementLoaded = true;
        }
        return this._idProvider;
    }

    /**
     * Returns whether the store element was already resolved by a call to {@link #toStoreElement}.
     *
     *
     * @return true, if the element was already resolved, otherwise false.
     */
    public boolean isStoreElementLoaded()
    {
        // This can be true while toStoreElement still returns null, when the lookup found nothing.
        return this._storeElementLoaded;
    }

}
