/*
 * Represents a reference to a stored element that can be written out as "key=value" lines and
 * rebuilt from them. The element-based constructor records either the uid type, when the element
 * has a uid, or the store type plus an optional root class. export writes the lines, and parse
 * reads them back, resolving class names through the import context. Referrer infos are kept
 * sorted and are cleaned as they are added, so that they cannot break the line or list format.
 */
package de.galbevo.firstspirit.store.access.nexport.sync;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.store.access.feature.ElementReference;
import de.galbevo.firstspirit.store.access.feature.FeatureUtil;
import de.galbevo.firstspirit.store.access.nexport.BaseImportContext;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class IdProviderReference extends ElementReference implements Comparable<IdProviderReference> {

	private static final long serialVersionUID = 1L;

	/**
	 * Each key includes its trailing '=', because parse compares against the line's prefix up to
	 * and including the first '='.
	 */
	public static final String UID_KEY = "uid=";
	public static final String UID_TYPE_KEY = "uidType=";
	public static final String GID_KEY = "gid=";
	public static final String CLASS_KEY = "class=";
	public static final String STORE_KEY = "store=";
	public static final String ROOT_KEY = "root=";
	public static final String REFERRER_INFO_KEY = "referrerInfos=";

	private final Store.Type _storeType;
	private final IDProvider.UidType _uidType;
	private final Class<? extends StoreElement> _rootClass;
	/**
	 * TreeSet keeps entries sorted and without duplicates, so the exported list has a stable
	 * order.
	 */
	private final Set<String> _referrerInfos;
	private final UUID _gid;

	/**
	*
	* @param element Referenced element
	*/
	public IdProviderReference(final IDProvider element, ElementGid gid) {
		super(element, gid);

		// Elements with a uid record only their uid type, and store type and root class stay null.
		// Elements without a uid record their store type and possibly a root class instead.
		if (element.hasUid()) {
			_uidType = element.getUidType();
			_storeType = null;
			_rootClass = null;
		}
		else {
			_uidType = null;
			_storeType = element.getStore().getType();
			IDProvider root = FeatureUtil.getRoot(element);
			// A root class is stored only when the root is neither a Store nor the element itself,
			// so export writes "root=" only for a separate root element.
			if (root instanceof Store || element.equals(root)) {
				_rootClass = null;
			} else {
				_rootClass = (Class<? extends StoreElement>) root.getClass();
			}
		}
		_gid = gid.getUUID();
		_referrerInfos = new TreeSet<>();
	}

	/**
	 * Used by parse. A null referrerInfos gives an empty set. These entries are copied as given
	 * and do not pass through cleanReferrerInfo.
	 */
	public IdProviderReference(final long id, final Long projectId, final String uid, final UUID gid,
			final Class<?> elementClass, final Store.Type storeType, final IDProvider.UidType uidType, final Class<? extends StoreElement> rootClass,
			final Collection<String> referrerInfos)  {
		super(id, projectId, uid, (Class<? extends StoreElement>) elementClass);
		_storeType = storeType;
		_uidType = uidType;
		_rootClass = rootClass;
		_gid = gid;
		_referrerInfos = new TreeSet<>();
		if (referrerInfos != null) {
			_referrerInfos.addAll(referrerInfos);
		}
	}

	@Override
	public Class<? extends StoreElement> getElementClass() {
		// Throws instead of returning null, so export and parse callers fail at the missing value
		// rather than writing "null".
		Class<? extends StoreElement> elementClass = super.getElementClass();
		if (elementClass == null) {
			throw new IllegalStateException("ElementClass is null");
		}
		return elementClass;
	}

	@Override
	public String getUid() {
		String uid = super.getUid();
		if (uid == null) {
			throw new IllegalStateException("Uid is null");
		}
		return uid;
	}

	public UUID getGid() {
		return _gid;
	}

	public IDProvider.UidType getUidType() {
		return _uidType;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	public Class<? extends StoreElement> getRootClass() {
		return _rootClass;
	}


	/**
	 * Always writes uid, gid and class lines. Uid type, store type, root and referrer infos are
	 * written only when present. Each line ends with '\n', which is why referrer infos must not
	 * contain line breaks.
	 */
	public void export(Appendable out)  throws IOException {
		out.append(UID_KEY).append(getUid()).append('\n');
		out.append(GID_KEY).append(getGid().toString()).append('\n');
		if (_uidType != null) {
			out.append(UID_TYPE_KEY).append(_uidType.name()).append('\n');
		}
		if (_storeType != null) {
			out.append(STORE_KEY).append(_storeType.name()).append('\n');
		}
		out.append(CLASS_KEY).append(getElementClass().getName()).append('\n');
		if (_rootClass != null) {
			out.append(ROOT_KEY).append(_rootClass.getName()).append('\n');
		}
		if (!_referrerInfos.isEmpty()) {
			// Entries are joined with ','. addReferrerInfo replaces commas inside entries, so
			// splitting on ',' in parse gives back the same entries.
			out.append(REFERRER_INFO_KEY).append(StringUtil.implode(_referrerInfos, ",")).append('\n');
		}
	}

	public void addReferrerInfo(String referrerInfo) {
		_referrerInfos.add(cleanReferrerInfo(referrerInfo));
	}

	public Set<String> getReferrerInfos() {
		return _referrerInfos;
	}

	@Override
	public int hashCode() {
		// Equality and hashing come from ElementReference, while compareTo orders by gid alone.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}


	@Override
	public int compareTo(IdProviderReference ref) {
		return _gid.compareTo(ref.getGid());
	}

	/**
	 * Lines without '=' are skipped and unknown keys are ignored, and a repeated key keeps its
	 * last value. The split is at the first '=': "uid=a=b" gives key "uid=" and value "a=b".
	 */
	public static IdProviderReference parse(BaseImportContext context, Collection<String> lines) {
		String uid = null;
		Class<? extends StoreElement> clazz = null;
		Store.Type storeType = null;
		IDProvider.UidType uidType = null;
		Class<? extends StoreElement> rootClass = null;
		List<String> referrerInfos = null;
		UUID gid = null;
		for (String line : lines) {
			int separatorIndex = line.indexOf('=');
			if (separatorIndex == -1) {
				continue;
			}
			String key = line.substring(0, separatorIndex + 1);
			String value = line.substring(separatorIndex + 1);
			if (key.equals(UID_KEY)) {
				uid = value;
			}
			else if (key.equals(GID_KEY)) {
				// UUID.fromString and the valueOf calls below throw IllegalArgumentException on
				// malformed values.
				gid = UUID.fromString(value);
			}
			else if (key.equals(UID_TYPE_KEY)) {
				uidType = IDProvider.UidType.valueOf(value);
			}
			else if (key.equals(CLASS_KEY)) {
				try {
					clazz = (Class<? extends StoreElement>) context.getMappedClass(value);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("ElementClass not found: " + value, e);
				}
			}
			else if (key.equals(STORE_KEY)) {
				storeType = Store.Type.valueOf(value);
			}
			else if (key.equals(REFERRER_INFO_KEY)) {
				referrerInfos = StringUtil.explode(value, ",");
			}
			else if (key.equals(ROOT_KEY)) {
				try {
					rootClass = (Class<? extends StoreElement>) context.getMappedClass(value);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("RootClass not found: " + value, e);
				}
			}
		}
		// Gid, class and uid are required, and at least one of store type or uid type must be
		// present, matching what the element-based constructor records.
		if (gid == null) {
			throw new IllegalStateException("Gid is null");
		}
		if (clazz == null) {
			throw new IllegalStateException("ElementClass is null");
		}
		if (uid == null) {
			throw new IllegalStateException("Uid is null");
		}
		if (storeType == null && uidType == null) {
			throw new IllegalStateException("StoreType and UidType null");
		}
		ElementGid elementGid = new ElementGid(gid);
		Long projectId = null;
		// A project id is taken from the gid only for ProjectIdProvider classes. For other classes
		// it stays null.
		if (ProjectIdProvider.class.isAssignableFrom(clazz)) {
			projectId = elementGid.getProjectId();
		}

		return new IdProviderReference(elementGid.getId(), projectId, uid, gid, clazz, storeType, uidType, rootClass, referrerInfos);
	}

	/**
	 * Line breaks become spaces so that an entry stays on one exported line. '=' and ',' become
	 * '_'; for example, "a,b=c" is stored as "a_b_c".
	 */
	private static String cleanReferrerInfo(String referrerInfo) {
		referrerInfo = referrerInfo.replace('\n', ' ');
		referrerInfo = referrerInfo.replace('\r', ' ');
		referrerInfo = referrerInfo.replace('=', '_');
		referrerInfo = referrerInfo.replace(',', '_');
		return referrerInfo;
	}

}
