package de.galbevo.or.impl;

import de.galbevo.or.DumpData;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;

import java.io.Closeable;
import java.io.InputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.List;
import java.util.UUID;

public interface SessionHandler extends Closeable {
  /**
   * Marker for a query time that is not known; SelectImpl uses the same -1 as its default.
   */
  long TIME_UNKNOWN = -1;

  Schema getSchema();

  //-- fetching ----------------------------------------------------------------
  QueryResultList<ResultWrapper> fetchByIdentifier(final Identifier identifier, final long queryTime) throws ORException;

  QueryResultList<ResultWrapper> fetchByKeys(final List<KeyValue> keys, final List<FetchMode> fetchModes, final long queryTime) throws ORException;

  QueryResultList<ResultWrapper> fetchByGids(String entityTypeName, List<UUID> gids, List<FetchMode> fetchModes, final long queryTime) throws ORException;

  //-- query methods ----------------------------------------------------------
  <T> QueryResultList<T> executeQuery(Select select, final long queryTime, FetchType<T> fetchType) throws ORException;

  <T> QueryResultList<T> executeQuery(String entityTypeName, String xml, final long queryTime, FetchType<T> fetchType) throws ORException;

  //-- import / export ----------------------------------------------------------
  void importData(DumpData data) throws ORException;

  void importUpdateData(final DumpData data) throws ORException;

  /**
   * @param entityTypeName  Name of the entity type to export. may be <code>null</code> for all entities
   * @param exportParameter define how to export
   * @return exported content
   * @throws ORException
   * @deprecated use {@link #exportContentData(String, ContentDataExport.ExportParameter, TableDataListener)}
   */
  @Deprecated
  DumpData exportData(String entityTypeName, ContentDataExport.ExportParameter exportParameter) throws ORException;

  /**
   * Exports the content as a stream.
   *
   * @param entityTypeName  Name of the entity type to export. may be <code>null</code> for all entities
   * @param exportParameter define how to export
   * @param listener        optional callback, is it NULL will be ignored
   * @return exported content
   */
  InputStream exportContentData(String entityTypeName, ContentDataExport.ExportParameter exportParameter, TableDataListener listener);

  /**
   * Writes the content to the given writer.
   *
   * @param entityTypeName  Name of the entity type to export. may be <code>null</code> for all entities
   * @param exportParameter define how to export
   * @param listener        optional callback, is it NULL will be ignored
   */
  void exportContentData(String entityTypeName, ContentDataExport.ExportParameter exportParameter, TableDataListener listener, Writer out);


  /**
   * The paranoia period is passed on as given, with no check on its range.
   */
  void cleanUp(Writer writer, ExportDataListener listener, long paranoiaPeriod);

  //--- commit & restore methods ----------------------------------------------
  PersistentContext commit(final List<Command> commands, final long paranoiaPeriod, final String rootId) throws ORException;

  PersistentContext restore(final Identifier identifier, final long paranoiaPeriod, final String rootId) throws ORException;

  //---  schema management methods and datatype mapping -------------------------
  Schema syncSchemaWithDB(Schema entitySchema, final boolean modify) throws ORException;

  // retrieve the Schema from the DB
  Schema extractSchemaFromDB(String entityTypeName) throws ORException;

  void dropForeignKeysFromDB(Schema entitySchema) throws ORException;

  void purgeSchemaInDB(Schema entitySchema) throws ORException;

  void clearSchema(Schema entitySchema) throws ORException;

  void revertTemporalData(long paranoiaPeriod) throws ORException;

  //--- clean up methods --------------------------------------------------------

  /**
   * Closes the session.
   */
  void close();

  boolean isRelease();

  //--- diagnostic info ---------------------------------------------------------

  /**
   * @param select       the selection
   * @param paranoiaTime a date in unix ms
   * @return the time of the last change
   */
  long getLastChangeTime(Select select, final long paranoiaTime) throws ORException;

  QueryResultList<ResultWrapper> getChangedAfter(Select select, final long paranoiaTime) throws ORException;

  QueryResultList<ResultWrapper> getDeletedEntities(String entityTypeName, UUID gid) throws ORException;

  Layer getLayer();

  /**
   * Enum-alike marker class for determine the correct resultset.
   * This class is needed cause some type-information get lost by serialization
   * in the remote case.
   *
   * @param <T> the result-type
   */
  public final static class FetchType<T> implements Serializable {
    private static final long serialVersionUID = 0;

    /**
     * The ids must stay unique and match the cases in readResolve.
     */
    public static final FetchType<ResultWrapper> ALL = new FetchType<ResultWrapper>(0, ResultWrapper.class);
    public static final FetchType<EntityIdentity> IDENTITY = new FetchType<EntityIdentity>(1, EntityIdentity.class);
    public static final FetchType<KeyValue> KEYVALUE = new FetchType<KeyValue>(2, KeyValue.class);

    private final int _id;
    /**
     * The class is transient because its meaning is restored through the id in readResolve, not
     * through serialization.
     */
    private final transient Class<T> _type;

    private FetchType(final int type, final Class<T> clazz) {
      _id = type;
      _type = clazz;
    }

    public Class<T> getType() {
      return _type;
    }

    public String toString() {
      return super.toString() + '{' + _id + ',' + _type + '}';
    }

    /**
     * Maps a deserialized instance back to the matching constant by id, so identity comparisons
     * against ALL, IDENTITY and KEYVALUE keep working and getType is not null after
     * deserialization.
     */
    private Object readResolve() {
      switch (_id) {
        case 0:
          return FetchType.ALL;
        case 1:
          return FetchType.IDENTITY;
        case 2:
          return FetchType.KEYVALUE;
      }
      // Only the ids 0, 1 and 2 are known; any other id in a stream fails deserialization.
      throw new UnsupportedOperationException();
    }
  }
}
// SessionHandler
