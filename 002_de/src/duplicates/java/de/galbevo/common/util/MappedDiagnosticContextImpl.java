/*
 * Keeps a separate string-to-string diagnostic map for each thread in a static ThreadLocal, so
 * every instance sees only the calling thread's entries. The map is created lazily on the first
 * put. On a thread that has not put anything, get returns null, remove and clear do nothing, and
 * iteration yields an empty iterator.
 */
package de.galbevo.common.util;

import de.galbevo.common.base.MappedDiagnosticContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MappedDiagnosticContextImpl implements MappedDiagnosticContext {
	private static final ThreadLocal<Map<String, String>> THREAD_LOCAL_MAP = new ThreadLocal<>();

	public MappedDiagnosticContextImpl() {
	}

	@Override
	public void putMDC(final String key, final String val) {
		Map<String, String> map = THREAD_LOCAL_MAP.get();
		if (map == null) {
			map = new HashMap<>();

			THREAD_LOCAL_MAP.set(map);
		}
		map.put(key, val);
	}

	@Override
	public String getMDC(final String key) {
		final Map<String, String> map = THREAD_LOCAL_MAP.get();
		if (map != null) {
			return map.get(key);
		}
		return null;
	}

	@Override
	public void removeMDC(final String key) {
		final Map<String, String> map = THREAD_LOCAL_MAP.get();
		if (map != null) {
			map.remove(key);
		}
	}

	@Override
	public void clearMDC() {
		final Map<String, String> map = THREAD_LOCAL_MAP.get();
		if (map != null) {
			// Unbinding first means the next put starts a fresh map; clearing the old one also
			// empties any view an earlier iterator still holds.
			THREAD_LOCAL_MAP.remove();
			map.clear();
		}
	}

	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		final Map<String, String> map = THREAD_LOCAL_MAP.get();
		if (map == null || map.isEmpty()) {
			return Collections.<Map.Entry<String, String>>emptySet().iterator();
		}
		return Collections.unmodifiableCollection(map.entrySet()).iterator();
	}
}
