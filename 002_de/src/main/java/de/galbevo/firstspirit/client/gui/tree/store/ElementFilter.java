/*
 * Filters element infos by revision and is serializable so it can be stored along with its holder.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.ElementInfo;

import java.io.Serializable;

/**
* Accepts elements whose revision id is at least the given minimum.
*/
class ElementFilter implements Filter<ElementInfo>, Serializable {
	private static final long serialVersionUID = -1L;

	private long _minRevision;

	public ElementFilter(final long minRevision) {
		_minRevision = minRevision;
	}

	@Override
	public boolean accept(final ElementInfo elementInfo) {
		// The bound is inclusive: with minimum 5, revision 5 passes and 4 does not.
		return elementInfo.getRevisionId() >= _minRevision;
	}

}
