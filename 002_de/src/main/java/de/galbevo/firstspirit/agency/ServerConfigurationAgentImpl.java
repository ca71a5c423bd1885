/*
 * Handles server property reads and writes in a fixed order: it checks that the property is a
 * ServerPropertyImpl, records a usage hit naming the property, runs the administrator check for
 * ADMIN-level properties, and then lets the property read or write its own value through the
 * ServerManager. Redirect hosts come straight from the ServerManager and the full configuration
 * straight from the Connection.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.report.tracking.HitCategory;
import de.galbevo.firstspirit.report.tracking.TrackingUtil;
import de.galbevo.firstspirit.report.tracking.UsageTrackingPoint;
import de.galbevo.firstspirit.server.configuration.ServerProperty;
import de.galbevo.firstspirit.server.configuration.ServerPropertyImpl;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class ServerConfigurationAgentImpl implements ServerConfigurationAgent
{
    private final ServerManager _serverManager;
    private final Connection _connection;
    private final AuthorizationEnforcer _authorizationEnforcer;

    ServerConfigurationAgentImpl(ServerManager serverManager, Connection connection)
    {
        _serverManager = serverManager;
        _connection = connection;
        // The enforcer is bound to the same connection whose broker receives the tracking hits.
        _authorizationEnforcer = new AuthorizationEnforcer(_connection);
    }

    @Override
    public <PROPERTY_TYPE> Optional<PROPERTY_TYPE> getServerProperty(final ServerProperty<PROPERTY_TYPE> property)
    {
        // A null property also fails this test and ends here with an IllegalArgumentException
        // whose message names null.
        if (!(property instanceof ServerPropertyImpl))
        {
            throw new IllegalArgumentException("Property '" + property + "' is not of type " + ServerPropertyImpl.class);
        }

        // The cast checks only the class, not the type parameter, which is taken from the caller's
        // declaration.
        final ServerPropertyImpl<PROPERTY_TYPE> propertyImpl = (ServerPropertyImpl<PROPERTY_TYPE>) property;

        final Map<String, String> payload = Collections.singletonMap(
                "property_name",
                propertyImpl.getName()
        );

        // The hit is recorded before the authorization check, so a read that the check rejects is
        // still counted.
        TrackingUtil.track(
                _connection.getBroker(),
                UsageTrackingPoint.SERVER_PROPERTY_READ,
                HitCategory.API,
                payload);

        if (propertyImpl.getPropertyAccessLevel() == ServerPropertyImpl.PropertyAccessLevel.ADMIN)
        {
            _authorizationEnforcer.requireServerAdministrator();
        }

        return propertyImpl.getValue(_serverManager);
    }

    @Override
    public <PROPERTY_TYPE> void setServerProperty(ServerProperty<PROPERTY_TYPE> property, PROPERTY_TYPE value)
    {
        if (!(property instanceof ServerPropertyImpl))
        {
            throw new IllegalArgumentException("Property '" + property + "' is not of type " + ServerPropertyImpl.class);
        }

        final ServerPropertyImpl<PROPERTY_TYPE> propertyImpl = (ServerPropertyImpl<PROPERTY_TYPE>) property;

        final Map<String, String> payload = Collections.singletonMap(
                "property_name",
                propertyImpl.getName()
        );

        TrackingUtil.track(
                _connection.getBroker(),
                UsageTrackingPoint.SERVER_PROPERTY_CHANGED,
                HitCategory.API,
                payload);

        if (propertyImpl.getPropertyAccessLevel() == ServerPropertyImpl.PropertyAccessLevel.ADMIN)
        {
            _authorizationEnforcer.requireServerAdministrator();
        }

        // The null check runs after tracking and the authorization check, so a null value is
        // counted and checked before it fails with a NullPointerException.
        propertyImpl.setValue(Objects.requireNonNull(value), _serverManager);
    }

    @Override
    public Set<String> getAllowedRedirectHosts()
    {
        return _serverManager.getAllowedRedirectHosts();
    }

    @Override
    public ServerConfiguration getServerConfiguration()
    {
        return _connection.getServerConfiguration();
    }
}
