package de.galbevo.firstspirit.launcher;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.galbevo.firstspirit.launcher.config.Configuration;
import de.galbevo.firstspirit.launcher.config.Plugin;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Server data object containing name, url and plugin list.
 *
 */
public class ServerDTO {
	private static final String LEGACY_SERVER_NAME = "Legacy server";

	/* -----------------------------------------------------------------------
	   gson variables
	*/
	@Expose
	@SerializedName("name")
	private String _name;

	@Expose
	@SerializedName("url")
	private final String _url;

	@Expose
	@SerializedName("primaryPlugins")
	private final List<Plugin> _primaryPlugins;

	@Expose
	@SerializedName("secondaryPlugins")
	private final List<Plugin> _secondaryPlugins;

	@Expose
	@SerializedName(value = "lastUsed")
	private long _lastUsed;

	/**
	 * Not serialized, so a deserialized instance always reads false here.
	 */
	private final boolean _isLegacyServer;

	/**
	 * Creates a new server data object from the given configuration.
	 *
	 * @param configuration The configuration of the server.
	 */
	ServerDTO(@NotNull final Configuration configuration) {
		// A null server name falls back to the legacy placeholder name.
		if (configuration.getServerName() != null) {
			_name = configuration.getServerName();
		} else {
			_name = LEGACY_SERVER_NAME;
		}

		_url = configuration.getUrl();
		_primaryPlugins = new CopyOnWriteArrayList<>();
		_secondaryPlugins = new CopyOnWriteArrayList<>();
		_isLegacyServer = configuration.isLegacy();

		// update if not legacy, otherwise do nothing
		if (!configuration.isLegacy()) {
			// Legacy servers keep empty plugin lists and a lastUsed of 0 until update is called.
			update(configuration);
		}
	}

	/**
	 * Returns the server URL.
	 *
	 * @return The server URL.
	 */
	@NotNull
	public String getUrl() {
		return _url;
	}

	/**
	 * Returns the name of the server.
	 *
	 * @return The (internal) server name.
	 */
	@NotNull
	public String getName() {
		return _name;
	}

	/**
	 * Returns a {@code List} of primary plugins.
	 *
	 * @return The {@code List} of primary plugins.
	 */
	@NotNull
	public List<Plugin> getPrimaryPlugins() {
		return _primaryPlugins;
	}

	/**
	 * Returns a {@code List} of secondary plugins.
	 *
	 * @return The {@code List} of secondary plugins.
	 */
	@NotNull
	public List<Plugin> getSecondaryPlugins() {
		return _secondaryPlugins;
	}

	/**
	 * Returns the time in milliseconds the server has last been used.
	 *
	 * @return The time in milliseconds the server has last been used.
	 */
	public long getLastUsed() {
		return _lastUsed;
	}

	/**
	 * Returns whether the server is a legacy server ({@code true}) or not ({@code false}).
	 *
	 * @return {@code true} if this server is legacy, {@code false} otherwise.
	 */
	boolean isLegacyServer() {
		return _isLegacyServer;
	}

	/**
	 * Updates the last used time, the name and the primary and secondary plugin lists from the given configuration.
	 *
	 * @param configuration The configuration to be used to update the stored data.
	 */
	public void update(@NotNull final Configuration configuration) {
		_lastUsed = System.currentTimeMillis();
		// The name is reset first, so a legacy configuration always ends with the placeholder name
		// even if the object was not legacy before.
		_name = LEGACY_SERVER_NAME;
		_primaryPlugins.clear();
		_secondaryPlugins.clear();
		if (!configuration.isLegacy()) {
			_name = configuration.getServerName();
			_primaryPlugins.addAll(configuration.getPrimaryPlugins());
			_secondaryPlugins.addAll(configuration.getSecondaryPlugins());
		}
	}

	/**
	 * Checks whether the given {@code obj} is equal to this server.
	 *
	 * @param obj The object to check for equality.
	 * @return {@code true} if the given object is equal to this server and {@code false} otherwise.
	 *
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		// Identity is only the URL. Name, plugins and lastUsed are ignored, which makes servers
		// with the same URL duplicates in a model that disallows duplicates.
		if (obj == this) { // early return
			return true;
		}

		if (obj instanceof ServerDTO) {
			final ServerDTO other = (ServerDTO) obj;
			return getUrl().equals(other.getUrl());
		}

		return false;
	}

	/**
	 * Returns the hashcode of this server.
	 *
	 * @return The hashcode.
	 *
	 * @see #equals(Object)
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getUrl());
	}
}
