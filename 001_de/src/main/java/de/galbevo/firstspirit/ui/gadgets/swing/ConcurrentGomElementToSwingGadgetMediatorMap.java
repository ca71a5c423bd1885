/*
 * Maps GOM elements to Swing gadget mediators in a ConcurrentHashMap, so threads may read and
 * write it at once. The generic put methods tie each mediator's type parameter to its key's type,
 * and get relies on that when it casts the stored value back.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConcurrentGomElementToSwingGadgetMediatorMap {
	private final ConcurrentMap<GomElement, SwingGadgetMediator<? extends GomElement>> _map = new ConcurrentHashMap<GomElement, SwingGadgetMediator<? extends GomElement>>();

	public <G extends GomElement> void put(final G gom, final SwingGadgetMediator<G> mediator) {
		_map.put(gom, mediator);
	}

	/**
	 * Keeps an existing mediator for the element instead of replacing it.
	 */
	public <G extends GomElement> void putIfAbsent(final G gom, final SwingGadgetMediator<G> mediator) {
		_map.putIfAbsent(gom, mediator);
	}

	@SuppressWarnings("unchecked")
	public <G extends GomElement> SwingGadgetMediator<G> get(final G gom) {
		// Returns null when the element has no entry.
		return (SwingGadgetMediator<G>) _map.get(gom);
	}

	public boolean contains(final GomElement gom) {
		return _map.containsKey(gom);
	}

	public Collection<SwingGadgetMediator<? extends GomElement>> values() {
		return _map.values();
	}

	public void forEach(final Block block) {
		// The key set of a concurrent map is weakly consistent, so entries may be
		// removed from the map while iterating over it.
		for (GomElement gom : _map.keySet()) {
			// The block returns false to stop early. If an entry is removed after its key is read,
			// get yields null and the block receives a null mediator.
			if (!block.invoke(gom, get(gom))) {
				break;
			}
		}
	}

	/**
	 * Generic per call, so forEach can pass each element together with a mediator of the matching
	 * type.
	 */
	public static interface Block {
		<G extends GomElement> boolean invoke(G gom, SwingGadgetMediator<G> mediator);
	}
}
