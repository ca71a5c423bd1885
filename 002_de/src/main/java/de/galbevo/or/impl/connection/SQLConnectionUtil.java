/*
 * Builds the Properties handed to a JDBC driver. User and password are set only when non-null.
 * Each generic map entry whose key starts with the connection prefix is then copied with that
 * prefix removed. Copied values are debug-logged, and masked when the name contains "password".
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.base.Logging;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Utility methods for {@link java.sql.Connection}s.
 *
 */
public enum SQLConnectionUtil
{
    /**
     * Declaring no constants leaves the enum without instances, so it only groups static helpers.
     */
    ; // no instances allowed

    private static final Class<SQLConnectionUtil> LOGGER = SQLConnectionUtil.class;

    private static final String USER_PROPERTY = "user";
    private static final String PASSWORD_PROPERTY = "password";
    private static final String CONNECTION_PROPERTY_PREFIX = "jdbc.property.";

    /**
     * Create the connection properties for the database connection.
     *
     * @param user the user
     * @param password the password
     * @param genericProperties a map with generic properties
     *
     * @return a Properties object, never <code>null</code>.
     */
    public static Properties createConnectionProperties(final String user, final String password, final Map<String,String> genericProperties)
    {
        final Properties connectionProperties = new Properties();

        if (user != null)
        {
            connectionProperties.setProperty(USER_PROPERTY, user);
        }
        if (password != null)
        {
            connectionProperties.setProperty(PASSWORD_PROPERTY, password);
        }

        // A null map throws here, and keys without the prefix are skipped. Because these entries
        // are applied after user and password, a generic "user" or "password" entry overwrites
        // them.
        for (final Map.Entry<String, String> entry : genericProperties.entrySet())
        {
            final String key = entry.getKey();

            if (key.startsWith(CONNECTION_PROPERTY_PREFIX))
            {
                // For example, the key "jdbc.property.ssl" yields the property name "ssl".
                final String propName = key.substring(CONNECTION_PROPERTY_PREFIX.length());
                final String propValue = entry.getValue();

                // Properties rejects null values, so a map entry with a null value throws here.
                connectionProperties.setProperty(propName, propValue);

                if (Logging.isDebugEnabled(LOGGER))
                {
                    // Locale.ROOT keeps the lowercasing independent of the default locale, so
                    // "DB_PASSWORD" still matches.
                    final boolean isPasswordProperty = propName.toLowerCase(Locale.ROOT).contains(PASSWORD_PROPERTY);
                    Logging.logDebug("setting connection property '" + propName + "' to '" + (!isPasswordProperty ? propValue : "***") + '\'', LOGGER);
                }
            }
        }

        return connectionProperties;
    }
}
