/*
 * Contract for choosing an existing element and naming a new one. Callers add candidate elements,
 * optionally each with its own filter or a shared selection filter; perform, given a title,
 * returns a Selection holding the element, per-language display names and UID.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.OperationType;

import java.util.Map;

public interface CreateStoreElementOperation {

	public static final OperationType<CreateStoreElementOperation> TYPE = new OperationType<CreateStoreElementOperation>() {
	};


	void add(IDProvider element);

	void add(IDProvider element, Filter<StoreElement> filter);


	void setSelectionFilter(Filter<StoreElement> filter);


	Selection perform(String title);


	public interface Selection {

		IDProvider getElement();

		Map<Language, String> getDisplayNames();

		String getUid();

	}

}
