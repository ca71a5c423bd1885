package de.galbevo.firstspirit.manager;

import de.galbevo.common.NotAuthorized;
import de.galbevo.firstspirit.access.project.ConversionTable;

import java.util.Map;

/**
 * Server manager for accessing server properties.
 */
public interface CachingServerManager {

	/**
	 * Retrieves a property.
	 * @param key Name of the property.
	 * @return The value of the property.
	 */
	@NotAuthorized
	String getProperty( String key );

	/**
	 * Retrieves a property.
	 * @param key Name of the property.
	 * @param defaultValue The default value, if the property is unknown.
	 * @return The value of the property otherwise the given default.
	 */
	@NotAuthorized
	String getProperty( String key, String defaultValue );

	/**
	 * Sets a property.
	 * @param key Name of the property.
	 * @param value The value of the property.
	 */
	void setProperty( String key, Object value );

	/**
	 * Sets a property.
	 * @param key Name of the property.
	 * @param value The value of the property.
	 */
	void setProperty( String key, String value );

	/**
	 * Sets a property.
	 * @param key Name of the property.
	 * @param value The value of the property.
	 */
	void setProperty( String key, boolean value );

	/**
	 * Sets a property.
	 * @param key Name of the property.
	 * @param value The value of the property.
	 */
	void setProperty( String key, int value );

	/**
	 * Sets a property.
	 * @param key Name of the property.
	 * @param value The value of the property.
	 */
	void setProperty( String key, long value );

	/**
	 * Sets multiple properties at once.
	 * @param props Map with the names and values of the properties.
	 */
	void setProperties( Map<String, String> props );

	/**
	 * Returns a table for converting UIDs.
	 * @return The conversion table.
	 */
	ConversionTable getUIDConversionTable();

	/**
	 * Returns the logo image in the specified resolution.
	 * @param resolution The resolution of the logo image.
	 * @return The logo image as byte array.
	 */
	byte[] getLogoImage( int resolution );
}
