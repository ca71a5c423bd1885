/*
 * Checks whether a string is JSON by letting Gson parse it into a plain Object, and answers false
 * only when Gson throws a JsonParseException.
 */
package de.galbevo.firstspirit.server.mediamanagement.gson;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import de.galbevo.firstspirit.server.mediamanagement.mime.GsonFactory;

/**
 * Simple wrapper around {@link Gson}.
 */
public class GsonFactoryImpl implements GsonFactory {
	private Gson _gson;

	@Override
	public boolean isJson(String content) {
		try {
			getGson().fromJson(content, Object.class);
			return true;
		} catch(final JsonParseException ex) {
			return false;
		}
	}

	/**
	 * Builds the Gson instance on the first check and reuses it for every later one.
	 */
	private Gson getGson() {
		if(this._gson == null) {
			this._gson = new Gson();
		}
		return this._gson;
	}
}
