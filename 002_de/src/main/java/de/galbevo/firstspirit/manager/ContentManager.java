package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.or.CaseMode;
import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.DumpData;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.Command;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.PersistentContext;
import de.galbevo.or.impl.QueryResultList;
import de.galbevo.or.impl.ResultWrapper;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

/**
 * Every call takes a SessionHandlerIdentifier that selects the server-side session and, through
 * it, the layer that is used.
 */
@PublicManager
public interface ContentManager
{
  String NAME = "ContentManager";

  /**
   * Old naming schema for the content database (used in project properties dialog)
   * Do NOT use for backup restore!!!
   */
  String DEFAULT_LAYERNAME_PREFIX = "derby_project";

  /**
   * Inserts layer information into FS database
   */
  void addLayer(LayerDTO layer);

  /**
   * Get a list of defined layer names.
   *
   * @return list of known layer names
   */
  String[] getLayerNames();

  /**
   * Get a list of defined layers.
   *
   * @return unsorted list of known layers
   */
  LayerDTO[] getLayers();

  /**
   * Gets database connection properties of the layer.
   *
   * @param layerName the selected layer
   *
   * @return the requested layer with properties
   */
  LayerDTO getLayer(String layerName);

  /**
   * Update database connection properties of the layer.
   *
   * @param layer the layer with updated properties
   */
  void setLayer(LayerDTO layer);


  /**
   * Delete database connection properties of the layer.
   *
   * @param layerName the selected layer
   */
  void deleteLayer(String layerName);

  /**
   * Test properties of the layer.
   *
   * @param configuration the properties of the layer
   * @throws SQLException when the connection to the layer could not be established
   */
  void testLayerProperties(ConnectionConfiguration configuration) throws SQLException;

  /**
   * Sets the name of the layer the session belongs to.
   * Has no effect on the RDBMS, only inner state.
   *
   * @param rsid the session to determine
   * @param name the layer name (null or "repository")
   */
  void setLayerName(SessionHandlerIdentifier rsid, String name);

  /**
   * This takes an {@link Identifier} and fetches data for that.
   * This returns a {@link ResultWrapper} cause it is possible, that selections work
   * across (related) tables
   *
   * @throws ORException if an SQL or mapping error occures
   */
  QueryResultList<ResultWrapper> fetchByIdentifier(SessionHandlerIdentifier rsid, Identifier where, long rev)
      throws ORException;

  /**
   * This takes a list of {@link KeyValue} objects
   * and a list of {@link FetchMode}s to be able
   * to fetch relations as well.
   * This is useful, if data should get displayed e.g. grouped by rows with
   * common criteria.
   *
   * @return the wrapped results
   */
  QueryResultList<ResultWrapper> fetchByKeys(SessionHandlerIdentifier rsid, List<KeyValue> conditions,
                                             List<FetchMode> relations, long rev)
      throws ORException;

  /**
   * This takes a list of gid values and fetches the objects from the given table
   */
  QueryResultList<ResultWrapper> fetchByGids(SessionHandlerIdentifier rsid, String gidTable, List<UUID> gids,
                                             List<FetchMode> fetchModes, long rev)
      throws ORException;

