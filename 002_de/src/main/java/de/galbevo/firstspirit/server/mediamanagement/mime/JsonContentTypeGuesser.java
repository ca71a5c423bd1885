package de.galbevo.firstspirit.server.mediamanagement.mime;

import de.galbevo.common.json.JsonException;
import de.galbevo.common.json.JsonObject;
import eu.medsea.mimeutil.TextMimeType;
import eu.medsea.mimeutil.handler.TextMimeHandler;

/**
 * {@link TextMimeHandler} implementation for JSON
 */
public class JsonContentTypeGuesser implements TextMimeHandler {

	@Override
	public boolean handle(@SuppressWarnings("deprecation") final TextMimeType mimeType, final String text) {
		try {
			// Only text that parses as a JSON object is accepted; a top-level array makes the
			// parser throw, so it returns false.
			new JsonObject(text);
			// JSON was determined.
		} catch (final JsonException e) {
			// It's not even a JSON.
			return false;
		}

		// The passed mime type is changed only after a successful parse.
		mimeType.setMediaType("application");
		mimeType.setSubType("json");
		return true;
	}
}
