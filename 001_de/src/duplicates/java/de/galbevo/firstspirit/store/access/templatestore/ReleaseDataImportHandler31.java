/*
 * Reads the release tables, whose names start with "rel ", and keeps each row as a column-to-value
 * map filed under a table name and the row's key value. startTable accepts a table only if it has
 * rows and a matching entity type. startRow and endColumn fill a fresh map, endRow files that map
 * under its key, and endTable publishes the table's map. DataImportHandler31 takes entries out
 * through removeDatas for keys it meets and through removeNext for the rest, so each entry is
 * handed out at most once.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Collects the rows of the release tables ("rel " prefix), keyed by
 * entity type name and key value.
 */
@Deprecated
    public class ReleaseDataImportHandler31 extends AbstractImportHandler
{
    private final static Class<?> LOGGER = ReleaseDataImportHandler31.class;

    /**
     * Also read by DataImportHandler31 to skip these tables without logging.
     */
    final static String RELEASE_TABLE_PREFIX = "rel ";

    /**
     * Keyed first by the name passed to endTable, then by the row's key value.
     */
    private final Map<String, Map<Object, Map<String, Object>>> _nameToReleasedDatas = new HashMap<String, Map<Object, Map<String, Object>>>();
    private Map<Object, Map<String, Object>> _releasedDatas;
    private int _row;
    private Map<String, Object> _data;
    private String _keyAttribute;

    public ReleaseDataImportHandler31( final IdContext context, final Schema schema, final Map<String, Map<String, String>> entityTypeToNames )
    {
        super( context, schema, entityTypeToNames, null );
    }

    @Override
    protected void reset()
    {
        super.reset();
        _releasedDatas = null;
        _data = null;
    }

    protected String startTable( final String name, final int rows )
    {
        // Tables without rows or without the prefix are declined; "rel Foo" is looked up as entity
        // type "Foo".
        if ( rows > 0 && name.startsWith( RELEASE_TABLE_PREFIX ) )
        {
            final String entityTypeName = name.substring( RELEASE_TABLE_PREFIX.length() );
            final EntityType entityType = getSchema().getEntityType( entityTypeName );
            if ( entityType != null )
            {
                // Sized at twice the row count, so with HashMap's default load factor of 0.75 the
                // threshold stays above the number of rows.
                _releasedDatas = new HashMap<Object, Map<String, Object>>( rows * 2 );
                final Key key = entityType.getKey();
                final List<SimpleAttribute<?>> attributes = key.getAttributes();
                if ( attributes.size() == 1 )
                {
                    _keyAttribute = attributes.get( 0 ).getName();
                }
                else
                {
                    // The key attribute then stays null, so endRow logs every row of this table as
                    // keyless, while endTable still stores the empty map.
                    Logging.logError( "The key value of the entity type '" + name + "' has " + attributes.size()
                        + " attribute(s), therefore import of released datas is not supported", DataImportHandler.class );
                }
                return entityTypeName;
            }
        }
        return null;
    }

    protected void endTable( final String name )
    {
        // Stores nothing for a table whose startTable declined it.
        if ( _releasedDatas != null )
        {
            _nameToReleasedDatas.put( name, _releasedDatas );
        }
        _releasedDatas = null;
        _keyAttribute = null;
    }

    protected void startRow( final int row )
    {
        _row = row;
        _data = new HashMap<String, Object>();
    }

    protected void endRow()
    {
        Object keyValue;
        if ( _keyAttribute != null )
        {
            keyValue = _data.get( _keyAttribute );
        }
        else
        {
            keyValue = null;
        }
        // Rows without a key value are dropped with a log entry; a duplicate key replaces the
        // earlier row.
        if ( keyValue != null )
        {
            _releasedDatas.put( keyValue, _data );
        }
        else
        {
            Logging.logError( "No key value for the row " + _row + " of the type " + getTableName(), LOGGER );
        }
        _data = null;
    }

    protected String startColumn( final Attributes attributes )
    {
        return mapColumnName( getTableName(), attributes.getValue( "name" ) );
    }

    protected String startNullColumn( final Attributes attributes )
    {
        return "";
    }

    protected void endColumn( final String attributeName, final Object value )
    {
        _data.put( attributeName, value );
    }

    Map<String, Object> removeDatas( final String name, final Object key )
    {
        final Map<Object, Map<String, Object>> releaseDatas = _nameToReleasedDatas.get( name );
        if ( releaseDatas != null )
        {
            // Returns null if the table or the key is unknown; a second call with the same key
            // also returns null because the entry is removed.
            return releaseDatas.remove( key );
        }
        return null;
    }

    Map<String,Object> removeNext( final String name )
    {
        final Map<Object, Map<String, Object>> releaseDatas = _nameToReleasedDatas.get( name );
        if ( releaseDatas != null && releaseDatas.size() > 0 )
        {
            // takes any remaining entry, regardless of its key
            final Iterator<Map<String, Object>> iterator = releaseDatas.values().iterator();
            // Which entry comes first follows HashMap iteration order, so the order in which
            // DataImportHandler31 appends these rows is not fixed.
            final Map<String, Object> next = iterator.next();
            iterator.remove();
            return next;
        }
        return null;
    }
}
