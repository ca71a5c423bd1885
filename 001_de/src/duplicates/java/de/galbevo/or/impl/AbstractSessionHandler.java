/*
 * Provides the shared database operations of an object-relational session. These cover fetching
 * entities by identifier, key or gid, running Select or raw SQL queries in three fetch types,
 * dumping tables to a writer or stream, purging old temporal rows, applying command lists, and
 * creating, syncing or dropping schema objects. Most public operations take their own connection
 * from the connection manager and close it in a finally block. Fetched rows pass through
 * ResultSetExtractor into a QueryResultList, and load() then fills composed attributes by running
 * further selects on that same connection. For temporal schemas, the query-time condition comes
 * from the subclass's createTemporalConstraint. The schema, layer and connection manager are
 * shared by every method, and after close() any call that needs a connection throws.
 */
package de.galbevo.or.impl;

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
import de.galbevo.or.impl.generic.SelectBuilder;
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
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * This handler is a base class and implements the common used functions. The temporal
 * constraint is deferred to the concrete child classes.
 */
@findbugs.SuppressWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
public abstract class AbstractSessionHandler extends ORLogging implements SessionHandler {

  /** The LOGGER of this class. */
  private static final Class<?> LOGGER = AbstractSessionHandler.class;

  /** This field stores the schema of this handler. */
  private SchemaImpl _schema;

  /** This field stores the connection manager of this handler. */
  private ConnectionManager _connectionManager;

  /** This field stores the configured layer. */
  private final Layer _layer;

  /** This field stores the generator. */
  private CounterGenerator _counterGenerator;



  /**
   * The Constructor initialize the handler.
   *
   * @param connectionManager The connection manager.
   */
  public AbstractSessionHandler(final ConnectionManager connectionManager, final Layer layer, final SchemaImpl schema) {
    super();

    _layer = layer;
    _schema = schema;
    // The layer's case mode is pushed into the schema only here. A schema set later through
    // setSchema, syncSchemaWithDB or extractSchemaFromDB keeps whatever case mode it already has.
    _schema.setCaseMode(_layer.getCaseMode());

    _connectionManager = connectionManager;
  }



  /**
   * Returns the associated schema.
   * 
   * @return the schema.
   */
  @Override
  public SchemaImpl getSchema() {
    return _schema;
  }

  /**
   * Replaces the schema reference as given, without applying the layer's case mode the way the
   * constructor does.
   */
  public void setSchema(final SchemaImpl schema) {
    _schema = schema;
  }



  /**
   * Builds a column-name-to-value map from the identifier and drops any name equal to FS_GID,
   * ignoring case. Because it is one unchanged HashMap, its keySet and values iterate in the same
   * order. fetchByIdentifier depends on that to pair the column names written into the SQL with
   * the parameters bound in the same order.
   */
  static Map<String, Object> identifierToValueMap(final Identifier id) {
    final Map<String, Object> valueMap = new HashMap<>();
    for (final String name : id.getNames()) {
      if ("FS_GID".equalsIgnoreCase(name)) {
        continue;
      }

      valueMap.put(name, id.getValue(name));
    }
    return valueMap;
  }

  @Override
  public QueryResultList<ResultWrapper> fetchByIdentifier(final Identifier id, long queryTime) throws ORException {
    // Requires the identifier's entity type to exist in the schema, otherwise requireNonNull
    // throws a NullPointerException before any connection is taken.
    final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(id.getEntityTypeName()));
    final Map<String, Object> valueMap = identifierToValueMap(id);
    // The where-clause argument is null here, whereas fetchByKeys and fetchByGids pass the
    // temporal clause built by createWhereClause.
    final StringBuffer buffer = SQLUtil.constructSql(entityType, valueMap.keySet(), null);
    ResultSet resultSet = null;
    final Connection connection = getConnectionManager().getConnection();
    // Parameters are bound from valueMap.values(), whose order matches the keySet used for the
    // column names just above.
    final PreparedStatement preparedStatement = SQLUtil
        .createStatement(connection, buffer.toString(), valueMap.values(), this);

    try {
      final QueryResultList<ResultWrapper> result = new QueryResultList<>(queryTime);
      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);
      resultSet = preparedStatement.executeQuery();
      // Exactly one row is accepted. No row raises "No entity found", and a second row found by
      // the extra next() raises "More than one entity found", so callers never get an empty or
      // ambiguous result.
      if (resultSet.next()) {
        if (isDebugEnabled()) {
          debug(SQLUtil.formatRow(resultSet));
        }

        result.add(extractor.process(resultSet, queryTime));
        if (resultSet.next()) {
          throw new QueryException("More than one entity found (id=" + id + ')');
        }
      } else {
        throw new QueryException("No entity found (id=" + id + ')');
      }

      // An empty fetch-mode list makes isLazyLoad fall back to each composed attribute's own lazy
      // flag when deciding which children to load.
      load(entityType, result, Collections.<FetchMode> emptyList(), null, connection);

