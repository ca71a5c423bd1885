package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extended Preset definition.
 *
 * @since 4.2.452
 */
@GomDoc(description = "Define extended preset modes for stage-oriented value provisioning.", since = "4.2.452")
public final class InitialPreset extends Preset {
	private static final long serialVersionUID = 1L;

	/**
	 * Indicator for created stage.
	 *
	 * @return boolean
	 */
	@GomDoc(description = "Request an initial value at creation stage.", since = "4.2.452")
	public boolean isCreated() {
		// Names are camelized, so "created" or "CREATED" both produce "Created".
		return "Created".equals(getName());
	}

	private InitialPreset(String name) {
		super(name);
	}

	/**
	 * Shared per name, so equal names give the same instance. The check and put are not atomic, so
	 * a race may create duplicates, which remain equal by name.
	 */
	private static final Map<String, InitialPreset> _cache = new ConcurrentHashMap<String, InitialPreset>();

	/**
	 * Valid value as preset.
	 *
	 * @param name
	 *            a {@link java.lang.String} object.
	 * @return a {@link de.galbevo.firstspirit.access.store.templatestore.gom.InitialPreset} object.
	 */
	@HideJavaDoc
	public static InitialPreset valueOf(String name) {
		// Normalizes the name first, so names differing only in case share one cache entry.
		name = camelize(name);
		InitialPreset datePreset = _cache.get(name);
		if (datePreset == null) {
			datePreset = new InitialPreset(name);
			_cache.put(name, datePreset);
		}
		return datePreset;
	}
}
