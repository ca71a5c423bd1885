package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.HideJavaDoc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@GomDoc(description = "Define preset modes of date inputs.", since = "4.0")
public final class DatePreset extends Preset {
	private static final long serialVersionUID = 1L;

	@GomDoc(description = "Use the creation date as initial value.", since = "4.0")
	public boolean isCreated() {
		// getName holds the camelized name given to valueOf, so the comparison works on that form.
		return "Created".equals(getName());
	}

	@GomDoc(description = "Use the date of the last change as value.", since = "4.0")
	public boolean isModified() {
		return "Modified".equals(getName());
	}

	private DatePreset(String name) {
		super(name);
	}

	/**
	 * One preset per camelized name, created on the first request. Entries are never removed.
	 */
	private static final Map<String, DatePreset> _cache = new ConcurrentHashMap<String, DatePreset>();

	@HideJavaDoc
	public static DatePreset valueOf(String name) {
		// Camelizing before the lookup lets spellings that camelize alike share one cache entry.
		name = camelize(name);
		DatePreset datePreset = _cache.get(name);
		if (datePreset == null) {
			datePreset = new DatePreset(name);
			_cache.put(name, datePreset);
		}
		return datePreset;
	}
}