  /**
   * Parameters are compressed per connection and results with DEFLATE, because query results can
   * be large.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE)
  <T> QueryResultList<T> executeQuery(SessionHandlerIdentifier rsid, Select selection, long rev,
                                      SessionHandler.FetchType<T> fetchType)
      throws ORException;

  /**
   * This variant takes the selection as a string together with a class name; unlike the overload
   * above, it declares no ORException.
   */
  @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE)
  <T> QueryResultList<T> executeQuery(SessionHandlerIdentifier rsid, String selection,
                                      String className, long rev, SessionHandler.FetchType<T> fetchType);

  /**
   * Imports data during the import process.
   *
   * @param rsid the session to use.
   * @param dump the dump to import
   * @throws ORException when an sql exception occurred.
   */
  void importData(SessionHandlerIdentifier rsid, DumpData dump) throws ORException;

  /**
   * Imports data during the partial import process.
   *
   * @param rsid the session to use.
   * @param dump the dump to import
   * @throws ORException when an sql exception occurred.
   */
  void importUpdateData(SessionHandlerIdentifier rsid, DumpData dump) throws ORException;

  /**
   * Exports all the content data from a table list matching the conditions provided via ExportParameter.<br>
   * The output is a representation of the content.
   *
   * @param rsid           the session to use.
   * @param schemaIdent    the identifier id
   * @param exportInfo     the export informations
   * @return exported content data
   */
  DumpData exportData(SessionHandlerIdentifier rsid, String schemaIdent, ContentDataExport.ExportParameter exportInfo) throws ORException;

  /**
   * Exports the database content. Output can be read from the returned InputStream.
   *
   * @param rsid            the session to use.
   * @param identId         the used identifier id
   * @param exportParameters the export parameters
   * @param tableListener   listener if a table has been read.
   * @return InputStream with export data
   * @throws ORException on error
   */
  InputStream exportContentData(SessionHandlerIdentifier rsid, String identId, ContentDataExport.ExportParameter exportParameters,
                             TableDataListener tableListener) throws ORException;

  /**
   * Exports the database content into a writer.
   *
   * @param rsid            the session to use.
   * @param identId         the used identifier id
   * @param exportParameters the export parameters
   * @param tableListener   listener if a table has been read.
   * @param writer output writer
   * @throws ORException on error
   */
  void exportContentData(SessionHandlerIdentifier rsid, String identId, ContentDataExport.ExportParameter exportParameters,
                         TableDataListener tableListener, Writer writer) throws ORException;

  /**
   * This takes a {@link Identifier} and fetches relevant data from layer database.
   *
   * @param rsid SessionHandlerIdentifier which identifies a SessionHandler on this Server
   * @param ident the Identifier defining the restore condition
   * @return new {@link PersistentContext} containing loaded data
   * @throws ORException if something goes wrong
   */
  PersistentContext restore(SessionHandlerIdentifier rsid, Identifier ident, long rev)
      throws ORException;

  /**
   * This takes a {@link java.util.List} of {@link Command} objects and commits these
   * to the database.
   *
   * @param rsid               the ID of the SessionHandler that commits
   * @param transactionEpsilon the last read point the caller
   *                           read the data from to commit some changes
   * @param commands           list of commands that should get executed
   * @param cacheLockString    an internal lock string for cache locking
   * @throws ORException if something goes wrong
   */
  PersistentContext commit(SessionHandlerIdentifier rsid, long transactionEpsilon,
                           List<Command> commands, String cacheLockString)
      throws ORException;

  /**
   * This takes an {@link Schema} object and syncs the current database structure
   * to that stored in the {@link Schema} object.
   *
   * @param rsid       the session to use.
   * @param name       the schema to sync to
   */
  Schema syncSchema(SessionHandlerIdentifier rsid, Schema name, boolean validateForeignKeys)
      throws ORException;

  /**
   * Queries the database layer's schema structure.
   *
   * @param rsid       the session to use.
   * @return the current schema
   * @throws ORException in case of any error
   */
  Schema extractSchemaFromDB(String schemaIdentifier, SessionHandlerIdentifier rsid)
      throws ORException;

  /**
   * This reads the schema at a given Revision, while the other reads here take a plain long
   * revision.
   */
  Schema getSchema(SessionHandlerIdentifier rsid, Revision rev);

  /**
   * This takes a {@link Select} object and return the time stamp of the last change of
   * all entities in this Select.
   *
   * @throws ORException when SQLException occurs
   */
  long getLastChangeTime(SessionHandlerIdentifier rsid, Select where, long rev)
      throws ORException;

  /**
   * This takes a {@link Select} object and returns all entities changed after the given time stamp through this Select.
   *
   * @throws ORException when SQLException occurs
   */
  QueryResultList<ResultWrapper> getChangedAfter(SessionHandlerIdentifier rsid, Select table, long timeStamp)
      throws ORException;

  /**
   * Returns the case mode used by the layer database
   */
  CaseMode getLayerCaseMode(SessionHandlerIdentifier rsid);

  /**
   * Installs content data and runs the given
   * {@link TableDataListener} if a table has been restored.
   *
   * @param projectId the project id
   * @param layerId the layer id of the project
   * @param tableListener the table data listener
   * @param dataInputStream the project content data stream
   * @param forcePartialSync if partial sync is forced
   * @throws IOException if an I/O error occurs
   */
  void installContentData(long projectId, long layerId, TableDataListener tableListener, InputStream dataInputStream, boolean forcePartialSync)
      throws IOException;

  /**
   * Drops all foreign keys contained in the schema from the database.
   *
   * @param rsid       the session to use.
   */
  void dropForeignKeysFromDB(SessionHandlerIdentifier rsid);

  /**
   * Drops all tables contained in the schema from the database.
   *
   * @param rsid       the session to use.
   */
  void purgeSchemaInDB(SessionHandlerIdentifier rsid);

  /**
   * Clears in-memory representation of schema of this session.
   *
   * @param rsid       the session to use.
   */
  void clearSchema(SessionHandlerIdentifier rsid);

  /**
   * Reverts the data to a given timestamp.
   *
   * @param rsid the session to use.
   * @param rev      the timestamp to revert to
   */
  void revertTemporalData(SessionHandlerIdentifier rsid, long rev);

  /**
   * This resets the read point of the session, which the transactionEpsilon passed to commit is
   * measured against.
   */
  void resetReadTimestamp(SessionHandlerIdentifier rsid);

  /**
   * This returns the deleted entities of one table for a single gid.
   */
  QueryResultList<ResultWrapper> getDeletedEntities(SessionHandlerIdentifier rsid, String tableName,
                                                    UUID gid) throws ORException;
}
