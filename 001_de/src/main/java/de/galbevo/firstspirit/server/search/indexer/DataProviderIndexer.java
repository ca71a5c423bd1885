/*
 * Indexes a data provider's form data in every project language, prefixing each field with data_
 * and passing the provider itself as the element. The old document is not used.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.store.pagestore.DataProvider;

import org.apache.lucene.document.Document;

public class DataProviderIndexer extends DataIndexer<DataProvider> {

	/**
	 * prefix of the data fields of data providers
	 */
	public static final String DATA_PREFIX = "data_";

	@Override
	public void index(final DataProvider element, final Document oldDoc, final Document newDoc) {
		index(element.getProject().getLanguages(), DATA_PREFIX, element.getData(), newDoc, element);
	}

}
