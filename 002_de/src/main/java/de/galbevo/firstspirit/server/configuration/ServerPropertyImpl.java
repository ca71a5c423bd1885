/*
 * Binds a property name to an access level, a write permission and an evaluator that converts the
 * stored value. Reads hand the stored name to the evaluator, while writes first check the
 * permission and only then delegate. Equality and hashing ignore the evaluator.
 */
package de.galbevo.firstspirit.server.configuration;

import de.galbevo.firstspirit.manager.ServerManager;

import java.util.Objects;
import java.util.Optional;

public final class ServerPropertyImpl<PROPERTY_TYPE> implements ServerProperty<PROPERTY_TYPE>
{
    /**
     * Access level of a property.
     */
    public static enum PropertyAccessLevel
    {
        DEFAULT,

        ADMIN;
    }

    /**
     * Defines whether the property can be modified.
     */
    static enum Permission
    {
        READ_ONLY,
        WRITEABLE
    }

    private final String _name;
    private final PropertyAccessLevel _propertyAccessLevel;
    private final Permission _permission;
    private final ServerPropertyEvaluator<PROPERTY_TYPE> _evaluator;

    /**
     * Every constant in ServerProperties uses this constructor, so each of them gets access level
     * DEFAULT.
     */
    ServerPropertyImpl( final String name, final Permission permission, ServerPropertyEvaluator<PROPERTY_TYPE> evaluator )
    {
        this( name, PropertyAccessLevel.DEFAULT, permission, evaluator );
    }

    ServerPropertyImpl( final String name, final PropertyAccessLevel propertyAccessLevel, final Permission permission, ServerPropertyEvaluator<PROPERTY_TYPE> evaluator )
    {
        _name = name;
        _propertyAccessLevel = propertyAccessLevel;
        _permission = permission;
        _evaluator = evaluator;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    public PropertyAccessLevel getPropertyAccessLevel()
    {
        return _propertyAccessLevel;
    }


    /**
     * Whether the result is empty depends on the evaluator. For example, the integer evaluator
     * maps an IllegalArgumentException to empty, while the URL evaluator rethrows a malformed
     * value as IllegalArgumentException.
     */
    public Optional<PROPERTY_TYPE> getValue( ServerManager serverManager )
    {
        return _evaluator.getProperty( _name, serverManager );
    }

    public void setValue( PROPERTY_TYPE value, ServerManager serverManager )
    {
        // The check runs before the evaluator, so a READ_ONLY property such as SOCKET_PORT is
        // never written and the ServerManager is not touched.
        if ( _permission == Permission.READ_ONLY )
        {
            throw new SecurityException( "Server property '" + _name + "' must not be changed." );
        }
        _evaluator.setProperty( _name, value, serverManager );
    }

    @Override
    public boolean equals( final Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }
        final ServerPropertyImpl<?> that = (ServerPropertyImpl) o;
        // Two instances with the same name, level and permission compare equal even if their
        // evaluators differ. hashCode uses the same three fields to stay consistent.
        return Objects.equals( _name, that._name ) && _propertyAccessLevel == that._propertyAccessLevel && _permission == that._permission;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( _name, _propertyAccessLevel, _permission );
    }

    @Override
    public String toString()
    {
        return "ServerProperty{" +
            "_name='" + _name + '\'' +
            ", _propertyAccessLevel=" + _propertyAccessLevel +
            ", _permission=" + _permission +
            '}';
    }
}
