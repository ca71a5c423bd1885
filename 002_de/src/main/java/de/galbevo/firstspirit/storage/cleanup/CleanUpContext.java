/*
 * Holds per-run state shared by cleanup tasks: the manager provider, class loader, parameters,
 * archive id and stream, minimum revision and start time, all passed in at construction. It also
 * offers two stores. Variables go to a VariableStorage, take Serializable values, and default to a
 * MapVariableStorage. Attributes live in a plain map owned by this object, accept any object, and
 * serve as caches such as the custom property revisions used by BasicFileHandler. checkInterrupted
 * compares the time elapsed since start with the parameters' maximum duration.
 */
package de.galbevo.firstspirit.storage.cleanup;

import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.storage.Revision;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CleanUpContext
{
    private final long _archiveId;
    private final TgzOutputStream _archiveOut;
    private final Revision _minRevision;
    private final ManagerProvider _managerProvider;
    private final ClassLoader _classLoader;
    private final CleanUpParameters _cleanUpParameters;
    private final long _startTime;
    private final VariableStorage _variableStorage;
    private final Map<String, Object> _attributes;

    public CleanUpContext( final ManagerProvider managerProvider, final ClassLoader classLoader, final VariableStorage variableStorage, final CleanUpParameters cleanUpParameters, final long archiveId, final TgzOutputStream archiveOut, final Revision minRevision, final long startTime )
    {
        _managerProvider = managerProvider;
        _classLoader = classLoader;
        // A null storage is replaced, so the variable methods below never need a null check.
        if ( variableStorage != null )
        {
            _variableStorage = variableStorage;
        }
        else
        {
            _variableStorage = new MapVariableStorage();
        }
        _cleanUpParameters = cleanUpParameters;
        _archiveId = archiveId;
        _archiveOut = archiveOut;
        _minRevision = minRevision;
        _startTime = startTime;
        // Attributes exist only in this object and are never passed to the variable storage.
        _attributes = new HashMap<String, Object>();
    }

    public long getArchiveId()
    {
        return _archiveId;
    }

    public TgzOutputStream getArchiveOut()
    {
        return _archiveOut;
    }

    public Revision getMinRevision()
    {
        return _minRevision;
    }

    public ManagerProvider getManagerProvider()
    {
        return _managerProvider;
    }

    public CleanUpParameters getCleanUpParameters()
    {
        return _cleanUpParameters;
    }

    public boolean checkInterrupted()
    {
        // A maximum of -1 turns the time limit off; e.g. start 1000, maximum 500 and now 1600
        // gives 600 > 500, so true.
        if ( _cleanUpParameters.getMaxDuration() != -1 )
        {
            // Uses the wall clock, so startTime must be a System.currentTimeMillis value and the
            // maximum is in milliseconds.
            final long runtime = System.currentTimeMillis() - _startTime;
            // Strictly greater: a runtime exactly equal to the maximum does not count as
            // interrupted.
            return runtime > _cleanUpParameters.getMaxDuration();
        }
        return false;
    }

    public Set<String> getVariableNames()
    {
        return _variableStorage.getVariableNames();
    }

    public Object getVariable( final String name )
    {
        return _variableStorage.getVariable( name );
    }

    /**
     * Values must be Serializable, unlike attributes, which take any object.
     */
    public void setVariable( final String name, final Serializable value )
    {
        _variableStorage.setVariable( name, value );
    }

    public void removeVariable( final String name )
    {
        _variableStorage.removeVariable( name );
    }

    public ClassLoader getClassLoader()
    {
        return _classLoader;
    }

    public Object getAttribute( final String name )
    {
        return _attributes.get( name );
    }

    public void setAttribute( final String name, final Object value )
    {
        // Setting null removes the key, so getAttribute then returns null, just as for a key that
        // was never set.
        if ( value != null )
        {
            _attributes.put( name, value );
        }
        else
        {
            _attributes.remove( name );
        }
    }
}
