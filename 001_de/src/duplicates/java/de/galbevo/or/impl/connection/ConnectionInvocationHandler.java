package de.galbevo.or.impl.connection;

import de.galbevo.or.ConnectionLifecycle;
import de.galbevo.or.DBConnection;
import de.galbevo.or.impl.ORLogging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Invocation handler for database connections.
 * <p/>
 * Every database connection is wrapped by a dynamic proxy using this handler. A connection taken from the
 * {@link ConnectionPool} is "locked" while in use and is returned to the pool again if the client performs a "close"
 * on the connection.
 * <p/>
 * We protect two methods from the plain SQL {@link Connection} object: <tt>close()</tt> and <tt>commit()</tt>.
 * <p/>
 * <strong>close()</strong><br/>
 * If the auto commit flag is set to false, a rollback is performed first. Afterwards the connection is returned to
 * the pool, or closed if there is no pool.
 * <p/>
 * <strong>commit()</strong><br/>
 * The commit is only forwarded if the auto commit flag is set to false. In any case the usage time stamp
 * ({@link #_timestamp}) is updated.
 *
 * @see ConnectionPool
 */
public final class ConnectionInvocationHandler extends ORLogging implements InvocationHandler, ConnectionLifecycle {

  private final Connection _connection;
  private final ConnectionPool _pool;

  private final AtomicBoolean _inUse;
  private final AtomicLong _timestamp;
  private final long _creationTime;
  /**
   * Plain field, neither volatile nor guarded; the close/commit checks assume one thread uses the
   * proxy at a time.
   */
  private boolean _closed;


  /**
   * Constructs the connection invocation handler.
   *
   * @param connection The sql connection.
   * @param pool       The connection pool this connection is returned to on close, may be <code>null</code>.
   */
  public ConnectionInvocationHandler(final Connection connection, final ConnectionPool pool) {
    _connection = connection;
    _pool = pool;

    // Fixed at construction, unlike _timestamp, which moves with use and is 0 while unlocked.
    _creationTime = System.currentTimeMillis();

    _timestamp = new AtomicLong(0);
    _inUse = new AtomicBoolean(false);
  }

  /**
   * Invoked with every call on a "connection". The invoked method is filtered. Methods declared by
   * {@link Object} and {@link ConnectionLifecycle} are invoked on this handler, all other methods except
   * "close" and "commit" are passed through to the underlying connection.
   */
  public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
	// Handle all method calls from java.lang.Object (equals, hashCode, toString)
	  final Class<?> methodDeclaringClass = method.getDeclaringClass();
	  if (methodDeclaringClass == Object.class) {
		  // Calls equals, hashCode and toString on this handler, so proxy identity and hashing
		  // follow the handler rather than the wrapped connection.
		  if ("equals".equals(method.getName()) && args[0] != null && Proxy.isProxyClass(args[0].getClass())) {
			  return this == Proxy.getInvocationHandler(args[0]);
		  }
		  return method.invoke(this, args);
	  }

    final String methodName = method.getName();

    // ConnectionLifecycle Interface
    if (methodDeclaringClass == ConnectionLifecycle.class) {
      try {
        return method.invoke(this, args);
      } catch (final UndeclaredThrowableException e) {
        // Reflection exceptions are unwrapped so callers see the exception the lifecycle method
        // threw, not an InvocationTargetException.
        throw new RuntimeException(e.getCause());
      } catch (final InvocationTargetException e) {
        throw e.getTargetException();
      }
    }

    // Connection Interface
    if ("close".equals(methodName)) {
      if (_closed) {
        // connection was already closed
        return null;
      }

      // Set before the rollback and the pool release, so a repeated or nested close returns at
      // once and never releases the proxy twice.
      _closed = true;

      if (!_connection.getAutoCommit()) {
        // roll back uncommitted changes
        try {
          _connection.rollback();
        } catch (final SQLException e) {
          warning("cannot perform rollback at close, will handle this graceful: " + e, e);
          // the underlying connection seems to be closed already, so shut it down
          final String errorMessage = e.getMessage();
          // Only a message that contains "closed" triggers a shutdown; other rollback failures
          // leave the connection open and it still goes back to the pool.
          if (errorMessage != null && errorMessage.toLowerCase(Locale.ENGLISH).contains("closed")) {
            shutdown();
          }
        }
      }

      if (_pool != null) {
        if (isTraceEnabled()) trace("close: return connection to pool");
        // The pool receives the proxy, not the raw connection, so later users go through this
        // handler again.
        _pool.release((DBConnection) proxy);
      } else {
        if (isTraceEnabled()) trace("close: closing connection");
        _connection.close();
      }
    } else if ("commit".equals(methodName)) {
      if (_closed) {
        // Connection was closed before, but is used again.
        throw new SQLException("connection is closed");
      }

      // Under auto commit every statement is already committed, so forwarding commit is skipped;
      // the timestamp is still refreshed.
      if (!_connection.getAutoCommit()) {
        _connection.commit();
      }
      // Manipulating this value *after* the (possible) connection.commit!
      _timestamp.set(System.currentTimeMillis());
    } else {
      if (_closed) {
        throw new SQLException("connection is closed");
      }

      try {
        final Object result = method.invoke(_connection, args);
        // Set only after a successful call; a call that throws leaves the last-use time as it was.
        _timestamp.set(System.currentTimeMillis());
        return result;
      } catch (final UndeclaredThrowableException e) {
        throw new RuntimeException(e.getCause());
      } catch (final InvocationTargetException e) {
        // Rethrows the SQLException or other exception from the real connection so the proxy
        // behaves like the plain Connection.
        throw e.getTargetException();
      }
    }

    // close and commit return null, which matches their void return type.
    return null;
  }

  public void shutdown() {
    // close this connection
    try {
      // Errors are only traced, so shutdown can be called from the rollback path without raising a
      // second exception.
      if (!_connection.isClosed()) {
        if (isDebugEnabled()) debug("shutdown: close connection");
        _connection.close();
      } else {
        if (isTraceEnabled()) trace("connection already closed");
      }
    } catch (final SQLException e) {
      if (isTraceEnabled()) trace("cannot shutdown, close on connection failed - " + e);
    }
  }

  long getCreationTime() {
    return _creationTime;
  }

  long getTimestamp() {
    return _timestamp.get();
  }

  /*
   * ConnectionLifecycle methods
   */

  /**
   * @return True, if the connection is currently locked.
   */
  public boolean isLocked() {
    return _inUse.get();
  }

  /**
   * Call this method to lock the connection handle. This must be done once by the client to be able to use the
   * connection.
   *
   * @return True, if the connection was not locked before the method was called. False, if the connection was already
   *         locked or is closed.
   */
  public boolean lock() {
    // The compare-and-set lets exactly one caller win the lock; a closed connection is unlocked
    // again and refused.
    if (_inUse.compareAndSet(false, true)) {
      if (isClosed()) {
        _inUse.set(false);
        return false;
      }
      // Any connection from the pool gets a "fresh" time stamp.
      _timestamp.set(System.currentTimeMillis());
      return true;
    }
    return false;
  }

  /**
   * Unlocks the connection handle and resets its time stamp.
   *
   * @throws IllegalStateException if the connection is not locked (by {@link #lock()})
   */
  public void unlock() {
    if (_inUse.compareAndSet(true, false)) {
      // 0 marks a handle that is not in use; lock writes a fresh value before the connection is
      // handed out.
      _timestamp.set(0);
      return;
    }
    // if it wasn't "locked" before throw an exception
    throw new IllegalStateException();
  }

  /**
   * @return the underlying SQL {@link Connection}
   */
  @SuppressWarnings("UnusedDeclaration")
  public Connection getPlainSqlConnection() {
    return _connection;
  }

  @findbugs.SuppressWarnings("DLS_DEAD_LOCAL_STORE")
  boolean isClosed() {
    // A null or failing connection counts as closed, so lock refuses it.
    if (_connection == null) {
      return true;
    }
    try {
      return _connection.isClosed();
    } catch (final SQLException e) {
      return true;
    }
  }
}
