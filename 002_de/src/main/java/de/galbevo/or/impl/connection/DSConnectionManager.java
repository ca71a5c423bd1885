package de.galbevo.or.impl.connection;

import de.galbevo.or.ConnectionManager;
import de.galbevo.or.DBConnection;
import de.galbevo.or.Layer;
import de.galbevo.or.impl.ORLogging;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Implementierung des Connectionmanagers fuer DataSource.
 */
public class DSConnectionManager extends ORLogging implements ConnectionManager
{
	private DataSource _dataSource;

	public DSConnectionManager()
	{
	}

	@Override
	public void init(final Map<String, String> properties, final Layer layer)
	{
		try
		{
			final Properties contextProperties = new Properties();
			// All pool config entries are passed as the JNDI environment.
			contextProperties.putAll(properties);

			final Context ctx = new InitialContext(contextProperties);
			final String _jndiName = properties.get("jdbc.JNDI");
			_dataSource = (DataSource) ctx.lookup(_jndiName);
		}
		catch (final Exception ex)
		{
			// The failure is only logged. The DataSource stays unset and getConnection fails
			// later.
			error("Exception!", ex);
		}
	}

	@Override
	public void deinit()
	{
		_dataSource = null;
	}

	public void setClassLoader(final ClassLoader classLoader)
	{
		// We really do not have anything to do here..
	}

	/**
	 * Methode liefert eine neue Verbindung, erweitert um eine spezielles Handling
	 * beim <code>close</code>
	 */
	@Override
	public DBConnection getConnection()
	{
		try
		{
			final DBConnection connection = createConnection();
			// in einem init block kann es gut sein, das schon eine autocommit-connection
			// steht, daher steht doch autocommit false ein
			if (connection.getAutoCommit())
			{
				connection.setAutoCommit(false);
			}
			return connection;
		}
		catch (final SQLException ex)
		{
			error("SQL-Exception!", ex);
			throw new RuntimeException(ex + "[no database?]", ex);
		}
	}

	/**
	 * Enbkapselt die Aktionen, die noetig sind, um eine neue Verbindung zur Datenbank
	 * herzustellen.
	 *
	 * @return Neue SQLConnection
	 * @throws SQLException Fehler bei der Verbindungsherstellung.
	 */
	private DBConnection createConnection() throws SQLException
	{
		final Connection connection = _dataSource.getConnection();
		return (DBConnection) Proxy.newProxyInstance(DBConnection.class.getClassLoader(),
			new Class<?>[] {DBConnection.class},
			new ConnectionInvocationHandler(connection, null));
	}
}
