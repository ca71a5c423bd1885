/*
 * Implements the JDBC side of a session handler. It reads entities by identifier, key values, gids
 * or a Select, writes command batches in one transaction, exports, imports and cleans up table
 * data, and creates, syncs or drops the database schema. Reads build SQL text from the schema's
 * table and column names, bind values through setParameter and turn rows into ResultWrapper
 * objects with a ResultSetExtractor. They then call load, which runs further Select queries on the
 * same connection to fill composed attributes that are not lazy. Shared state is the schema, the
 * layer, the connection manager and a counter generator created on the first commit; after close,
 * every method that asks getConnectionManager for a connection fails with IllegalStateException.
 * In temporal schemas queries add a time constraint from the subclass's createTemporalConstraint,
 * and export, cleanup and revert work on the FSVALIDFROM, FSVALIDTO and FSRELEASETO columns.
 */
package de.galbevo.or.impl;

import de.galbevo.common.Null;
import de.galbevo.common.ThreadFactoryProvider;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.CounterGenerator;
import de.galbevo.or.DumpData;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.QueryException;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.impl.db2.DB2Layer;
import de.galbevo.or.impl.generic.SelectBuilder;
import de.galbevo.or.impl.oracle.OracleLayer;
import de.galbevo.or.impl.schema.AbstractAttribute;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.KeyImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.And;
import de.galbevo.or.query.Constraint;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.GreaterThan;
import de.galbevo.or.query.GreaterThanEqual;
import de.galbevo.or.query.LessThan;
import de.galbevo.or.query.LessThanEqual;
import de.galbevo.or.query.Or;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Super class for all classes which know how to handle sessions.
 *
 */
@findbugs.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
public abstract class AbstractSessionHandler extends ORLogging implements SessionHandler {

  /**
   * The class passed as logger key to the static Logging calls, which are used where the instance
   * debug and trace helpers are not, for example inside the export thread.
   */
  private static final Class<?> LOGGER = AbstractSessionHandler.class;

  /**
   * Null until the first commit, which creates it from the layer using the schema's database name
   * and lower-case setting; later contexts receive whatever this field holds at that moment.
   */
  private CounterGenerator _counterGenerator;
  /**
   * Replaced by setSchema, syncSchemaWithDB and extractSchemaFromDB; every SQL statement is built
   * from the schema held here at call time, so a swap affects all later calls.
   */
  private SchemaImpl _schema;
  private final Layer _layer;
  /**
   * Set to null by close, after which getConnectionManager throws and no further database work is
   * possible through this handler.
   */
  private ConnectionManager _connectionManager;

  /**
   * The layer's case mode is copied into the given schema before anything else uses it, so the
   * passed schema object itself is changed; a null layer or schema fails here with a
   * NullPointerException.
   */
  public AbstractSessionHandler(ConnectionManager connectionManager, Layer layer, SchemaImpl schema) {
    _layer = layer;
    _schema = schema;
    _schema.setCaseMode(_layer.getCaseMode());
    _connectionManager = connectionManager;
  }

  /**
   * @see SessionHandler#getSchema()
   */
  @Override
  public SchemaImpl getSchema() {
    return _schema;
  }

  /**
   * Unlike the constructor, this does not copy the layer's case mode into the new schema.
   */
  public void setSchema(SchemaImpl schema) {
    _schema = schema;
  }

  /**
   * Fetch entity by identifier.
   *
   * @return a list containing the single matching entity
   * @throws QueryException if no entity or more than one entity was found
   */
  @Override
  public QueryResultList<ResultWrapper> fetchByIdentifier(Identifier id, long queryTime) throws ORException {
    // An unknown entity type name yields null, which requireNonNull turns into a
    // NullPointerException before any connection is taken.
    final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(id.getEntityTypeName()));

    // With no where clause, constructSql yields "SELECT c1,c2 FROM T WHERE n1=? AND n2=?", one
    // placeholder per identifier name in the order of id.getNames(), which is the order the values
    // are bound in below.
    StringBuffer buffer = constructSql(entityType, id.getNames(), null);

    ResultSet resultSet = null;
    Connection connection = getConnectionManager().getConnection();

