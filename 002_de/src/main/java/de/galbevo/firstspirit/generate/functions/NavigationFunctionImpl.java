/*
 * Implements the template function "Navigation", which renders a menu or site map from the site
 * store's folder tree using per-level lists of template blocks. getContextObject evaluates the
 * parameter expressions at generation time. It resolves the root and the selected node, maps the
 * expansionVisibility string to a mode, and returns one of four NodeContext subclasses. That
 * object's print method walks the tree and, for each node and level, calls render, which fills the
 * shared current-node fields and prints the block stored at that level's index. Templates read the
 * current node back through the "#nav" variable while the block prints, so those fields are only
 * meaningful during a render call.
 */
package de.galbevo.firstspirit.generate.functions;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.GenerationContext;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceFactory;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ContentProducer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.PageParams;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.Picture;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.access.template.Constant;
import de.galbevo.firstspirit.access.template.EvaluationException;
import de.galbevo.firstspirit.access.template.Evaluator;
import de.galbevo.firstspirit.access.template.Expression;
import de.galbevo.firstspirit.access.template.ParsingError;
import de.galbevo.firstspirit.access.template.TemplateElement;
import de.galbevo.firstspirit.generate.Linkable;
import de.galbevo.firstspirit.parser.AbstractContext;
import de.galbevo.firstspirit.parser.Printable;
import de.galbevo.firstspirit.parser.impl.functions.GenericHeaderFunction;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NavigationFunctionImpl extends GenericHeaderFunction implements Printable {

	public static final String NAME = "Navigation";
	/**
	 * Reference prefix for a page folder in the root and selectedNode parameters; the parallel
	 * "pageref:" prefix is written inline, and its length 8 is hard-coded in getNode.
	 */
	private static final String PAGEFOLDER_PREFIX = "pagefolder:";

	/**
	 * Mode codes returned by getExpansionVisibility and switched on in getContextObject; -1 is
	 * used there for an unknown name.
	 */
	private static final int EXPANSION_VISIBILITY_STANDARD 	= 0;
	private static final int EXPANSION_VISIBILITY_ALL 		= 1;
	private static final int EXPANSION_VISIBILITY_PATHONLY 	= 2;
	private static final int EXPANSION_VISIBILITY_PUREPATH 	= 3;
	private static final int EXPANSION_VISIBILITY_SUBTREE 	= 4;
	private static final int EXPANSION_VISIBILITY_PARENTPATH = 5;

	private static final PageGroupFunctionImpl.PageGroupElement[] EMPTY_PAGE_GROUP_ELEMENT_ARRAY = new PageGroupFunctionImpl.PageGroupElement[0];
	private static final PageRefFolder[] EMPTY_PAGEREFFOLDER_ARRAY = new PageRefFolder[0];

    private static final String PARAM_ROOT = "root";
    private static final String PARAM_SELECTED_NODE = "selectedNode";

    // Parameter
	private Expression 	_expansionVisibility;
	private Expression 	_wholePathSelected;
	private Expression	_selectedNode;
	private Expression 	_root;
	private Expression 	_siteMap;
	private Expression 	_menuFirst;
	private Expression 	_multiPages;
	private Expression 	_suppressEmptyFolders;

	// TextBlöcke
	private List<Printable>	_unselectedHTML			= Collections.emptyList();
	private List<Printable>	_selectedHTML			= Collections.emptyList();
	private List<Printable>	_beginHTML				= Collections.emptyList();
	private List<Printable>	_innerBeginHTML			= Collections.emptyList();
	private List<Printable>	_innerEndHTML			= Collections.emptyList();
	private List<Printable>	_endHTML				= Collections.emptyList();
	private List<Printable>	_delimiter				= Collections.emptyList();
	/**
	 * Null means "not set"; getSelectedDelimiter then falls back to _delimiter.
	 */
	private List<Printable>	_selectedDelimiter		= null;
	private List<Printable>	_pageRefRendering		= Collections.emptyList();

	NavigationFunctionImpl() {
	}

	/**
	 * Adds dependency entries for a constant "pageref:" or "pagefolder:" root, typed by the
	 * prefix. When neither release-only mode nor createOnlyForGivenReleaseFlag is set, a second
	 * entry for the release state is added. Any other root value, or a null root, adds nothing
	 * beyond the superclass references.
	 */
	@Override
	public Set<ReferenceEntry> getReferences(UserService userService, boolean release, boolean createOnlyForGivenReleaseFlag) {
		Set<ReferenceEntry> result = super.getReferences(userService, release, createOnlyForGivenReleaseFlag);
		if (_root != null) {
			String name = _root.toString();
			if (name.startsWith("pageref:")) {
                result.add(ReferenceFactory.createReferenceEntry(userService, PageRef.UID_TYPE, name, null, release));
                if (!createOnlyForGivenReleaseFlag && !release) {
                    result.add(ReferenceFactory.createReferenceEntry(userService, PageRef.UID_TYPE, name, null, true));
                }
            } else if (name.startsWith(PAGEFOLDER_PREFIX)) {
                result.add(ReferenceFactory.createReferenceEntry(userService, PageRefFolder.UID_TYPE, name, null, release));
                if (!createOnlyForGivenReleaseFlag && !release) {
                    result.add(ReferenceFactory.createReferenceEntry(userService, PageRefFolder.UID_TYPE, name, null, true));
                }
            }
		}
		return result;
	}

	/**
	 * Builds the navigation object for one evaluation. A sitestore node in the generation context
	 * is required. The selected node is resolved before the root, and the mode string must
	 * evaluate to a String naming a known mode. The chosen NodeContext is returned, and the
	 * evaluator later prints it.
	 */
	@Override
	protected Object getContextObject(Evaluator evaluator) throws Exception {
		final GenerationContext gc = (GenerationContext) evaluator.getVariableValue("#global");
		if (gc.getNode() == null) {
			throw new RuntimeException("Navigation: no sitestore context");
		}

		final IDProvider startNode;
		if (_selectedNode == null) {
			startNode = getDefaultSelectedNode(gc);
		} else {
			startNode = getNode(_selectedNode, evaluator, gc, PARAM_SELECTED_NODE);
		}

		Object value = _expansionVisibility.eval(evaluator);
		if (value == null) {
			throw new Exception("invalid value for parameter 'expansionVisibility', '" + _expansionVisibility + "' delivers 'null'");
		} else if (!(value instanceof String)) {
			throw new Exception("invalid value for parameter 'expansionVisibility', '" + _expansionVisibility + "' delivers '" + value + "' (" + value.getClass() + ")");
		}
		final int expansionVisibility = getExpansionVisibility((String) value);
		if (expansionVisibility == -1) {
			throw new Exception("invalid value for 'expansionVisibility': '" + value + "'");
		}
		final boolean wholePathSelected = evalToBoolean("wholePathSelected", _wholePathSelected, evaluator, false);
		final boolean siteMap = evalToBoolean("siteMap", _siteMap, evaluator, false);
		// menuFirst only matters for site maps; without siteMap it is forced to true and its
		// expression is not evaluated.
		final boolean menuFirst = !siteMap || evalToBoolean("menuFirst", _menuFirst, evaluator, true);
		final boolean multiPages 			= evalToBoolean("multiPages", _multiPages, evaluator, false);
		final boolean suppressEmptyFolders 	= evalToBoolean("suppressEmptyFolders", _suppressEmptyFolders, evaluator, false);

		final SiteStoreFolder root;
		if (_root == null) {
			root = getDefaultRootNode(gc);
		} else {
			root = toFolder(getNode(_root, evaluator, gc, PARAM_ROOT));
		}

		final NodeContext navigation;
		switch (expansionVisibility) {
		case EXPANSION_VISIBILITY_STANDARD:
			navigation = new StandardNavigation(gc, root, startNode, wholePathSelected, siteMap, menuFirst, suppressEmptyFolders, false);
			break;
		case EXPANSION_VISIBILITY_ALL:
			navigation = new StandardNavigation(gc, root, startNode, wholePathSelected, siteMap, menuFirst, suppressEmptyFolders, true);
			break;
		case EXPANSION_VISIBILITY_PATHONLY:
			navigation = new PathOnlyNavigation(gc, root, startNode, wholePathSelected, siteMap, menuFirst, suppressEmptyFolders);
			break;
		case EXPANSION_VISIBILITY_PUREPATH:
			navigation = new PurePathNavigation(gc, root, startNode, wholePathSelected);
			break;
		// Subtree mode shows everything below the selected node's folder: that folder becomes the
		// root, everything is expanded, and wholePathSelected is ignored.
		case EXPANSION_VISIBILITY_SUBTREE:
			navigation = new StandardNavigation(gc, toFolder(startNode), startNode, false, siteMap, menuFirst, suppressEmptyFolders, true);
			break;
		case EXPANSION_VISIBILITY_PARENTPATH:
			navigation = new ParentPathNavigation(gc, root, startNode, wholePathSelected);
			break;
		default:
			navigation = null;
			break;
		}

		if (navigation == null) {
			throw new Exception("invalid value for expansionVisibility '" + _expansionVisibility.eval(evaluator));
		}

		navigation.setRenderMultiPages(multiPages);
		return navigation;
	}

	/**
	 * The sitestore root for the context's release state, cast to a folder so it can serve as the
	 * top of the walk.
	 */
	private SiteStoreFolder getDefaultRootNode(GenerationContext gc) {
		return (SiteStoreFolder) gc.getUserService().getStore(Store.Type.SITESTORE, gc.isRelease());
	}

	/**
	 * Falls back to the store root when the context has no node; getContextObject rejects that
	 * case before calling this, but getNode also reaches it.
	 */
	private IDProvider getDefaultSelectedNode(GenerationContext gc) {
		if (gc.getNode() == null) {
			return getDefaultRootNode(gc);
		} else {
			return gc.getNode();
		}
	}

	/**
	 * Turns a parameter value into a node. A folder or content producer is returned as is. A null
	 * value logs a warning and falls back to the parameter's default. Any other value is turned
	 * into a string through its toString, then resolved as "this", "root", "pageref:<uid>" or
	 * "pagefolder:<uid>". Anything else throws.
	 */
	private IDProvider getNode(Expression param, Evaluator evaluator, GenerationContext gc, String paramName) throws Exception {
		Object value = param.eval(evaluator);

		if (value == null) {
			evaluator.logWarning("invalid value for parameter '" + paramName + "', '" + param + "' delivers 'null'");
			if (PARAM_ROOT.equals(paramName)) {
				return getDefaultRootNode(gc);
			} else if (PARAM_SELECTED_NODE.equals(paramName)) {
				return getDefaultSelectedNode(gc);
			} else {
				return null;
			}
		} else if (value instanceof SiteStoreFolder || value instanceof ContentProducer) {
			return (IDProvider) value;
		}

		final String referenceName;
		if (value instanceof CharSequence) {
			referenceName = value.toString();
		} else {
			referenceName = (String) evaluator.invokeMethod(value, "toString", Collections.emptyList());
		}

		final SiteStoreRoot siteStore = (SiteStoreRoot) gc.getUserService().getStore(Store.Type.SITESTORE, gc.isRelease());

		if ("this".equals(referenceName)) {
			return getDefaultSelectedNode(gc);
		} else if (PARAM_ROOT.equals(referenceName)) {
			return getDefaultRootNode(gc);
		} else if (referenceName.startsWith("pageref:")) {
			// Strips the "pageref:" prefix. A leading double quote causes the first and last
			// characters to be dropped, so pageref:"home" gives home.
			String name = referenceName.substring(8);
			if (name.length() > 1 && name.charAt(0) == '\"') {
				name = name.substring(1, name.length() - 1);
			}
			final PageRef pageRef = (PageRef) siteStore.getStoreElement(name, IDProvider.UidType.SITESTORE_LEAF);
			if (pageRef == null) {
				throw new Exception("invalid value for parameter '" + paramName + "', invalid reference '" + referenceName + "'");
			} else {
				return pageRef;
			}
		} else if (referenceName.startsWith(PAGEFOLDER_PREFIX)) {
			String name = referenceName.substring(PAGEFOLDER_PREFIX.length());
			if (name.length() > 1 && name.charAt(0) == '\"') {
				name = name.substring(1, name.length() - 1);
			}
			final SiteStoreFolder result = findFolder(siteStore, name);
			if (result == null) {
				throw new Exception("invalid value for parameter '" + paramName + "', invalid reference '" + referenceName + "'");
			} else {
				return result;
			}
		}

		throw new Exception("invalid value for parameter '" + paramName + "', invalid reference '" + referenceName + "'");
	}

	/**
	 * Only expansionVisibility is mandatory; every other parameter has a default.
	 */
	public void checkSyntax() throws ParsingError {
		if (_expansionVisibility == null) {
			throw new ParsingError("parameter 'expansionVisibility' is missing", getSourceLine(), getSourceColumn());
		}
	}

	/**
	 * Looks up a page folder by uid, with "root" standing for the store itself. Returns null when
	 * no element has that uid.
	 */
	private SiteStoreFolder findFolder(SiteStoreRoot store, String uid) {
		if (uid == null) {
			throw new NullPointerException();
		}

		// Spezialfall 'root'
		if ("root".equals(uid)) {
			return store;
		}

		// Suche PageRefFolder
		final SiteStoreFolder result = (SiteStoreFolder) store.getStoreElement(uid, PageRefFolder.UID_TYPE);
		return result;
	}

	public String getFunctionName() {
		return NAME;
	}

	/**
	 * Dispatches on the third character so that most names cost one comparison. For example,
	 * "subtree" has 'b' at index 2 and "all" has 'l'. "purepath" and "parentpath" share 'r' and
	 * are told apart by full comparison. Names shorter than three characters, and any unmatched
	 * name, give -1.
	 */
	private int getExpansionVisibility(String value) {
		if( value.length() < 3) {
			return -1;
		}
		switch (value.charAt(2)) {
		case 'b':
			if ("subtree".equals(value)) {
				return EXPANSION_VISIBILITY_SUBTREE;
			}
			break;
		case 'a':
			if ("standard".equals(value)) {
				return EXPANSION_VISIBILITY_STANDARD;
			}
			break;
		case 'l':
			if ("all".equals(value)) {
				return EXPANSION_VISIBILITY_ALL;
			}
			break;
		case 'r':
			if ("purepath".equals(value)) {
				return EXPANSION_VISIBILITY_PUREPATH;
			}
			if ("parentpath".equals(value)) {
				return EXPANSION_VISIBILITY_PARENTPATH;
			}
			break;
		case 't':
			if ("pathonly".equals(value)) {
				return EXPANSION_VISIBILITY_PATHONLY;
			}
			break;
		}
		return -1;
	}

	/**
	 * Only constant expressions can be checked at parse time. A constant must be a Boolean or
	 * print as "0" or "1". Non-constant expressions pass and are checked when evalToBoolean runs.
	 */
	private void checkBoolean(String param, Expression value) throws ParsingError {
		if (value instanceof Constant) {
			Object constant = ((Constant) value).getValue();
			if (constant == null
			|| !(constant instanceof Boolean
			||   "0".equals(constant.toString())
			||   "1".equals(constant.toString()))) {
				throw new IllegalArgumentException("invalid constant value for parameter '" + param + "'");
			}
		}
	}
	
	// Getter / Setter
	
	public Expression getExpansionVisibility() {
		return _expansionVisibility;
	}

	/**
	 * A constant must be a String naming a known mode, so a typo fails when the template is set up
	 * rather than at generation. Other expressions are accepted and checked in getContextObject.
	 */
	public void setExpansionVisibility(final Expression value) {
		if (value instanceof Constant) {
			final Constant constant = (Constant) value;
			if (!(constant.getValue() instanceof String)) {
				throw new IllegalArgumentException("illegal constant value for parameter 'expansionVisibility': '" + constant.getValue() + "'");
			}
			final String s = constant.getValue().toString();
			if (getExpansionVisibility(s) == -1) {
				throw new IllegalArgumentException("illegal constant value for parameter 'expansionVisibility': '" + value + "'");
			}
		}
		_expansionVisibility = value;
	}

	public Expression getWholePathSelected() {
		return _wholePathSelected;
	}

	public void setWholePathSelected(final Expression value) {
		checkBoolean("wholePathSelected", value);
		_wholePathSelected = value;
	}

	public Expression getSelectedNode() {
		return _selectedNode;
	}

	public void setSelectedNode(final Expression selectedNode) {
		_selectedNode = selectedNode;
	}

	public Expression getRoot() {
		return _root;
	}

	public void setRoot(final Expression root) {
		_root = root;
	}

	public Expression getSiteMap() {
		return _siteMap;
	}

	public void setSiteMap(final Expression value) {
		checkBoolean("siteMap", value);
		_siteMap = value;
	}

	public Expression getMenuFirst() {
		return _menuFirst;
	}

	public void setMenuFirst(final Expression value) {
		checkBoolean("menuFirst", value);
		_menuFirst = value;
	}

	public Expression getMultiPages() {
		return _multiPages;
	}

	public void setMultiPages(final Expression value) {
		checkBoolean("multiPages", value);
		_multiPages = value;
	}

	public Expression getSuppressEmptyFolders() {
		return _suppressEmptyFolders;
	}

	public void setSuppressEmptyFolders(final Expression value) {
		checkBoolean("suppressEmptyFolders", value);
		_suppressEmptyFolders = value;
	}

	public List<Printable> getUnselectedHTML() {
		return _unselectedHTML;
	}

	public void setUnselectedHTML(List<Printable> value) {
		_unselectedHTML = value;
	}

	public List<Printable> getSelectedHTML() {
		return _selectedHTML;
	}

	public void setSelectedHTML(List<Printable> value) {
		_selectedHTML = value;
	}

	public List<Printable> getBeginHTML() {
		return _beginHTML;
	}

	public void setBeginHTML(List<Printable> value) {
		_beginHTML = value;
	}

	public List<Printable> getInnerBeginHTML() {
		return _innerBeginHTML;
	}

	public void setInnerBeginHTML(final List<Printable> innerBeginHTML) {
		_innerBeginHTML = innerBeginHTML;
	}

	public List<Printable> getInnerEndHTML() {
		return _innerEndHTML;
	}

	public void setInnerEndHTML(final List<Printable> innerEndHTML) {
		_innerEndHTML = innerEndHTML;
	}

	public List<Printable> getEndHTML() {
		return _endHTML;
	}

	public void setEndHTML(final List<Printable> endHTML) {
		_endHTML = endHTML;
	}

	public List<Printable> getDelimiter() {
		return _delimiter;
	}

	public void setDelimiter(final List<Printable> delimiter) {
		_delimiter = delimiter;
	}

	/**
	 * Falls back to the normal delimiter, so delimiters next to selected folders look the same
	 * unless a separate list was set.
	 */
	public List<Printable> getSelectedDelimiter() {
		if (_selectedDelimiter != null) {
			return _selectedDelimiter;
		} else {
			return _delimiter;
		}
	}

	public void setSelectedDelimiter(final List<Printable> selectedDelimiter) {
		_selectedDelimiter = selectedDelimiter;
	}

	public List<Printable> getPageRefRendering() {
		return _pageRefRendering;
	}

	public void setPageRefRendering(final List<Printable> pageRefRendering) {
		_pageRefRendering = pageRefRendering;
	}

	/**
	 * Climbs parents until a folder is reached; a folder passed in is returned unchanged, and a
	 * page reference gives its containing folder.
	 */
	private static SiteStoreFolder toFolder(IDProvider node) {
		while (!(node instanceof SiteStoreFolder)) {
			node = node.getParent();
		}
		return (SiteStoreFolder) node;
	}

	/**
	 * Base for the object that is exposed to templates as "#nav" while it prints. render sets its
	 * fields to the node being printed, and the getters answer for that node. It also acts as an
	 * evaluation context that defines only "#nav" and passes all other writes to its parent
	 * context.
	 */
	public abstract static class NodeContext extends AbstractContext implements Printable {
		private static final String NAME = "#nav";

		protected final GenerationContext _gc;

		protected final IDProvider _startNode;
		protected final Language _language;

		protected PageRefFolder _folder;
		protected PageRef _pageRef;
		protected PageGroupFunctionImpl.PageGroupElement _pageGroupElement;

		/**
		 * Level of the node being rendered; the root of the walk is level -1 and is never printed
		 * itself.
		 */
		protected int _level;
		/**
		 * Position of the node among its rendered siblings, or -1 for single-path output.
		 */
		protected int _levelPos;
		/**
		 * Stack of sibling positions of the folders that enclose the node being printed;
		 * renderFolders pushes an entry on entry and pops it when done.
		 */
		protected List<Integer> _positions;
		protected boolean _renderMultiPages;

		protected boolean _last;
		protected boolean _first;
		protected boolean _lastPageRef;
		protected boolean _firstPageRef;

        /**
         * Starts true and is recomputed by each render call that actually prints.
         */
        private boolean _selected;

		NodeContext(GenerationContext gc, IDProvider startNode) {
			_startNode = startNode;
			setRenderMultiPages(false);
			_gc = gc;
			_language = gc.getLanguage();
			_positions = new ArrayList<Integer>();
            _selected = true;
		}

		public String getName() {
			return "navigation";
		}

		/**
		 * "#nav" is read only; every other variable is written to the enclosing context, so
		 * templates can still set their own variables inside navigation blocks.
		 */
		public void setVariableValue(String variableName, Object value) {
			if (NAME.equals(variableName)) {
				throw new EvaluationException("variable '" + NAME + "' is read only");
			} else {
				getParentContext().setVariableValue(variableName, value);
			}
		}

		public Set<String> getVariableNames() {
			return Collections.singleton(NAME);
		}

		protected Object _getValue(String variableName) {
			if (NAME.equals(variableName)) {
				return this;
			}
			return null;
		}

		public boolean selected() {
			return _selected;
		}

		public int getLevel() {
			return _level;
		}

		public int getLevelPos() {
			return _levelPos;
		}

		public List getPositions() {
			return Collections.unmodifiableList(_positions);
		}

		public ContentProducer getNode() {
			Object result = getRef();
			if (result instanceof PageGroupFunctionImpl.PageGroupElement) {
				return ((PageGroupFunctionImpl.PageGroupElement) result).getNode();
			} else {
				return (ContentProducer) result;
			}
		}

		/**
		 * For a plain page reference or a folder's start page, this gives the parameters of that
		 * page's first page (index 0).
		 */
		public PageParams getPageParams() {
			Object result = getRef();
			if (result instanceof PageGroupFunctionImpl.PageGroupElement) {
				return ((PageGroupFunctionImpl.PageGroupElement) result).getPageParams();
			} else {
				return ((ContentProducer) result)
						.getMultiPageParams(_language, _gc.getTemplateSet())
						.getPageParams(0);
			}
		}

		/**
		 * Picks what a link should point to. The page group element wins only when multiple pages
		 * are rendered. Otherwise the page reference is used, and for a folder its start node if
		 * that is a page reference. A folder without such a start page makes this throw.
		 */
		public Object getRef() {
			if (_renderMultiPages && _pageGroupElement != null) {
				return _pageGroupElement;
			} else if (_pageRef != null) {
				return _pageRef;
			} else {
                final StartNode startPage = _folder.findStartNode();
                if (startPage instanceof PageRef) {
                    return startPage;
                }

                throw new EvaluationException("Folder '" + _folder.getName() + "' (id=" + _folder.getId() + ") has no start page");
			}
		}

		public PageRefFolder getFolder() {
			return _folder;
		}

		public PageRef getPageRef() {
			return _pageRef;
		}

		public Linkable getLink() {
			return _pageGroupElement;
		}

		/**
		 * Looks up a named data value, starting at the folder containing the current page
		 * reference (or at the current folder). It climbs the parents and returns the first value
		 * found, in the current language, or null once the parents run out.
		 */
		public Object getData(String name) throws IOException {

			// ermittle den Ordner des PageRefs
			SiteStoreFolder folder = _pageRef != null ? (SiteStoreFolder) _pageRef.getParent() : _folder;

			// durchsuche den Ordner und alle uebergeordneten Ordner bis Root
			while (folder != null) {
				Data data = folder.getData();
				DataValue dataValue = data.get(name);
				if (dataValue != null) {
					return dataValue.getEditor().get(_language);
				}
				folder = (SiteStoreFolder) folder.getParent();
			}
			return null;
		}

		/**
		 * In multi-page mode the page group element supplies the label. Otherwise the page's site
		 * map label is used, with an empty or missing label falling back to the page's name.
		 * Folders use their language-specific label.
		 */
		public String getLabel() throws IOException {
			if (_pageRef != null) {
				if (_renderMultiPages && _pageGroupElement != null) {
					return _pageGroupElement.getLabel(_language);
				} else {
					String label = _pageRef.getPageLangSpec(_language).getSiteMapLabel();
					if (label == null || label.length() <= 0) {
						label = _pageRef.getPage().getName();
					}
					return label;
				}
			} else {
				final FolderLangSpec spec = _folder.getFolderLangSpec(_language);
				return spec.getLabel();
			}
		}

		public String getComment() {
			if (_pageRef != null) {
				return null;
			} else {
				final FolderLangSpec spec = _folder.getFolderLangSpec(_language);
				return spec.getComment();
			}
		}

		public Long getId() {
			if (_pageRef != null) {
				return _pageRef.getLongID();
			} else {
				return _folder.getLongID();
			}
		}

		/**
		 * For a page reference, this returns the media that contains its site map picture. For a
		 * folder, it returns graphical navigation media with index 0; the sibling getters below
		 * use indices 2, 1 and 3.
		 */
		public Media getMedia() throws IOException {
			if (_pageRef != null) {
				final Picture pic = _pageRef.getPageLangSpec(_language).getSiteMapPicture();
				if (pic == null) {
					return null;
				} else {
					return (Media) pic.getParent();
				}
			} else {
				return _folder.getGraphicalNavigationMedia(0);
			}
		}

		public Media getMediaSelected() throws IOException {
			if (_pageRef != null) {
				return null;
			} else {
				return _folder.getGraphicalNavigationMedia(2);
			}
		}

		public Media getMediaHighlight() throws IOException {
			if (_pageRef != null) {
				return null;
			} else {
				return _folder.getGraphicalNavigationMedia(1);
			}
		}

		public Media getMediaHighlightSelected() throws IOException {
			if (_pageRef != null) {
				return null;
			} else {
				return _folder.getGraphicalNavigationMedia(3);
			}
		}

		/**
		 * Prints the block for the given level from list, after setting the current-node fields
		 * that templates read. It does nothing for negative levels, such as the store root at -1,
		 * for lists without an entry at that level, or for nodes that are neither page folders nor
		 * page group elements. For page group elements, selection means the element's node is the
		 * start node itself. For folders, the subclass's isSelected decides.
		 */
		final void render(Evaluator evaluator, int level, int levelPos, List<Printable> list, SiteStoreFolder folder, PageGroupFunctionImpl.PageGroupElement pageGroupElement, boolean first, boolean last) throws IOException {
			if (level >= 0 && list.size() > level && (folder instanceof PageRefFolder || pageGroupElement != null)) {
				Printable printable = list.get(level);
				if (printable != null) {
					_last = last;
					_first = first;
					_folder = folder instanceof PageRefFolder ? (PageRefFolder) folder : null;
					_pageGroupElement = pageGroupElement;
					if (pageGroupElement != null) {
						if (pageGroupElement.getNode() instanceof PageRef) {
							_pageRef = (PageRef) pageGroupElement.getNode();
						}

						_selected = _startNode == pageGroupElement.getNode();
					} else {
						_selected = isSelected(folder);
					}

					_level = level;
					_levelPos = levelPos;
					printable.print(evaluator);
				}
				// Clears the node fields so that getters used outside a render call do not see a
				// stale node. Level, position, flags and _selected are left as they were.
				_pageRef = null;
				_folder = null;
				_pageGroupElement = null;
			}
		}

		public String getInfo() {
			return null;
		}

		public boolean isAnonymous() {
			return true;
		}

		public int getSourceLine() {
			return 0;
		}

		public int getSourceColumn() {
			return 0;
		}

		public int getCurrentSourceColumn() {
			return 0;
		}

		public int getCurrentSourceLine() {
			return 0;
		}

		public void printSource(PrintWriter out) {
		}

		public int getChildCount() {
			return 0;
		}

		public TemplateElement getChildAt(int index) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		public void insertChild(int index, Printable newChild) {
			throw new UnsupportedOperationException();
		}

		public void removeChild(int index) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}

		public boolean isEmpty() {
			return false;
		}

		/**
		 * Uses the current folder, so during page reference rendering, when _folder is null, this
		 * cannot be answered.
		 */
		@ApiDoc(comment = "return true if therer are sub folders", since = "4.0.43")
		public boolean hasSubFolders() {
			final Listable<PageRefFolder> folders = _folder.getChildren(PageRefFolder.class);
			return folders.getFirst() != null;
		}

		public void setRenderMultiPages(boolean renderMultiPages) {
			_renderMultiPages = renderMultiPages;
		}
		
		@ApiDoc(comment = "Returns if this is the first item for the current level.", since = "4.2.200")
		public boolean isFirst() {
			return _first;
		}

		@ApiDoc(comment = "Returns if this is the last item for the current level.", since = "4.2.200")
		public boolean isLast() {
			return _last;
		}

		@ApiDoc(comment = "Returns if this is the first page for the current level (use this in 'pageRefRendering' only).", since = "4.2.220")
		public boolean isFirstPageRef() {
			return _firstPageRef;
		}

		@ApiDoc(comment = "Returns if this is the last page for the current level (use this in 'pageRefRendering' only).", since = "4.2.220")
		public boolean isLastPageRef() {
			return _lastPageRef;
		}

        /**
         * The base class treats every folder as selected; StandardNavigation narrows this to its
         * selected set.
         */
        public boolean isSelected(SiteStoreFolder folder) {
            return true;
        }
	}

	/**
	 * Renders a tree from _root downward. Every folder is expanded in "all" mode; otherwise only
	 * folders on the path from the root to the selected folder are expanded. In site map mode,
	 * page references are rendered next to folders.
	 */
	private class StandardNavigation extends NodeContext {
		protected final boolean _siteMap;
		protected final boolean _menuFirst;
		protected final boolean _modeAll;
		protected final boolean _includeEmptyFolders;
		/**
		 * Folders shown as selected: the whole path when wholePathSelected is set, otherwise just
		 * the selected folder.
		 */
		protected final Set<SiteStoreFolder> _selectedNodes;
		/**
		 * Folders whose children are expanded when not in "all" mode.
		 */
		protected final Set<SiteStoreFolder> _path;
		protected final SiteStoreFolder _root;
		protected final SiteStoreFolder _selectedNode;
		/**
		 * Deepest level that print descends to; it is recomputed from the block lists on each
		 * top-level print.
		 */
		protected int _maxLevel;

		StandardNavigation(GenerationContext gc, SiteStoreFolder root, IDProvider startNode, boolean wholePathSelected, boolean siteMap, boolean menuFirst, boolean suppressEmptyFolders, boolean modeAll) throws Exception {
			super(gc, startNode);
			_root = root;
			_selectedNode = toFolder(startNode);
			_siteMap = siteMap;
			_menuFirst = menuFirst;
			_modeAll = modeAll;
			_includeEmptyFolders = !suppressEmptyFolders;

			// berechne selektierte Knoten / Pfad
			if (wholePathSelected) {
				_selectedNodes = calculatePath();
				_path = new HashSet<SiteStoreFolder>(_selectedNodes);
			} else {
				_selectedNodes = Collections.singleton(_selectedNode);
				_path = calculatePath();
			}

			// If the selected node lies outside the root's subtree, the climb never meets the
			// root, so the path is reset to the root alone and only the first level is expanded.
			if (!_path.contains(_root)) {
				_path.clear();
				_path.add(_root);
			}

			_maxLevel = Integer.MAX_VALUE;
		}

		/**
		 * The deepest level any block list can render, because lists are indexed by level. For
		 * example, if the longest list has 3 entries, the result is 2, and levels 0 to 2 are
		 * visited. The page reference list counts only in site map mode.
		 */
		private int calculateMaximumLevel() {
			int result = Math.max(_beginHTML.size(), Math.max(_selectedHTML.size(), Math.max(_unselectedHTML.size(), Math.max(_innerBeginHTML.size(), Math.max(_innerEndHTML.size(), _endHTML.size())))));
			if (_delimiter != null) {
				result = Math.max(result, _delimiter.size());
			}
			if (_selectedDelimiter != null) {
				result = Math.max(result, _selectedDelimiter.size());
			}
			if (_siteMap) {
				result = Math.max(result, _pageRefRendering.size());
			}
			return result - 1;
		}

		/**
		 * Climbs from the selected folder through parent folders, collecting each one, and stops
		 * after adding the root or when the parents run out.
		 */
		private Set<SiteStoreFolder> calculatePath() {
			Set<SiteStoreFolder> path = new HashSet<SiteStoreFolder>();

			SiteStoreFolder node = _selectedNode;
			while (node != null) {
				path.add(node);
				if (node == _root) {
					break;
				}
				node = node.getParentFolder();
			}

			return path;
		}

		/**
		 * The maximum level is computed here rather than in the constructor, so changes to the
		 * block lists before printing are respected. The context is pushed so templates can
		 * resolve "#nav" during the walk.
		 */
		public void print(Evaluator evaluator) throws IOException {
			_maxLevel = calculateMaximumLevel();
			evaluator.pushContext(this);
			try {
				print(evaluator, _root, -1, -1, true, true);
			} finally {
				evaluator.popContext();
			}
		}

		/**
		 * Recursive step for one folder. It prints begin, then the selected or unselected block,
		 * then, if the folder is expanded, innerBegin, the children one level deeper and innerEnd,
		 * and finally end. Children are only emitted when at least one visible child exists, so
		 * empty folders get no inner wrapper.
		 */
		protected void print(Evaluator evaluator, SiteStoreFolder root, int level, int levelPos, boolean first, boolean last) throws IOException {
			if (level > _maxLevel) return;

			render(evaluator, level, levelPos, _beginHTML, root, null, first, last);
			if (isSelected(root)) {
				render(evaluator, level, levelPos, _selectedHTML, root, null, first, last);
			} else {
				render(evaluator, level, levelPos, _unselectedHTML, root, null, first, last);
			}

			// enthält der Pfad diese Folder?
			if (_modeAll || _path.contains(root)) {
				PageRefFolder[] folders = getFolders(root);

				int nextLevel = level + 1;
				if (_siteMap) {
					// Page references are only rendered if the page reference list has a block for
					// the child level; otherwise only folders are rendered at that level.
					final boolean hasPageRefRendering = _pageRefRendering.size() > nextLevel;
					int childLevelPos = 0;
					final PageGroupFunctionImpl.PageGroupElement[] pageGroupElements = getPageRefs(root);

					final int lastPageGroupElementIndex = pageGroupElements.length - 1;

					if (folders.length > 0 || lastPageGroupElementIndex >= 0) {
						render(evaluator, level, childLevelPos, _innerBeginHTML, root, null, first, last);
						if (hasPageRefRendering) {
							// Folders come first. The folders' last flag is set only when there
							// are no pages, and the pages continue the positions after the
							// folders. For example, with 2 folders and 3 pages, the pages get
							// positions 2, 3 and 4.
							if (_menuFirst) {
								renderFolders(evaluator, folders, nextLevel, childLevelPos, true, pageGroupElements.length == 0);
								childLevelPos += folders.length;
								final PageGroupFunctionImpl.PageGroupElement lastPageGroupElement = lastPageGroupElementIndex >= 0 ? pageGroupElements[lastPageGroupElementIndex] : null;
								_firstPageRef = true;
								for (PageGroupFunctionImpl.PageGroupElement pageGroupElement : pageGroupElements) {
									_lastPageRef = pageGroupElement == lastPageGroupElement;
									render(evaluator, nextLevel, childLevelPos, _pageRefRendering, root, pageGroupElement, childLevelPos == 0, _lastPageRef);
									_firstPageRef = false;
									childLevelPos++;
								}
							} else {
								// Pages come first, with positions starting at 0. A page is marked
								// last only if no folders follow, and the folders then continue
								// the positions.
								_firstPageRef = true;
								for (PageGroupFunctionImpl.PageGroupElement pageGroupElement : pageGroupElements) {
									_lastPageRef = childLevelPos == lastPageGroupElementIndex;
									render(evaluator, nextLevel, childLevelPos, _pageRefRendering, root, pageGroupElement, childLevelPos == 0, folders.length == 0 && _lastPageRef);
									_firstPageRef = false;
									childLevelPos++;
								}
								renderFolders(evaluator, folders, nextLevel, childLevelPos, pageGroupElements.length == 0, true);
							}
						} else {
							renderFolders(evaluator, folders, nextLevel, 0, true, true);
						}
						// childLevelPos here equals the number of page elements rendered before
						// it, plus the folders in menu-first order. innerEnd therefore receives
						// the count of preceding children as its position.
						render(evaluator, level, childLevelPos, _innerEndHTML, root, null, first, last);
					}
				} else {
					if (folders.length > 0) {
						render(evaluator, level, 0, _innerBeginHTML, root, null, first, last);
						renderFolders(evaluator, folders, nextLevel, 0, true, true);
						render(evaluator, level, folders.length, _innerEndHTML, root, null, first, last);
					}
				}
			}
			render(evaluator, level, levelPos, _endHTML, root, null, first, last);
		}

		/**
		 * Keeps child page folders that are visible in this mode. In site map mode that means
		 * shown in the site map, otherwise visible in the menu; with suppressEmptyFolders, a
		 * folder also needs a start node. The survivors are sorted by their natural order. The
		 * shared empty array is returned when nothing remains.
		 */
		private PageRefFolder[] getFolders(SiteStoreFolder root) {
			final List<PageRefFolder> folders = createChildrenList(PageRefFolder.class, root);
			if (folders.size() == 0) {
				return EMPTY_PAGEREFFOLDER_ARRAY;
			}

			for (final Iterator<PageRefFolder> it = folders.iterator(); it.hasNext();) {
				PageRefFolder folder = it.next();
				final boolean show
                        = (_siteMap && folder.getFolderLangSpec(_language).getShowInSiteMap()
                        ||
                        !_siteMap && folder.getFolderLangSpec(_language).isVisible())
                        && (_includeEmptyFolders || folder.findStartNode() != null);
				if (!show) {
					it.remove();
				}
			}

			if (folders.size() == 0) {
				return EMPTY_PAGEREFFOLDER_ARRAY;
			}

			PageRefFolder[] result = folders.toArray(new PageRefFolder[folders.size()]);
			Arrays.sort(result);
			return result;
		}

		/**
		 * Returns an empty list when there is no first child, so callers can test size without
		 * handling an empty Listable.
		 */
		private <T extends StoreElement> List<T> createChildrenList(Class<T> type, StoreElement root) {
			final Listable<T> children = root.getChildren(type, false);
			if (children.getFirst() == null) {
				return Collections.emptyList();
			} else {
				return children.toList();
			}
		}

		/**
		 * Turns the sorted, site-map-visible page references into page group elements. In
		 * multi-page mode each page gives one element per page: for example, a page count of 3
		 * yields elements with indices 0, 1 and 2. Otherwise each page gives a single element with
		 * index 0 and no parameters.
		 */
		private PageGroupFunctionImpl.PageGroupElement[] getPageRefs(SiteStoreFolder root) {
			final List<PageRef> pageRefs = createChildrenList(PageRef.class, root);
			if (pageRefs.size() == 0) {
				return EMPTY_PAGE_GROUP_ELEMENT_ARRAY;
			}
			Collections.sort(pageRefs);

			final LinkedList<PageGroupFunctionImpl.PageGroupElement> pageGroupElements = new LinkedList<PageGroupFunctionImpl.PageGroupElement>();
			for (PageRef pageRef : pageRefs) {
				if (pageRef.getPageLangSpec(_language).getShowInSiteMap()) {
					if (_renderMultiPages) {
						final MultiPageParams multiPageParams = pageRef.getMultiPageParams(_language, _gc.getTemplateSet());

						final int pageCount = multiPageParams.getPageCount();
						for (int i = 0; i < pageCount; i++) {
							pageGroupElements.add(new PageGroupFunctionImpl.PageGroupElement(pageRef, multiPageParams, i));
						}
					} else {
						pageGroupElements.add(new PageGroupFunctionImpl.PageGroupElement(pageRef, null, 0));
					}
				}
			}

			if (pageRefs.size() == 0) {
				return EMPTY_PAGE_GROUP_ELEMENT_ARRAY;
			}

			return pageGroupElements.toArray(new PageGroupFunctionImpl.PageGroupElement[pageGroupElements.size()]);
		}

		/**
		 * Prints a row of sibling folders at one level, with the delimiter block between them.
		 * Positions start at levelPos, and the position stack is pushed here and always popped.
		 * includesFirst and includesLast tell whether this row starts or ends the whole child
		 * list, which matters when pages share the level.
		 */
		final void renderFolders(Evaluator evaluator, SiteStoreFolder[] folders, int level, int levelPos, boolean includesFirst, boolean includesLast) throws IOException {
			int len = folders.length;
			if (len > 0) {
				// Pushed before the first child prints so nested templates can read this row's
				// position through getPositions; the finally block removes it even if printing
				// throws.
				_positions.add(levelPos);
				try {
					SiteStoreFolder lastFolder = folders[len - 1];

					// erster Folder wird ohne delimiter ausgegeben
					print(evaluator, folders[0], level, levelPos, includesFirst, includesLast && folders[0] == lastFolder);

					// alle weiteren Folder
					for (int i = 1; i < len; i++) {
						SiteStoreFolder folder = folders[i];
						boolean last = includesLast && folder == lastFolder;
						// Keeps the top entry in step with the position of the folder now being
						// printed.
						_positions.set(_positions.size() - 1, levelPos + i);
						// The selected delimiter is used when the folder on either side of the gap
						// is selected. For example, with folders A, B and C where B is selected,
						// both the A|B and B|C gaps use it.
						if (_selectedNodes.contains(folder) || _selectedNodes.contains(folders[i - 1])) {
							render(evaluator, level, levelPos + i, getSelectedDelimiter(), folder, null, false, last);
						} else {
							render(evaluator, level, levelPos + i, _delimiter, folder, null, false, last);
						}
						print(evaluator, folder, level, levelPos + i, false, last);
					}
				} finally {
					_positions.remove(_positions.size() - 1);
				}
			}
		}

        @Override
        public boolean isSelected(SiteStoreFolder folder) {
            return _selectedNodes.contains(folder);
        }
    }

	/**
	 * Prints only the chain from the top level down to the selected folder, plus the selected
	 * folder's own subtree. Level numbers come from the path size: for root/A/B with B selected,
	 * the path holds 3 folders, B is printed at level 1 and A at level 0.
	 */
	private class PathOnlyNavigation extends StandardNavigation {

		PathOnlyNavigation(GenerationContext gc, SiteStoreFolder root, IDProvider selectedNode, boolean wholePathSelected, boolean siteMap, boolean menuFirst, boolean suppressEmptyFolders) throws Exception {
			super(gc, root, selectedNode, wholePathSelected, siteMap, menuFirst, suppressEmptyFolders, false);
		}

		/**
		 * Ancestors are opened in printStart and closed in printEnd in reverse order, bracketing
		 * the normal recursive print of the selected folder.
		 */
		public void print(Evaluator evaluator) throws IOException {
			evaluator.pushContext(this);
			try {
				SiteStoreFolder parentOfSelected = (SiteStoreFolder) _selectedNode.getParent();
				printStart(evaluator, parentOfSelected, _path.size() - 3);
				print(evaluator, _selectedNode, _path.size() - 2, -1, true, true);
				printEnd(evaluator, parentOfSelected, _path.size() - 3);
			} finally {
				evaluator.popContext();
			}
		}

		/**
		 * Recursing before rendering makes the outermost ancestor print first. Each ancestor
		 * prints its begin, selected or unselected, and innerBegin blocks, so the selected
		 * folder's output nests inside them.
		 */
		protected void printStart(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level >= 0) {
				printStart(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
				render(evaluator, level, -1, _beginHTML, root, null, true, true);
				if (_selectedNodes.contains(root)) {
					render(evaluator, level, -1, _selectedHTML, root, null, true, true);
				} else {
					render(evaluator, level, -1, _unselectedHTML, root, null, true, true);
				}
				render(evaluator, level, -1, _innerBeginHTML, root, null, true, true);
			}
		}

		/**
		 * Mirrors printStart: it closes this level first and then recurses to the parents, so the
		 * outermost ancestor closes last.
		 */
		protected void printEnd(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level >= 0) {
				render(evaluator, level, -1, _innerEndHTML, root, null, true, true);
				render(evaluator, level, -1, _endHTML, root, null, true, true);
				printEnd(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
			}
		}
	}

	/**
	 * Like path-only output, but the selected folder prints only its begin, selected and end
	 * blocks, with no children. Site map mode, menuFirst and empty-folder suppression are fixed
	 * off.
	 */
	private class PurePathNavigation extends PathOnlyNavigation {

		PurePathNavigation(GenerationContext gc, SiteStoreFolder root, IDProvider selectedNode, boolean wholePathSelected) throws Exception {
			super(gc, root, selectedNode, wholePathSelected, false, false, false);
		}

		public void print(Evaluator evaluator) throws IOException {
			evaluator.pushContext(this);
			try {
				SiteStoreFolder parentOfSelected = (SiteStoreFolder) _selectedNode.getParent();
				printStart(evaluator, parentOfSelected, _path.size() - 3);
				render(evaluator, _path.size() - 2, -1, _beginHTML, _selectedNode, null, true, true);
				render(evaluator, _path.size() - 2, -1, _selectedHTML, _selectedNode, null, true, true);
				render(evaluator, _path.size() - 2, -1, _endHTML, _selectedNode, null, true, true);
				printEnd(evaluator, parentOfSelected, _path.size() - 3);
			} finally {
				evaluator.popContext();
			}
		}

		protected void printStart(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level > -1) {
				printStart(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
				render(evaluator, level, -1, _beginHTML, root, null, true, true);
				if (_selectedNodes.contains(root)) {
					render(evaluator, level, -1, _selectedHTML, root, null, true, true);
				} else {
					render(evaluator, level, -1, _unselectedHTML, root, null, true, true);
				}
				render(evaluator, level, -1, _innerBeginHTML, root, null, true, true);
			}
		}

		protected void printEnd(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level > -1) {
				render(evaluator, level, -1, _innerEndHTML, root, null, true, true);
				render(evaluator, level, -1, _endHTML, root, null, true, true);
				printEnd(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
			}
		}
	}

	/**
	 * Prints the path to the selected folder, or, when a folder on the way up is hidden, the path
	 * to the nearest visible folder above the topmost hidden one.
	 */
	private class ParentPathNavigation extends PathOnlyNavigation {

		ParentPathNavigation(GenerationContext gc, SiteStoreFolder root, IDProvider selectedNode, boolean wholePathSelected) throws Exception {
			super(gc, root, selectedNode, wholePathSelected, false, false, false);
		}

		/**
		 * If some ancestor is hidden, the path to the replacement folder is opened and closed at a
		 * level from its depth, and nothing is printed at the selected position. Otherwise the
		 * selected folder is printed as in pure-path mode, but only when its parent folder is
		 * visible.
		 */
		public void print(Evaluator evaluator) throws IOException {
			final SiteStoreFolder folder = getFirstVisibleFolder(_selectedNode);
			evaluator.pushContext(this);
			try {
				if (!_selectedNode.equals(folder)) {
					if (folder != null) {
						final int level = getDepth(folder) - 1;
						printStart(evaluator, folder, level);
						printEnd(evaluator, folder, level);
					}
				} else {
					SiteStoreFolder parentOfSelected = _selectedNode.getParentFolder();
					if (isVisible(parentOfSelected)) {
						printStart(evaluator, parentOfSelected, _path.size() - 3);
						render(evaluator, _path.size() - 2, -1, _beginHTML, _selectedNode, null, true, true);
						render(evaluator, _path.size() - 2, -1, _selectedHTML, _selectedNode, null, true, true);
						render(evaluator, _path.size() - 2, -1, _endHTML, _selectedNode, null, true, true);
						printEnd(evaluator, parentOfSelected, _path.size() - 3);
					}
				}
			} finally {
				evaluator.popContext();
			}
		}

		/**
		 * Counts the parent steps up to the element without a parent.
		 */
		private int getDepth(IDProvider folder) {
			int result = 0;
			while (folder.getParent() != null) {
				folder = folder.getParent();
				result++;
			}
			return result;
		}

		/**
		 * Only page folders carry a visibility flag; the store root and other folder types always
		 * count as visible.
		 */
		private boolean isVisible(SiteStoreFolder folder) {
			return !(folder instanceof PageRefFolder)
				|| ((PageRefFolder) folder).getFolderLangSpec(_gc.getLanguage()).isVisible();
		}

		/**
		 * Climbs while folders are visible. If the top is reached, the current candidate is
		 * returned. Otherwise it moves past the hidden folder to the next visible ancestor, makes
		 * that the candidate and repeats. For root/A/B/C with B hidden and C selected, the climb
		 * stops at B, skips to A, and then reaches the top, so A is returned.
		 */
		private SiteStoreFolder getFirstVisibleFolder(SiteStoreFolder folder) {
			SiteStoreFolder parent = folder;
			while (true) {
				while(parent != null && isVisible(parent)) {
					parent = parent.getParentFolder();
				}
				if (parent == null) {
					return folder;
				}
				parent = parent.getParentFolder();
				while(parent != null && !isVisible(parent)) {
					parent = parent.getParentFolder();
				}
				folder = parent;
			}
		}

		protected void printStart(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level > -1) {
				printStart(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
				render(evaluator, level, -1, _beginHTML, root, null, true, true);
				if (_selectedNodes.contains(root)) {
					render(evaluator, level, -1, _selectedHTML, root, null, true, true);
				} else {
					render(evaluator, level, -1, _unselectedHTML, root, null, true, true);
				}
				render(evaluator, level, -1, _innerBeginHTML, root, null, true, true);
			}
		}

		protected void printEnd(Evaluator evaluator, SiteStoreFolder root, int level) throws IOException {
			if (level > -1) {
				render(evaluator, level, -1, _innerEndHTML, root, null, true, true);
				render(evaluator, level, -1, _endHTML, root, null, true, true);
				printEnd(evaluator, (SiteStoreFolder) root.getParent(), level - 1);
			}
		}
	}

}
