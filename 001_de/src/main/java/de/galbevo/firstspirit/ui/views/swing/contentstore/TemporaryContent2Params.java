/*
 * Content2Params variant that holds its own table template and an optional query, passes an empty
 * parameter map and the store for both store arguments to the superclass, and skips the access
 * check.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.Query;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.store.access.sitestore.Content2ParamsImpl;
import de.galbevo.or.schema.KeyValue;

import java.util.Collections;
import java.util.Set;

class TemporaryContent2Params extends Content2ParamsImpl {
	private final TableTemplate _template;
	private Query _query;

	TemporaryContent2Params(Store store, TableTemplate template) {
		super(store, store, Collections.emptyMap());
		_template = template;
	}

	public TableTemplate getTableTemplate() {
		return _template;
	}

	public Query getQuery() {
		return _query;
	}

	public boolean hasQuery() {
		return _query != null;
	}

	public void setQuery(Query query) {
		_query = query;
	}

	/**
	 * A VirtualQuery supplies its key values as the universe; any other query, or none, gives
	 * null.
	 */
	Set<KeyValue> getKeyUniverse() {
		if (_query instanceof VirtualQuery) {
			return ((VirtualQuery) _query).getKeyValues();
		}
		return null;
	}

	public void checkAccess(int mode) throws SecurityException {
		// no access check for temporary params
	}
}
