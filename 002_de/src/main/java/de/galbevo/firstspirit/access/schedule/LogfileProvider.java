package de.galbevo.firstspirit.access.schedule;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Gruppiert die Zugriffsmoeglichkeiten auf die Logfiles von Aktionen.
 */
public interface LogfileProvider
{
	/**
	 * <p>getLogfile.</p>
	 *
	 * @return a {@link java.io.InputStream} object.
	 * @throws java.io.FileNotFoundException if any.
	 */
	InputStream getLogfile() throws FileNotFoundException;


	/**
	 * <p>getLogfileSize.</p>
	 *
	 * @return a long.
	 * @throws java.io.FileNotFoundException if any.
	 */
	long getLogfileSize() throws FileNotFoundException;
}
