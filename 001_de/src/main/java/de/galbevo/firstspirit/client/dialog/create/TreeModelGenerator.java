/*
 * Builds the tree model for the dialog. Each listed element gets its own filtered model, and these
 * models are joined under shared ancestor models up to the root, so only branches leading to the
 * listed elements appear. Every per-element filter is registered with the PatternNotifier, so a
 * new search pattern refilters every branch.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.store.gui.MultiTreeModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Generates the filtered tree model for the given elements.
 *
 */
class TreeModelGenerator implements Generator<ChildTreeModel> {
	private final SpecialistsBroker _broker;
	private final GuiHost _host;
	private final Store _store;
	private final List<IDProvider> _elements;
	private final Map<IDProvider, Filter<StoreElement>> _element2DisplayFilter;
	private final Filter<StoreElement> _selectionFilter;
	private final PatternNotifier _patternNotifier;

	public TreeModelGenerator(SpecialistsBroker broker, GuiHost host, Store store, List<IDProvider> elements, Map<IDProvider, Filter<StoreElement>> element2DisplayFilter, Filter<StoreElement> selectionFilter, PatternNotifier patternNotifier) {
		_broker = broker;
		_host = host;
		_store = store;
		_elements = elements;
		_element2DisplayFilter = element2DisplayFilter;
		_selectionFilter = selectionFilter;
		_patternNotifier = patternNotifier;
	}

	@Override
	public ChildTreeModel invoke() {
		Map<IDProvider, MultiTreeModel> element2Model = new HashMap<IDProvider,MultiTreeModel>();
		ChildTreeModel model = null;
		for (IDProvider element : _elements) {
			//attach display filter here
			AccessChildTreeModel treeModel = new AccessChildTreeModel(_host, element);
			// The display filter is looked up per element and may be null, which PatternFilter
			// treats as having no display filter.
			final PatternFilter filter = new PatternFilter(_broker, treeModel, _element2DisplayFilter.get(element), _selectionFilter);
			_patternNotifier.addPatternListener(new PatternNotifier.Listener() {
				@Override
				public void onPatternChanged(Pattern pattern) {
					filter.setPattern(pattern);
				}
			});
			treeModel.setFilter(filter);
			model = treeModel;

			// A Store element ends the loop and its own filtered model becomes the result; later
			// elements are not processed.
			if (element instanceof Store) {
				break;
			}

			// Example: elements A and B share folder F under root R. For A, neither F nor R has a
			// model yet, so MultiTreeModel(F,[A]) and MultiTreeModel(R,[F]) are created. For B, F
			// exists, so B is added there and attached becomes true; R exists as well but is
			// skipped. The result is R holding F, which holds A and B.
			boolean attached = false;
			for (IDProvider parent = element.getParent(); parent != null; parent = parent.getParent()) {
				MultiTreeModel parentTreeModel = element2Model.get(parent);
				if (parentTreeModel == null) {
					final GuiStoreElement guiElement = _host.getGuiStoreElement(parent);
					parentTreeModel = new MultiTreeModel(guiElement, Collections.singletonList(model));
					element2Model.put(parent, parentTreeModel);
				}
				else if (!attached) {
					parentTreeModel.addModel(model);
					attached = true;
				}
				model = parentTreeModel;
			}
		}
		// With an empty element list, the whole store is shown through an unfiltered model.
		if (model == null) {
			model = new AccessChildTreeModel(_host, _store);
		}
		return model;
	}
}
