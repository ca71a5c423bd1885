package de.galbevo.firstspirit.json;

import de.galbevo.common.io.IoError;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * An interface for anything that shall be able to generate JSON output.
 */
public interface JsonOutput {

	/**
	 * Writes the JSON elements to the writer.
	 *
	 * @param pOut where the JSON content shall be written to.
	 * @throws IOException if some write operation fails.
	 */
	void writeTo(Writer pOut) throws IOException;

	/**
	 * Returns the json output as a string.
	 * If there are errors while writing, an {@link IoError} is thrown.
	 *
	 * @return the json output as a string.
	 */
	default String json() {
		final StringWriter json = new StringWriter();
		try {
			writeTo(json);
		} catch (final IOException pE) {
			// The checked IOException is wrapped in an unchecked IoError so callers need no try
			// block.
			throw new IoError(pE);
		}
		return json.toString();
	}

}
