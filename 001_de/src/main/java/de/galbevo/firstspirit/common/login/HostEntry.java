/*
 * Parses and holds a host with an optional port, where -1 means none, and compares entries by
 * host, ignoring case, plus port. The one-argument constructor splits a "host:port" or
 * "[ipv6]:port" string through getHost and getPort before the host is trimmed.
 */
package de.galbevo.firstspirit.common.login;

import de.galbevo.common.util.HashCodeBuilder;

import java.util.Locale;

/**
 * Represents a server entry to allow servers to be compared based on their hostname
 * and port.
 *
 */
public final class HostEntry
{
    private final int _port;
    private final String _host;

    public HostEntry( String host )
        throws NumberFormatException
    {
        this( getHost( host ), getPort( host ) );
    }

    public HostEntry( String host, int port )
    {
        _host = host.trim();
        _port = port;
    }

    /**
     * For "[::1]:8080" the host keeps its brackets as "[::1]"; for "name:80" it is "name".
     */
    private static String getHost( String s )
    {
        // Is this IPv6 address?
        if( s.startsWith( "[" ) )
        {
            int i = s.indexOf( ']' );
            if( i != -1 )
            {
                return s.substring( 0, i + 1 );
            }
        }

        int i = s.indexOf( ':' );
        return i == -1 ? s : s.substring( 0, i );
    }


    private static int getPort( String s )
        throws NumberFormatException
    {
        String port = s;

        // Is this IPv6 address?
        if( s.startsWith( "[" ) )
        {
            int i = s.indexOf( ']' );
            if( i != -1 )
            {
                port = s.substring( i + 1 );
            }
        }

        int i = port.indexOf( ':' );
        // Text after the colon must parse as an int, else NumberFormatException is thrown; "[::1]"
        // or "name" without a colon gives -1.
        return i == -1 ? -1 : Integer.parseInt( port.substring( i + 1 ) );
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public boolean hasPort()
    {
        return _port != -1;
    }

    @Override
    public String toString()
    {
        return _host;
    }

    @Override
    public boolean equals( Object o )
    {
        return this == o || ( o instanceof HostEntry && equals( (HostEntry) o ) );
    }

    public boolean equals( HostEntry o )
    {
        return o._host.equalsIgnoreCase( _host ) && o._port == _port;
    }

    @Override
    public int hashCode()
    {
        // Lowercasing with a fixed locale keeps the hash consistent with the case-insensitive
        // equals.
        return new HashCodeBuilder().append( _host.toLowerCase( Locale.ENGLISH ) ).append( _port ).toHashCode();
    }
}
