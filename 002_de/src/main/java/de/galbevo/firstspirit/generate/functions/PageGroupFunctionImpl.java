/*
 * Renders page-group navigation (a directory of entries plus first, last, previous and next links)
 * for the page currently being generated. The function keeps template fragments set through its
 * setters and an optional cycle expression; getContextObject evaluates that expression and wraps
 * the GenerationContext in a PageGroupContext. The context lazily builds a list of
 * PageGroupElement entries, one per page of each visible group member or of the single node, and
 * exposes itself to templates under the variable "#nav". Each rendering method briefly points the
 * context's index and ref at a target element, pushes the context onto the evaluator, prints a
 * fragment into a StringWriter and then restores the previous state.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.Content2Params;
import de.galbevo.firstspirit.access.store.sitestore.ContentMultiPageParams;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.template.EvaluationException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.generate.GenerateUtil;
import de.galbevo.firstspirit.generate.Linkable;
import de.galbevo.firstspirit.parser.AbstractContext;
import de.galbevo.firstspirit.parser.impl.functions.GenericHeaderFunction;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.or.schema.Entity;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageGroupFunctionImpl extends GenericHeaderFunction {

	public PageGroupFunctionImpl() {
	}

	/**
	 * The name of the function.
	 */
	public static final String NAME = "PageGroup";

	/**
	 * Returns the name of this function.
	 *
	 * @return the name of this function
	 */
	public String getFunctionName() {
		return NAME;
	}

	/**
	 * Evaluated on each getContextObject call; only Boolean.TRUE or the string "1" turn on
	 * wrap-around for previous and next.
	 */
	private Expression _cycle;
	/**
	 * Each fragment may be null, in which case the private toString renders it as an empty string.
	 * The "Available" variants are printed when a target element exists, the "NotAvailable"
	 * variants when it does not.
	 */
	private TemplateElement _firstAvailable;
	private TemplateElement _firstNotAvailable;
	private TemplateElement _lastAvailable;
	private TemplateElement _lastNotAvailable;
	private TemplateElement _previousAvailable;
	private TemplateElement _previousNotAvailable;
	private TemplateElement _nextAvailable;
	private TemplateElement _nextNotAvailable;
	/**
	 * Used by getDirectory for every entry except the current one, which uses the selected
	 * variant.
	 */
	private TemplateElement _directoryRendering;
	private TemplateElement _directoryRenderingSelected;
	/**
	 * Rendered with index -1, so _ref stays unset while it prints, and any getIndex call inside it
	 * falls back to 0.
	 */
	private TemplateElement _delimiter;

	public Expression getCycle() {
		return _cycle;
	}

	public void setCycle(Expression value) {
		_cycle = value;
	}

	public TemplateElement getFirstAvailable() {
		return _firstAvailable;
	}

	public void setFirstAvailable(TemplateElement value) {
		_firstAvailable = value;
	}

	public TemplateElement getFirstNotAvailable() {
		return _firstNotAvailable;
	}

	public void setFirstNotAvailable(TemplateElement value) {
		_firstNotAvailable = value;
	}

	public TemplateElement getLastAvailable() {
		return _lastAvailable;
	}

	public void setLastAvailable(TemplateElement value) {
		_lastAvailable = value;
	}

	public TemplateElement getLastNotAvailable() {
		return _lastNotAvailable;
	}

	public void setLastNotAvailable(TemplateElement value) {
		_lastNotAvailable = value;
	}

	public TemplateElement getPreviousAvailable() {
		return _previousAvailable;
	}

	public void setPreviousAvailable(TemplateElement value) {
		_previousAvailable = value;
	}

	public TemplateElement getPreviousNotAvailable() {
		return _previousNotAvailable;
	}

	public void setPreviousNotAvailable(TemplateElement value) {
		_previousNotAvailable = value;
	}

	public TemplateElement getNextAvailable() {
		return _nextAvailable;
	}

	public void setNextAvailable(TemplateElement value) {
		_nextAvailable = value;
	}

	public TemplateElement getNextNotAvailable() {
		return _nextNotAvailable;
	}

	public void setNextNotAvailable(TemplateElement value) {
		_nextNotAvailable = value;
	}

	public TemplateElement getDirectoryRendering() {
		return _directoryRendering;
	}

	public void setDirectoryRendering(TemplateElement value) {
		_directoryRendering = value;
	}

	public TemplateElement getDirectoryRenderingSelected() {
		return _directoryRenderingSelected;
	}

	public void setDirectoryRenderingSelected(TemplateElement value) {
		_directoryRenderingSelected = value;
	}

	public TemplateElement getDelimiter() {
		return _delimiter;
	}

	public void setDelimiter(TemplateElement value) {
		_delimiter = value;
	}

	/**
	 * A null cycle expression means no cycling. Other values such as the string "true" or the
	 * integer 1 also leave cycling off, because only Boolean.TRUE and "1" are compared.
	 */
	public final Object getContextObject(Evaluator ec) throws Exception {
		Object cyc;
		boolean cycle;
		Expression cycle1 = _cycle;
		if (cycle1 == null) {
			cyc = null;
		} else {
			cyc = cycle1.eval(ec);
		}
		if (Boolean.TRUE.equals(cyc) || "1".equals(cyc)) {
			cycle = true;
		} else {
			cycle = false;
		}
		return getContextObject(ec, cycle);
	}

	PageGroupContext getContextObject(
			Evaluator ec, boolean cycle)
			throws Exception {
		// The evaluator must be a GenerationContext; any other evaluator fails on this cast.
		return new PageGroupContext((GenerationContext) ec, cycle);
	}

	public class PageGroupContext extends AbstractContext {

		/**
		 * Variable name templates use to reach this context; getName deliberately returns the
		 * outer function name instead.
		 */
		private static final String NAME = "#nav";

		final GenerationContext _gc;
		private final Evaluator _evaluator;
		private final ContentProducer _node;
		/**
		 * Null until getNodes first calls init; after that it is cached for the lifetime of the
		 * context.
		 */
		private List<PageGroupElement> _nodes;
		private final boolean _cycle;
		/**
		 * -1 means "not yet determined"; init may set the real position while building the node
		 * list, and toString temporarily overrides it.
		 */
		private int _index;
		/**
		 * Non-null only while toString is printing a fragment; otherwise getRef derives the
		 * element from the index.
		 */
		private PageGroupElement _ref;

		protected PageGroupContext(GenerationContext gc, boolean cycle) {
			_gc = gc;
			_node = _gc.getNode();
			_evaluator = _gc.getEvaluator();
			_cycle = cycle;
			_index = -1;
		}

		/**
		 * Builds the element list and, as a side effect, sets the current index. A null node
		 * yields an empty list. Members whose language spec hides them from the page group are
		 * skipped completely, so a hidden current page never sets the index.
		 */
		List<PageGroupElement> init(final ContentProducer node) {
			List<PageGroupElement> nodes;

			if (node == null) {
				nodes = Collections.emptyList();
			} else {
				PageGroup pageGroup;
				if (node instanceof PageRef) {
					pageGroup = ((PageRef) node).getPageGroup();
				} else {
					pageGroup = null;
				}
				if (pageGroup != null) {
					nodes = new ArrayList<PageGroupElement>();
					for (PageRef pageRef : pageGroup.getMembers()) {
						PageLangSpec spec = pageRef.getPageLangSpec(_gc
								.getLanguage());
						if (spec.getShowInPageGroup()) {
							if (pageRef == node) {
								// The position is the count of elements added so far plus the page
								// index within the current member. Example: member A has 2 pages,
								// the current member B has 3 pages, and the page index is 1, so
								// the index becomes 2 + 1 = 3.
								setIndex(nodes.size() + _gc.getPageIndex());
							}
							MultiPageParams multiPageParams = pageRef
									.getMultiPageParams(_gc.getLanguage(),
											_gc.getTemplateSet());
							// Every page of a multi-page member becomes its own element, so the
							// group size counts pages, not members.
							for (int i = 0; i < multiPageParams.getPageCount(); i++) {
								nodes.add(new PageGroupElement(pageRef,
										multiPageParams, i));
							}
						}
					}
				} else {
					MultiPageParams multiPageParams = node
							.getMultiPageParams(_gc.getLanguage(),
									_gc.getTemplateSet());
					// Without a page group, only a node with more than one page sets the index
					// from the page index.
					if (multiPageParams.getPageCount() > 1) {
						nodes = new ArrayList<PageGroupElement>();
						setIndex(_gc.getPageIndex());
						for (int i = 0; i < multiPageParams.getPageCount(); i++) {
							nodes.add(new PageGroupElement(node,
									multiPageParams, i));
						}
					} else {
						// A single-page node leaves the index untouched, so getIndex later falls
						// back to 0.
						nodes = Collections.singletonList(new PageGroupElement(
								node, multiPageParams, 0));
					}
				}
			}
			return nodes;
		}

		final void setIndex(int value) {
			_index = value;
		}

		/**
		 * 0 is stored before getNodes so that init can overwrite it through setIndex. Reversing
		 * the order would replace the index that init found with 0. If the current node is not
		 * found, 0 remains.
		 */
		int getIndex() {
			if (_index == -1) {
				_index = 0;
				// to initialize _nodes
				getNodes();
			}
			return _index;
		}

		public String getName() {
			return PageGroupFunctionImpl.NAME;
		}

		/**
		 * "#nav" cannot be assigned; every other name is passed on to the parent context.
		 */
		public void setVariableValue(String variableName, Object value) {
			if (NAME.equals(variableName)) {
				throw new EvaluationException("variable '" + NAME
						+ "' is read only");
			}
			getParentContext().setVariableValue(variableName, value);
		}

		public Set<String> getVariableNames() {
			return Collections.singleton(NAME);
		}

		/**
		 * Returning the context itself lets templates call its getters through "#nav". Other names
		 * resolve to null here.
		 */
		protected Object _getValue(String variableName) {
			if (NAME.equals(variableName)) {
				return this;
			}
			return null;
		}

		/** The number of elements of the page group. */
		@Deprecated
		@ApiDoc(comment = "The number of elements of the page group", since = "3.0.0")
		public int getPageGroupSize() {
			return getGroupSize();
		}

		/** The number of elements of the group. */
		@ApiDoc(comment = "The number of elements of the group", since = "4.0.0")
		public int getGroupSize() {
			return getNodes().size();
		}

		private List<PageGroupElement> getNodes() {
			if (_nodes == null) {
				_nodes = init(_node);
			}
			return _nodes;
		}

		/**
		 * The index of the current node in the page group (starting with 1).
		 */
		@Deprecated
		@ApiDoc(comment = "The index of the current node in the page group (starting with 1)", since = "3.0.0")
		public int getPagePosition() {
			return getIndex() + 1;
		}

		/** The index of the rendered node in the page group (starting with 1). */
		@ApiDoc(comment = "The index of the rendered node in the page group (starting with 1)", since = "3.0.0")
		public int getPos() {
			// One-based: an internal index of 0 is reported as 1.
			return getIndex() + 1;
		}

		/**
		 * The currently rendered element of the page group.
		 */
		public PageGroupElement getRef() {
			// While a fragment is printing, _ref holds the rendered element. Otherwise the element
			// at the current index is read from the list.
			if (_ref == null) {
				return getNodes().get(getIndex());
			}
			return _ref;
		}

		/**
		 * Returns the label of the currently rendered element.
		 *
		 * @return The label of the current rendered element.
		 * @throws IOException
		 */
		public String getLabel() throws IOException {
			return getRef().getLabel(_gc.getLanguage());
		}

		/** The site map picture of the rendered element. */
		public StoreElement getMedia() throws IOException {
			// Only page references have a site map picture, and the parent of that picture is
			// returned; other producers give null.
			ContentProducer node = getRef().getNode();
			if (node instanceof PageRef) {
				PageRef pageRef = (PageRef) node;
				return pageRef.getPageLangSpec(_gc.getLanguage())
						.getSiteMapPicture().getParent();
			} else {
				return null;
			}
		}

		/** All elements of the page group. */
		@ApiDoc(comment = "All elements of the page group", since = "4.0.0")
		public List<PageGroupElement> getElements() {
			// A read-only view, so templates cannot change the cached list.
			return Collections.unmodifiableList(getNodes());
		}

		/** The generated navigation directory. */
		public String getDirectory() throws IOException {
			// An empty group renders nothing, and a single element renders only the selected
			// fragment with no delimiters.
			if (getNodes().size() == 0) {
				return "";
			}
			if (getNodes().size() == 1) {
				return toString(0, _directoryRenderingSelected);
			}

			// The capacity is an estimate of 256 characters per element.
			StringBuffer buffer = new StringBuffer(getNodes().size() * 256);
			int index = getIndex();
			// Entries before the current one are each followed by a delimiter, and entries after
			// it are each preceded by one. Example: 3 elements with index 1 give R0 D S1 D R2.
			for (int i = 0; i < index; i++) {
				buffer.append(toString(i, _directoryRendering));
				buffer.append(toString(-1, _delimiter));
			}
			buffer.append(toString(index, _directoryRenderingSelected));
			for (int i = index + 1; i < getNodes().size(); i++) {
				buffer.append(toString(-1, _delimiter));
				buffer.append(toString(i, _directoryRendering));
			}
			return buffer.toString();
		}

		/** The generated link to the first page of the page group. */
		public String getFirst() throws IOException {
			// The target is always element 0; it is marked not available when it is already the
			// current element.
			if (getIndex() == 0) {
				return toString(0, _firstNotAvailable);
			} else {
				return toString(0, _firstAvailable);
			}
		}

		/** The generated link to the last page of the page group. */
		public String getLast() throws IOException {
			// Math.max keeps lastIndex at 0 for an empty group instead of -1.
			int lastIndex = Math.max(0, getNodes().size() - 1);
			if (getIndex() == lastIndex) {
				return toString(lastIndex, _lastNotAvailable);
			} else {
				return toString(lastIndex, _lastAvailable);
			}
		}

		/** The generated link to the previous page of the page group. */
		public String getPrevious() throws IOException {
			// An empty group has no target, so the not-available fragment is printed against index
			// 0.
			if (getNodes().size() == 0) {
				return toString(0, _previousNotAvailable);
			}

			if (getIndex() > 0) {
				return toString(getIndex() - 1, _previousAvailable);
			}
			// With cycling on, the first element links back to the last. Example: 4 elements at
			// index 0 render element 3 with the available fragment.
			if (_cycle) {
				return toString(getNodes().size() - 1, _previousAvailable);
			}
			return toString(0, _previousNotAvailable);
		}

		/** The generated link to the next page of the page group. */
		public String getNext() throws IOException {
			if (getNodes().size() == 0) {
				return toString(0, _nextNotAvailable);
			}

			if (getIndex() < getNodes().size() - 1) {
				return toString(getIndex() + 1, _nextAvailable);
			}
			if (_cycle) {
				// With cycling on, the last element links forward to element 0.
				return toString(0, _nextAvailable);
			}
			return toString(getIndex(), _nextNotAvailable);
		}

		/**
		 * Prints a fragment with this context temporarily positioned at element i. A null fragment
		 * returns "" without touching any state.
		 */
		private String toString(int i, TemplateElement tE) throws IOException {
			if (tE == null) {
				return "";
			}

			int oldIndex = _index;
			_index = i;
			// A negative or out-of-range i leaves _ref null, so getRef falls back to the index
			// inside the fragment.
			if (_index >= 0 && _index < getNodes().size()) {
				_ref = getNodes().get(_index);
			}
			Writer oldOut = _evaluator.getOut();
			// Pushing the context makes "#nav" resolve to this context while the fragment prints;
			// the output goes only to the local StringWriter.
			_evaluator.pushContext(this);
			try {
				StringWriter out = new StringWriter();
				_evaluator.setOut(out);
				_evaluator.print(tE);
				return out.toString();
			} finally {
				// The finally block restores the writer, the context stack, _ref and the index, so
				// a failed print does not leave the evaluator redirected. Later calls also still
				// see the original position.
				_evaluator.setOut(oldOut);
				_evaluator.popContext();
				_ref = null;
				_index = oldIndex;
			}
		}

	}

	/**
	 * A single element of the page group.
	 */
	public static class PageGroupElement implements Linkable {

		private final ContentProducer _ref;
		private final MultiPageParams _multiPageParams;
		/**
		 * The page number within _multiPageParams, not the element's position in the group list.
		 */
		private final int _index;

		PageGroupElement(
				ContentProducer ref, MultiPageParams multiPageParams, int index) {
			_ref = ref;
			_multiPageParams = multiPageParams;
			_index = index;
		}

		/**
		 * The language and the absolute/relative mode come from the link params, falling back to
		 * the generation context and the project setting. The URL targets this element's specific
		 * page.
		 */
		public String getLink(GenerationContext gc, Map<String, Object> params) {
			Language language = GenerateUtil.getLanguage(gc ,_ref.getProject(), params);
			int mode = GenerateUtil.getAbs(params, gc.getProject().generateAbsoluteLinks());
			return _ref.getUrl(gc.getUrlCreatorProvider(), language, gc.getTemplateSet(), _multiPageParams.getPageParams(_index), mode);
		}

		/**
		 * Returns the content node of the page group element.
		 *
		 * @return the content node
		 */
		public ContentProducer getNode() {
			return _ref;
		}

		/**
		 * Returns the page of the page group element. If the element is no page reference, <code>null</code> is returned.
		 *
		 * @return the page
		 */
		public Page getPage() {
			if (_ref instanceof PageRef) {
				return ((PageRef) _ref).getPage();
			}
			return null;
		}

		/**
		 * Returns the reference name of the page group element
		 *
		 * @return the reference name
		 */
		public String getReferenceName() {
			return _ref.getReferenceName();
		}

		/**
		 * Returns the index of the page group element
		 *
		 * @return the index
		 */
		public int getIndex() {
			return _index;
		}

		/**
		 * Returns the string representation of the page group element
		 */
		public String toString() {
			return super.toString() + "{pageref:\""
					+ _ref.getUid() + "\",index:" + _index + "}";
		}

		/**
		 * Returns the page params of this page group element.
		 *
		 * @return The page params.
		 */
		public PageParams getPageParams() {
			return _multiPageParams.getPageParams(_index);
		}

		/**
		 * Returns the label for this element. For page references it is resolved from the
		 * sitemap variable of the content data if present, otherwise the site map label
		 * or, if that is empty, the page uid is used.
		 *
		 * @param language the language to use for the string representation
		 * @return The label of this element.
		 */
		public String getLabel(Language language) {
			// For a page reference with a sitemap variable, a trailing "*" is removed from the
			// variable name and the variable is resolved on the page's entities. Example: "title*"
			// becomes "title", and 3 entities give "first - last". One entity gives just its
			// value, and no entities give the default label. Other producers use their language
			// name.
			if (_ref instanceof PageRef) {
				PageRef pageRef = (PageRef) _ref;
				String defaultLabel = getDefaultLabel(pageRef, language);

				Content2Params content2Params = pageRef.getContent2Params();
				if (content2Params != null) {
					String varName = content2Params.getSitemapVariableName();
					if (varName != null) {
						if (varName.endsWith("*")) {
							varName = varName.substring(0, varName.length() - 1);
						}

						// This cast assumes that a page reference with Content2Params always
						// carries content page params.
						final ContentMultiPageParams.ContentPageParams pageParams = (ContentMultiPageParams.ContentPageParams) getPageParams();
						final List<Entity> data = pageParams.getData();
						if (data.size() > 0) {
							String first = ContentUtil.resolve(data.get(0), varName, language, defaultLabel);
							if (data.size() == 1) {
								return first;
							} else {
								return first + " - " + ContentUtil.resolve(data.get(data.size() - 1), varName, language, defaultLabel);
							}
						}
					}
				}
				return defaultLabel;
			}
			return _ref.getLanguageInfo(language).getName();
		}

		private String getDefaultLabel(PageRef pageRef, Language language) {
			// An empty or null site map label is replaced by the page's uid.
			String label = pageRef.getPageLangSpec(language).getSiteMapLabel();
			if (label == null || label.length() <= 0) {
				label = pageRef.getPage().getUid();
			}
			return label;
		}

	}

}
