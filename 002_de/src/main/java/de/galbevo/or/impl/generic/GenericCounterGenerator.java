package de.galbevo.or.impl.generic;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.CounterException;
import de.galbevo.or.CounterGenerator;
import de.galbevo.or.impl.ORLogging;
import de.galbevo.or.impl.SQLUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple version of a counter generator. Depending upon the used generator it
 * should even work in a customer enviroments using frontline server from different
 * cluster members. This implemantiation is of course slower than a realy atomic Id generator.
 *
 *
 */
public class GenericCounterGenerator extends ORLogging implements CounterGenerator {

  /**
   * Default Name.
   */
  private static final String DEF_NAME = "Transaction counter";
  /**
   * How many numbers will be generated.
   */
  private static final int DEF_BLOCK_SIZE = 64;

  /**
   * Connection Manager used.
   */
  private final ConnectionManager _connectionManager;
  /**
   * Name.
   */
  private final String _name;
  /**
   * Table name.
   */
  private final String _tableName;
  /**
   * Column name.
   */
  private final String _columnName;
  /**
   * Counter.
   */
  private final AtomicLong _counter;
  /**
   * Update counter.
   */
  private final AtomicLong _updateCounter;
  /**
   * Block Size.
   */
  private volatile int _blockSize;
  /**
   * Select SQL.
   */
  private final String _selectSQL;


  /**
   * Constructor.
	 *
   * @param schemaName        schema name.
   * @param lowerCase         Should lower case used?
   * @param connectionManager The connection manager.
   */
  public GenericCounterGenerator(String schemaName,
                                 boolean lowerCase,
                                 final ConnectionManager connectionManager) {
    String tableName;

    // derive internal table name
    if (lowerCase) {
      _columnName = "counter".toLowerCase(Locale.ENGLISH);
      tableName = "transaction_counter".toLowerCase(Locale.ENGLISH);
    } else {
      _columnName = "counter".toUpperCase(Locale.ENGLISH);
      tableName = "transaction_counter".toUpperCase(Locale.ENGLISH);
    }

    // add schema, if schema was set
    if (schemaName != null && schemaName.length() > 0) {
      _tableName = schemaName + '.' + tableName;
    } else {
      _tableName = tableName;
    }

    _connectionManager = connectionManager;
    _name = DEF_NAME;
    _blockSize = DEF_BLOCK_SIZE;

    // Both counters start at -1, so the first call always takes the block path and the -1 marker
    // triggers creation of the initial row.
    _counter = new AtomicLong(-1);
    _updateCounter = new AtomicLong(-1);

    _selectSQL = "SELECT " + _columnName + " FROM " + _tableName + " FOR UPDATE";
  }


  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.or.CounterGenerator#getName()
   */
  @Override
  public String getName() {
    return _name;
  }


  /**
   * {@inheritDoc}
   *
   * @see de.galbevo.or.CounterGenerator#getNextValue()
   */
  @Override
  public Long getNextValue() throws CounterException {
    // Fast path without a lock: a value below the reserved block end is returned directly. Values
    // taken here past the limit are discarded and replaced inside the lock.
    final long limit = _updateCounter.get();
    long result = _counter.getAndIncrement();
    if (result >= limit) {
      // it seems that the block is fully used,
      // call an atomic create all required incrementations
      synchronized (this) {
        // The check is repeated under the lock because another thread may already have fetched a
        // fresh block while this one waited.
        result = _counter.getAndIncrement();
        if (result >= _updateCounter.get()) {
          final Connection connection = _connectionManager.getConnection();
          boolean commit = false;
          try {
            if (_updateCounter.get() == -1L) {
              try {
                fillInitialValue(connection);
              } catch (final Exception e) {
                // this exception can raise, in case we created the initial value in parallel
                // from another jvm. Just safely igore.
                // if it comes for an other reason, it will raise again when we
                // are going to lock the table.
                warning("creating initial counter value failed (database concurrently accessed from differenb JVMs?) " + e);
              }
            }

            // The value read is the first number of the new block, and the stored value is
            // advanced by the block size for other JVMs.
            result = getNextBlockNumber(connection);
            connection.commit();
            commit = true;
          } catch (final SQLException e) {
            throw new CounterException(e);
          } finally {
            // The connection is rolled back on close unless the commit succeeded, so a failed
            // reservation leaves the stored counter unchanged.
            SQLUtil.finallyClose(connection, !commit);
          }
          // reset counter
          _counter.set(result + 1L);
          _updateCounter.set(result + _blockSize);
        }
      }
    }
    return result;
  }


