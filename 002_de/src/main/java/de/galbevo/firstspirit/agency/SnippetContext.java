package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Objects;

/**
 * Provides additional data for a new SnippetProvider execution
 */
public class SnippetContext {
	/**
	 * Defaults to the page store until setStoreType is called.
	 */
	private Store.Type _type = Store.Type.PAGESTORE;
	private boolean _release = false;
	/**
	 * May stay null; nothing in this class requires metadata to be set.
	 */
	private FormData _metadata;
	private IDProvider _element;

	/**
	 * @return current desired store-type
	 */
	public Store.Type getStoreType() {
		return _type;
	}

	/**
	 * Sets the store type to search snippets in.
	 *
	 * @param type artifact's store-type
	 * @throws NullPointerException if type is <tt>null</tt>
	 */
	public void setStoreType(final Store.Type type) {
		// Null is rejected here so getStoreType never returns null.
		_type = Objects.requireNonNull(type, "Must provide a not null store type.");
	}

	/**
	 * @return <tt>true</tt> if only elements from a release should be used.
	 */
	public boolean isRelease() {
		return _release;
	}

	/**
	 * @param release determines, if only elements from projectreleases are taken into account, or
	 *                from the whole store
	 */
	public void setRelease(final boolean release) {
		_release = release;
	}

	/**
	 * Returns the form data used to store additional meta-data like filters and choosen releases.
	 */
	public FormData getMetaData() {
		return _metadata;
	}

	/**
	 * Sets additional snippet selection meta-data like filters and choosen releases.
	 */
	public void setMetadata(final FormData metadata) {
		_metadata = metadata;
	}

	public IDProvider getContextualElement() {
		return _element;
	}

	public void setElement(final IDProvider element) {
		_element = element;
	}
}
