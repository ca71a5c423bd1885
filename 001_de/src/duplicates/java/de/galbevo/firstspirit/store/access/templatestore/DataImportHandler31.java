/*
 * Reads table dumps into DumpData and, for entity tables, adds the version columns FS_RELEASE_TO,
 * FS_VALID_FROM, FS_VALID_TO and "released by", taking released rows from a
 * ReleaseDataImportHandler31. startTable chooses the DumpData and sets the per-table state held in
 * _keyAttribute and _relationalTable. endRow stamps each row as it is read, and endTable appends
 * the released rows that no read row claimed, then clears that state. Released rows are only found
 * if the release handler has already read them, and both endRow and endTable remove what they take
 * from its maps. commit drops the "release state" column before passing the data on.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.DumpData;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Imports table data and merges the separately imported release data
 * into the FS_RELEASE_TO / FS_VALID_FROM / FS_VALID_TO columns.
 */
@Deprecated
    public class DataImportHandler31 extends DataImportHandler
{
    /**
     * Long.MAX_VALUE is the open end used for release-to and valid-to values.
     */
    private final static Long INFINITY = Long.MAX_VALUE;

    /**
     * May be null; in that case endRow stamps only workspace columns and endTable adds no released
     * rows.
     */
    private final ReleaseDataImportHandler31 releaseDatas;
    /**
     * Key attribute of the current entity table. It stays unset when the key has more than one
     * attribute, and that turns off release merging for the table.
     */
    private String _keyAttribute;
    private boolean _relationalTable;

    @Deprecated
    public static final String MAPPED_RTABLE_NAMES = "mappedRTableNames";

    public DataImportHandler31( final IdContext context, final Session session, final Schema schema,
                                final Map<String, Map<String, String>> entityTypeToNames, final ReleaseDataImportHandler31 datas )
    {
        super( context, session, schema, entityTypeToNames );
        releaseDatas = datas;
    }

    /**
     * Returns the name under which rows are stored, or null to skip the table. Entity tables get a
     * named DumpData, while "transaction_counter" and relation tables get an unnamed one. A name
     * that matches no table is looked up in the MAPPED_RTABLE_NAMES map and replaced by its mapped
     * name.
     */
    protected String startTable( String name, final int rows )
    {
        final EntityType entityType = getSchema().getEntityType( name );
        DumpData data = null;
        if ( entityType != null )
        {
            final Key key = entityType.getKey();
            final List<SimpleAttribute<?>> attributes = key.getAttributes();
            if ( attributes.size() == 1 )
            {
                _keyAttribute = attributes.get( 0 ).getName();
            }
            else
            {
                Logging.logError( "The key value of the entity type '" + name + "' has " + attributes.size()
                    + " attribute(s), therefore import of released datas is not supported", DataImportHandler.class );
            }
            data = new DumpData( name );
        }
        else if ( "transaction_counter".equalsIgnoreCase( name ) )
        {
            data = new DumpData();
            data.setTableName( name );
        }
        else
        {
            // Set for every name that is neither an entity type nor the transaction counter, even
            // when the table is then skipped.
            _relationalTable = true;
            final Table table = getSchema().getTable( name );
            if( table != null )
            {
                if( table.isRelationTable() )
                {
                    data = new DumpData();
                    data.setTableName( name );
                }
            }
            else
            {
                final Map<String, String> map = (Map<String, String>) getImportContext().getAttribute( MAPPED_RTABLE_NAMES );
                if(map != null && map.get( name ) != null)
                {
                    name = map.get( name );
                    data = new DumpData();
                    data.setTableName( name );
                }
            }
        }
        if ( data == null )
        {
            // Release tables are read by ReleaseDataImportHandler31, so they are skipped here
            // without a log entry.
            if ( !name.startsWith( ReleaseDataImportHandler31.RELEASE_TABLE_PREFIX ) )
            {
                getImportContext().log( "Ignore table '" + name + "'" );
            }
            return null;
        }
        setDumpData( data );
        return name;
    }

    @Override
    protected void endTable( final String name )
    {
        if ( releaseDatas != null && _keyAttribute != null )
        {
            DumpData data = getDumpData();
            // Entries still left here had no matching key among the rows read, because endRow
            // removed the matched ones. Each entry yields two rows with the same values, both
            // valid from the release date up to the dump's created time. The first has
            // FS_RELEASE_TO at INFINITY together with the releaser; the second has FS_RELEASE_TO 0
            // and no releaser. The loop drains the map until removeNext returns null.
            Map<String, Object> releasedValues = releaseDatas.removeNext( getTableName() );
            while( releasedValues != null )
            {
                final long releasedTime = getReleasedTime( releasedValues );
                Object releasedBy = releasedValues.get( "released by" );

                data.newRow();
                for ( Map.Entry<String, Object> entry : releasedValues.entrySet() )
                {
                    data.add( entry.getKey(), entry.getValue() );
                }
                data.add( "FS_RELEASE_TO", INFINITY );
                data.add( "FS_VALID_FROM", releasedTime );
                data.add( "FS_VALID_TO", data.getCreatedTime() );
                data.add( "released by", releasedBy );

                // Release-to = 0
                data.newRow();
                for ( Map.Entry<String, Object> entry : releasedValues.entrySet() )
                {
                    data.add( entry.getKey(), entry.getValue() );
                }
                data.add( "FS_RELEASE_TO", 0L );
                data.add( "FS_VALID_FROM", releasedTime );
                data.add( "FS_VALID_TO", data.getCreatedTime() );
                data.add( "released by", null );
                releasedValues = releaseDatas.removeNext( getTableName() );
            }
        }
        // Clears the per-table state so the next table starts with no key attribute and no
        // relation flag.
        _keyAttribute = null;
        _relationalTable = false;
        super.endTable( name );
    }