  /**
   * Sets the block size.
   *
   * @param blockSize block size.
   */
  public synchronized void setBlockSize(final int blockSize) {
    // Values below 1 are raised to 1, so each fetch always reserves at least one number.
    _blockSize = Math.max(1, blockSize);
  }


  /**
   * get the table name of the id-table
   *
   * @return The table name of the counter values
   */
  protected String getTableName() {
    return _tableName;
  }


  /**
   * get the column name of the id-table
   *
   * @return The column name of the counter values
   */
  protected String getColumnName() {
    return _columnName;
  }


  /**
   * create an atomic update statement and get the next number block.
   *
   * @param con The connection to use for query
   * @return The actual counter
   * @throws CounterException If a error occurred
   */
  private long getNextBlockNumber(final Connection con) throws CounterException {
    ResultSet columnSet = null;

    try {
      columnSet = getActualValue(con);

      // after selecting the row we are going to set the next block of numbers
      // so we increment it
      final long result = columnSet.getLong(1);
      // The row is advanced by a whole block in one update, so each JVM owns the numbers from
      // result to result + blockSize - 1.
      final long nextBlock = result + _blockSize;
      columnSet.updateLong(1, nextBlock);
      columnSet.updateRow();
      return result;

    } catch (final SQLException e) {
      throw new CounterException(e);
    } finally {
      SQLUtil.finallyClose(columnSet);
    }
  }


  /**
   * select the actual value from the id-table and start a transaction on this row
   * to avoid duplicated id's in a multi-threaded clustered environment
   *
   * @param connection The connection to use for query
   * @return The queryied Resultset
   */
  private ResultSet getActualValue(final Connection connection) {
    try {
      // the result set is scrollable and updatable, so the selected row can be updated in place
      final PreparedStatement statement =
          connection.prepareStatement(_selectSQL, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);

      final ResultSet columnSet = statement.executeQuery();
      // this transaction counter table should contain exactly one row with the next number which should be used.
      if (!columnSet.next()) {
        throw new CounterException("no counter value in " + _tableName);
      }

      // Exactly one row is required; zero or several rows make the next number ambiguous and raise
      // an exception.
      if (!columnSet.isLast()) {
        throw new CounterException("duplicate counter value in " + _tableName);
      }

      if (isDebugEnabled()) {
        debug("selected counter " + columnSet.getLong(1) + ", " + Thread.currentThread());
      }

      return columnSet;
    } catch (final SQLException e) {
      throw new CounterException(e);
    }
  }


  /**
   * this methode query the actual counter value or if the table is empty
   * it will add an initial value
   *
   * @param connection The connection for fill in a initial value
   */
  public void fillInitialValue(final Connection connection) {
    PreparedStatement statement = null;
    ResultSet resultSet = null;

    try {
      statement = connection.prepareStatement(_selectSQL, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      resultSet = statement.executeQuery();

      // If there are no rows in the table we need to generate the first
      // and only row in it for storing the counter values.
      if (!resultSet.next()) {
        resultSet.moveToInsertRow();
        resultSet.updateLong(1, 0L);
        resultSet.insertRow();
      }
    } catch (final SQLException e) {
      throw new CounterException(e);
    } finally {
      SQLUtil.finallyClose(resultSet);
      SQLUtil.finallyClose(statement);
    }
  }
}