      return result;
    } catch (final SQLException e) {
      // Only SQLException is wrapped here. A QueryException thrown inside the try leaves the
      // method unchanged, and the finally block still closes the result set, statement and
      // connection.
      throw new QueryException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public QueryResultList<ResultWrapper> fetchByKeys(final List<KeyValue> keyValues, final List<FetchMode> fetchModes,
                                                    long queryTime) throws ORException {
    // A query time of -1 means "now". It is resolved before the empty check so that even the empty
    // result carries a real time.
    if (queryTime == -1) {
      queryTime = System.currentTimeMillis();
    }
    // With no keys the database is never touched. Otherwise the entity type of the first key is
    // used for every key in the list.
    if (keyValues.isEmpty()) {
      return new QueryResultList<>(queryTime);
    }

    final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(keyValues.get(0).getEntityTypeName()));

    final List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();
    if (keyAttributes.isEmpty()) {
      throw new ORException("primary key missing for '" + entityType.getName() + '\'');
    }
    // With a single key column, one IN query covers every key, so three keys give "col IN
    // (?,?,?)". With a composite key, the key column names go to constructSql, and the statement
    // runs once per key with that key's columns rebound.
    final boolean singleKey = keyAttributes.size() == 1;

    final String whereClause = createWhereClause(entityType, queryTime);
    final StringBuffer buffer = SQLUtil.constructSql(entityType, singleKey
        ? Collections.<String> emptyList()
        : getColumnNames(keyAttributes), whereClause);

    if (singleKey) {
      final Column column = keyAttributes.get(0).getColumn();

      // The IN list is appended directly after whatever constructSql produced, and gets one
      // placeholder per key with commas between them.
      buffer.append(column.getExtName());
      buffer.append(" IN (");

      final int noOfKeys = keyValues.size();
      for (int i = 0; i < noOfKeys; i++) {
        buffer.append('?');

        if (i + 1 < noOfKeys) {
          buffer.append(',');
        }
      }
      buffer.append(')');
    }

    final String sql = buffer.toString();
    PreparedStatement preparedStatement = null;
    final Connection connection = getConnectionManager().getConnection();

    try {
      final QueryResultList<ResultWrapper> result = new QueryResultList<>(queryTime, keyValues.size());
      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);

      if (isDebugEnabled()) {
        debug(sql);
      }

      preparedStatement = connection.prepareStatement(sql);

      int paramIndex = 0;
      // A temporal where clause binds the query time twice, at parameters 1 and 2, and the key
      // columns follow. The key parameters therefore start at index 3. For example, with two
      // single-column keys the parameters are 1 and 2 for the time and 3 and 4 for the keys.
      if (getSchema().isTemporal()) {
        if (isDebugEnabled()) {
          debug(Long.toString(queryTime));
        }
        preparedStatement.setLong(1, queryTime);
        preparedStatement.setLong(2, queryTime);
        paramIndex = 2;
      }

      if (singleKey) {
        for (int i = 0; i < keyValues.size(); i++) {
          SQLUtil.setParameter(preparedStatement, i + paramIndex + 1, keyValues.get(i).getValue(0));
        }

        ResultSet resultSet = null;
        try {
          // Row count and fetch size are capped at the number of requested keys. The result can
          // still hold fewer entries than keys when some keys match no row.
          preparedStatement.setMaxRows(keyValues.size());
          preparedStatement.setFetchSize(keyValues.size());
          resultSet = preparedStatement.executeQuery();
          while (resultSet.next()) {
            result.add(extractor.process(resultSet, queryTime));
          }
        } finally {
          SQLUtil.finallyClose(resultSet);
        }
        if (isDebugEnabled()) {
          debug("result count=" + result.size());
        }
      } else {
        // A composite key uses the statement prepared once above and rebinds the key columns for
        // every key.
        for (final KeyValue keyValue : keyValues) {
          for (int i = 0; i < keyValue.size(); i++) {
            SQLUtil.setParameter(preparedStatement, i + paramIndex + 1, keyValue.getValue(i));
          }

          ResultSet resultSet = null;
          try {
            resultSet = preparedStatement.executeQuery();
            // A key that matches no row adds nothing to the result, so the result can be shorter
            // than keyValues. Two rows for one key abort the whole fetch.
            if (resultSet.next()) {
              result.add(extractor.process(resultSet, queryTime));

              // sanity check if more than one result was found
              if (resultSet.next()) {
                throw new QueryException("More than one entity found - " + keyValues);
              }
            }
          } finally {
            // Only the result set is closed, because the same prepared statement is reused for the
            // next key. The statement itself is closed in the outer finally.
            closeResulSetOnly(resultSet);
          }
        }
      }

      // Child entities of all fetched rows are loaded on the same connection before it is closed,
      // following the caller's fetch modes.
      load(entityType, result, fetchModes, null, connection);

      return result;
    } catch (final SQLException e) {
      throw new QueryException(e);
    } finally {
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Silently close the result set. This method does not need to close the corresponding statement.
   */
  private static void closeResulSetOnly(final ResultSet resultSet) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (final SQLException ignore) {
      }
    }
  }

  @Override
  public QueryResultList<ResultWrapper> fetchByGids(final String entityTypeName, final List<UUID> gids, final List<FetchMode> fetchModes,
                                                    long queryTime) throws ORException {
    // Works like the single-column path of fetchByKeys, but the IN list targets the schema's FSGID
    // column and the values are UUIDs.
    if (queryTime == -1) {
      queryTime = System.currentTimeMillis();
    }
    if (gids.isEmpty()) {
      return new QueryResultList<>(queryTime);
    }

    final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));

    final String whereClause = createWhereClause(entityType, queryTime);
    final StringBuffer buffer = SQLUtil.constructSql(entityType, Collections.<String> emptyList(), whereClause);

    // The gid column is looked up by the schema-wide FSGID name, so the entity's table has to
    // contain that column.
    final Column column = entityType.getTable().getColumn(getSchema().getFSGID());

    buffer.append(column.getExtName());
    buffer.append(" IN (");

    final int noOfGids = gids.size();
    for (int i = 0; i < noOfGids; i++) {
      buffer.append('?');

      if (i + 1 < noOfGids) {
        buffer.append(',');
      }
    }
    buffer.append(')');

    final String sql = buffer.toString();
    PreparedStatement preparedStatement = null;
    final Connection connection = getConnectionManager().getConnection();

    try {
      final QueryResultList<ResultWrapper> result = new QueryResultList<>(queryTime, noOfGids);
      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);

      if (isDebugEnabled()) {
        debug(sql);
      }

      preparedStatement = connection.prepareStatement(sql);

      int paramIndex = 0;
      if (getSchema().isTemporal()) {
        if (isDebugEnabled()) {
          debug(Long.toString(queryTime));
        }
        preparedStatement.setLong(1, queryTime);
        preparedStatement.setLong(2, queryTime);
        paramIndex = 2;
      }

      // Gids are bound after the optional time parameters. For two gids on a temporal schema,
      // parameters 1 and 2 hold the query time and 3 and 4 hold the gids; on a non-temporal schema
      // the gids take 1 and 2.
      for (int i = 0; i < noOfGids; i++) {
        SQLUtil.setParameter(preparedStatement, i + paramIndex + 1, gids.get(i));
      }

      ResultSet resultSet = null;
      try {
        preparedStatement.setMaxRows(noOfGids);
        preparedStatement.setFetchSize(noOfGids);
        resultSet = preparedStatement.executeQuery();
        while (resultSet.next()) {
          result.add(extractor.process(resultSet, queryTime));
        }
      } finally {
        SQLUtil.finallyClose(resultSet);
      }

      if (isDebugEnabled()) {
        debug("result count=" + result.size());
      }

      load(entityType, result, fetchModes, null, connection);

      return result;
    } catch (final SQLException e) {
      throw new QueryException(e);
    } finally {
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Create the where clause for the sql statement. Only temporal schemas get a where clause.
   *
   * @param entityType the entity type.
   * @param queryTime  the query time.
   * @return the where clause or null.
   */
  private String createWhereClause(final EntityTypeImpl entityType, final long queryTime) {
    // Wraps the subclass's temporal constraint in a SelectImpl for this entity type and lets
    // SelectBuilder render it, so only the WHERE text is used. The null returned for non-temporal
    // schemas is passed straight on to SQLUtil.constructSql as the where-clause argument.
    final String whereClause;

    if (getSchema().isTemporal()) {
      final SelectBuilder builder = new SelectBuilder(_schema, new SelectImpl(entityType.getName(),
          createTemporalConstraint(queryTime)));
      builder.parse();

      whereClause = builder.getWhereClause();
    } else {
      whereClause = null;
    }

    return whereClause;
  }

  @Override
  public <T> QueryResultList<T> executeQuery(final Select select, final long sessionTime, final FetchType<T> fetchType) throws ORException {
    // Borrows a connection only for the duration of the private overload, which builds, runs and
    // post-loads the query. The connection is closed in every case.
    if (isTraceEnabled()) {
      trace("Execute query(select): " + select);
    }

    final Connection connection = getConnectionManager().getConnection();

    try {
      return executeQuery(select, sessionTime, connection, fetchType);
    } finally {
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public <T> QueryResultList<T> executeQuery(final String entityTypeName, final String sql, long time, final FetchType<T> fetchType) throws ORException {
    final Connection connection = getConnectionManager().getConnection();
    ResultSet resultSet = null;
    PreparedStatement statement = null;

    try {
      if (isDebugEnabled()) {
        debug(sql);
      }

      statement = connection.prepareStatement(sql);

      resultSet = statement.executeQuery();

      // The entity type is resolved only after the statement has executed, and a time of -1 is
      // replaced by the current time only at that point.
      final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));

      if (time == -1) {
        time = System.currentTimeMillis();
      }

      // ALL extracts full entities, IDENTITY extracts identifiers plus gids, and KEYVALUE extracts
      // only primary key values. Unlike the Select overload, the ALL branch here does not load
      // composed attributes.
      if (FetchType.ALL.equals(fetchType)) {
        final QueryResultList<ResultWrapper> result = new QueryResultList<>(time);
        final ResultSetExtractor extractor = new ResultSetExtractor(entityType);

        while (resultSet.next()) {
          if (isTraceEnabled()) {
            trace(SQLUtil.formatRow(resultSet));
          }
          result.add(extractor.process(resultSet, time));
        }
        return (QueryResultList<T>) result;
      }

      if (FetchType.IDENTITY.equals(fetchType)) {
        final QueryResultList<EntityIdentity> result = new QueryResultList<>(time);

        collectIdentities(resultSet, entityTypeName, entityType, result);

        return (QueryResultList<T>) result;
      }

      if (FetchType.KEYVALUE.equals(fetchType)) {
        final QueryResultList<KeyValue> result = new QueryResultList<>(time);
        final KeyImpl key = entityType.getKey();
        final List<SimpleAttribute<?>> attributes = key.getAttributes();

        while (resultSet.next()) {
          // Key values are read by column name, in the order of the key's attributes. Each value
          // is converted from the column's type code, so position i of the array matches key
          // attribute i.
          final Object[] values = new Object[attributes.size()];

          for (int i = 0; i < values.length; i++) {
            final Column column = attributes.get(i).getColumn();
            values[i] = Conversion.mapColumnObjectFromDB(column.getTypeCode(), resultSet, column.getName());
          }

          result.add(new KeyValue(entityTypeName, values));
        }

        return (QueryResultList<T>) result;
      }

      // that can't really happen, but lets be nice to our future selves.
      throw new IllegalStateException("invalid fetch type " + fetchType);
    } catch (final SQLException e) {
      // Database errors surface here as ORException, whereas the Select-based overload wraps them
      // in QueryException.
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public QueryResultList<ResultWrapper> getDeletedEntities(final String entityTypeName, final UUID uuid) throws ORException {
    // An unknown entity type is reported as an ORException instead of the NullPointerException
    // that the fetch methods raise.
    final EntityTypeImpl entityType = getSchema().getEntityType(entityTypeName);
    if (entityType == null) {
      throw new ORException("The entity type " + entityTypeName + " isn't defined");
    }

    // The query time stays -1 for non-temporal schemas and is handed to the extractor as given.
    long queryTime = -1;
    if (getSchema().isTemporal()) {
      queryTime = System.currentTimeMillis();

      if (isTraceEnabled()) {
        trace("QUERY TIME: " + queryTime);
      }
    }

    final Table table = entityType.getTable();
    final StringBuilder sql = new StringBuilder(256);
    final List<Object> values = new ArrayList<>(1);

    // For a gid the SQL reads "SELECT * FROM T t1 WHERE t1.<gid> = ? AND t1.<validTo> !=
    // <infinity> AND t1.<validTo> = (SELECT MAX(t2.<validTo>) FROM T t2 WHERE t1.<id>=t2.<id>)
    // ORDER BY …". This selects each id's latest version when that version has been closed.
    sql.append("SELECT * FROM ");

    sql.append(table.getQualifiedName()).append(" t1");
    sql.append(" WHERE");
    // " AND" follows the gid condition only when a gid is given, so the WHERE keyword is always
    // followed by a single complete condition chain.
    if (uuid != null) {
      sql.append(" t1.").append(getSchema().getFSGID()).append(" = ?");
      values.add(uuid);
      sql.append(" AND");
    }

    // deleted: entity.validTo < INFINITY
    sql.append(" t1.").append(getSchema().getFSVALIDTO()).append(" != ").append(OrUtil.INFINITY_STRING);

    // deleted: entity.validTo == max(other_entity.validTo)
    sql.append(" AND t1.").append(getSchema().getFSVALIDTO());
    sql.append(" = (SELECT MAX(t2.").append(getSchema().getFSVALIDTO()).append(") FROM ");
    sql.append(table.getQualifiedName()).append(" t2");
    // Sorting puts the most recently ended versions first, then orders by id, then by newest
    // validFrom.
    sql.append(" WHERE t1.").append(getSchema().getFSID()).append("=t2.").append(getSchema().getFSID()).append(") ORDER BY t1.");
    sql.append(getSchema().getFSVALIDTO()).append(" DESC, t1.").append(getSchema().getFSID()).append(", t1.");
    sql.append(getSchema().getFSVALIDFROM()).append(" DESC");

    return executeSqlQuery(sql.toString(), values, entityType, queryTime);
  }

  @Override
  public void importData(final DumpData data) throws ORException {
    // Importing is delegated entirely to TableDataImporter, built with this handler's connection
    // manager, layer and schema.
    final TableDataImporter importer = new TableDataImporter(getConnectionManager(), _layer, _schema, data);
    importer.doImport();
  }

  @Override
  public void importUpdateData(final DumpData data) throws ORException {
    // Same importer as importData, but it uses its update import mode.
    final TableDataImporter importer = new TableDataImporter(getConnectionManager(), _layer, _schema, data);
    importer.doImportUpdate();
  }

  @Override
  public DumpData exportData(final String name, final ContentDataExport.ExportParameter params) throws ORException {
    // Collects the dump in an in-memory DumpData with no listener and returns it once every row
    // has been read.
    final DumpData data = new DumpData(name);

    try {
      exportData(name, data, params, null);
    } catch (final SQLException e) {
      throw new QueryException(e);
    }

    return data;
  }

  /**
   * Writes the dump to the given writer and always closes the writer in the finally block.
   * Database errors are rethrown as QueryException, while an IOException is only logged, so the
   * caller sees a normal return.
   */
  @Override
  public void exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener, final Writer writer) {
    try {
      final DumpData data = new DumpData(writer, name, params.isExportNullValues());

      exportData(name, data, params, listener);

      writer.flush();
    } catch (final SQLException e) {
      throw new QueryException(e);
    } catch (final IOException e) {
      Logging.logError(" *** - " + e, e, LOGGER);

    } finally {
      IoUtil.safeClose(writer);
    }
  }

  private void exportData(final String name, final DumpData data, final ContentDataExport.ExportParameter params, final TableDataListener listener) throws ORException,
      SQLException {
    // A name that matches an entity type exports its simple attributes by attribute name with
    // converted values, plus its remaining columns by column name. Any other name must be a plain
    // table, whose columns are all exported raw.
    final SchemaImpl schema = getSchema();
    Table table;
    final List<Column> columns;
    final List<SimpleAttribute<?>> attributes = new ArrayList<>();

    final EntityTypeImpl entityType = schema.getEntityType(name);
    if (entityType != null) {
      table = entityType.getTable();
      columns = table.getColumns();

      final Collection<AbstractAttribute<?>> temp = entityType.getAttributes();
      for (final AbstractAttribute<?> attribute : temp) {
        if (attribute instanceof SimpleAttribute) {
          attributes.add((SimpleAttribute) attribute);

          // the columns of simple attributes are exported via the attributes
          columns.remove(((SimpleAttribute) attribute).getColumn());
        }
      }
    } else {
      table = Objects.requireNonNull(schema.getTable(name));

      columns = table.getColumns();
    }

    final Connection connection = getConnectionManager().getConnection();
    // The current isolation level is saved and the read runs as SERIALIZABLE. The finally block
    // restores the saved level before closing the connection and ignores a failure while doing so.
    final int isoLevel = connection.getTransactionIsolation();
    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;

    try {
      // Snapshot mode takes the state at params.getTo(). Backup mode takes rows whose temporal
      // bounds fall in the from–to range. Otherwise rows still valid or released at
      // params.getFrom() are taken, or all rows when from is not positive.
      if (params.isSnapshot()) {
        preparedStatement = createSnapshotStatement(connection, table, params.getTo());
      } else if (params.isBackup()) {
        preparedStatement = createBackupStatement(connection, table, params.getFrom(), params.getTo());
      } else {
        preparedStatement = createStatement(connection, table, params.getFrom());
      }
      final List<Column> keyColumns = getPrimaryKeyColumns(table);

      resultSet = preparedStatement.executeQuery();

      int count = 0;
      while (resultSet.next()) {
        count++;

        data.newRow();

        for (final SimpleAttribute<?> attribute : attributes) {
          final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(), resultSet, attribute.getColumn().getName());

          if (listener != null) {
            // A required attribute that reads as null is reported to the listener but still
            // written to the dump. When the table has a primary key, the message includes the raw
            // value of its first key column.
            if (value == null && attribute.isRequired()) {
              if (keyColumns.isEmpty()) {
                listener.logError(new NullValueForNotnullColumn(
                        "found null value for not null column '" + table.getName() + '.' + attribute.getName() + '\''));
              } else {
                listener.logError(new NullValueForNotnullColumn(
                        "found null value for not null column '" + table.getName() + '.' + attribute.getName() + "', id=" + resultSet
                            .getObject(keyColumns.get(0).getName())));
              }
            }
          }

          data.add(attribute.getName(), value);
        }

        for (final Column column : columns) {
          final Object value = resultSet.getObject(column.getName());
          data.add(column.getName(), value);
        }

        // Timestamps are collected only from primary key columns named like the validTo, validFrom
        // or releaseTo columns, and only when the value read is numeric.
        if (listener != null && listener.listenToTimeStamps()) {
          for (final Column keyColumn : keyColumns) {
            final String columnName = keyColumn.getName();

            if (columnName.equals(getSchema().getFSVALIDTO()) || columnName.equals(getSchema().getFSVALIDFROM()) || columnName
                .equals(getSchema().getFSRELEASETO())) {
              final Object timeStamp = resultSet.getObject(columnName);
              if (timeStamp instanceof Number) {
                listener.addTimeStamp(((Number) timeStamp).longValue());
              }
            }
          }
        }

        if (listener != null && listener.listenToTaskIds()) {
          for (final SimpleAttribute<?> attribute : attributes) {
            // Task ids come only from a simple attribute whose name is exactly "wf id" and only
            // when its converted value is numeric.
            if (attribute.getName().equals("wf id")) {
              final Object taskId = Conversion.mapColumnObjectFromDB(attribute.getType(), resultSet, attribute.getColumn().getName());
              if (taskId instanceof Number) {
                listener.addTaskId(((Number) taskId).longValue());
              }
            }
          }
        }
      }

      if (listener != null) {
        listener.setTotalRows(count);
      }

      // finish() is reached only after every row has been read. If an exception occurs, the result
      // set, statement and connection are still closed, but finish() is not called.
      data.finish();
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      try {
        connection.setTransactionIsolation(isoLevel);
      } catch (final SQLException ignore) {
      }
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Stream variant used by the background export thread. It always encodes as UTF-8 and uses the
   * DumpData constructor without the null-value flag.
   */
  private void exportData(final OutputStream out, final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener) throws ORException {
    OutputStreamWriter writer = null;
    try {
      writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      final DumpData data = new DumpData(writer, name);

      exportData(name, data, params, listener);

      writer.flush();
    } catch (final SQLException e) {
      throw new QueryException(e);
    } catch (final UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    } catch (final IOException e) {
      Logging.logError(" *** - " + e, e, LOGGER);
    } finally {
      IoUtil.safeClose(writer);
    }
  }

  @Override
  public InputStream exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener) {
    // The buffered stream is a pipe whose output side is filled by the background thread while the
    // caller reads its input side. It is constructed with 512 * 1024 = 524288.
    final BufferedStream bufferedStream = new BufferedStream(512 * 1024);
    final OutputStream outputStream = bufferedStream.getOutputStream();

    // create a thread to produce content data
    final Runnable runnable = () -> {
      try {
        exportData(outputStream, name, params, listener);
      } catch (final Throwable t) {
        if (listener != null) {
          listener.logError(t);
        }

        Logging.logError("Export content data error - " + t, t, LOGGER);
      }
    };

    final Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(runnable);
    thread.setName("ExportContentData[schema=" + getSchema().getName() + ", table=" + name + ']');
    // A daemon thread does not keep the JVM alive if the reader abandons the stream.
    thread.setDaemon(true);
    thread.start();

    // Returns immediately, before any row has been exported, so the export runs while the caller
    // reads.
    return bufferedStream.getInputStream();
  }

  @Override
  public void cleanUp(final Writer writer, final ExportDataListener exportListener, final long olderThanTime) {
    final Connection connection = getConnectionManager().getConnection();
    // The persistent context is built on the same connection the row deletes use, so each commit
    // in the per-table cleanUp makes those deletes permanent.
    final PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator, _layer.getSQLBuilder(), 0);

    try {
      final SchemaImpl schema = getSchema();
      // Non-temporal schemas are skipped with an info message. The connection already opened is
      // still closed by the finally block.
      if (!schema.isTemporal()) {
        Logging.logInfo("clean up only supported for temporal schema - ignoring schema '" + schema + '\'', LOGGER);
        return;
      }

      final Collection<EntityTypeImpl> entityTypes = schema.getEntityTypes();
      final int entityTypeCount = entityTypes.size();
      int count = 0;
      boolean doCleanup = true;
      for (final EntityTypeImpl entityType : entityTypes) {
        count++;

        Logging.logInfo("cleanup for entityType='" + entityType.getName() + "' (" + count + '/' + entityTypeCount + ") [schema=" + schema.getName() + ']',
                        LOGGER);

        // Entity tables are processed first, then the relation tables except transaction_counter.
        // A false result from any table stops all remaining tables, including the whole
        // relation-table pass.
        doCleanup = cleanUp(connection, context, entityType, entityType.getTable(), writer, exportListener, olderThanTime);

        if (!doCleanup) {
          Logging.logWarning(
                  "cleanup for entityType='" + entityType.getName() + "' aborted, thread interrupted or tar entry size limit reached! [schema=" + schema
                      .getName() + ']', LOGGER);
          break;
        }
      }

      if (doCleanup) {
        final Collection<Table> tables = schema.getTables();
        count = 0;
        final int tableCount = tables.size();
        for (final Table table : tables) {
          count++;

          if (table.isRelationTable() && !"transaction_counter".equalsIgnoreCase(table.getName())) {
            Logging.logInfo("cleanup for table='" + table.getName() + "' (" + count + '/' + tableCount + ") [schema=" + schema.getName() + ']', LOGGER);

            doCleanup = cleanUp(connection, context, null, table, writer, exportListener, olderThanTime);

            if (!doCleanup) {
              Logging.logWarning("cleanup for table='" + table.getName() + "' aborted, thread interrupted or tar entry size limit reached! [schema=" + schema
                  .getName() + ']', LOGGER);
              break;
            }
          }
        }
      }
    } catch (final QueryException e) {
      // Only a QueryException triggers a rollback here. Rows already deleted and committed one by
      // one in the per-table cleanUp stay deleted.
      SQLUtil.finallyRollback(connection);
      throw e;
    } finally {
      SQLUtil.finallyClose(connection);
    }
  }

  private boolean cleanUp(final Connection connection, final PersistentContext context, final EntityTypeImpl entityType, final Table table, final Writer writer,
                          final ExportDataListener exportListener, final long olderThanTime) {
    final List<Column> columns = table.getColumns();

    // The column list for the SELECT is built before the entity's attribute columns are removed
    // from columns, so the query still reads every column.
    final StringBuilder columnClause = new StringBuilder(512);
    for (final Column column : columns) {
      if (columnClause.length() > 0) {
        columnClause.append(", ");
      }
      columnClause.append(column.getName());
    }

    final String name;
    final List<SimpleAttribute<?>> attributes = new ArrayList<>();
    if (entityType != null) {
      name = entityType.getName();

      for (final AbstractAttribute<?> attribute : entityType.getAttributes()) {
        if (attribute instanceof SimpleAttribute) {
          attributes.add((SimpleAttribute) attribute);

          columns.remove(((SimpleAttribute) attribute).getColumn());
        }
      }
    } else {
      name = table.getName();
    }

    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    buffer.append(columnClause);
    buffer.append(" FROM ");
    buffer.append(table.getExtName());

    final StringBuilder whereClause = new StringBuilder(512);
    // Selects rows whose validTo and releaseTo both lie before olderThanTime. When OrUtil renders
    // nothing for this table, no WHERE is added.
    final And and = new And(new LessThan(getSchema().getFSVALIDTO(), olderThanTime), new LessThan(getSchema().getFSRELEASETO(), olderThanTime));
    OrUtil.applyTemporalConstraint(and, table, whereClause, "");

    if (whereClause.length() > 0) {
      buffer.append(" WHERE ");
      buffer.append(whereClause);
    }

    final List<Column> keyColumns = table.getPrimaryKey().getColumns();
    final List<Object> params = new ArrayList<>();
    final int maxRowCountPerLoop = 50;

    // Each query is limited to 50 rows through the layer's SQL builder, which may add limit
    // parameters to params.
    final String sql = getLayer().getSQLBuilder().applyLimit(buffer.toString(), maxRowCountPerLoop, params);
    final DumpData data = new DumpData(writer, name); // writes the rows to the stream

    boolean doCleanup = true;
    PreparedStatement preparedStatement = null;
    ResultSet resultSet = null;

    try {
      preparedStatement = SQLUtil.createStatement(connection, sql, params, this);
      preparedStatement.setMaxRows(maxRowCountPerLoop);
      preparedStatement.setFetchSize(maxRowCountPerLoop);

      // The same query is run again after each batch because every exported row has already been
      // deleted. With 120 matching rows this gives batches of 50, 50 and 20, and then an empty
      // result ends the loop.
      while (true) {
        // Closes the previous batch's result set before re-executing. On the first pass it is null
        // and nothing happens.
        safeClose(resultSet, null);

        resultSet = preparedStatement.executeQuery();
        if (!resultSet.next()) {
          break; // leave loop, no more entries
        }

        do {
          data.newRow();

          for (final SimpleAttribute<?> attribute : attributes) {
            final Object value = Conversion.mapColumnObjectFromDB(attribute.getType(), resultSet, attribute.getColumn().getName());

            data.add(attribute.getName(), value);
          }

          for (final Column column : columns) {
            final Object value = resultSet.getObject(column.getName());

            data.add(column.getName(), value);
          }

          final IdentifierImpl identifier = createIdentifier(name, keyColumns, resultSet);

          // The listener sees the identifier before the row is deleted. Even when it answers
          // false, the current row is still deleted and committed, and only then does the loop
          // stop.
          doCleanup = exportListener.exportEntity(identifier);

          deleteRow(context, table, identifier, keyColumns);
          connection.commit();
        } while (doCleanup && resultSet.next());

        if (!doCleanup) {
          break;
        }
      }
    } catch (final SQLException e) {
      throw new QueryException(e);
    } finally {
      safeClose(resultSet, preparedStatement);
      // The dump entry is finished even when a database error aborts the loop, so rows already
      // written are properly terminated.
      data.finish();
    }

    return doCleanup;
  }

  /**
   * Reads the given columns from the current row by name, converts them by type code, and builds
   * an identifier for the named entity type or table from that map.
   */
  private IdentifierImpl createIdentifier(final String entityTypeName, final List<Column> keyColumns, final ResultSet resultSet) throws SQLException {
    final HashMap<String, Object> map = new HashMap<>();

    for (final Column keyColumn : keyColumns) {
      map.put(keyColumn.getName(), Conversion.mapColumnObjectFromDB(keyColumn.getTypeCode(), resultSet, keyColumn.getName()));
    }

    return IdentifierImpl.createIdentifier(_schema, entityTypeName, map);
  }

  /**
   * Deletes exactly the row matching every key column value of the identifier, typed by the SQL
   * type mapped from each column's type code. The caller commits.
   */
  private void deleteRow(final PersistentContext context, final Table table, final IdentifierImpl identifier, final List<Column> keyColumns) {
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
  public PersistentContext commit(final List<Command> commands, final long timestamp, final String revisionComment) throws ORException {
    boolean committed = false;
    final ConnectionManager connectionManager = getConnectionManager();

    // The id generator is created on the first commit and then reused by later commit, restore and
    // cleanUp calls on this handler.
    if (_counterGenerator == null) {
      _counterGenerator = _layer.createIdGenerator(getSchema().getDBName(), getSchema().useLowerCase(), connectionManager);
    }

    // create the connection
    final Connection connection = connectionManager.getConnection();

    try {
      final PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator, _layer.getSQLBuilder(), timestamp);

      final CommandHandler handler;

      if (getSchema().isTemporal()) {
        // A temporal schema gets a layer-specific temporal handler. A plain schema gets
        // DBCommandHandler, which works directly on the context.
        handler = createTemporalCommandHandler(_layer, context);
      } else {
        handler = new DBCommandHandler(context);
      }

      context.initialize();

      // The list passed in is sorted in place by the commands' natural order before any is
      // applied, so the caller's list order changes.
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

        // Each command dispatches itself to the handler, which writes through the shared context
        // and connection.
        command.accept(handler);
      }

      connection.commit();
      committed = true;

      return context;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      // Any failure before the commit, including runtime exceptions from a command, rolls back
      // everything written on this connection.
      if (!committed) {
        SQLUtil.finallyRollback(connection);
      }

      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public PersistentContext restore(final Identifier identifier, final long timestamp, final String revisionComment) throws ORException {
    final Connection connection = getConnectionManager().getConnection();

    // The context is created and initialized before the try block, so the rollback and close logic
    // covers only restore processing and the commit.
    PersistentContext context = createPersistentContext(connection, getSchema(), _counterGenerator, _layer.getSQLBuilder(), timestamp);
    context.initialize();

    boolean committed = false;

    try {
      final RestoreEntity restore = new RestoreEntity(this, context);
      // The identifier is processed and then executed. The transaction is committed only when both
      // steps complete, and rolled back otherwise.
      restore.process(identifier);
      restore.execute();

      connection.commit();
      committed = true;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      if (!committed) {
        SQLUtil.finallyRollback(connection);
      }

      SQLUtil.finallyClose(connection);
    }

    return context;
  }

  /**
   * Creates a new persistent context.
   *
   * @param connection        the connection to use.
   * @param schema            the schema to use.
   * @param counterGenerator  the generator to use.
   * @param sqlBuilder        the sql builder to use.
   * @param timestamp         the timestamp to use.
   */
  protected PersistentContext createPersistentContext(final Connection connection, final SchemaImpl schema, final CounterGenerator counterGenerator, final SQLBuilder sqlBuilder, final long timestamp) {
    // Protected so subclasses can supply their own context. Each context receives the timestamp
    // given and the release flag from isRelease().
    final PersistentContext context = new PersistentContext(connection, schema, counterGenerator, sqlBuilder);

    context.setTimestamp(timestamp);
    context.setRelease(isRelease());

    return context;
  }

  private <T> QueryResultList<T> executeQuery(final Select select, final long sessionTime, final Connection connection, final FetchType<T> fetchType)
      throws ORException {
    // The query time is chosen in this order: the select's own time, then the session time, then
    // the current clock. A select time of -1 with session time 5000 gives 5000. Non-temporal
    // schemas always keep -1.
    long queryTime = -1;
    if (getSchema().isTemporal()) {
      if (select.getQueryTime() != -1) {
        queryTime = select.getQueryTime();
      } else if (sessionTime != -1) {
        queryTime = sessionTime;
      } else {
        queryTime = System.currentTimeMillis();
      }

      if (isTraceEnabled()) {
        trace("QUERY TIME: " + queryTime);
      }
    }

    final PreparedStatement preparedStatement = createStatement(connection, select, queryTime, fetchType);

    ResultSet resultSet = null;

    try {
      // A maximum result count of 0 means no limit, so row count and fetch size keep the driver
      // defaults.
      if (select.getMaxResultCount() != 0) {
        final int limit = select.getMaxResultCount();
        preparedStatement.setMaxRows(limit);
        preparedStatement.setFetchSize(limit);
      }

      resultSet = preparedStatement.executeQuery();

      final String entityTypeName = select.getEntityTypeName();
      final EntityTypeImpl entityType = Objects.requireNonNull(getSchema().getEntityType(entityTypeName));

      if (FetchType.ALL.equals(fetchType)) {
        final QueryResultList<ResultWrapper> result = new QueryResultList<>(queryTime);
        final ResultSetExtractor extractor = new ResultSetExtractor(entityType);

        while (resultSet.next()) {
          if (isTraceEnabled()) {
            trace(SQLUtil.formatRow(resultSet));
          }
          result.add(extractor.process(resultSet, queryTime));
        }

        // Child entities are loaded only for a non-empty result, using the fetch modes carried by
        // the select itself.
        if (!result.isEmpty()) {
          load(entityType, result, select.getFetchModes(), null, connection);
        }
        return (QueryResultList<T>) result;
      }

      if (FetchType.IDENTITY.equals(fetchType)) {
        final EntityIdentityList result = new EntityIdentityList(queryTime);

        collectIdentities(resultSet, entityTypeName, entityType, result);

        return (QueryResultList<T>) result;
      }

      if (FetchType.KEYVALUE.equals(fetchType)) {
        final QueryResultList<KeyValue> result = new QueryResultList<>(queryTime);
        final KeyImpl key = entityType.getKey();
        final List<SimpleAttribute<?>> attributes = key.getAttributes();
        // The loop stops once count keys are collected, even if the result set returns more rows.
        final int count = select.getMaxResultCount();

        while (resultSet.next()) {
          final Object[] values = new Object[attributes.size()];

          for (int i = 0; i < values.length; i++) {
            final Column column = attributes.get(i).getColumn();
            values[i] = Conversion.mapColumnObjectFromDB(column.getTypeCode(), resultSet, column.getName());
          }

          result.add(new KeyValue(entityTypeName, values));

          // reached result count -> leave
          if (count != 0 && result.size() == count) {
            break;
          }
        }

        return (QueryResultList<T>) result;
      }

      // that can't really happen, but lets be nice to our future selves.
      throw new IllegalStateException("invalid fetch type " + fetchType);
    } catch (final SQLException e) {
      throw new QueryException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
    }
  }

  private void collectIdentities(final ResultSet resultSet, final String entityTypeName, final EntityTypeImpl entityType, final QueryResultList<EntityIdentity> result)
      throws SQLException {
    final Table table = entityType.getTable();
    // The identifier is built from a copy of the primary key columns, plus the gid column when the
    // table has one that is not already part of the key.
    final List<Column> columns = new ArrayList<>(table.getPrimaryKey().getColumns());
    final Column gidColumn = table.contains(_schema.getFSGID()) ? table.getColumn(_schema.getFSGID()) : null;

    if (gidColumn != null && !columns.contains(gidColumn)) {
      columns.add(gidColumn);
    }

    while (resultSet.next()) {
      final EntityIdentity identity = new EntityIdentity();
      identity.identifier = createIdentifier(entityTypeName, columns, resultSet);

      if (gidColumn != null) {
        // The gid value is cast to UUID after conversion, so the gid column's type code has to map
        // to a UUID.
        identity.gid = (UUID) Conversion.mapColumnObjectFromDB(gidColumn.getTypeCode(), resultSet, gidColumn.getName());
      }

      result.add(identity);
    }
  }

  /**
   * Create a prepared statement for the given table.
   *
   * @param connection the connection.
   * @param table      the table.
   * @param from       the from time stamp for the temporal check constraints, if not greater than 0
   *                   no check will be performed.
   * @return the statement.
   */
  private PreparedStatement createStatement(final Connection connection, final Table table, final long from) {
    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");

    appendColumnNames(table.getColumns(), buffer);

    buffer.append(" FROM ");
    buffer.append(table.getExtName());

    final SchemaImpl schema = getSchema();
    final List<Object> values;

    // create the where clause only if requested and if the table is temporal capable
    if (from > 0 && schema.isTemporal() && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      buffer.append(" WHERE ");
      buffer.append(table.getColumn(schema.getFSRELEASETO()).getName()).append(" >= ? OR ");
      buffer.append(table.getColumn(schema.getFSVALIDTO()).getName()).append(" >= ?");

      // Boxing into one Object lets the same Long be bound to both placeholders.
      final Object parameterFrom = from;

      values = Arrays.asList(parameterFrom, parameterFrom);
    } else {
      values = Collections.emptyList();
    }

    return SQLUtil.createStatement(connection, buffer.toString(), values, this);
  }

  /**
   * Create a prepared statement selecting all columns of the given table. For temporal schemas only
   * the rows valid or released at the given time are selected.
   *
   * @param connection the connection to use.
   * @param table      the table to select.
   * @param time       the snapshot time for the temporal check constraints.
   * @return the statement.
   */
  private PreparedStatement createSnapshotStatement(final Connection connection, final Table table, final long time) {
    final StringBuilder buffer = new StringBuilder(1024);
    buffer.append("SELECT ");
    appendColumnNames(table.getColumns(), buffer);
    buffer.append(" FROM ");
    buffer.append(table.getExtName());

    // The snapshot condition is (validTo > t OR releaseTo > t) AND validFrom ≤ t. With t = 100, a
    // row valid from 50 to 200 is exported, while a row whose validFrom is 150 is not.
    if (getSchema().isTemporal() && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      final StringBuilder whereClause = new StringBuilder(512);
      final Or or = new Or();
      or.add(new GreaterThan(getSchema().getFSVALIDTO(), time));
      or.add(new GreaterThan(getSchema().getFSRELEASETO(), time));

      OrUtil.applyTemporalConstraint(new And(or, new LessThanEqual(getSchema().getFSVALIDFROM(), time)), table, whereClause, "");

      if (whereClause.length() > 0) {
        buffer.append(" WHERE ");
        buffer.append(whereClause);
      }
    }

    return SQLUtil.createStatement(connection, buffer.toString(), (List<Object>) Collections.emptyList(), this);
  }

  private PreparedStatement createBackupStatement(final Connection connection, final Table table, final long from, final long to) {
    final StringBuilder sql = new StringBuilder(1024);

    sql.append("SELECT ");
    appendColumnNames(table.getColumns(), sql);
    sql.append(" FROM ");
    sql.append(table.getExtName());

    // A row qualifies when its validFrom, validTo or releaseTo lies within [from, to], both ends
    // inclusive. With from = 10 and to = 20, a row valid from 5 to 15 matches through validTo.
    // Non-temporal tables get all rows, unordered.
    if (getSchema().isTemporal() && !"transaction_counter".equalsIgnoreCase(table.getName())) {
      final StringBuilder where1 = new StringBuilder(512);
      final And and = new And();
      and.add(new GreaterThanEqual(getSchema().getFSVALIDFROM(), from));
      and.add(new LessThanEqual(getSchema().getFSVALIDFROM(), to));
      OrUtil.applyTemporalConstraint(and, table, where1, "");

      sql.append(" WHERE (").append(where1).append(") OR (");

      final StringBuilder where2 = new StringBuilder(512);
      final And and1 = new And();
      and1.add(new GreaterThanEqual(getSchema().getFSVALIDTO(), from));
      and1.add(new LessThanEqual(getSchema().getFSVALIDTO(), to));
      OrUtil.applyTemporalConstraint(and1, table, where2, "");

      sql.append(where2).append(") OR (");

      final StringBuilder where3 = new StringBuilder(512);
      final And and2 = new And();
      and2.add(new GreaterThanEqual(getSchema().getFSRELEASETO(), from));
      and2.add(new LessThanEqual(getSchema().getFSRELEASETO(), to));
      OrUtil.applyTemporalConstraint(and2, table, where3, "");

      sql.append(where3).append(')');
      // Rows are ordered by validFrom only in the temporal case.
      sql.append(" ORDER BY ").append(getSchema().getFSVALIDFROM());
    }

    return SQLUtil.createStatement(connection, sql.toString(), (List<Object>) Collections.emptyList(), this);
  }

  /**
   * Create a prepared statement for the given query.
   *
   * @param connection the connection.
   * @param select     the select.
   * @param queryTime  the time.
   * @param fetchType  the mode for the select
   * @return the statement.
   * @throws ORException if not applicable.
   */
  private PreparedStatement createStatement(final Connection connection, final Select select, final long queryTime, final FetchType<?> fetchType)
      throws ORException {
    final SelectBuilder builder = new SelectBuilder(_schema, select, fetchType);

    // The temporal constraint is skipped for non-temporal schemas and when queryTime is
    // Long.MAX_VALUE, which lets a caller query without any time restriction.
    if (getSchema().isTemporal() && queryTime < Long.MAX_VALUE) {
      builder.setTemporalConstraint(createTemporalConstraint(queryTime));
    }

    builder.parse();

    final StringBuilder buffer = new StringBuilder(1024);
    // The clauses are joined by single spaces. Where and order clauses are appended only when the
    // builder produced them.
    buffer.append("SELECT ");
    buffer.append(builder.getColumnClause());
    buffer.append(' ');
    buffer.append(builder.getFromClause());

    final String condition = builder.getWhereClause();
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

    // The limit is rewritten through the layer's SQL builder only for a positive count, and it may
    // append parameters to values before binding.
    if (limit > 0) {
      sql = _layer.getSQLBuilder().applyLimit(sql, limit, values);
    }

    return SQLUtil.createStatement(connection, sql, values, this);
  }

  /**
   * Appends all column names to the given buffer with ", " as delimiter.
   *
   * @param columns the columns to append.
   * @param buffer  the buffer to use.
   */
  private void appendColumnNames(final List<Column> columns, final StringBuilder buffer) {
    // For columns a, b and c this appends "a, b, c". An empty list appends nothing.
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

    // The argument must be a SchemaImpl. The handler switches to it only after the table updates
    // have been committed.
    try {
      ((SchemaImpl) schema).updateDBTables(_layer, connection, importMode);
      connection.commit();
      committed = true;

      _schema = (SchemaImpl) schema;

      return _schema;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      // The second argument is true when the commit was not reached.
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void dropForeignKeysFromDB(final Schema schema) throws ORException {
    boolean committed = false;
    final Connection connection = getConnectionManager().getConnection();

    // Same connection and commit pattern as syncSchemaWithDB, but the handler's own schema is left
    // unchanged.
    try {
      ((SchemaImpl) schema).dropForeignKeysFromDB(_layer, connection);
      connection.commit();
      committed = true;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void purgeSchemaInDB(final Schema schema) throws ORException {
    boolean committed = false;
    final Connection connection = getConnectionManager().getConnection();

    // Same pattern again: commit on success, and on failure close with the uncommitted flag set.
    try {
      ((SchemaImpl) schema).purgeSchemaInDB(_layer, connection);
      connection.commit();
      committed = true;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  public void clearSchema(final Schema schema) throws ORException {
    boolean committed = false;
    final Connection connection = getConnectionManager().getConnection();

    try {
      // When the layer names no database schema, only the tables are dropped. Otherwise the
      // database schema object itself is dropped.
      if (_layer.getSchema() == null) {
        ((SchemaImpl) schema).dropAllTables(_layer, connection);
      } else {
        ((SchemaImpl) schema).dropDBSchema(_layer, connection);
      }

      connection.commit();
      committed = true;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(connection, !committed);
    }
  }

  @Override
  @findbugs.SuppressWarnings("SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE")
  public void revertTemporalData(final long timeStamp) throws ORException {
    final SchemaImpl schema = getSchema();

    // Non-temporal schemas do nothing. For temporal ones every affected table is changed in one
    // transaction, committed once at the end.
    if (schema.isTemporal()) {
      boolean committed = false;
      final Connection connection = getConnectionManager().getConnection();

      try {
        for (final Table table : schema.getTables()) {
          if (!table.isRelationTable() && !"transaction_counter".equalsIgnoreCase(table.getName())) {
            // With timeStamp = 100, rows whose validFrom is 150 are deleted. A row whose validTo
            // is 120 is reopened by setting validTo to Long.MAX_VALUE, and a row that ended at 80
            // is left as it is. releaseTo is treated the same way.
            final String deleteSql = "DELETE FROM " + table.getQualifiedName() + " WHERE " + schema.getFSVALIDFROM() + " > " + timeStamp;

            final String updateValidToSql =
                "UPDATE " + table.getQualifiedName() + " SET " + schema.getFSVALIDTO() + " = " + Long.MAX_VALUE
                    + " WHERE " + schema.getFSVALIDTO() + " > " + timeStamp + " AND "
                    + schema.getFSVALIDTO() + " < " + Long.MAX_VALUE;

            final String updateReleaseToSql =
                "UPDATE " + table.getQualifiedName() + " SET " + schema.getFSRELEASETO() + " = " + Long.MAX_VALUE
                    + " WHERE " + schema.getFSRELEASETO() + " > " + timeStamp + " AND "
                    + schema.getFSRELEASETO() + " < " + Long.MAX_VALUE;

            Statement statement = null;
            try {
              // One plain Statement carries all three changes. The timestamp is written into the
              // SQL as a numeric literal, so no parameters are bound.
              statement = connection.createStatement();
              final int deletedRows = statement.executeUpdate(deleteSql);
              final int updatedValidToRows = statement.executeUpdate(updateValidToSql);
              final int updatedReleaseToRows = statement.executeUpdate(updateReleaseToSql);
              if (Logging.isInfoEnabled(LOGGER)) {
                if (deletedRows > 0 || updatedValidToRows > 0 || updatedReleaseToRows > 0) {
                  Logging.logInfo("reverted temporal data for table='" + table.getName()
                                      + "' (deleted rows=" + deletedRows
                                      + ", updated valid to rows=" + updatedValidToRows
                                      + ", updated release to rows=" + updatedReleaseToRows
                                      + ", timestamp=" + timeStamp + ')', LOGGER);
                }
              }
            } finally {
              SQLUtil.finallyClose(statement);
            }
          }
        }

        connection.commit();
        committed = true;
      } catch (final SQLException e) {
        throw new ORException(e);
      } finally {
        SQLUtil.finallyClose(connection, !committed);
      }
    }
  }

  @Override
  public SchemaImpl extractSchemaFromDB(final String schemaName) throws ORException {
    final Connection connection = getConnectionManager().getConnection();
    // The database schema name comes from the layer first, then from the argument. If both are
    // null an ORException is thrown.
    String dbSchema = _layer.getSchema();

    try {
      final DatabaseMetaData metadata = connection.getMetaData();

      if (dbSchema == null) {
        dbSchema = schemaName;
      }
      if (dbSchema == null) {
        throw new ORException("No schema was specified");
      }

      final SchemaImpl schema = new SchemaImpl(null, dbSchema, false);

      // A new SchemaImpl is filled from the JDBC metadata and replaces the handler's schema only
      // after this step succeeds.
      schema.updateTablesFromDB(_layer, metadata);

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
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public long getLastChangeTime(Select select, final long after) throws ORException {
    // The entity type must exist, otherwise requireNonNull throws before the select is changed.
    final EntityType entityType = Objects.requireNonNull(_schema.getEntityType(select.getEntityTypeName()));

    if (after > 0) {
      // The clone is extended instead of the caller's select. When the clone's constraint is an
      // And, the validFrom condition is added to that And object directly.
      select = select.clone();

      // create constraint for _valid_from > after
      final GreaterThan validFromAfter =
          new GreaterThan(entityType.getTable().getColumn(_schema.getFSVALIDFROM()).getName(), after);

      // combine with existing constraint (if there is a constraint)
      final Constraint constraint = select.getConstraint();
      if (constraint != null) {
        if (constraint instanceof And) {
          ((And) constraint).add(validFromAfter);
        } else {
          select.setConstraint(new And(validFromAfter, constraint));
        }
      } else {
        select.setConstraint(validFromAfter);
      }
    }

    final SelectBuilder builder = new SelectBuilder(_schema, select);
    builder.parse();

    final StringBuilder buffer = new StringBuilder(512);
    buffer.append("SELECT MAX(");

    final Column column = entityType.getTable().getColumn(_schema.getFSVALIDFROM());
    buffer.append(column.getExtName());
    buffer.append(") ");
    buffer.append(builder.getFromClause());

    final String whereClause = builder.getWhereClause().trim();
    final List<Object> values = builder.getValues();

    // append where clause if present
    if (!whereClause.isEmpty()) {
      buffer.append(' ');
    }
    buffer.append(whereClause);

    final Connection connection = getConnectionManager().getConnection();
    final PreparedStatement preparedStatement = SQLUtil.createStatement(connection, buffer.toString(), values, this);

    ResultSet resultSet = null;

    try {
      resultSet = preparedStatement.executeQuery();
      if (!resultSet.next()) {
        return after;
      }

      // MAX over no rows is SQL NULL, and JDBC getLong returns 0 for NULL. So with after = 0 and
      // no matching rows the result is 0, and otherwise it is the later of after and the newest
      // validFrom.
      return Math.max(after, resultSet.getLong(1));
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  @Override
  public QueryResultList<ResultWrapper> getChangedAfter(final Select select, final long time) throws ORException {
    final SelectBuilder builder = new SelectBuilder(_schema, select);
    builder.parse();

    final StringBuilder buffer = new StringBuilder(512);
    buffer.append("SELECT ");
    buffer.append(builder.getColumnClause());
    buffer.append(' ');
    buffer.append(builder.getFromClause());
    buffer.append(' ');

    Column column;
    // The builder's trimmed WHERE clause is extended with AND. If it is empty, a new WHERE is
    // started, so "WHERE a = ?" becomes "WHERE a = ? AND <validFrom>>=? AND <validTo>=?".
    String whereClause = builder.getWhereClause().trim();
    if (whereClause.isEmpty()) {
      whereClause = "WHERE ";
    } else {
      whereClause += " AND ";
    }

    final List<Object> values = builder.getValues();
    final EntityTypeImpl entityType = Objects.requireNonNull(_schema.getEntityType(select.getEntityTypeName()));

    column = entityType.getTable().getColumn(_schema.getFSVALIDFROM());
    whereClause += column.getExtName() + ">=?";
    // The two added values are appended after the builder's own values, in the same order as their
    // placeholders, so they select current versions that started at or after time.
    values.add(time);

    column = entityType.getTable().getColumn(_schema.getFSVALIDTO());
    whereClause += " AND " + column.getExtName() + "=?";
    values.add(OrUtil.INFINITY);

    buffer.append(whereClause);

    final String sql = buffer.toString();
    return executeSqlQuery(sql, values, entityType, time);
  }

  /**
   * Runs fully built SQL with bound values and extracts every row. It does not load composed
   * attributes and closes everything it opens.
   */
  private QueryResultList<ResultWrapper> executeSqlQuery(final String sql, final List<Object> values, final EntityTypeImpl entityType, final long time) {
    final Connection connection = getConnectionManager().getConnection();
    final PreparedStatement preparedStatement = SQLUtil.createStatement(connection, sql, values, this);

    ResultSet resultSet = null;

    try {
      resultSet = preparedStatement.executeQuery();

      final ResultSetExtractor extractor = new ResultSetExtractor(entityType);
      final QueryResultList<ResultWrapper> result = new QueryResultList<>(time);

      while (resultSet.next()) {
        result.add(extractor.process(resultSet, time));
      }

      return result;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(preparedStatement);
      SQLUtil.finallyClose(connection);
    }
  }

  /**
   * Getter for the connection manager.
   * 
   * @return the connection manager.
   */
  protected ConnectionManager getConnectionManager() {
    // A null manager marks a closed handler. Every operation that needs a connection fails here
    // with IllegalStateException.
    if (_connectionManager == null) {
      throw new IllegalStateException("handler is closed");
    }
    return _connectionManager;
  }

  @Override
  public void close() {
    // Closing a second time is a no-op because the manager is null after the first close.
    if (_connectionManager != null) {
      _connectionManager.deinit();
    }

    _connectionManager = null;
  }

  /**
   * Creates a default temporal constraint for the given select.
   *
   * @param queryTime the current time
   * @return the constraint
   */
  protected abstract And createTemporalConstraint(long queryTime);

  List<Identifier> fetchReferencingIds(final PersistentContext context, final EntityType entityType, final String fkColumn, final Object fk)
      throws ORException {
    if (isDebugEnabled()) {
      debug("fetch last: " + entityType.getName() + '.');
    }

    // only the rows with the maximum valid_to per id are retrieved
    final Table table = entityType.getTable();
    final SchemaImpl schema = context.getSchema();
    final Column colId = table.getColumn(schema.getFSID());
    final Column colValidTo = table.getColumn(schema.getFSVALIDTO());
    final Column colValidFrom = table.getColumn(schema.getFSVALIDFROM());
    final Column colReleaseTo = table.getColumn(schema.getFSRELEASETO());

    // For each id, the outer query keeps rows whose validTo equals the largest validTo among that
    // id's rows with fkColumn = fk. The query runs on the context's connection, which stays open
    // here.
    final String alias = "tt0";
    final String sql =
        "SELECT " + colId.getName() + ", " + colValidTo.getName() + ", " + colValidFrom.getName() + ", " + colReleaseTo.getName()
            + " FROM " + table.getQualifiedName() + ' ' + alias + " WHERE " + alias + '.' + colValidTo.getName() + " = "
            + "(SELECT MAX(" + colValidTo.getExtName()
            + ") FROM " + table.getExtName() + " WHERE " + fkColumn + "=? AND " + colId.getExtName() + '='
            + alias + '.' + colId.getName() + ')';

    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      statement = context.getConnection().prepareStatement(sql);

      if (isDebugEnabled()) {
        debug(sql);
      }

      // The foreign key is the only bound parameter, and fkColumn is inserted into the SQL text
      // exactly as given.
      SQLUtil.setParameter(statement, 1, fk);
      resultSet = statement.executeQuery();

      return SQLUtil.fetchIdsFromResult(resultSet, schema, entityType);
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
    }
  }

  boolean isDeleted(final Connection connection, final Identifier identifier) throws ORException {
    final EntityTypeImpl entityType = getSchema().getEntityType(identifier.getEntityTypeName());
    final Table table = entityType.getTable();

    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      final String attributeId = getSchema().getFSID();
      // An entity counts as deleted when it has no row whose validTo equals OrUtil.INFINITY, that
      // is, no open version.
      final String sql =
          "SELECT 1 FROM " + table.getExtName() + " WHERE " + table.getAlias() + '.' + attributeId + " = ? AND " + table.getAlias() + '.' + getSchema()
              .getFSVALIDTO() + " = " + OrUtil.INFINITY;

      statement = connection.prepareStatement(sql);
      // The identifier's FSID value must be a Number, since it is cast and bound as a long.
      statement.setLong(1, ((Number) identifier.getValue(attributeId)).longValue());
      resultSet = statement.executeQuery();

      final boolean entityExists = resultSet.next();

      return !entityExists;
    } catch (final SQLException e) {
      throw new ORException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
    }
  }

  /**
   * Writes the first value of each key directly into the SQL as a literal. The list must not be
   * empty, because the first it.next() throws NoSuchElementException otherwise. With the delimiter
   * ' and the values a and b'c, the result is col IN ('a', 'b''c').
   */
  final void appendInStatement(final StringBuffer buffer, final Column column, final List<KeyValue> keyValues) {
    buffer.append(column.getExtName());
    buffer.append(" IN (");

    final Iterator<KeyValue> it = keyValues.iterator();
    if (column.getTypeCode() == Column.TypeCode.TYPE_STRING) {
      final char delimiter = getLayer().getStringDelimiter();

      buffer.append(delimiter);
      appendQuotedString(buffer, it.next().getValue(0).toString(), delimiter);
      buffer.append(delimiter);
      while (it.hasNext()) {
        buffer.append(", ");

        buffer.append(delimiter);
        appendQuotedString(buffer, it.next().getValue(0).toString(), delimiter);
        buffer.append(delimiter);
      }

    } else {
      buffer.append(it.next().getValue(0));
      while (it.hasNext()) {
        buffer.append(", ");
        buffer.append(it.next().getValue(0));
      }
    }

    buffer.append(')');
  }

  /**
   * Doubles every delimiter inside s. With the delimiter ' and the input a'b, the part up to and
   * including the first quote is copied, a second quote is added, and the rest is copied, giving
   * a''b. Strings without the delimiter are appended unchanged.
   */
  static StringBuffer appendQuotedString(final StringBuffer buffer, final String s, final char delimiter) {
    final int index = s.indexOf(delimiter);

    if (index == -1) {
      buffer.append(s);
    } else {
      buffer.append(s, 0, index + 1);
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
   * Maps each key attribute to its column name in key order, which is the order in which the
   * composite-key path binds its parameters.
   */
  private List<String> getColumnNames(final List<SimpleAttribute<?>> attributes) {
    final List<String> columnNames = new ArrayList<>(attributes.size());
    for (final SimpleAttribute<?> attribute : attributes) {
      columnNames.add(attribute.getColumn().getName());
    }
    return columnNames;
  }

  private void load(final EntityType entityType, final QueryResultList<ResultWrapper> result, final List<FetchMode> fetchModes, final String parentAttribute,
                    final Connection connection) {
    // The cache lives for one load call and is keyed by child entity type name, then by key value.
    // All to-one attributes pointing at the same child type share one map.
    final Map<String, Map<KeyValue, QueryResultList<ResultWrapper>>> localCache = new HashMap<>();

    for (final Attribute<?> attribute : entityType.getAttributes()) {
      if (attribute instanceof ComposedAttribute) {
        if (!isLazyLoad((ComposedAttribute) attribute, fetchModes, parentAttribute)) {
          final ComposedAttribute<?> composedAttribute = (ComposedAttribute) attribute;
          final EntityType childEntityType = composedAttribute.getTargetType();

          Map<KeyValue, QueryResultList<ResultWrapper>> keyValueToResultList = localCache.get(childEntityType.getName());

          // load dependent entities over primary key and cache result
          final boolean useCache;
          // Only to-one attributes that are not main attributes are cached. Several parents
          // referencing the same child key then cost a single query.
          if (composedAttribute.isToOne() && !composedAttribute.isMainAttribute()) {
            // main attributes are not cached
            useCache = true;
          } else {
            useCache = false;
          }
          for (final ResultWrapper entry : result) {
            final Map<String, Object> complexValues = entry.getComplexValues();
            // Before loading, the value stored under an attribute is a ComplexValueProxy.
            // Afterwards it is either the child result list or null.
            final ComplexValueProxy proxy = (ComplexValueProxy) complexValues.get(attribute.getName());

            if (proxy != null) {
              QueryResultList<ResultWrapper> childResult = null;

              KeyValue keyValue = null;
              if (useCache) {
                keyValue = proxy.getKeyValue(childEntityType);
                if (keyValueToResultList != null) {
                  childResult = keyValueToResultList.get(keyValue);
                }
              }

              if (childResult == null) {
                final SelectImpl select = proxy.createSelect(childEntityType);

                // The child query runs on the caller's connection with the proxy's own session
                // time, as a full ALL fetch.
                childResult = executeQuery(select, proxy.getSessionTime(), connection, FetchType.ALL);

                if (useCache && keyValue != null) {
                  if (keyValueToResultList == null) {
                    keyValueToResultList = new HashMap<>();
                    localCache.put(childEntityType.getName(), keyValueToResultList);
                  }

                  keyValueToResultList.put(keyValue, childResult);
                }
              } else {
                if (isTraceEnabled()) {
                  trace("Local cache hit for: " + keyValue);
                }
              }

              // An empty child result is stored as null instead of an empty list.
              if (childResult.isEmpty()) {
                complexValues.put(attribute.getName(), null);
              } else {
                complexValues.put(attribute.getName(), childResult);

                // The dotted path lets FetchMode entries target nested attributes. Starting from a
                // null parent, the first level builds "null.attr".
                load(childEntityType, childResult, fetchModes, parentAttribute + '.' + attribute.getName(), connection);
              }
            }
          }
        }
      }
    }
  }

  /**
   * The first fetch mode matching the attribute name and parent path decides. If no mode matches,
   * or modes is null, the attribute's own lazy flag applies.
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
    final CommandHandler handler;
    final String layerId = layer.getId();

    // Two specific layer ids get SimpleTemporalCommandHandler, and every other layer gets
    // TemporalCommandHandler.
    if ("IBM DB2".equals(layerId) || "Oracle".equals(layerId)) {
      handler = new SimpleTemporalCommandHandler(context);
    } else {
      handler = new TemporalCommandHandler(context);
    }
    return handler;
  }

  @Override
  public Layer getLayer() {
    return _layer;
  }

  /**
   * Either argument may be null. The result set is closed before its statement, and close failures
   * are ignored.
   */
  private static void safeClose(final ResultSet resultSet, final PreparedStatement preparedStatement) {
    if (resultSet != null) {
      try {
        resultSet.close();
      } catch (final SQLException e) {
        // ignore
      }
    }
    if (preparedStatement != null) {
      try {
        preparedStatement.close();
      } catch (final SQLException e) {
        // ignore
      }
    }
  }

  /**
   * Tables without a primary key yield an empty list. exportData then reports null values without
   * an id and collects no timestamps.
   */
  private static List<Column> getPrimaryKeyColumns(final Table table) {
    final PrimaryKey primaryKey = table.getPrimaryKey();

    if (primaryKey != null) {
      return primaryKey.getColumns();
    }

    return Collections.emptyList();
  }

  /**
   * Handed to TableDataListener.logError and never thrown here.
   */
  private static class NullValueForNotnullColumn extends RuntimeException {
    private static final long serialVersionUID = -2823108866235030548L;

    NullValueForNotnullColumn(final String message) {
      super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }
}