    // Binds id.getValues() positionally through setParameter, so the value list must line up with
    // the name list used to build the SQL.
    PreparedStatement preparedStatement = createStatement(connection, buffer.toString(), id.getValues());
    try {
      QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(queryTime);
      ResultSetExtractor extractor = new ResultSetExtractor(entityType);

      resultSet = preparedStatement.executeQuery();
      // Exactly one row is required: no row throws at once, and a second row throws after the
      // first has already been extracted.
      if (!resultSet.next()) {
        throw new QueryException("No entity found (id=" + id + ')');
      }
      if (isDebugEnabled()) {
        debug(SQLUtil.printData(resultSet));
      }
      // Only the first row is extracted; the check that follows rejects the result if a second row
      // exists.
      result.add(extractor.process(resultSet, queryTime));
      if (resultSet.next()) {
        throw new QueryException("More than one entity found (id=" + id + ')');
      }
      // An empty fetch mode list means each composed attribute falls back to its own lazy flag;
      // children are loaded on the same connection before it is closed.
      load(entityType, result, Collections.<FetchMode>emptyList(), null, connection);
      return result;
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    finally {
      // Resources are released in reverse order of creation: result set, statement, then
      // connection.
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Fetch entities by keyValue.
   */
  @Override
  public QueryResultList<ResultWrapper> fetchByKeys(List<KeyValue> keyValues, List<FetchMode> fetchModes,
                                                    long queryTime) throws ORException {
    // -1 means "no time given" and is replaced by the current time, so the where parameters and
    // the extractor all see one consistent query time.
    if (queryTime == -1L) {
      queryTime = System.currentTimeMillis();
    }
    // An empty key list returns an empty result without opening a connection, which also avoids
    // building an empty "IN ()" list.
    if (keyValues.isEmpty()) {
      return new QueryResultList<ResultWrapper>(queryTime);
    }
    // The entity type of the first key value is used for all keys; the entity type names of the
    // others are not checked.
    EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(keyValues.get(0).getEntityTypeName()));

    // A key with no attributes cannot be turned into a lookup, so it is rejected before any SQL is
    // built.
    List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();
    if (keyAttributes.isEmpty()) {
      throw new ORException("primary key missing for '" + entityType.getName() + '\'');
    }
    // A single-column key is read with one IN query for all keys; a composite key gets one "col=?"
    // term per key column and the statement runs once per key value.
    boolean singleKey = keyAttributes.size() == 1;
    // Null for non-temporal schemas, otherwise the where clause produced from the temporal
    // constraint for queryTime.
    String whereClause = createWhereClause(entityType, queryTime);
    // For a single-column key no column names are passed, so the buffer ends with " WHERE " or "
    // AND " and the IN list appended below completes the condition.
    StringBuffer buffer = constructSql(entityType, singleKey ? Collections.<String>emptyList()
      : getColumnNames(keyAttributes), whereClause);

    // For example three key values on a column with external name K give "K IN (?,?,?)".
    if (singleKey) {
      final Column column = keyAttributes.get(0).getColumn();
      buffer.append(column.getExtName());
      buffer.append(" IN (");
      final int noOfKeys = keyValues.size();
      for (int i = 0; i < noOfKeys; i++) {
        buffer.append('?');
        // A comma is written only between placeholders, never after the last one.
        if ((i + 1) < noOfKeys) {
          buffer.append(',');
        }
      }
      buffer.append(')');
    }
    String sql = buffer.toString();

    PreparedStatement preparedStatement = null;
    Connection connection = getConnectionManager().getConnection();
    try {
      QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(queryTime, keyValues.size());
      ResultSetExtractor extractor = new ResultSetExtractor(entityType);

      if (isDebugEnabled()) {
        debug(sql);
      }
      // Prepared directly rather than through createStatement because the parameters are bound
      // below with an offset that depends on the temporal clause.
      preparedStatement = connection.prepareStatement(sql);
      int paramIndex = 0;
      // In temporal schemas the where clause built from the temporal constraint starts with two
      // query-time parameters, and the key columns follow. For example, with three single-column
      // keys the parameters are the time at positions 1 and 2 and the keys at positions 3 to 5.
      if (getSchema().isTemporal()) {
        if (isDebugEnabled()) {
          debug(Long.toString(queryTime));
        }
        preparedStatement.setLong(1, queryTime);
        preparedStatement.setLong(2, queryTime);
        paramIndex = 2;
      }
      if (singleKey) {
        final int noOfKeys = keyValues.size();
        for (int i = 0; i < noOfKeys; i++) {
          // JDBC parameter indices start at 1; in a non-temporal schema the first key goes to
          // index 1, in a temporal one to index 3.
          setParameter(preparedStatement, i + paramIndex + 1, keyValues.get(i).getValue(0));
        }
        ResultSet resultSet = null;
        try {
          // At most one row per key is expected, so both the row cap and the fetch size are set to
          // the number of keys.
          preparedStatement.setMaxRows(keyValues.size());
          preparedStatement.setFetchSize(keyValues.size());
          resultSet = preparedStatement.executeQuery();
          // Rows come back in database order, not key order, and keys without a matching row
          // simply produce no entry.
          while (resultSet.next()) {
            result.add(extractor.process(resultSet, queryTime));
          }
        }
        finally {
          SQLUtil.finallyClose(resultSet);
        }
        if (isDebugEnabled()) {
          debug("result count=" + result.size());
        }
      }
      else { // composite key contains more than 1 part
        // The statement is reused for every key. The key parameters are overwritten on each pass,
        // and only the result set is closed between executions.
        for (KeyValue keyValue : keyValues) {
          // The key's values are bound in key attribute order, matching the "col=?" terms
          // constructSql wrote from getColumnNames.
          for (int i = 0; i < keyValue.size(); ++i) {
            setParameter(preparedStatement, i + paramIndex + 1, keyValue.getValue(i));
          }
          ResultSet resultSet = null;
          try {
            resultSet = preparedStatement.executeQuery();
            // A key without a row is skipped; a second row for one key throws a QueryException
            // that lists all requested keys.
            if (resultSet.next()) {
              result.add(extractor.process(resultSet, queryTime));
              if (resultSet.next()) {
                throw new QueryException("More than one entity found - " + keyValues);
              }
            }
          }
          finally {
            // Only the result set is closed here so the prepared statement survives for the next
            // key; the outer finally closes the statement.
            closeResulSetOnly(resultSet);
          }
        }
      }
      // Composed attributes of all found entities are loaded with the caller's fetch modes on the
      // still open connection.
      load(entityType, result, fetchModes, null, connection);
      return result;
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    finally {
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Closes the result set if there is one and discards any SQLException from close; null is
   * ignored.
   */
  private static void closeResulSetOnly(ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      }
      catch (SQLException ignore) {
      }
    }
  }


  /**
   * Fetch entities by gids.
   */
  @Override
  public QueryResultList<ResultWrapper> fetchByGids(final String entityTypeName,
                                                    final List<UUID> gids,
                                                    final List<FetchMode> fetchModes,
                                                    long queryTime) throws ORException {
    // -1 is replaced by the current time so parameters and extraction use the same value.
    if (queryTime == -1L) {
      queryTime = System.currentTimeMillis();
    }
    // An empty gid list returns an empty result without opening a connection or building "IN ()".
    if (gids.isEmpty()) {
      return new QueryResultList<ResultWrapper>(queryTime);
    }

    // An unknown entity type name fails with a NullPointerException.
    final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));
    final String whereClause = createWhereClause(entityType, queryTime);
    // No key column names are passed, so the buffer ends with " WHERE " or " AND " and the gid IN
    // list appended below completes the condition.
    final StringBuffer buffer = constructSql(entityType, Collections.<String>emptyList(), whereClause);
    // The gid column is looked up by the schema's FSGID name on this entity type's table; its
    // external name is used in the IN list.
    final Column column = entityType.getTable().getColumn(getSchema().getFSGID());

    buffer.append(column.getExtName());
    buffer.append(" IN (");
    final int noOfGids = gids.size();
    // One placeholder per gid, comma-separated; for two gids the clause is "G IN (?,?)".
    for (int i = 0; i < noOfGids; i++) {
      buffer.append('?');
      if ((i + 1) < noOfGids) {
        buffer.append(',');
      }
    }
    buffer.append(')');

    final String sql = buffer.toString();
    PreparedStatement preparedStatement = null;
    Connection connection = getConnectionManager().getConnection();
    try {
      final QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(queryTime, noOfGids);
      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);

      if (isDebugEnabled()) {
        debug(sql);
      }

      preparedStatement = connection.prepareStatement(sql);

      int paramIndex = 0;
      // As in fetchByKeys, a temporal where clause takes the query time at indices 1 and 2 and the
      // gids start at index 3.
      if (getSchema().isTemporal()) {
        if (isDebugEnabled()) {
          debug(Long.toString(queryTime));
        }
        preparedStatement.setLong(1, queryTime);
        preparedStatement.setLong(2, queryTime);
        paramIndex = 2;
      }
      for (int i = 0; i < noOfGids; i++) {
        // setParameter binds each UUID as the byte array produced by Conversion.uuid2bytes.
        setParameter(preparedStatement, i + paramIndex + 1, gids.get(i));
      }


      ResultSet resultSet = null;
      try {
        // At most one row per gid is expected, so the row cap and fetch size equal the gid count.
        preparedStatement.setMaxRows(noOfGids);
        preparedStatement.setFetchSize(noOfGids);
        resultSet = preparedStatement.executeQuery();
        while (resultSet.next()) {
          result.add(extractor.process(resultSet, queryTime));
        }
      }
      finally {
        SQLUtil.finallyClose(resultSet);
      }
      if (isDebugEnabled()) {
        debug("result count=" + result.size());
      }
      // Composed attributes are filled on the same connection before it is closed in the finally
      // block.
      load(entityType, result, fetchModes, null, connection);
      return result;
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    finally {
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * @param queryTime snapshot time.
   */
  private String createWhereClause(final EntityTypeImpl entityType, final long queryTime) {
    // for temporal schemas we simply use the abstract select builder. Otherwise
    // we can create the statement regardless of query constraints in one pass.
    final String whereClause;
    // A select holding only the temporal constraint is parsed, and its where clause is taken as
    // is; constructSql appends " AND " after it, so the text carries its own WHERE keyword.
    if (getSchema().isTemporal()) {
      final SelectBuilder builder = new SelectBuilder(_schema, new SelectImpl(entityType.getName(),
        createTemporalConstraint(queryTime)));
      builder.parse();
      whereClause = builder.getWhereClause();
    }
    else {
      // Null tells constructSql to open the condition with its own " WHERE ".
      whereClause = null;
    }
    return whereClause;
  }

  /**
   * Execute an given <code>select</code>.
   */
  @Override
  public <T> QueryResultList<T> executeQuery(Select select, long sessionTime, SessionHandler.FetchType<T> fetchType) throws ORException {
    if (isTraceEnabled()) {
      trace("Execute query(select): " + select);
    }

    // The connection stays open while the private executeQuery also loads composed attributes, and
    // is closed only after all of that has finished.
    Connection connection = getConnectionManager().getConnection();
    try {
      return executeQuery(select, sessionTime, connection, fetchType);
    }
    finally {
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Execute an given <code>sql</code>.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> QueryResultList<T> executeQuery(String entityTypeName, String sql, long time,
                                             SessionHandler.FetchType<T> fetchType) throws ORException {
    // Runs caller-supplied SQL without parameters; unlike the Select variant there is no row cap
    // and composed attributes are not loaded.
    Connection connection = getConnectionManager().getConnection();
    ResultSet resultSet = null;
    PreparedStatement statement = null;
    try {
      if (isDebugEnabled()) {
        debug(sql);
      }
      statement = connection.prepareStatement(sql);
      resultSet = statement.executeQuery();

      // The entity type is looked up only after the query has run; an unknown name fails with a
      // NullPointerException and the finally block closes the open result set.
      EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));
      // -1 is replaced by the current time before it is handed to the result list and extractor.
      if (time == -1L) {
        time = System.currentTimeMillis();
      }
      // The fetch type is compared with equals against the three constants ALL, IDENTITY and
      // KEYVALUE; any other value ends in IllegalStateException.
      if (SessionHandler.FetchType.ALL.equals(fetchType)) {
        QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(time);
        ResultSetExtractor extractor = new ResultSetExtractor(entityType);
        while (resultSet.next()) {
          if (isTraceEnabled()) {
            trace(SQLUtil.printData(resultSet));
          }
          result.add(extractor.process(resultSet, time));
        }
        // The unchecked cast relies on the caller's FetchType having the element type built in
        // this branch.
        return (QueryResultList<T>) result;
      }
      else {
        if (SessionHandler.FetchType.IDENTITY.equals(fetchType)) {
          QueryResultList<EntityIdentity> result = new QueryResultList<EntityIdentity>(time);
          collectIdentities(resultSet, entityTypeName, entityType, result);
          return (QueryResultList<T>) result;
        }
        else {
          if (SessionHandler.FetchType.KEYVALUE.equals(fetchType)) {
            QueryResultList<KeyValue> result = new QueryResultList<KeyValue>(time);
            KeyImpl key = entityType.getKey();
            List<SimpleAttribute<?>> attributes = key.getAttributes();
            while (resultSet.next()) {
              // One value per key attribute, in key order, read by column name and converted
              // according to the column's type code.
              Object[] values = new Object[attributes.size()];
              for (int i = 0; i < values.length; i++) {
                Column column = attributes.get(i).getColumn();
                values[i] = Conversion.mapColumnObjectFromDB(column.getTypeCode(), resultSet, column.getName());
              }
              result.add(new KeyValue(entityTypeName, values));
            }
            return (QueryResultList<T>) result;
          }
          else {
            throw new IllegalStateException("invalid fetch type " + fetchType);
          }
        }
      }
    }
    catch (SQLException e) {
      // SQL failures here are wrapped in ORException, while the Select path wraps them in
      // QueryException.
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public QueryResultList<ResultWrapper> getDeletedEntities(String entityTypeName, UUID uuid) throws ORException {
    // Unlike most lookups in this class, an unknown entity type is reported as ORException rather
    // than a NullPointerException.
    final EntityTypeImpl entityType = getSchema().getEntityType(entityTypeName);
    if (entityType == null) {
      throw new ORException("The entity type " + entityTypeName + " isn't defined");
    }
    // Temporal schemas use the current time for extraction; otherwise -1 is passed through as the
    // query time.
    final long queryTime = getSchema().isTemporal() ? System.currentTimeMillis() : -1L;
    if (getSchema().isTemporal() && isTraceEnabled()) {
      trace("QUERY TIME: " + queryTime);
    }
    // The query uses the table's qualified name with the aliases t1 and t2 for the correlated
    // subquery.
    final Table table = entityType.getTable();

    final StringBuilder sql = new StringBuilder(256);
    final List<Object> values = new ArrayList<Object>(1);

    // The result is: SELECT * FROM T t1 WHERE [t1.G = ? AND] t1.VT != INF AND t1.VT = (SELECT
    // MAX(t2.VT) FROM T t2 WHERE t1.ID=t2.ID) ORDER BY t1.VT DESC, t1.ID, t1.VF DESC, using the
    // FSGID, FSVALIDTO, FSID and FSVALIDFROM names.
    sql.append("SELECT * FROM ");
    sql.append(table.getQualifiedName()).append(" t1");

    sql.append(" WHERE");

    // When a uuid is given, only rows with that FSGID value are considered; the uuid becomes the
    // single bound parameter.
    if (uuid != null) {
      sql.append(" t1.").append(getSchema().getFSGID()).append(" = ?");
      values.add(uuid);
      sql.append(" AND");
    }

    // A row qualifies when its FSVALIDTO is the highest one for its FSID and that highest value is
    // not OrUtil.INFINITY_STRING, so an FSID with any row at that value is excluded.
    sql.append(" t1.").append(getSchema().getFSVALIDTO()).append(" != ").append(OrUtil.INFINITY_STRING);
    sql.append(" AND t1.").append(getSchema().getFSVALIDTO());
    sql.append(" = (SELECT MAX(t2.").append(getSchema().getFSVALIDTO()).append(") FROM ").append(table.getQualifiedName()).append(" t2");
    sql.append(" WHERE t1.").append(getSchema().getFSID()).append("=t2.").append(getSchema().getFSID()).append(") ORDER BY t1.");
    sql.append(getSchema().getFSVALIDTO()).append(" DESC, t1.").append(getSchema().getFSID()).append(", t1.").append(getSchema().getFSVALIDFROM()).append(" DESC");

    // executeSqlQuery binds the uuid through setParameter, which turns it into bytes.
    return executeSqlQuery(sql.toString(), values, entityType, queryTime);
  }

  /**
   * Import data into the database by using {@link de.galbevo.or.impl.TableDataImporter}.
   *
   * @param data the data to be imported
   * @throws de.galbevo.or.ORException error importing data
   */
  @Override
  public void importData(final DumpData data) throws ORException {
    // A new importer is created for every call, using this handler's connection manager, layer and
    // schema.
    final TableDataImporter importer = new TableDataImporter(getConnectionManager(), _layer, _schema, data);
    importer.doImport();
  }

  @Override
  public void importUpdateData(final DumpData data) throws ORException {
    // Same as importData but runs the importer's update mode.
    final TableDataImporter importer = new TableDataImporter(getConnectionManager(), _layer, _schema, data);
    importer.doImportUpdate();
  }

  /**
   * Export data from the database by using {@link DumpData}.
   *
   * @param name   the table name
   * @param params an {@link ContentDataExport.ExportParameter} object
   * @return the exported data
   * @throws ORException export data failed
   */
  @Override
  public DumpData exportData(final String name, final ContentDataExport.ExportParameter params) throws ORException {
    // The DumpData is built from the name alone, without a writer; SQL failures are wrapped in
    // QueryException.
    final DumpData data = new DumpData(name);
    try {
      exportData(name, data, params, null);
      return data;
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
  }

  @Override
  public void exportContentData(final String name, final ContentDataExport.ExportParameter params,
                                final TableDataListener listener, final Writer writer) {
    try {
      // The writer is closed in the finally block in every case, and an IOException from flush is
      // only logged, not rethrown.
      final DumpData data = new DumpData(writer, name);
      exportData(name, data, params, listener);
      writer.flush();
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    catch (IOException e) {
      Logging.logError(" *** - " + e, e, LOGGER);
    }
    finally {
      IoUtil.safeClose(writer);
    }
  }

  /**
   * Shared export core: the name is first resolved as an entity type and otherwise taken as a
   * plain table name; each selected row is written to data and reported to the optional listener.
   */
  private void exportData(final String name, final DumpData data,
                          final ContentDataExport.ExportParameter params,
                          final TableDataListener listener) throws ORException, SQLException {
    final SchemaImpl schema = getSchema();
    final List<SimpleAttribute<?>> attributes = new ArrayList<SimpleAttribute<?>>();
    final Table table;
    final List<Column> columns;
    final EntityTypeImpl entityType = schema.getEntityType(name);
    // For an entity type, simple attributes are exported under their attribute names with type
    // conversion, and their columns are removed from the column list so each column is written
    // only once.
    if (entityType != null) { // determine table name to be exported from entity name
      table = entityType.getTable();
      columns = table.getColumns();
      Collection<AbstractAttribute<?>> temp = entityType.getAttributes();
      for (AbstractAttribute<?> attr : temp) {
        if (attr instanceof SimpleAttribute) {
          attributes.add((SimpleAttribute<?>) attr);
          //noinspection SuspiciousMethodCalls
          columns.remove(((SimpleAttribute) attr).getColumn());
        }
      }
    }
    else {
      // entity type was not found ... assume it is the plain table name
      table = Objects.requireNonNull(schema.getTable(name));
      // A name that is neither an entity type nor a table fails here with a NullPointerException
      // before any connection is taken.
      columns = table.getColumns();
    }

    final Connection connection = getConnectionManager().getConnection();
    // The current isolation level is saved, the export runs as serializable, and the saved level
    // is restored in the finally block before the connection is closed.
    final int isoLevel = connection.getTransactionIsolation();
    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      // Snapshot is checked first, then backup, otherwise an incremental export from
      // params.getFrom() is used.
      if (params.isSnapshot()) {
        preparedStatement = createSnapshotStatement(connection, table, params.getTo());
      }
      else if (params.isBackup()) {
        preparedStatement = createBackupStatement(connection, table, params.getFrom(), params.getTo());
      }
      else {
        preparedStatement = createStatement(connection, table, params.getFrom());
      }
      // Primary key columns serve two purposes below: the first one identifies the row in
      // null-value messages, and all of them are scanned for time stamps.
      final List<Column> keyColumns = table.getPrimaryKey().getColumns();
      resultSet = preparedStatement.executeQuery();
      int count = 0;
      while (resultSet.next()) {
        count++;
        data.newRow();
        for (final SimpleAttribute<?> attribute : attributes) {
          final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(), resultSet, attribute.getColumn().getName());
          // A null in a required attribute is reported to the listener but the null is still
          // written; without key columns the message has no id, otherwise it shows the first key
          // column's value.
          if (listener != null && value == null && attribute.isRequired()) {
            if (keyColumns.isEmpty()) {
              listener.logError(new NullValueForNotnullColumn("found null value for not null column '"
                      + table.getName() + '.' + attribute.getName() + '\''));
            }
            else {
              listener.logError(new NullValueForNotnullColumn("found null value for not null column '"
                      + table.getName() + '.' + attribute.getName() + "', id="
                      + resultSet.getObject(keyColumns.get(0).getName())));
            }
          }

          data.add(attribute.getName(), value);
        }
        // Columns not covered by a simple attribute are written under their column names as the
        // raw JDBC object, without conversion.
        for (final Column column : columns) {
          final Object value = resultSet.getObject(column.getName());
          data.add(column.getName(), value);
        }
        // Time stamps are taken only from primary key columns named FSVALIDTO, FSVALIDFROM or
        // FSRELEASETO and only when the value is a Number.
        if (listener != null && listener.listenToTimeStamps()) {
          for (final Column keyColumn : keyColumns) {
            final String columnName = keyColumn.getName();
            if (columnName.equals(getSchema().getFSVALIDTO())
              || columnName.equals(getSchema().getFSVALIDFROM())
              || columnName.equals(getSchema().getFSRELEASETO())) {
              final Object timeStamp = resultSet.getObject(columnName);
              if (timeStamp instanceof Number) {
                listener.addTimeStamp(((Number) timeStamp).longValue());
              }
            }
          }
        }
        // Task ids come from the attribute named "wf id", read and converted a second time, and
        // are passed on only if numeric.
        if (listener != null && listener.listenToTaskIds()) {
          for (final SimpleAttribute<?> attribute : attributes) {
            if (attribute.getName().equals("wf id")) {
              final Object taskId = Conversion.mapColumnObjectFromDB(attribute.getType(), resultSet, attribute.getColumn().getName());
              if (taskId instanceof Number) {
                listener.addTaskId(((Number) taskId).longValue());
              }
            }
          }
        }
      }
      // The listener learns the total row count only after the last row; finish is called only on
      // success, since the finally block does not call it.
      if (listener != null) {
        listener.setTotalRows(count);
      }
      data.finish();
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      try {
        connection.setTransactionIsolation(isoLevel);
      }
      catch (SQLException ignore) {
      }
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Wraps the stream in a UTF-8 writer; every Java platform must support UTF-8, so the encoding
   * exception is turned into IllegalStateException, while other I/O failures are only logged.
   */
  private void exportData(final OutputStream out, final String name, final ContentDataExport.ExportParameter params,
                          final TableDataListener listener) throws ORException {
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(out, "UTF-8");
      final DumpData data = new DumpData(writer, name);
      exportData(name, data, params, listener);
      writer.flush();
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    catch (IOException e) {
      Logging.logError(" *** - " + e, e, LOGGER);
    }
    finally {
      // safeClose also closes the wrapped output stream, which lets the reader of the buffered
      // stream see the end of data.
      IoUtil.safeClose(writer);
    }
  }

  @Override
  public InputStream exportContentData(final String name,
                                       final ContentDataExport.ExportParameter params,
                                       final TableDataListener listener) {
    // The export runs on its own thread writing into the output side of a 512 KiB buffered stream
    // (524288 bytes), and the caller reads the input side that is returned at once.
    final BufferedStream bufferedStream = new BufferedStream(512 * 1024);
    final OutputStream outputStream = bufferedStream.getOutputStream();
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Any failure inside the thread is passed to the listener when there is one and logged; it
        // never reaches the caller, who sees only the stream.
        try {
          exportData(outputStream, name, params, listener);
        }
        catch (final Throwable t) {
          if (listener != null) {
            listener.logError(t);
          }
          Logging.logError("Export content data error - " + t, t, LOGGER);
        }
      }
    };
    // The thread comes from the shared factory provider, is named after schema and table for
    // diagnostics, and is a daemon so it does not keep the JVM alive.
    final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(runnable);
    thread.setName("ExportContentData[schema=" + getSchema().getName() + ", table=" + name + ']');
    thread.setDaemon(true);
    thread.start();
    return bufferedStream.getInputStream();
  }

  /**
   * Delete entries from the given schema and export them into the given writer.
   */
  @Override
  public void cleanUp(final Writer writer, final ExportDataListener exportListener, final long olderThanTime) {
    // One connection and one persistent context with commit time 0 are shared by every table
    // cleaned in this call.
    final Connection connection = getConnectionManager().getConnection();
    final PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator,
      _layer.getSQLBuilder(), 0);
    try {
      final SchemaImpl schema = getSchema();
      // Non-temporal schemas are skipped with an info message; the finally block still closes the
      // connection.
      if (!schema.isTemporal()) {
        Logging.logInfo("clean up only supported for temporal schema - ignoring schema '" + schema + '\'', LOGGER);
        return;
      }
      final Collection<EntityTypeImpl> entityTypes = schema.getEntityTypes();
      final int entityTypeCount = entityTypes.size();
      int count = 0;
      boolean doCleanup = true;
      // remove main entities and all complex elements which are bound to an entity
      for (EntityTypeImpl entityType : entityTypes) {
        count++;
        Logging.logInfo("cleanup for entityType='" + entityType.getName() + "' (" + count + '/' + entityTypeCount +
          ") [schema=" + schema.getName() + ']', LOGGER);
        // The per-table cleanUp commits after each row and returns false when the export listener
        // asks to stop, which ends the whole run.
        doCleanup = cleanUp(connection, context, entityType, entityType.getTable(), writer, exportListener,
          olderThanTime);
        if (!doCleanup) {
          Logging.logWarning("cleanup for entityType='" + entityType.getName()
            + "' aborted, thread interrupted or tar entry size limit reached!"
            + " [schema=" + schema.getName() + ']', LOGGER);
          break;
        }
      }
      // Relation tables are processed only if the entity type pass finished without being stopped.
      if (doCleanup) {
        // remove all relation tables and reference tables
        final Collection<Table> tables = schema.getTables();
        count = 0;
        final int tableCount = tables.size();
        for (Table table : tables) {
          count++;
          // Only relation tables are cleaned in this pass, and the table named transaction_counter
          // is always skipped.
          if (table.isRelationTable()
            && !"transaction_counter".equalsIgnoreCase(table.getName())) {
            Logging.logInfo("cleanup for table='" + table.getName() + "' (" + count + '/' + tableCount + ") [schema="
              + schema.getName() + ']', LOGGER);
            doCleanup = cleanUp(connection, context, null, table, writer, exportListener, olderThanTime);
            if (!doCleanup) {
              Logging.logWarning("cleanup for table='" + table.getName()
                + "' aborted, thread interrupted or tar entry size limit reached! [schema=" + schema.getName() + ']',
                LOGGER);
              break;
            }
          }
        }
      }
    }
    catch (QueryException e) {
      // Rows already committed inside the per-table loop stay deleted; the rollback only undoes
      // work since the last commit.
      SQLUtil.finallyRollback(connection);
      throw e;
    }
    finally {
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Exports and deletes rows whose FSVALIDTO and FSRELEASETO are both older than olderThanTime, in
   * chunks of 50, and returns false once the listener asks to stop.
   */
  private boolean cleanUp(final Connection connection, final PersistentContext context,
                          final EntityTypeImpl entityType, final Table table,
                          final Writer writer, final ExportDataListener exportListener, final long olderThanTime) {
    final List<Column> columns = table.getColumns();
    // The column list for the SELECT is built before attribute columns are removed below, so every
    // table column is selected.
    StringBuilder columnClause = new StringBuilder(512);
    for (Column column : columns) {
      if (columnClause.length() > 0) {
        columnClause.append(", ");
      }
      columnClause.append(column.getName());
    }

    final List<SimpleAttribute<?>> attributes = new ArrayList<SimpleAttribute<?>>();
    final String name;
    if (entityType != null) { // determine table name to be exported from entity name
      name = entityType.getName();
      for (AbstractAttribute<?> attr : entityType.getAttributes()) {
        if (attr instanceof SimpleAttribute) {
          attributes.add((SimpleAttribute<?>) attr);
          //noinspection SuspiciousMethodCalls
          columns.remove(((SimpleAttribute) attr).getColumn());
        }
      }
    }
    else {
      name = table.getName();
    }

    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    buffer.append(columnClause);
    buffer.append(" FROM ");
    buffer.append(table.getExtName());
    StringBuilder whereClause = new StringBuilder(512);
    // Both limits must hold: FSVALIDTO < olderThanTime and FSRELEASETO < olderThanTime, rendered
    // by applyTemporalConstraint into the where clause with no alias prefix.
    final And and = new And(
      new LessThan(getSchema().getFSVALIDTO(), olderThanTime),
      new LessThan(getSchema().getFSRELEASETO(), olderThanTime));
    OrUtil.applyTemporalConstraint(and, table, whereClause, "");
    if (whereClause.length() > 0) {
      buffer.append(" WHERE ");
      buffer.append(whereClause);
    }

    List<Column> keyColumns = table.getPrimaryKey().getColumns();
    ArrayList<Object> params = new ArrayList<Object>();
    // The chunk size is used three times: in the layer's limit clause, as the statement's max
    // rows, and as its fetch size.
    int maxRowCountPerLoop = 50;
    // The layer may add limit parameters to params; createStatement binds them below.
    String sql = getLayer().getSQLBuilder().applyLimit(buffer.toString(), maxRowCountPerLoop, params);
    final DumpData data = new DumpData(writer, name);
    boolean doCleanup = true;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;
    try {
      preparedStatement = createStatement(connection, sql, params);
      preparedStatement.setMaxRows(maxRowCountPerLoop);
      preparedStatement.setFetchSize(maxRowCountPerLoop);

      do { // re-run the limited query until no more rows are found
        // The previous chunk's result set is closed before re-running, while the statement stays
        // open for the next execution.
        safeClose(resultSet, null);
        // Deleted rows no longer match, so each re-execution returns the next chunk until the
        // query comes back empty.
        resultSet = preparedStatement.executeQuery();
        if (!resultSet.next()) {
          break; // stop if no more rows were found
        }
        do { // export and delete each row of the current chunk
          data.newRow();
          for (final SimpleAttribute<?> attribute : attributes) {
            final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(),
              resultSet, attribute.getColumn().getName());
            data.add(attribute.getName(), value);
          }
          for (final Column column : columns) {
            final Object value = resultSet.getObject(column.getName());
            data.add(column.getName(), value);
          }
          // The identifier is built from the primary key values of the current row before that row
          // is deleted.
          IdentifierImpl identifier = createIdentifier(name, keyColumns, resultSet);
          // The listener's answer is stored, but the current row is still deleted and committed
          // before the loop checks it.
          doCleanup = exportListener.exportEntity(identifier);
          deleteRow(context, table, identifier, keyColumns);
          // Each row is committed on its own, so an interruption leaves all rows handled so far
          // deleted and exported.
          connection.commit();
        }
        while (doCleanup && resultSet.next());
      }
      while (doCleanup);
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    finally {
      // finish runs in the finally block, so partial output is closed off even when a SQL error
      // interrupts the export.
      safeClose(resultSet, preparedStatement);
      data.finish();
    }
    return doCleanup;
  }

  /**
   * Maps each key column name to its converted value in the current row and builds an identifier
   * for the given entity type name from that map.
   */
  private IdentifierImpl createIdentifier(final String entityTypeName, final List<Column> keyColumns,
                                          final ResultSet resultSet) throws SQLException {
    HashMap<String, Object> map = new HashMap<String, Object>();
    for (final Column keyColumn : keyColumns) {
      map.put(keyColumn.getName(), Conversion.mapColumnObjectFromDB(keyColumn.getTypeCode(),
        resultSet, keyColumn.getName()));
    }
    return IdentifierImpl.createIdentifier(_schema, entityTypeName, map);
  }

  /**
   * Builds a DELETE on the table's qualified name with one key condition per primary key column,
   * taking values from the identifier and SQL types from the column type codes, and runs it
   * through the context's connection.
   */
  private void deleteRow(final PersistentContext context, final Table table, final IdentifierImpl identifier,
                         final List<Column> keyColumns) {
    final AbstractUpdateStatement sqlStatement = new DeleteStatement();
    sqlStatement.setTableName(table.getQualifiedName());
    for (final Column column : keyColumns) {
      final int sqlType = Conversion.mapTypeCodeToSQLType(column.getTypeCode());
      final Object keyValue = identifier.getValue(column.getName());
      sqlStatement.addKey(new ColumnData(column.getName(), sqlType, keyValue));
    }
    sqlStatement.executeUpdate(context);
  }

  @Override
  public PersistentContext commit(List<Command> commands, long timestamp, String revisionComment) throws ORException {
    boolean committed = false;

    ConnectionManager connectionManager = getConnectionManager();
    // The counter generator is created once, on the first commit, and reused by later commits and
    // by contexts built elsewhere in this handler.
    if (_counterGenerator == null) {
      _counterGenerator = _layer.createIdGenerator(getSchema().getDBName(), getSchema().useLowerCase(), connectionManager);
    }
    Connection connection = connectionManager.getConnection();
    try {
      PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator,
        _layer.getSQLBuilder(), timestamp);
      CommandHandler handler;

      // Temporal schemas get a layer-specific temporal handler; all others write directly through
      // DBCommandHandler.
      if (getSchema().isTemporal()) {
        handler = createTemporalCommandHandler(_layer, context);
      }
      else {
        handler = new DBCommandHandler(context);
      }
      // The context is prepared before any command is visited.
      context.prepareForCommit();
      // Commands are sorted in place by their natural order, so the caller's list is reordered and
      // execution follows that order rather than the order given.
      Collections.sort(commands);

      if (isDebugEnabled()) {
        for (int i = 0; i < commands.size(); i++) {
          final Command command = commands.get(i);
          debug(i + ".command = " + command);
        }
      }
      for (final Command command : commands) {
        if (isDebugEnabled()) {
          debug("command = " + command);
        }
        // Each command visits the handler, which writes it to the database through the context.
        command.accept(handler);
      }
      connection.commit();
      committed = true;
      return context;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      // The flag is set only after commit succeeds, so any exception, checked or not, leads to a
      // rollback before the connection is closed.
      if (!committed) {
        SQLUtil.finallyRollback(connection);
      }
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public PersistentContext restore(Identifier identifier, long timestamp, String revisionComment) throws ORException {
    Connection connection = getConnectionManager().getConnection();
    // The context takes the counter generator as it currently is; it is null until commit has run
    // once.
    PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator,
      _layer.getSQLBuilder(), timestamp);
    context.prepareForCommit();

    boolean committed = false;
    try {
      // The identifier's entity is first processed into pending work and then executed on the
      // context's connection, inside the same commit-or-rollback pattern as commit.
      RestoreEntity restore = new RestoreEntity(this, context);
      restore.process(identifier);
      restore.execute();

      connection.commit();
      committed = true;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      if (!committed) {
        SQLUtil.finallyRollback(connection);
      }
      SQLUtil.finallyClose(connection);
    }
    return context;
  }

  /**
   * Overridable hook that builds the context for commit, restore and cleanup; the release flag
   * comes from isRelease.
   */
  protected PersistentContext createPersistentContext(final Connection connection, final SchemaImpl schema,
                                                      final CounterGenerator counterGenerator,
                                                      final SQLBuilder sqlBuilder, final long timestamp) {
    final PersistentContext context = new PersistentContext(connection, schema, counterGenerator, sqlBuilder);
    context.setCommitTime(timestamp);
    context.setRelease(isRelease());
    return context;
  }

  @SuppressWarnings({"unchecked"})
  private <T> QueryResultList<T> executeQuery(final Select select, final long sessionTime, final Connection connection,
                                              final SessionHandler.FetchType<T> fetchType) throws ORException {
    // Query time priority: the select's own time, then the session time, then now; in non-temporal
    // schemas it stays -1. For example with select time -1 and session time 1000, 1000 is used.
    long queryTime = -1L;
    if (getSchema().isTemporal()) {
      if (select.getQueryTime() != -1L) {
        queryTime = select.getQueryTime();
      }
      else if (sessionTime != -1L) {
        queryTime = sessionTime;
      }
      else {
        queryTime = System.currentTimeMillis();
      }
      if (isTraceEnabled()) {
        trace("QUERY TIME: " + queryTime);
      }
    }
    PreparedStatement preparedStatement = createStatement(connection, select, queryTime, fetchType);

    ResultSet resultSet = null;
    try {
      // A max result count of 0 means no limit; otherwise the driver's row cap and fetch size are
      // set to it, on top of any limit clause in the SQL.
      if (select.getMaxResultCount() != 0) {
        final int limit = select.getMaxResultCount();
        preparedStatement.setMaxRows(limit);
        preparedStatement.setFetchSize(limit);
      }
      resultSet = preparedStatement.executeQuery();

      final String entityTypeName = select.getEntityTypeName();
      final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));
      if (SessionHandler.FetchType.ALL.equals(fetchType)) {
        final QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(queryTime);
        final ResultSetExtractor extractor = new ResultSetExtractor(entityType);
        while (resultSet.next()) {
          if (isTraceEnabled()) {
            trace(SQLUtil.printData(resultSet));
          }
          result.add(extractor.process(resultSet, queryTime));
        }
        // Composed attributes are loaded only when rows were found, and the select's own fetch
        // modes decide which ones.
        if (!result.isEmpty()) {
          load(entityType, result, select.getFetchModes(), null, connection);
        }
        return (QueryResultList<T>) result;
      }
      else if (SessionHandler.FetchType.IDENTITY.equals(fetchType)) {
        // The Select path collects identities in an EntityIdentityList, unlike the raw SQL path,
        // which uses a plain QueryResultList.
        final EntityIdentityList result = new EntityIdentityList(queryTime);
        collectIdentities(resultSet, entityTypeName, entityType, result);
        return (QueryResultList<T>) result;
      }
      else if (SessionHandler.FetchType.KEYVALUE.equals(fetchType)) {
        final QueryResultList<KeyValue> result = new QueryResultList<KeyValue>(queryTime);
        final KeyImpl key = entityType.getKey();
        final List<SimpleAttribute<?>> attributes = key.getAttributes();
        final int count = select.getMaxResultCount();
        while (resultSet.next()) {
          final Object[] values = new Object[attributes.size()];
          for (int i = 0; i < values.length; i++) {
            final Column column = attributes.get(i).getColumn();
            values[i] = Conversion.mapColumnObjectFromDB(column.getTypeCode(), resultSet, column.getName());
          }
          result.add(new KeyValue(entityTypeName, values));
          // The loop also stops itself once the max result count is reached, independent of the
          // driver's row cap.
          if (count != 0 && result.size() == count) {
            break;
          }
        }
        return (QueryResultList<T>) result;
      }
      else {
        throw new IllegalStateException("invalid fetch type " + fetchType);
      }
    }
    catch (SQLException e) {
      throw new QueryException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
    }
  }

  /**
   * For each row, builds an identity from the table's primary key columns and, when the table has
   * a FSGID column, reads that column as a UUID; otherwise gid is left unset.
   */
  private void collectIdentities(final ResultSet resultSet, final String entityTypeName,
                                 final EntityTypeImpl entityType,
                                 final QueryResultList<EntityIdentity> result) throws SQLException {
    Table table = entityType.getTable();
    final List<Column> columns = table.getPrimaryKey().getColumns();
    final Column gidColumn = table.contains(_schema.getFSGID()) ? table.getColumn(_schema.getFSGID()) : null;

    while (resultSet.next()) {
      final EntityIdentity identity = new EntityIdentity();
      identity.identifier = createIdentifier(entityTypeName, columns, resultSet);
      if (gidColumn != null) {
        identity.gid = (UUID) Conversion.mapColumnObjectFromDB(gidColumn.getTypeCode(), resultSet, gidColumn.getName());
      }
      result.add(identity);
    }
  }

  /**
   * Incremental export statement: for temporal tables other than transaction_counter and a
   * positive from, only rows with FSRELEASETO >= from or FSVALIDTO >= from are selected; otherwise
   * every row is.
   */
  private PreparedStatement createStatement(final Connection connection, final Table table, final long from) {
    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    appendColumnNames(table.getColumns(), buffer);
    buffer.append(" FROM ");
    buffer.append(table.getExtName());

    final SchemaImpl schema = getSchema();
    final List<Object> values;
    if (from > 0L && schema.isTemporal()
      && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      buffer.append(" WHERE ");
      buffer.append(table.getColumn(schema.getFSRELEASETO()).getName()).append(" >= ? OR ");
      buffer.append(table.getColumn(schema.getFSVALIDTO()).getName()).append(" >= ?");
      // from is boxed as an Object so Arrays.asList yields a List<Object>; for from = 500 both
      // placeholders are bound to 500.
      Object parameterFrom = from;
      values = Arrays.asList(parameterFrom, parameterFrom);
    }
    else {
      values = Collections.emptyList();
    }
    return createStatement(connection, buffer.toString(), values);
  }

  /**
   * Snapshot statement: for temporal tables other than transaction_counter it selects rows with
   * (FSVALIDTO > time OR FSRELEASETO > time) AND FSVALIDFROM <= time.
   */
  private PreparedStatement createSnapshotStatement(final Connection connection, final Table table, final long time) {
    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    appendColumnNames(table.getColumns(), buffer);
    buffer.append(" FROM ");
    buffer.append(table.getExtName());

    if (getSchema().isTemporal()
      && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      StringBuilder whereClause = new StringBuilder(512);
      final Or or = new Or();
      or.add(new GreaterThan(getSchema().getFSVALIDTO(), time));
      or.add(new GreaterThan(getSchema().getFSRELEASETO(), time));
      final And and = new And(or, new LessThanEqual(getSchema().getFSVALIDFROM(), time));
      OrUtil.applyTemporalConstraint(and, table, whereClause, "");
      if (whereClause.length() > 0) {
        buffer.append(" WHERE ");
        buffer.append(whereClause);
      }
    }
    // No parameters are bound, so applyTemporalConstraint has written the time values into the
    // clause text.
    return createStatement(connection, buffer.toString(), Collections.emptyList());
  }

  /**
   * Backup statement: for temporal tables other than transaction_counter, a row is selected if
   * FSVALIDFROM, FSVALIDTO or FSRELEASETO falls within [from, to], and results are ordered by
   * FSVALIDFROM.
   */
  private PreparedStatement createBackupStatement(final Connection connection, final Table table, final long from,
                                                  final long to) {
    final StringBuilder sql = new StringBuilder(1024);
    sql.append("SELECT ");
    appendColumnNames(table.getColumns(), sql);
    sql.append(" FROM ");
    sql.append(table.getExtName());

    if (getSchema().isTemporal()
      && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      StringBuilder where1 = new StringBuilder(512);
      final And and = new And();
      and.add(new GreaterThanEqual(getSchema().getFSVALIDFROM(), from));
      and.add(new LessThanEqual(getSchema().getFSVALIDFROM(), to));
      OrUtil.applyTemporalConstraint(and, table, where1, "");

      // For from = 100 and to = 200, a row with FSVALIDFROM 50 and FSVALIDTO 150 matches through
      // the second group.
      sql.append(" WHERE (").append(where1).append(") OR (");
      StringBuilder where2 = new StringBuilder(512);
      final And and1 = new And();
      and1.add(new GreaterThanEqual(getSchema().getFSVALIDTO(), from));
      and1.add(new LessThanEqual(getSchema().getFSVALIDTO(), to));
      OrUtil.applyTemporalConstraint(and1, table, where2, "");

      sql.append(where2).append(") OR (");
      StringBuilder where3 = new StringBuilder(512);
      final And and2 = new And();
      and2.add(new GreaterThanEqual(getSchema().getFSRELEASETO(), from));
      and2.add(new LessThanEqual(getSchema().getFSRELEASETO(), to));
      OrUtil.applyTemporalConstraint(and2, table, where3, "");

      sql.append(where3).append(')');

      sql.append(" ORDER BY ");
      sql.append(getSchema().getFSVALIDFROM());
    }

    // Non-temporal tables and transaction_counter get a plain SELECT of all columns with no where
    // clause and no ordering.
    return createStatement(connection, sql.toString(), Collections.emptyList());
  }

  private PreparedStatement createStatement(final Connection connection, final Select select, final long queryTime,
                                            final SessionHandler.FetchType<?> fetchType) throws ORException {
    // The temporal constraint is added only when the schema is temporal and queryTime is below
    // Long.MAX_VALUE.
    final SelectBuilder builder = new SelectBuilder(_schema, select, fetchType);
    if (getSchema().isTemporal() && queryTime < Long.MAX_VALUE) {
      builder.setTemporalConstraint(createTemporalConstraint(queryTime));
    }
    builder.parse();

    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    buffer.append(builder.getColumnClause());
    buffer.append(' ');
    buffer.append(builder.getFromClause());

    final String condition = builder.getWhereClause();
    // Where and order clauses are appended only when non-empty, each preceded by a single space.
    if (!condition.isEmpty()) {
      buffer.append(' ');
      buffer.append(condition);
    }

    final String order = builder.getOrderClause();
    if (!order.isEmpty()) {
      buffer.append(' ');
      buffer.append(order);
    }

    final List<Object> values = builder.getValues();
    String sql = buffer.toString();

    final int limit = select.getMaxResultCount();
    // A positive max result count is turned into the layer's limit clause; applyLimit may add to
    // values, which is why the limit is applied before binding.
    if (limit > 0) {
      sql = _layer.getSQLBuilder().applyLimit(sql, limit, values);
    }

    return createStatement(connection, sql, values);
  }

  /**
   * Joins column names with ", "; an empty list appends nothing.
   */
  private void appendColumnNames(final List<Column> columns, final StringBuilder buffer) {
    boolean addSeparator = false;
    for (final Column column : columns) {
      if (addSeparator) {
        buffer.append(", ");
      }
      addSeparator = true;
      buffer.append(column.getName());
    }
  }

  @Override
  public SchemaImpl syncSchemaWithDB(final Schema schema, final boolean importMode) throws ORException {
    boolean committed = false;

    final Connection connection = getConnectionManager().getConnection();
    try {
      ((SchemaImpl) schema).updateDBTables(_layer, connection, importMode);
      connection.commit();
      committed = true;
      // The handler switches to the new schema only after the changes are committed; on failure
      // the old schema stays in place.
      _schema = (SchemaImpl) schema;
      return _schema;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      // The second argument requests a rollback before closing whenever the commit was not
      // reached.
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void dropForeignKeysFromDB(Schema schema) throws ORException {
    boolean committed = false;

    final Connection connection = getConnectionManager().getConnection();
    try {
      ((SchemaImpl) schema).dropForeignKeysFromDB(_layer, connection);
      connection.commit();
      committed = true;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void purgeSchemaInDB(Schema schema) throws ORException {
    boolean committed = false;

    final Connection connection = getConnectionManager().getConnection();
    try {
      ((SchemaImpl) schema).purgeSchemaInDB(_layer, connection);
      connection.commit();
      committed = true;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void clearSchema(Schema schema) throws ORException {
    boolean committed = false;

    final Connection connection = getConnectionManager().getConnection();
    try {
      // Without a layer schema name all tables are dropped one by one; with one, the whole
      // database schema is dropped.
      if (_layer.getSchema() == null) {
        ((SchemaImpl) schema).dropAllTables(_layer, connection);
      }
      else {
        ((SchemaImpl) schema).dropDBSchema(_layer, connection);
      }
      connection.commit();
      committed = true;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  @findbugs.SuppressWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
  public void revertTemporalData(final long timeStamp) throws ORException {
    final SchemaImpl schema = getSchema();
    // Non-temporal schemas are left untouched and no connection is opened.
    if (schema.isTemporal()) {
      boolean committed = false;

      final Connection connection = getConnectionManager().getConnection();
      try {
        for (final Table table : schema.getTables()) {
          // Relation tables and the table named transaction_counter are skipped.
          if (!table.isRelationTable()
            && !"transaction_counter".equalsIgnoreCase(table.getName())) {
            // Numbers are written into the SQL as literals. For timeStamp 1000, a row with
            // FSVALIDFROM 1100 is deleted, and a row with FSVALIDTO 1200 gets FSVALIDTO
            // Long.MAX_VALUE; the same applies to FSRELEASETO.
            final String deleteSql = "DELETE FROM " + table.getQualifiedName() +
              " WHERE " + schema.getFSVALIDFROM()
              + " > " + timeStamp;
            final String updateValidToSql = "UPDATE " + table.getQualifiedName() + " SET "
              + schema.getFSVALIDTO() + " = " +
              Long.MAX_VALUE +
              " WHERE " + schema.getFSVALIDTO()
              + " > " + timeStamp
              + " AND " + schema.getFSVALIDTO()
              + " < " + Long.MAX_VALUE;

            final String updateReleaseToSql = "UPDATE " + table.getQualifiedName() + " SET "
              + schema.getFSRELEASETO() + " = " +
              Long.MAX_VALUE +
              " WHERE " + schema.getFSRELEASETO()
              + " > " + timeStamp
              + " AND " + schema.getFSRELEASETO()
              + " < " + Long.MAX_VALUE;

            Statement statement = null;
            try {
              statement = connection.createStatement();

              // The three statements run in this order on one statement object; all tables are
              // committed together after the loop.
              int deletedRows = statement.executeUpdate(deleteSql);
              int updatedValidToRows = statement.executeUpdate(updateValidToSql);
              int updatedReleaseToRows = statement.executeUpdate(updateReleaseToSql);

              // A table is logged only when at least one row was deleted or updated.
              if (Logging.isInfoEnabled(LOGGER) && (deletedRows > 0 || updatedValidToRows > 0
                || updatedReleaseToRows > 0)) {
                Logging.logInfo("reverted temporal data for table='" + table.getName() + "' (deleted rows="
                  + deletedRows + ", updated valid to rows=" + updatedValidToRows
                  + ", updated release to rows=" + updatedReleaseToRows
                  + ", timestamp=" + timeStamp + ')', LOGGER);
              }
            }
            finally {
              SQLUtil.finallyClose(statement);
            }
          }
        }
        connection.commit();
        committed = true;
      }
      catch (SQLException e) {
        throw new ORException(e);
      }
      finally {
        SQLUtil.finallyClose(connection, !committed);
      }
    }
  }

  @Override
  public SchemaImpl extractSchemaFromDB(final String schemaName) throws ORException {
    final Connection connection = getConnectionManager().getConnection();
    // The layer's schema name takes precedence over the argument; if both are null an ORException
    // is thrown.
    String dbSchema = _layer.getSchema();
    try {
      DatabaseMetaData metadata = connection.getMetaData();
      if (dbSchema == null) {
        dbSchema = schemaName;
      }
      if (dbSchema == null) {
        throw new ORException("No schema was specified");
      }
      final SchemaImpl schema = new SchemaImpl(null, dbSchema, false);
      // Tables are read from the JDBC metadata into a fresh schema, which replaces the handler's
      // schema only after reading succeeds.
      schema.updateTablesFromDB(_layer, metadata);
      // At trace level every extracted entity type is printed into one string and logged at once.
      if (isTraceEnabled()) {
        final StringWriter writer = new StringWriter();
        final EntityTypePrinter printer = new EntityTypePrinter(new PrintWriter(writer));
        for (final EntityTypeImpl type : schema.getEntityTypes()) {
          printer.process(type);
        }
        trace(writer.toString());
      }
      _schema = schema;
      return _schema;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public long getLastChangeTime(Select select, final long after) throws ORException {
    final EntityType entityType = Objects.requireNonNull(_schema.getEntityType(select.getEntityTypeName()));
    // With a positive after, a clone of the select gets the extra constraint FSVALIDFROM > after,
    // so the caller's select object is not replaced.
    if (after > 0) {
      select = select.clone();
      final GreaterThan validFromAfter = new GreaterThan(
        entityType.getTable().getColumn(_schema.getFSVALIDFROM()).getName(), after);
      final Constraint constraint = select.getConstraint();
      if (constraint != null) {
        // An existing And receives the new term; any other constraint is wrapped together with it
        // in a new And.
        if (constraint instanceof And) {
          ((And) constraint).add(validFromAfter);
        }
        else {
          select.setConstraint(new And(validFromAfter, constraint));
        }
      }
      else {
        select.setConstraint(validFromAfter);
      }
    }

    // we need just access to the "where" part to build an own query
    final SelectBuilder builder = new SelectBuilder(_schema, select);
    builder.parse();
    StringBuilder buffer = new StringBuilder(512);
    // The query is SELECT MAX(VF) with the builder's from and where clauses, bound with the
    // builder's values.
    buffer.append("SELECT MAX(");
    final Column column = entityType.getTable().getColumn(_schema.getFSVALIDFROM());
    buffer.append(column.getExtName());
    buffer.append(") ");
    buffer.append(builder.getFromClause());

    final String whereClause = builder.getWhereClause().trim();
    final List<Object> values = builder.getValues();

    buffer.append(' ');
    buffer.append(whereClause);

    Connection connection = getConnectionManager().getConnection();
    PreparedStatement preparedStatement = createStatement(connection, buffer.toString(), values);

    ResultSet resultSet = null;
    try {
      resultSet = preparedStatement.executeQuery();
      // SQL MAX over no rows yields NULL, which getLong reads as 0, so the result falls back to
      // after. For after = 500 and a maximum of 800 the method returns 800.
      if (!resultSet.next()) {
        return after;
      }
      return Math.max(after, resultSet.getLong(1));
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public QueryResultList<ResultWrapper> getChangedAfter(Select select, final long time) throws ORException {
    // The builder gets no temporal constraint here; only the select's own constraint and the two
    // conditions below limit the rows.
    final SelectBuilder builder = new SelectBuilder(_schema, select);
    builder.parse();
    StringBuilder buffer = new StringBuilder(512);
    buffer.append("SELECT ");
    buffer.append(builder.getColumnClause());
    buffer.append(' ');
    buffer.append(builder.getFromClause());
    buffer.append(' ');

    String whereClause = builder.getWhereClause().trim();
    // A non-empty builder where clause already contains WHERE, so the extra terms are joined with
    // AND; otherwise a new WHERE is started.
    if (whereClause.isEmpty()) {
      whereClause = "WHERE ";
    }
    else {
      whereClause += " AND ";
    }
    List<Object> values = builder.getValues();

    final EntityTypeImpl entityType = Objects.requireNonNull(_schema.getEntityType(select.getEntityTypeName()));
    Column column = entityType.getTable().getColumn(_schema.getFSVALIDFROM());
    // For builder output "WHERE a=?" with values [x], the result is "WHERE a=? AND VF>=? AND VT=?"
    // with values [x, time, OrUtil.INFINITY].
    whereClause += column.getExtName() + ">=?";
    // The values list from the builder is extended in place, and its order must match the
    // placeholders appended to the where clause.
    values.add(time);

    column = entityType.getTable().getColumn(_schema.getFSVALIDTO());
    whereClause += " AND " + column.getExtName() + "=?";
    values.add(OrUtil.INFINITY);

    buffer.append(whereClause);
    String sql = buffer.toString();
    return executeSqlQuery(sql, values, entityType, time);
  }

  /**
   * Runs SQL with bound values and extracts every row; unlike the Select path it does not load
   * composed attributes, and SQL errors become ORException.
   */
  private QueryResultList<ResultWrapper> executeSqlQuery(final String sql, final List<Object> values,
                                                         final EntityTypeImpl entityType, final long time) {
    final Connection connection = getConnectionManager().getConnection();
    PreparedStatement preparedStatement = createStatement(connection, sql, values);
    ResultSet resultSet = null;
    try {
      resultSet = preparedStatement.executeQuery();
      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);
      final QueryResultList<ResultWrapper> result = new QueryResultList<ResultWrapper>(time);
      while (resultSet.next()) {
        result.add(extractor.process(resultSet, time));
      }
      return result;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Every public operation that opens a connection goes through here, so all of them fail once
   * close has run.
   */
  protected ConnectionManager getConnectionManager() {
    if (_connectionManager == null) {
      throw new IllegalStateException("handler is closed");
    }
    return _connectionManager;
  }

  /**
   * Calling close again does nothing, since the field is already null and deinit is not repeated.
   */
  @Override
  public void close() {
    if (_connectionManager != null) {
      _connectionManager.deinit();
    }
    _connectionManager = null;
  }

  /**
   * Supplied by subclasses; used for the single-read where clause in createWhereClause and for
   * Select queries in createStatement.
   */
  protected abstract And createTemporalConstraint(long queryTime);

  /**
   * Returns temporal identifiers for entities that reference fk through fkColumn, using the
   * context's connection, which this method leaves open.
   */
  List<Identifier> fetchReferencingIds(final PersistentContext context, final EntityType entityType, final String fkColumn,
                                       final Object fk) throws ORException {
    if (isDebugEnabled()) {
      debug("fetch last: " + entityType.getName() + '.');
    }
    final Table table = entityType.getTable();

    final SchemaImpl schema = context.getSchema();
    final Column colId = table.getColumn(schema.getFSID());
    final Column colValidTo = table.getColumn(schema.getFSVALIDTO());
    final Column colValidFrom = table.getColumn(schema.getFSVALIDFROM());
    final Column colReleaseTo = table.getColumn(schema.getFSRELEASETO());

    // select the latest version of each entity referencing the given foreign key
    final String alias = "tt0";
    // For each FSID, selects the row whose FSVALIDTO equals the highest FSVALIDTO among that
    // FSID's rows having fkColumn = fk; FSIDs without such rows do not appear. fkColumn goes into
    // the SQL as given.
    final String sql =
      "SELECT " +
        colId.getName() + ", " +
        colValidTo.getName() + ", " +
        colValidFrom.getName() + ", " +
        colReleaseTo.getName() +
        " FROM " + table.getQualifiedName() + ' ' + alias +
        " WHERE " + alias + '.' + colValidTo.getName() + " = " +
        "(SELECT MAX(" + colValidTo.getExtName() + ") FROM " + table.getExtName() +
        " WHERE " + fkColumn + "=?" +
        " AND " + colId.getExtName() + '=' + alias + '.' + colId.getName() + ')';
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      statement = context.getConnection().prepareStatement(sql);
      if (isDebugEnabled()) {
        debug(sql);
        debug(String.valueOf(fk));
      }
      // The foreign key value is bound through setParameter, so a UUID is bound as bytes and null
      // by its parameter type.
      setParameter(statement, 1, fk);
      resultSet = statement.executeQuery();

      List<Identifier> identifiers = new ArrayList<Identifier>();
      while (resultSet.next()) {
        // The four values are read by column name and combined with the entity type name into one
        // temporal identifier per row.
        final long id = resultSet.getLong(colId.getName());
        final long validFrom = resultSet.getLong(colValidFrom.getName());
        final long validTo = resultSet.getLong(colValidTo.getName());
        final long releaseTo = resultSet.getLong(colReleaseTo.getName());
        final Identifier identifier = IdentifierImpl.createTemporalIdentifier(schema, entityType.getName(), id,
          validFrom, validTo, releaseTo);
        identifiers.add(identifier);
      }
      return identifiers;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Returns true when no row with the identifier's FSID value has FSVALIDTO equal to
   * OrUtil.INFINITY; the caller owns the connection.
   */
  boolean isDeleted(final Connection connection, Identifier identifier) throws ORException {
    final EntityTypeImpl entityType = getSchema().getEntityType(identifier.getEntityTypeName());
    final Table table = entityType.getTable();

    PreparedStatement statement = null;
    ResultSet resultSet = null;
    try {
      final String attributeId = getSchema().getFSID();
      final String sql =
        "SELECT 1 " +
          "FROM " + table.getExtName() +
          " WHERE " + table.getAlias() + '.' + attributeId + " = ?" +
          " AND " + table.getAlias() + '.' + getSchema().getFSVALIDTO() + " = " + OrUtil.INFINITY;
      statement = connection.prepareStatement(sql);
      // The identifier must hold a Number under the FSID name; it is bound as a long.
      statement.setLong(1, ((Number) identifier.getValue(attributeId)).longValue());
      resultSet = statement.executeQuery();
      final boolean entityExists = resultSet.next();
      return !entityExists;
    }
    catch (SQLException e) {
      throw new ORException(e);
    }
    finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Writes an IN list with literal values taken from the first value of each key; the list must
   * not be empty because the first element is read without a check.
   */
  final void appendInStatement(final StringBuffer buffer, final Column column, final List<KeyValue> keyValues) {
    buffer.append(column.getExtName());
    buffer.append(" IN (");
    Iterator<KeyValue> it = keyValues.iterator();
    if (column.getTypeCode() == Column.TypeCode.TYPE_STRING) {
      // string values are quoted with the layer's delimiter, embedded delimiters are doubled
      final char delimiter = getLayer().getStringDelimiter();
      buffer.append(delimiter);
      // For delimiter ' and a value O'Brien the literal becomes 'O''Brien'.
      appendQuotedString(buffer, it.next().getValue(0).toString(), delimiter);
      buffer.append(delimiter);
      for (; it.hasNext(); ) {
        buffer.append(", ");
        buffer.append(delimiter);
        appendQuotedString(buffer, it.next().getValue(0).toString(), delimiter);
        buffer.append(delimiter);
      }
    }
    else {
      // Non-string values are written by their string form, without quotes.
      buffer.append(it.next().getValue(0));
      for (; it.hasNext(); ) {
        buffer.append(", ");
        buffer.append(it.next().getValue(0));
      }
    }
    buffer.append(')');
  }

  /**
   * Copies s into the buffer, doubling every delimiter; a string without a delimiter is appended
   * unchanged. For s = a'b'c and delimiter ' the output is a''b''c.
   */
  static StringBuffer appendQuotedString(final StringBuffer buffer, final String s, final char delimiter) {
    final int index = s.indexOf(delimiter);
    if (index == -1) {
      buffer.append(s);
    }
    else {
      // Everything up to and including the first delimiter is copied, followed by the extra
      // delimiter that doubles it; the loop then handles the rest.
      buffer.append(s.substring(0, index + 1));
      buffer.append(delimiter);
      final int len = s.length();
      for (int i = index + 1; i < len; i++) {
        final char c = s.charAt(i);
        if (c == delimiter) {
          buffer.append(delimiter);
        }
        buffer.append(c);
      }
    }
    return buffer;
  }

  /**
   * Returns the column names of the given attributes in the same order, used to build the
   * composite key condition.
   */
  private List<String> getColumnNames(final List<SimpleAttribute<?>> attributes) {
    final List<String> columnNames = new ArrayList<String>(attributes.size());
    for (final SimpleAttribute<?> attribute : attributes) {
      columnNames.add(attribute.getColumn().getName());
    }
    return columnNames;
  }

  /**
   * Builds "SELECT c1,c2 FROM T" plus either the given where clause and " AND ", or " WHERE ",
   * followed by "n=?" terms joined with " AND ". With an empty name list the buffer ends with that
   * keyword and the caller must append a condition.
   */
  private StringBuffer constructSql(final EntityTypeImpl entityType, final List<String> columnNames,
                                    final String whereClause) {
    Table table = entityType.getTable();

    StringBuffer buffer = new StringBuffer(1024);
    boolean appended = false;
    buffer.append("SELECT ");
    for (final Column column : table.getColumns()) {
      if (appended) {
        buffer.append(',');
      }
      buffer.append(column.getName());
      appended = true;
    }
    buffer.append(" FROM ");
    buffer.append(table.getExtName());
    if (whereClause != null) {
      buffer.append(' ');
      buffer.append(whereClause);
      buffer.append(" AND ");
    }
    else {
      buffer.append(" WHERE ");
    }
    if (!columnNames.isEmpty()) {
      // The separator is written only between terms; for [K1, K2] the tail is "K1=? AND K2=?".
      for (Iterator<String> it = columnNames.iterator(); ; ) {
        buffer.append(it.next());
        buffer.append("=?");
        if (!it.hasNext()) {
          break;
        }
        buffer.append(" AND ");
      }
    }
    return buffer;
  }

  private void setParameter(final PreparedStatement statement, int index, final Object value) throws SQLException {
    if (value == null || value == Null.INSTANCE) {
      // A null value, or the Null marker, is bound with the parameter type taken from the statement
      // parameter metadata.
      statement.setNull(index, statement.getParameterMetaData().getParameterType(index));
    }
    else if (value instanceof Timestamp) {
      // Timestamp is tested before Date because Timestamp is a subclass of java.util.Date and
      // would otherwise lose its nanoseconds in the conversion below.
      statement.setTimestamp(index, (Timestamp) value);
    }
    else if (value instanceof Date) {
      // Any other java.util.Date, including java.sql.Date and Time, is bound as a Timestamp built
      // from its milliseconds.
      statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
    }
    else if (value instanceof Color) { // map java.awt.Color to INT
      statement.setInt(index, ((Color) value).getRGB());
    }
    else if (value instanceof UUID) {
      // UUIDs are bound as the byte array returned by Conversion.uuid2bytes.
      statement.setBytes(index, Conversion.uuid2bytes((UUID) value));
    }
    else {
      // Every other type is left to the driver's setObject mapping.
      statement.setObject(index, value);
    }
  }

  /**
   * Fills non-lazy composed attributes of each result row by replacing its proxy with the child
   * query result, then recurses into the children with the extended attribute path.
   */
  private void load(final EntityType entityType, final QueryResultList<ResultWrapper> result,
                    final List<FetchMode> fetchModes, final String parentAttribute, final Connection connection) {
    // The cache lives only for this call level: it maps a child entity type name to the results
    // already fetched per key value.
    final Map<String, Map<KeyValue, QueryResultList<ResultWrapper>>> localCache =
      new HashMap<String, Map<KeyValue, QueryResultList<ResultWrapper>>>();

    for (final Attribute<?> attribute : entityType.getAttributes()) {
      if (attribute instanceof ComposedAttribute && !isLazyLoad((ComposedAttribute) attribute, fetchModes, parentAttribute)) {
        ComposedAttribute<?> composedAttribute = (ComposedAttribute<?>) attribute;
        EntityType childEntityType = composedAttribute.getTargetType();
        Map<KeyValue, QueryResultList<ResultWrapper>> keyValueToResultList = localCache.get(childEntityType.getName());
        // Only to-one, non-main attributes are cached, so rows pointing at the same child key
        // share one query.
        final boolean useCache = composedAttribute.isToOne() && !composedAttribute.isMainAttribute();
        for (ResultWrapper entry : result) {
          Map<String, Object> complexValues = entry.getComplexValues();
          ComplexValueProxy proxy = (ComplexValueProxy) complexValues.get(attribute.getName());
          if (proxy != null) {
            QueryResultList<ResultWrapper> childResult = null;
            KeyValue keyValue = null;
            if (useCache) {
              keyValue = proxy.createKeyValue(childEntityType);
              if (keyValueToResultList != null) {
                childResult = keyValueToResultList.get(keyValue);
              }
            }
            if (childResult == null) {
              final SelectImpl select = proxy.createSelect(childEntityType);
              // Child queries use the private executeQuery on the same connection, with the
              // proxy's query time and fetch type ALL.
              childResult = executeQuery(select, proxy.getQueryTime(), connection, SessionHandler.FetchType.ALL);
              if (useCache && keyValue != null) {
                if (keyValueToResultList == null) {
                  keyValueToResultList = new HashMap<KeyValue, QueryResultList<ResultWrapper>>();
                  localCache.put(childEntityType.getName(), keyValueToResultList);
                }
                keyValueToResultList.put(keyValue, childResult);
              }
            }
            else {
              if (isTraceEnabled()) {
                trace("Local cache hit for: " + keyValue);
              }
            }
            // An empty child result replaces the proxy with null instead of an empty list.
            if (childResult.isEmpty()) {
              complexValues.put(attribute.getName(), null);
            }
            else {
              complexValues.put(attribute.getName(), childResult);
              load(childEntityType, childResult, fetchModes, parentAttribute + '.' + attribute.getName(), connection);
            }
          }
        }
      }
    }
  }

  /**
   * The first fetch mode that contains the attribute under the given parent path decides; if none
   * matches, or modes is null, the attribute's own lazy flag is used.
   */
  private boolean isLazyLoad(final ComposedAttribute<?> attribute, final List<FetchMode> modes, final String parentAttribute) {
    if (modes != null) {
      for (final FetchMode mode : modes) {
        if (mode.contains(attribute.getName(), parentAttribute)) {
          return mode.isLazyLoad();
        }
      }
    }
    return attribute.isLazyLoad();
  }

  private CommandHandler createTemporalCommandHandler(final Layer layer, final PersistentContext context) {
    // DB2 and Oracle layers get SimpleTemporalCommandHandler; every other layer gets
    // TemporalCommandHandler.
    if (layer instanceof DB2Layer
      || layer instanceof OracleLayer) {
      return new SimpleTemporalCommandHandler(context);
    }
    else {
      return new TemporalCommandHandler(context);
    }
  }

  /**
   * Prepares sql and binds values from index 1 in list order; the caller owns and must close the
   * returned statement.
   */
  private PreparedStatement createStatement(final Connection connection, final String sql, final List<Object> values)
    throws ORException {
    PreparedStatement preparedStatement = null;
    if (isDebugEnabled()) {
      debug(sql);
      // At debug level the values are logged as one comma-separated line after the SQL.
      StringBuilder buffer = new StringBuilder(1024);
      for (Object value : values) {
        buffer.append(value).append(", ");
      }
      debug(buffer.toString());
    }

    try {
      preparedStatement = connection.prepareStatement(sql);
      int size = values.size();
      for (int i = 0; i < size; ++i) {
        setParameter(preparedStatement, i + 1, values.get(i));
      }
    }
    catch (SQLException e) {
      // On any preparation or binding failure the statement is closed, the error is logged
      // together with the SQL, and an ORException is thrown.
      SQLUtil.finallyClose(preparedStatement);
      error(e + " - " + sql, e);
      throw new ORException(e);
    }
    return preparedStatement;
  }

  @Override
  public Layer getLayer() {
    return _layer;
  }

  /**
   * Closes the result set and then the statement, each only if not null, discarding SQLExceptions
   * so cleanup never throws.
   */
  private static void safeClose(final ResultSet resultSet, final PreparedStatement preparedStatement) {
    if (resultSet != null) {
      try {
        resultSet.close();
      }
      catch (SQLException ignore) {
      }
    }
    if (preparedStatement != null) {
      try {
        preparedStatement.close();
      }
      catch (SQLException ignore) {
      }
    }
  }

  /**
   * Passed only to the export listener's logError and never thrown in this class; skipping the
   * stack trace keeps one instance per offending row cheap.
   */
  private static class NullValueForNotnullColumn extends RuntimeException {
    private static final long serialVersionUID = -2823108866235030548L;

    NullValueForNotnullColumn(final String message) {
      super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this; // the stack trace is not filled in
    }
  }

}
