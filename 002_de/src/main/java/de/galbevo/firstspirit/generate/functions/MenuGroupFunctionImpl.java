package de.galbevo.firstspirit.generate.functions;

import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.template.Evaluator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Like <code>PageGroup</code>, but the group is made of the pages of the current page's menu level:
 * the page references in its folder (those shown in the page group), in the folder's order.
 */
public class MenuGroupFunctionImpl extends PageGroupFunctionImpl {

	/**
	 * The name of the function.
	 */
	public static final String NAME = "MenuGroup";

	public MenuGroupFunctionImpl() {
	}

	@Override
	public String getFunctionName() {
		return NAME;
	}

	@Override
	PageGroupContext getContextObject(final Evaluator ec, final boolean cycle) throws Exception {
		return new MenuGroupContext((GenerationContext) ec, cycle);
	}

	public class MenuGroupContext extends PageGroupContext {

		protected MenuGroupContext(final GenerationContext gc, final boolean cycle) {
			super(gc, cycle);
		}

		@Override
		List<PageGroupElement> init(final ContentProducer node) {
			final StoreElement folder = node != null ? node.getParent() : null;
			// A node that is not a page reference, or has no parent folder, gets the ordinary page
			// group.
			if (!(node instanceof PageRef) || folder == null) {
				return super.init(node);
			}
			final List<PageGroupElement> nodes = new ArrayList<PageGroupElement>();
			for (final PageRef pageRef : folder.getChildren(PageRef.class)) {
				// Only references shown in the page group are counted, so the index is the node's
				// position among those.
				if (pageRef.getPageLangSpec(_gc.getLanguage()).getShowInPageGroup()) {
					if (pageRef.equals(node)) {
						// Set before the add, so nodes.size() is the node's own position.
						setIndex(nodes.size());
					}
					final MultiPageParams multiPageParams = pageRef.getMultiPageParams(_gc.getLanguage(), _gc.getTemplateSet());
					nodes.add(new PageGroupElement(pageRef, multiPageParams, 0));
				}
			}
			// When the current page is not shown in the page group, setIndex is never called from
			// this loop.
			return nodes.isEmpty() ? Collections.<PageGroupElement>emptyList() : nodes;
		}
	}
}
