/*
 * Reference to a named object: a class paired with a NameGid. export writes name, type, gid and
 * class as "key=value" lines, and parse reads them back, resolving the class through the import
 * context. Equality, hashing and ordering use only type and name, ignoring class and UUID.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;

import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

public class NamedObjectReference implements Comparable<NamedObjectReference> {

	public static final String NAME_KEY = "name=";
	public static final String TYPE_KEY = "type=";
	public static final String GID_KEY = "gid=";
	public static final String CLASS_KEY = "class=";

	private final Class<?> _clazz;
	private final NameGid _gid;

	public NamedObjectReference(Class<?> clazz, NameGid gid) {
		_clazz = clazz;
		_gid = gid;
	}

	public Class<?> getClazz() {
		return _clazz;
	}

	public NameGid getNameGid() {
		return _gid;
	}

	public String getType() {
		return _gid.getType();
	}

	public String getName() {
		return _gid.getName();
	}

	public UUID getUUID() {
		return _gid.getUUID();
	}

	public long getId() {
		return _gid.getId();
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use only type and name.
		return getType().hashCode() ^ getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NamedObjectReference) {
			NamedObjectReference ref = (NamedObjectReference) obj;
			return getType().equals(ref.getType()) && getName().equals(ref.getName());
		}
		return false;
	}

	@Override
	public int compareTo(NamedObjectReference ref) {
		// Orders by type first and then by name. For example, ("a","z") sorts before ("b","a").
		int result = getType().compareTo(ref.getType());
		if (result != 0) {
			return result;
		}
		return getName().compareTo(ref.getName());
	}

	/**
	 * All four lines are written unconditionally, and parse requires each of them.
	 */
	public void export(Appendable out) throws IOException {
		out.append(NAME_KEY).append(_gid.getName()).append('\n');
		out.append(TYPE_KEY).append(_gid.getType()).append('\n');
		out.append(GID_KEY).append(_gid.getUUID().toString()).append('\n');
		out.append(CLASS_KEY).append(_clazz.getName()).append('\n');
	}

	@Override
	public String toString() {
		return getClass().getName() + "{type=" + _gid.getType() + ", name=" + _gid.getName() + ", clazz=" + _clazz + '}';
	}

	/**
	 * Lines without '=' are skipped and unknown keys are ignored. The split is at the first '=',
	 * so a name may contain '='. Any missing key raises IllegalStateException.
	 */
	public static NamedObjectReference parse(BaseImportContext context, Collection<String> lines) {
		String name = null;
		String type = null;
		UUID gid = null;
		Class<?> clazz = null;
		for (String line : lines) {
			int separatorIndex = line.indexOf('=');
			if (separatorIndex == -1) {
				continue;
			}
			String key = line.substring(0, separatorIndex + 1);
			String value = line.substring(separatorIndex + 1);
			if (key.equals(NAME_KEY)) {
				name = value;
			}
			else if (key.equals(TYPE_KEY)) {
				type = value;
			}
			else if (key.equals(GID_KEY)) {
				gid = UUID.fromString(value);
			}
			else if (key.equals(CLASS_KEY)) {
				try {
					clazz = context.getMappedClass(value);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("Class not found: " + value, e);
				}
			}
		}
		if (name == null) {
			throw new IllegalStateException("Name is null");
		}
		if (type == null) {
			throw new IllegalStateException("Type is null");
		}
		if (gid == null) {
			throw new IllegalStateException("Gid is null");
		}
		if (clazz == null) {
			throw new IllegalStateException("Class is null");
		}
		// The three-argument NameGid keeps the UUID from the file instead of recomputing it from
		// type and name.
		return new NamedObjectReference(clazz, new NameGid(type, name, gid));
	}
}
