/*
 * Wraps one JDBC connection behind a dynamic proxy. invoke answers Object methods and lifecycle
 * methods on this handler, and sends every other call to the wrapped connection, refusing work
 * once the proxy is closed. Closing rolls back uncommitted work, then hands the proxy back to the
 * owning pool, or closes the physical connection when there is no pool. A pool coordinates use
 * through lock and unlock over an atomic in-use flag. The timestamp records the last activity: it
 * is set on lock, on commit and on each successful delegated call, and reset to 0 on unlock.
 */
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
 * Helper stuff to manage a JDBC connection.
 */
public final class ConnectionInvocationHandler extends ORLogging implements InvocationHandler, ConnectionLifecycle
{
	private final Connection _connection;
	private final ConnectionPool _pool;

	/**
	 * Informationen zum handled connection.
	 */
	private final long _creationTime;
	/**
	 * Last activity in milliseconds since the epoch; 0 after construction and again after each
	 * unlock.
	 */
	private final AtomicLong _timestamp;
	private final AtomicBoolean _inUse;
	/**
	 * Set by the first close through the proxy and never reset, so any later call other than
	 * close, an Object method or a lifecycle method throws SQLException.
	 */
	private boolean _closed;

	public ConnectionInvocationHandler(final Connection connection, final ConnectionPool pool)
	{
		_connection = connection;
		_pool = pool;
		_creationTime = System.currentTimeMillis();
		_timestamp = new AtomicLong(0);
		_inUse = new AtomicBoolean(false);
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable
	{
		final Class<?> clazz = method.getDeclaringClass();
		if (clazz == Object.class)
		{
			// Equality between proxies compares their handlers, because passing a proxy to the
			// handler's own equals would compare the handler with the proxy; other Object methods
			// such as hashCode and toString run on the handler itself.
			if ("equals".equals(method.getName()) && args[0] != null && Proxy.isProxyClass(args[0].getClass()))
			{
				return this == Proxy.getInvocationHandler(args[0]);
			}
			return method.invoke(this, args);
		}

		final String name = method.getName();
		if (clazz == ConnectionLifecycle.class)
		{
			try
			{
				return method.invoke(this, args);
			}
			catch (final UndeclaredThrowableException e)
			{
				throw new RuntimeException(e.getCause());
			}
			catch (final InvocationTargetException e)
			{
				// Unwraps the reflection wrapper so the caller sees the exception the handler
				// method itself threw.
				throw e.getTargetException();
			}
		}

		if ("close".equals(name))
		{
			if (_closed)
			{
				return null; // already closed, return no exception
			}
			_closed = true;

			// before return is as best as possible to prevent a dirty conenction
			if (!_connection.getAutoCommit())
			{
				// Rollback is only tried when auto-commit is off, since only then can uncommitted
				// work remain on the connection.
				try
				{
					_connection.rollback();
				}
				catch (final SQLException e)
				{
					warning("cannot perform rollback at close, will handle this graceful: " + e, e);
					final String message = e.getMessage();

					// if this failed because it is already closed -> handle graceful
					if (message != null && message.toLowerCase(Locale.ENGLISH).contains("closed"))
					{
						// A message containing "closed" in any letter case leads to shutdown,
						// which closes the physical connection if isClosed still reports it open;
						// the proxy is still released or closed below.
						shutdown();
					}
				}
			}

			// now return connection to pool
			if (_pool != null)
			{
				if (isTraceEnabled())
				{
					trace("close: return connection to pool");
				}
				// A pooled proxy goes back to its pool, and the physical connection stays open.
				_pool.release((DBConnection) proxy);
			}
			else
			{
				if (isTraceEnabled())
				{
					trace("close: closing connection");
				}
				_connection.close();
			}
		}
		else if ("commit".equals(name))
		{
			if (_closed)
			{
				throw new SQLException("connection is closed");
			}

			// Commit is skipped in auto-commit mode, where each statement is already committed and
			// a JDBC driver may reject an explicit commit.
			if (!_connection.getAutoCommit())
			{
				_connection.commit();
			}

			_timestamp.set(System.currentTimeMillis());
		}
		else
		{
			if (_closed)
			{
				throw new SQLException("connection is closed");
			}

			try
			{
				// Any other Connection method runs on the wrapped connection with the same
				// arguments; only a call that returns normally counts as activity.
				final Object result = method.invoke(_connection, args);
				_timestamp.set(System.currentTimeMillis());
				return result;
			}
			catch (final UndeclaredThrowableException e)
			{
				throw new RuntimeException(e.getCause());
			}
			catch (final InvocationTargetException e)
			{
				throw e.getTargetException();
			}
		}
		return null;
	}

	@Override
	public void shutdown()
	{
		try
		{
			if (!_connection.isClosed())
			{
				if (isDebugEnabled())
				{
					debug("shutdown: close connection");
				}
				_connection.close();
			}
			else
			{
				if (isTraceEnabled())
				{
					trace("connection already closed");
				}
			}
		}
		catch (final SQLException e)
		{
			// should not happen, but can be
			if (isTraceEnabled())
			{
				trace("cannot shutdown, close on connection failed - " + e);
			}
		}
	}

	// ---- platform functions  --------------------------------------------------------------------------------------

	long getCreationTime()
	{
		return _creationTime;
	}

	long getTimestamp()
	{
		return _timestamp.get();
	}

	@Override
	public boolean isLocked()
	{
		return _inUse.get();
	}

	@Override
	public boolean lock()
	{
		// The compare-and-set lets exactly one of several concurrent callers take the connection.
		if (!_inUse.compareAndSet(false, true))
		{
			return false;
		}
		// A connection found closed is released again and reported as not lockable.
		if (isClosed())
		{
			_inUse.set(false);
			return false;
		}
		_timestamp.set(System.currentTimeMillis());
		return true;
	}

	@Override
	public void unlock()
	{
		// Unlocking a connection that is not locked throws.
		if (!_inUse.compareAndSet(true, false))
		{
			throw new IllegalStateException();
		}
		_timestamp.set(0L);
	}

	@Override
	public Connection getPlainSqlConnection()
	{
		return _connection;
	}

	@findbugs.SuppressWarnings("DLS_DEAD_LOCAL_STORE")
	boolean isClosed()
	{
		if (_connection == null)
		{
			return true;
		}
		// A null connection, or one whose isClosed call throws, counts as closed.
		try
		{
			return _connection.isClosed();
		}
		catch (final SQLException se)
		{
			// handled by return
		}
		return true;
	}
}
