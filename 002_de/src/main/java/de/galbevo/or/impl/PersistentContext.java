/*
 * Holds the state of one commit/rollback cycle: the JDBC connection, schema, counter generator and
 * SQL builder, plus the identifiers that were created, changed, released or deleted.
 * prepareForCommit switches off autocommit, clears the generated identifiers and fixes the commit
 * time. The create*Identifier methods then draw a counter value and, for temporal tables, stamp
 * the new identifier with that commit time and getTn(). Each generated identifier is stored under
 * the id of its CreateCommand.
 */
package de.galbevo.or.impl;

import de.galbevo.or.CounterGenerator;
import de.galbevo.or.ORException;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Set;

/**
 * Context wrapped for one commit/rollback sequence.
 */
public class PersistentContext extends ORLogging implements Serializable {
  private static final long serialVersionUID = 0;

  /**
   * These fields are transient, so after deserialization they are null. Only the generated
   * identifiers, the temporal flag, the commit time and the release flag are serialized.
   */
  private final transient Connection _connection;
  private final transient SchemaImpl _schema;
  private final transient CounterGenerator _counterGenerator;
  private final transient SQLBuilder _sqlBuilder;
  /**
   * The deleted and created lists keep insertion order and duplicates, while the changed and
   * released sets drop entries that are equal.
   */
  private final transient List<Identifier> _deleted;
  private final transient List<Identifier> _created;
  private final transient Set<Identifier> _changed;
  private final transient Set<Identifier> _released;

  /**
   * Keyed by CreateCommand.getId(), so a command can look up the identifier it produced. The map
   * is cleared on every prepareForCommit.
   */
  private final Map<Integer, IdentifierImpl> _generatedIdentifiers;
  private final boolean _temporal;
  private long _commitTime;
  private boolean _releaseSession;

  public PersistentContext(Connection connection,
                           SchemaImpl schema,
                           CounterGenerator counterGenerator,
                           SQLBuilder sqlBuilder) {

    _connection = connection;
    _schema = schema;
    // Read once here. isChanged relies on it when it casts identifiers to TemporalIdentifier.
    _temporal = _schema.isTemporal();
    _counterGenerator = counterGenerator;
    _sqlBuilder = sqlBuilder;
    _generatedIdentifiers = new HashMap<Integer, IdentifierImpl>();
    _deleted = new LinkedList<Identifier>();
    _created = new LinkedList<Identifier>();
    _changed = new HashSet<Identifier>();
    _released = new HashSet<Identifier>();
  }

  public boolean isRelease() {
    return _releaseSession;
  }

  public void setRelease(boolean value) {
    _releaseSession = value;
  }

  /**
   * This is a read-only but live view, so it reflects later changes to the map.
   */
  public Map<Integer, IdentifierImpl> getGeneratedValues() {
    return Collections.unmodifiableMap(_generatedIdentifiers);
  }

  public List<Identifier> getCreatedObjects() {
    return _created;
  }

  protected void objectCreated(CreateCommand command, IdentifierImpl identifier) {
    _created.add(identifier);
    _generatedIdentifiers.put(command.getId(), identifier);
  }

  public boolean isChanged(Identifier identifier) {
    // A temporal identifier counts as changed if any changed identifier has the same entity id,
    // whatever its other parts are. For example, once a tuple of entity 42 is recorded, every
    // identifier with id 42 matches. The check is a linear scan.
    if (_temporal) {
      // Get the real entity identifier
      long id = ((TemporalIdentifier)identifier).getId();
      // for temporal entities (tuples) check whether a changed entity has the same id
      for (Identifier i : _changed) {
        if (id == ((TemporalIdentifier)i).getId()) {
          return true;
        }
      }
      return false;
    }

    return _changed.contains(identifier);
  }

  public Collection<Identifier> getChangedEntities() {
    return _changed;
  }


  protected void objectChanged(final Identifier identifier) {
    if (isTraceEnabled()) {
      trace("changed " + identifier);
    }
    _changed.add(identifier);
  }

  protected void objectReleased(Identifier identifier) {
    _released.add(identifier);
  }

  /**
   * Restored objects join the created list but get no entry in the generated identifiers.
   */
  public void objectRestored(Identifier identifier) {
    _created.add(identifier);
  }

  public Collection<Identifier> getReleasedEntities() {
    return _released;
  }

  public List<Identifier> getDeletedEntities() {
    return _deleted;
  }

  protected void objectDeleted(Identifier identifier) {
    _deleted.add(identifier);
  }

  public long getCommitTime() {
    return _commitTime;
  }

  public SchemaImpl getSchema() {
    return _schema;
  }

  public Connection getConnection() {
    return _connection;
  }

  public Long getTn() {
    return OrUtil.INFINITY;
  }

  SQLBuilder getSQLBuilder() {
    return _sqlBuilder;
  }

  void prepareForCommit() throws ORException {
    // check autocommit
    try {
      // Autocommit is switched off so the statements wait for an explicit commit or rollback.
      if (_connection.getAutoCommit()) {
        _connection.setAutoCommit(false);
      }
    } catch (SQLException ex) {
      throw new ORException(ex);
    }

    _generatedIdentifiers.clear();
    // A time set earlier through setCommitTime is kept. For example, after setCommitTime(1000) the
    // commit time stays 1000, and only a value of 0 is replaced by the current milliseconds.
    _commitTime = resetCommitTime();

    if (isDebugEnabled()) {
      debug("COMMIT TIME [" + Thread.currentThread().getName() + "]: " + _commitTime);
    }
  }

  IdentifierImpl createIdentifier(CreateCommand command, String primaryKeyColumn, String tableName) throws ORException {
    final Object nextCounter = getNextValue(command);

    return IdentifierImpl.createIdentifier(getSchema(), tableName, Collections.singletonMap(primaryKeyColumn, nextCounter));
  }

  IdentifierImpl createTemporalIdentifier(CreateCommand command, String tableName) throws ORException {
    final Object nextCounter = getNextValue(command);

    return IdentifierImpl.createTemporalIdentifier(getSchema(),
        tableName,
        ((Number)nextCounter).longValue(),
        getCommitTime(),
        getTn().longValue(),
        0L);
  }

  IdentifierImpl.TemporalIdentifierImpl createTemporalIdentifier(CreateCommand command, String tableName, UUID gid) throws ORException {
    final Object nextCounter = getNextValue(command);

    return IdentifierImpl.createTemporalIdentifier(getSchema(),
        tableName,
        ((Number)nextCounter).longValue(),
        gid,
        getCommitTime(),
        getTn().longValue(),
        0L);
  }

  Object getNextValue(CreateCommand command) throws ORException {
    // Without a counter generator, no identifier can be created and an ORException is raised.
    if (_counterGenerator != null) {
      return _counterGenerator.getNextValue();
    }
    throw new ORException("No counter generator was defined");
  }

  long resetCommitTime() {
    return _commitTime == 0 ? System.currentTimeMillis() : _commitTime;
  }

  void setCommitTime(long value) {
    _commitTime = value;
  }
}
