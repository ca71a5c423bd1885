package de.galbevo.firstspirit.server.configuration;

import de.galbevo.firstspirit.manager.ServerManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Optional;

/**
 * This interface allows to set and get special properties of the server.
 */
public interface ServerPropertyEvaluator<PROPERTY_TYPE>
{
    /**
     * Gets the property value from the property with given name.
     * @param propertyName name of the property which value shall be returned
     * @param serverManager used to access the ServerConfiguration for simple properties.
     * @return the evaluated property
     */
    public abstract Optional<PROPERTY_TYPE> getProperty( String propertyName, ServerManager serverManager );

    /**
     * Sets a property value to the property with given name.
     * @param propertyName name of the property which value shall be set
     * @param value value to be set
     * @param serverManager used to access the ServerConfiguration for simple properties.
     */
    public abstract void setProperty( String propertyName, PROPERTY_TYPE value, ServerManager serverManager );

    /**
     * Evaluates properties that are represented by a String.
     */
    public static final ServerPropertyEvaluator<String> STRING_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<String>()
    {
        @Override
        public Optional<String> getProperty( String propertyName, ServerManager serverManager )
        {
            // Null is passed as default so that an unset property yields an empty Optional.
            return Optional.ofNullable( serverManager.<String>getProperty( propertyName, null ) );
        }

        @Override
        public void setProperty( String propertyName, String value, ServerManager serverManager )
        {
            serverManager.setProperty( propertyName, value );
        }
    };

    /**
     * Evaluates properties that are represented by a Integer.
     */
    public static final ServerPropertyEvaluator<Integer> INTEGER_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<Integer>()
    {
        @Override
        public Optional<Integer> getProperty( String propertyName, ServerManager serverManager )
        {
            try
            {
                // An unset or unparsable value surfaces as IllegalArgumentException, which is
                // turned into an empty result.
                return Optional.of( serverManager.getIntProperty( propertyName ) );
            }
            catch ( IllegalArgumentException e )
            {
                return Optional.empty();
            }
        }

        @Override
        public void setProperty( String propertyName, Integer value, ServerManager serverManager )
        {
            // Unboxing throws NullPointerException for a null value; null cannot be used to clear
            // the property.
            serverManager.setProperty( propertyName, value.intValue() );
        }
    };

    /**
     * Evaluates properties that are represented by a Long.
     */
    public static final ServerPropertyEvaluator<Long> LONG_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<Long>()
    {
        @Override
        public Optional<Long> getProperty( String propertyName, ServerManager serverManager )
        {
            try
            {
                return Optional.of( serverManager.getLongProperty( propertyName ) );
            }
            catch ( IllegalArgumentException e )
            {
                return Optional.empty();
            }
        }

        @Override
        public void setProperty( String propertyName, Long value, ServerManager serverManager )
        {
            serverManager.setProperty( propertyName, value.longValue() );
        }
    };

    /**
     * Evaluates properties that are represented by a Boolean.
     */
    public static final ServerPropertyEvaluator<Boolean> BOOLEAN_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<Boolean>()
    {
        @Override
        public Optional<Boolean> getProperty( String propertyName, ServerManager serverManager )
        {
            try
            {
                return Optional.of( serverManager.getBooleanProperty( propertyName ) );
            }
            catch ( IllegalArgumentException e )
            {
                return Optional.empty();
            }
        }

        @Override
        public void setProperty( String propertyName, Boolean value, ServerManager serverManager )
        {
            serverManager.setProperty( propertyName, value.booleanValue() );
        }
    };

    /**
     * Evaluates properties that are represented by an URL.
     */
    public static final ServerPropertyEvaluator<URL> URL_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<URL>()
    {
        @Override
        public Optional<URL> getProperty( String propertyName, ServerManager serverManager )
        {
            final String url = serverManager.<String>getProperty( propertyName, null );
            if ( url == null )
            {
                return Optional.empty();
            }
            try
            {
                return Optional.of( new URL( url ) );
            }
            catch ( MalformedURLException e )
            {
                // Unlike the other evaluators, a malformed stored value throws instead of
                // returning empty, so callers see a bad configuration rather than an unset one.
                throw new IllegalArgumentException( "URL property '" + propertyName + "' is not valid." );
            }
        }

        @Override
        public void setProperty( String propertyName, URL value, ServerManager serverManager )
        {
            serverManager.setProperty( propertyName, value.toString() );
        }
    };

    /**
     * Evaluates properties that are represented by a Path.
     */
    public static final ServerPropertyEvaluator<Path> PATH_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<Path>()
    {
        @Override
        public Optional<Path> getProperty( String propertyName, ServerManager serverManager )
        {
            final String path = serverManager.<String>getProperty( propertyName, null );
            return path == null ? Optional.<Path>empty() : Optional.of( Paths.get( path ) );
        }

        @Override
        public void setProperty( String propertyName, Path value, ServerManager serverManager )
        {
            // The path is made absolute before storing, so a relative path is resolved against the
            // current working directory at write time.
            serverManager.setProperty( propertyName, value.toAbsolutePath().toString() );
        }
    };

    /**
     * Evaluates properties that are represented by a Duration.
     */
    public static final ServerPropertyEvaluator<Duration> DURATION_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<Duration>()
    {
        @Override
        public Optional<Duration> getProperty( String propertyName, ServerManager serverManager )
        {
            try
            {
                // The stored integer counts seconds, e.g. 30 becomes PT30S.
                return Optional.of(
                    Duration.ofSeconds(
                        serverManager.getIntProperty( propertyName )
                    )
                );
            }
            catch ( IllegalArgumentException e )
            {
                return Optional.empty();
            }
        }

        @Override
        public void setProperty( String propertyName, Duration value, ServerManager serverManager )
        {
            // Writes whole seconds as a long; sub-second parts are dropped, so PT1.5S is stored as
            // 1.
            serverManager.setProperty( propertyName, value.getSeconds() );
        }
    };

    /**
     * Evaluates properties that are represented by the hour of day.
     */
    public static final ServerPropertyEvaluator<LocalTime> HOUR_OF_DAY_PROPERTY_EVALUATOR = new ServerPropertyEvaluator<LocalTime>()
    {
        @Override
        public Optional<LocalTime> getProperty( String propertyName, ServerManager serverManager )
        {
            // A missing value falls back to -1, which maps to empty; an hour above 23 makes
            // LocalTime.of throw DateTimeException.
            final int hour = serverManager.getIntProperty( propertyName, -1 );
            // Only the hour is kept, e.g. 3 becomes 03:00, so minutes and seconds are lost on a
            // round trip.
            return hour < 0 ? Optional.empty() : Optional.of( LocalTime.of( hour, 0 ) );
        }

        @Override
        public void setProperty( String propertyName, LocalTime value, ServerManager serverManager )
        {
            // Stores the hour alone; 14:45 is written as 14 and read back as 14:00.
            serverManager.setProperty( propertyName, value.getHour() );
        }
    };
}
