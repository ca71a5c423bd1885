/*
 * Revision wrapper for a dataset, built from the dataset's current revision and returning its
 * element typed as Dataset.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRevisionWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.RevisionWrapper;

public class DatasetRevisionWrapper extends AbstractRevisionWrapper {

	public DatasetRevisionWrapper(final Dataset dataset) {
		super(dataset, dataset.getRevision());
	}

	@Override
	public Dataset getElement() {
		return (Dataset) super.getElement();
	}

	/**
	 * Orders wrappers by revision alone, ignoring the wrapped element.
	 */
	@Override
	public int compareTo(RevisionWrapper o) {
		return getRevision().compareTo(o.getRevision());
	}

}