    @Override
    protected void endRow()
    {
        final DumpData data = getDumpData();
        if ( releaseDatas != null )
        {
            if ( _keyAttribute != null )
            {
                // Works on the row just read, which is the last one. With no rows yet the index is
                // -1 and nothing is stamped, though super.endRow still runs.
                final int row = data.rowCount() - 1;
                if ( row > -1 )
                {
                    final List<Object> currentValues = data.getRow( row );
                    final Object value = currentValues.get( data.getIndexOf( _keyAttribute ) );
                    // Removing the entry means endTable later sees only released rows that no read
                    // row matched.
                    final Map<String, Object> releasedValues = releaseDatas.removeDatas( getTableName(), value );
                    if ( releasedValues != null )
                    {
                        final int index = data.getIndexOf( "release state" );
                        // The cast expects an Integer. A state of 2 keeps a single row that is
                        // both released and current.
                        final Integer currentReleaseState = (Integer) currentValues.get( index );
                        final long releasedTime = getReleasedTime( releasedValues );
                        final Object releasedBy = releasedValues.get( "released by" );

                        // Example: state 2 with a release date at time 1000 gives
                        // FS_RELEASE_TO=MAX, FS_VALID_FROM=1000 and FS_VALID_TO=MAX. Any other
                        // state turns the current row into a workspace row (release-to 0, valid
                        // from the created time). It then adds a second row from the released
                        // values, valid from the release date up to the created time.
                        if ( currentReleaseState != null && currentReleaseState == 2 )
                        {
                            // => In Freigabe
                            data.add( "FS_RELEASE_TO", INFINITY );
                            data.add( "FS_VALID_FROM", releasedTime );
                            data.add( "FS_VALID_TO", INFINITY );
                            data.add( "released by", releasedBy );
                        }
                        else
                        {
                            // => Workspace
                            data.add( "FS_RELEASE_TO", 0L );
                            data.add( "FS_VALID_FROM", data.getCreatedTime() );
                            data.add( "FS_VALID_TO", INFINITY );
                            data.add( "released by", null );

                            // => Released
                            data.newRow();
                            for ( Map.Entry<String, Object> entry : releasedValues.entrySet() )
                            {
                                data.add( entry.getKey(), entry.getValue() );
                            }
                            data.add( "FS_RELEASE_TO", INFINITY );
                            data.add( "FS_VALID_FROM", releasedTime );
                            data.add( "FS_VALID_TO", data.getCreatedTime() );
                            data.add( "released by", releasedBy );
                        }
                    }
                    else
                    {
                        // => Workspace
                        data.add( "FS_RELEASE_TO", 0L );
                        // No released entry for this key, so the row is stamped as workspace only.
                        data.add( "FS_VALID_FROM", data.getCreatedTime() );
                        data.add( "FS_VALID_TO", INFINITY );
                        data.add( "released by", null );
                    }
                }
            }
            else if ( _relationalTable && !"transaction_counter".equalsIgnoreCase( data.getName() ) )
            {
                data.add( "FS_VALID_TO", INFINITY );
                data.add( "FS_RELEASE_TO", INFINITY );
            }
        }
        else if ( !"transaction_counter".equalsIgnoreCase( data.getName() ) )
        {
            data.add( "FS_RELEASE_TO", 0L );
            data.add( "FS_VALID_FROM", data.getCreatedTime() );
            data.add( "FS_VALID_TO", INFINITY );
        }
        super.endRow();
    }

    protected String startColumn( final Attributes attributes )
    {
        final String name = attributes.getValue( "name" );
        final String nameOfTableTag = getTableName();

        // In the transaction_counter table, the column of the same name is stored as "counter";
        // all other columns go through mapColumnName.
        if( "transaction_counter".equalsIgnoreCase( nameOfTableTag ) && "transaction_counter".equalsIgnoreCase( name ) )
        {
            return "counter";
        }
        else
        {
            return mapColumnName( nameOfTableTag, name );
        }
    }

    @Override
    protected void commit() throws IllegalAccessError
    {
        final DumpData data = getDumpData();
        // "release state" is read in endRow to choose how a row is stamped, and it is removed here
        // before the data reaches super.commit.
        data.remove( "release state" );
        super.commit();
    }

    /**
     * A missing or non-Date "release date" yields 0, so such rows are valid from time 0.
     */
    private long getReleasedTime( Map<String, Object> releasedValues )
    {
        final Object releasedDate = releasedValues.get( "release date" );
        if ( releasedDate instanceof Date )
        {
            return ((Date) releasedDate).getTime();
        }
        else
        {
            return 0L;
        }
    }
}
