package de.galbevo.firstspirit.store.access.feature;

import de.galbevo.firstspirit.access.store.BasicElementInfo;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.ProjectIdProvider;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.firstspirit.store.access.StoreElements;
import de.galbevo.firstspirit.store.access.nexport.sync.ElementGid;

import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * Class defining a reference to a StoreElement.
 *
 */
public class ElementReference implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * ID of the referenced ElementReference
	 */
	private final long _id;

	/**
	 * Project ID of the referenced ElementReference. May be {@code null} for non project specific elements.
	 */
	private final Long _projectId;

	/**
	 * Unique ID (or node identifier) of the referenced element
	 */
	private final String _uid;

	/**
	 * StoreElement class
	 */
	private final Class<?> _class;

	/**
	 * Creates a new instance.
	 *
	 * @param id the FS system ID of the ElementReference
	 * @param projectId the FS project ID for project specific elements
	 * @param uid the unique ID of the ElementReference used for export
	 * @param elementClass the StoreElement class
	 */
	protected ElementReference(final long id, final Long projectId, final String uid, final Class<?> elementClass) {
		// The uid index -1 means the uid is stored as given and no node identifier is derived.
		this(id, projectId, uid, elementClass, null, -1);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param id the FS system ID of the ElementReference
	 * @param projectId the FS project ID for project specific elements
	 * @param uid the unique ID of the ElementReference (Last part of export UID path)
	 * @param elementClass the StoreElement class
	 * @param uidPath the export UID path
	 * @param uidIndex the index into the uid path
	 */
	protected ElementReference(final long id, final Long projectId, final String uid, final Class<?> elementClass, final String[] uidPath, final int uidIndex) {
		_id = id;
		// The uid is rebuilt as a node identifier only when a class and a path are given and the
		// index is above zero. Index 0 or -1 keeps the uid unchanged.
		if (elementClass != null && uidPath != null && uidIndex > 0) {
			_uid = FeatureUtil.getNodeIdentifier(elementClass, uidPath, uidIndex, uid);
		} else {
			_uid = uid;
		}
		_class = elementClass;
		_projectId = projectId;
	}

	/**
	 * Creates a new instance.
	 */
	protected ElementReference(final IDProvider element, final ElementGid gid) {
		_id = gid.getId();
		// Only project-specific elements keep the project ID. For all others it is null, whatever
		// the gid carries.
		if (element instanceof ProjectIdProvider) {
			_projectId = gid.getProjectId();
		} else {
			_projectId = null;
		}
		// Elements without a UID fall back to a derived node identifier.
		if (element.hasUid()) {
			_uid = element.getUid();
		} else {
			_uid = FeatureUtil.getNodeIdentifier(element);
		}
		_class = element.getClass();
	}


	/**
	 * Returns the ID (as defined by {@link de.galbevo.firstspirit.access.store.IDProvider#getId()}
	 * of the referenced ElementReference.
	 * @return the ID of the referenced ElementReference
	 */
	public long getId() {
		return _id;
	}


	/**
	 * Returns the unique ID (as defined by {@link de.galbevo.firstspirit.access.store.IDProvider#getUid()}
	 * of the referenced ElementReference.
	 * @return the Unique ID of the referenced ElementReference
	 */
	public String getUid() {
		return _uid;
	}

	/**
	 * Returns the class (type) of the referenced ElementReference.
	 * @return the class of the referenced ElementReference
	 */
	public Class<? extends StoreElement> getElementClass() {
		// Unchecked cast: _class is not guaranteed to be a StoreElement subtype, which
		// toBasicElementInfo tests explicitly.
		return (Class<? extends StoreElement>) this._class;
	}

	/**
	 * Returns the id of the project for which the element is defined or {@code null} for non project specific elements.
	 *
	 * @return the ID of the project for which the element is defined or {@code null} for non project specific elements
	 */
	public Long getProjectId() {
		return _projectId;
	}

	BasicElementInfo toBasicElementInfo() throws NoSuchElementException {
		// Throws NoSuchElementException unless the class is a StoreElement type with a known UID
		// type.
		if (StoreElement.class.isAssignableFrom(_class)) {
			final StoreElements.Features features = StoreElements.getFeatures((Class) _class);
			final IDProvider.UidType uidType = features.uidType();
			if (uidType == null) {
				throw new NoSuchElementException("Unknown UID type for '" + _class + "'!");
			}
			return new BasicElementInfoImpl(uidType.getStoreType(), features.tag(), _id, _uid, -1);
		}
		throw new NoSuchElementException("Not a StoreElement '" + _class + "'!");
	}

	/**
	 * Hash and equality use only the ID. References with the same ID are equal even if their
	 * project, UID or class differ.
	 */
	@Override
	public int hashCode() {
		// Folds the high and low 32 bits of the long ID into one int.
		return (int) (_id ^ (_id >>> 32));
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof ElementReference && ((ElementReference) obj).getId() == _id;
	}

	/**
	 * Layout is id, project ID, uid, class simple name, then the extra values; null fields become
	 * "". For example, id 5, no project and values ("x") give ["5", "", uid, name, "x"].
	 */
	String[] toStringArray(final String... values) {
		final String[] result;
		if (values != null) {
			result = new String[4 + values.length];
		} else {
			result = new String[4];
		}
		result[0] = String.valueOf(_id);
		if (_projectId != null) {
			result[1] = _projectId.toString();
		} else {
			result[1] = "";
		}
		if (_uid != null) {
			result[2] = _uid;
		} else {
			result[2] = "";
		}
		if (_class != null) {
			result[3] = _class.getSimpleName();
		} else {
			result[3] = "";
		}
		if (values != null) {
			System.arraycopy(values, 0, result, 4, values.length);
		}
		return result;
	}
}
