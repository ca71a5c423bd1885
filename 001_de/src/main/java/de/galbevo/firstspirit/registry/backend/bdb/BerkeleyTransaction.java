/*
 * Wraps a Berkeley DB JE transaction as the registry's Transaction and copies its id and name at
 * construction. The second constructor builds a holder with only an id and name and no underlying
 * transaction, which hasTransaction then reports as false.
 */
package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.DatabaseException;

import de.galbevo.firstspirit.registry.Transaction;

public class BerkeleyTransaction implements Transaction {

  private final long _id;

  private final String _name;

  private final com.sleepycat.je.Transaction _transaction;

  public BerkeleyTransaction(final com.sleepycat.je.Transaction transaction) {
    try {
      _id = transaction.getId();
      _name = transaction.getName();
      _transaction = transaction;
    } catch (final DatabaseException e) {
      // A DatabaseException while reading the id or name becomes an unchecked
      // IllegalStateException.
      throw new IllegalStateException("Error reading transaction parameters - " + e, e);
    }
  }

  public BerkeleyTransaction(final long id, final String name) {
    _id = id;
    _name = name;
    _transaction = null;
  }

  public long getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  boolean hasTransaction() {
    return _transaction != null;
  }

  com.sleepycat.je.Transaction getTransaction() {
    return _transaction;
  }

}
