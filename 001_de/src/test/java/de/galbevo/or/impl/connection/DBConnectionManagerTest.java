package de.galbevo.or.impl.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import de.galbevo.or.DBConnection;
import de.galbevo.or.ORException;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBConnectionManagerTest {

  private DBConnectionManager _manager;

  @Before
  public void setUp() {
    TestDriver.failConnect = false;
    TestDriver.failAutoCommit = false;
    final Map<String, String> properties = new HashMap<String, String>();
    properties.put("name", "DBConnectionManagerTest");
    properties.put("jdbc.URL", "jdbc:test:pool");
    properties.put("jdbc.DRIVER", TestDriver.class.getName());
    properties.put("jdbc.isolation", "READ_COMMITTED");
    properties.put("jdbc.POOLMIN", "1");
    properties.put("jdbc.POOLMAX", "5");
    properties.put("jdbc.CONNECTIONRETRY", "0");
    properties.put("jdbc.FETCH_CONNECTION_TIMEOUT", "100");
    _manager = new DBConnectionManager();
    _manager.init(properties, null);
  }

  @After
  public void tearDown() {
    _manager.deinit();
  }

  @Test
  public void failedAutoCommitSetupGivesBackThePoolSlot() {
    TestDriver.failAutoCommit = true;
    try {
      _manager.getConnection();
      fail();
    } catch (ORException expected) {
      // the lease fails
    }
    assertEquals(0, _manager.getUsedConnections());
    assertEquals(5, _manager.getPoolSize());
  }

  @Test
  public void failedConnectsKeepThePoolSlots() {
    _manager.getConnection();
    TestDriver.failConnect = true;
    for (int i = 0; i < 4; i++) {
      try {
        _manager.getConnection();
        fail();
      } catch (IllegalStateException expected) {
        // database not reachable
      }
    }
    TestDriver.failConnect = false;
    assertNotNull(_manager.getConnection());
  }

  @Test
  public void secondReleaseDoesNotLeaseTheConnectionTwice() {
    final DBConnection connection = _manager.getConnection();
    _manager.release(connection);
    _manager.release(connection);
    assertEquals(5, _manager.getPoolSize());
    assertNotSame(_manager.getConnection().getPlainSqlConnection(), _manager.getConnection().getPlainSqlConnection());
  }

  public static class TestDriver implements Driver {
    static volatile boolean failConnect;
    static volatile boolean failAutoCommit;

    public Connection connect(final String url, final Properties info) throws SQLException {
      if (failConnect) {
        throw new SQLException("database down");
      }
      final boolean[] closed = new boolean[1];
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
        switch (method.getName()) {
          case "isClosed":
            return closed[0];
          case "close":
            closed[0] = true;
            return null;
          case "getAutoCommit":
            if (failAutoCommit) {
              throw new SQLException("connection broken");
            }
            return true;
          case "hashCode":
            return System.identityHashCode(proxy);
          case "equals":
            return proxy == args[0];
          default:
            return null;
        }
      });
    }

    public boolean acceptsURL(final String url) {
      return url.startsWith("jdbc:test:");
    }

    public DriverPropertyInfo[] getPropertyInfo(final String url, final Properties info) {
      return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
      return 1;
    }

    public int getMinorVersion() {
      return 0;
    }

    public boolean jdbcCompliant() {
      return false;
    }

    public Logger getParentLogger() {
      return Logger.getGlobal();
    }
  }
}
