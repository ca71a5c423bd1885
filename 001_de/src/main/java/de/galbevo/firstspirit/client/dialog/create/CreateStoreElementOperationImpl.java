/*
 * Collects root elements grouped by store type and, in perform, builds a dialog with one store
 * navigation card per store type plus a bookmarks card, all sharing one fresh action processor. A
 * pattern typed in the dialog reaches every card through pattern listeners: store cards search
 * their tree model and select the first match, and the bookmarks card filters its list.
 * SelectHandler, registered on that processor, vetoes selections that no card can show and opens
 * the card that matches an allowed selection. Once setVisible returns, the chosen element goes
 * into the selection history and the tree folding state is saved. add and setSelectionFilter only
 * take effect for perform calls made after them.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.selection.SelectionEvent;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementProjectFilter;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.ActionProcessorImpl;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.gui.navigation.store.StoreNavigationCardComponent;
import de.galbevo.firstspirit.client.gui.navigation.store.StoreNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.SelectionNotifier;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.FSTree;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.tree.TreeSelectionModel;

public class CreateStoreElementOperationImpl implements CreateStoreElementOperation {

	private final SpecialistsBroker _broker;
	private final GuiHost _host;
	/**
	 * Root elements per store type. Iteration over this EnumMap follows the enum's declaration
	 * order, which decides which store card is added first and so which is opened and which root
	 * is preselected by default.
	 */
	private final EnumMap<Store.Type, List<IDProvider>> _storeType2Elements;
	/**
	 * Holds entries only for roots added with a non-null display filter; the whole map is handed
	 * to every TreeModelGenerator.
	 */
	private final Map<IDProvider, Filter<StoreElement>> _element2DisplayFilter;
	/**
	 * Selection filter shared by the trees, bookmarks, preselection and pattern search; null means
	 * every element is accepted.
	 */
	private Filter<StoreElement> _filter;

	public CreateStoreElementOperationImpl(SpecialistsBroker broker, GuiHost host) {
		_broker = broker;
		_host = host;
		_storeType2Elements = new EnumMap<Store.Type, List<IDProvider>>(Store.Type.class);
		_element2DisplayFilter = new HashMap<IDProvider, Filter<StoreElement>>();
	}

	@Override
	public void add(final IDProvider element) {
		add(element, null);
	}

	@Override
	public void add(final IDProvider element, final Filter<StoreElement> displayFilter) {
		// Roots from stores of the same type end up in one list and so on one card. Adding the
		// same element twice lists it twice; a later non-null display filter replaces the earlier
		// one, a null one leaves it in place.
		Store.Type type = element.getStore().getType();
		List<IDProvider> elements = _storeType2Elements.get(type);
		if(elements == null) {
			elements = new ArrayList<IDProvider>();
			_storeType2Elements.put(type, elements);
		}
		elements.add(element);
		if(displayFilter != null) {
			_element2DisplayFilter.put(element, displayFilter);
		}
	}

	@Override
	public void setSelectionFilter(final Filter<StoreElement> filter) {
		_filter = filter;
	}

	@Override
	public Selection perform(final String title) {
		// Each call gets its own processor, so the handlers and selections of one dialog stay
		// apart from any other; it is torn down when the window closes.
		ActionProcessorImpl actionProcessor = new ActionProcessorImpl(CreateStoreElementOperation.class.getSimpleName());
		CreateStoreElementDialog dialog = CreateStoreElementDialog.create(_broker, _host, actionProcessor);
		dialog.setSelectionFilter(_filter);
		PatternNotifier patternNotifier = dialog.getPatternNotifier();

		// Loaded before the trees are built so that every tree gets it installed, and stored again
		// after the dialog returns.
		TreeFolding treeFolding = TreeFolding.load(_broker);


		final EnumMap<Store.Type, NavigationCardContext> storeType2Context = new EnumMap<Store.Type, NavigationCardContext>(Store.Type.class);
		// When history and default template give nothing, the first root of the first non-empty
		// store type becomes the preselection below.
		IDProvider toSelect = calculatePreSelection();
		NavigationCardContext firstStoreCardContext = null;
		for(Map.Entry<Store.Type, List<IDProvider>> entry : _storeType2Elements.entrySet()) {
			final List<IDProvider> elements = entry.getValue();
			if(elements.isEmpty()) {
				continue;
			}
			final IDProvider element = elements.get(0);
			if(toSelect == null) {
				toSelect = element;
			}
			Store store = element.getStore();
			TreeModelGenerator generator =
				new TreeModelGenerator(_broker, _host, store, elements, _element2DisplayFilter, _filter, patternNotifier);
			final StoreNavigationCardConfiguration navigationCardConfiguration =
				new StoreNavigationCardConfiguration(_host, actionProcessor, store, generator);

			final StoreNavigationCardComponent navigationCardComponent = navigationCardConfiguration.getComponent();
			final FSTree tree = navigationCardComponent.getTree();
			// Single selection, so each tree can only hand one element to the dialog.
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			treeFolding.install(tree);

			final NavigationCardContext storeCardContext = dialog.addNavigationCard(navigationCardConfiguration);
			if(firstStoreCardContext == null) {
				firstStoreCardContext = storeCardContext;
			}
			storeType2Context.put(store.getType(), storeCardContext);

			// Each store card gets its own listener, which ignores patterns while its card is
			// closed, so only the open card moves the selection. When find returns null the
			// current selection is left unchanged.
			patternNotifier.addPatternListener(new PatternNotifier.Listener() {
				@Override
				public void onPatternChanged(Pattern pattern) {
					if(!storeCardContext.isOpen()) {
						return;
					}
					ChildTreeModel model = navigationCardComponent.getModel();
					final IDProvider result = TreeModelHelper.find(model, _broker, _filter, pattern);
					if(result != null) {
						ClientUtil.select(result).actionProcessor(actionProcessor).execute();
					}
				}
			});
		}

		// Opens the first store card as a starting view; the preselection sent later may open a
		// different card through SelectHandler.
		if(firstStoreCardContext != null) {
			firstStoreCardContext.open();
		}

		final BookmarksNavigationCardConfiguration bookmarksNavigationCardConfiguration = new BookmarksNavigationCardConfiguration(_broker, true);
		final NavigationCardContext bookmarksCardContext = dialog.addNavigationCard(bookmarksNavigationCardConfiguration);
		// Shows only master IDProvider bookmarks whose element exists and passes the selection
		// filter.
		final Filter<Bookmark> displayFilter = new BookmarkFilter(_filter);
		bookmarksNavigationCardConfiguration.setDisplayFilter(displayFilter);
		patternNotifier.addPatternListener(new PatternNotifier.Listener() {
			@Override
			public void onPatternChanged(Pattern pattern) {
				bookmarksNavigationCardConfiguration.setFilterPattern(pattern);
			}
		});
		SelectionNotifier selectionNotifier = bookmarksNavigationCardConfiguration.getSelectionNotifier();
		// A clicked bookmark's element is shown, not selected, and only while the bookmarks card
		// is open.
		selectionNotifier.addSelectionListener(new SelectionNotifier.Listener() {
			@Override
			public void onSelectionChanged(Bookmark bookmark) {
				if(!bookmarksCardContext.isOpen()) {
					return;
				}
				if(bookmark != null && bookmark instanceof IDProviderBookmark) {
					IDProvider element = ((IDProviderBookmark) bookmark).getElement();
					if(element != null) {
						ClientUtil.show(element).actionProcessor(actionProcessor).execute();
					}
				}
			}
		});

		dialog.setTitle(title);
		final SelectHandler selectHandler = new SelectHandler(_broker, storeType2Context, bookmarksCardContext);
		// Registered through a weak proxy and unregistered again in windowClosed.
		actionProcessor.register(WeakActionProcessingComponentProxy.create(selectHandler));
		if(toSelect != null) {
			// Sent through the same processor, so SelectHandler checks it and opens the card for
			// the element's store type.
			ClientUtil.select(toSelect).actionProcessor(actionProcessor).execute();
		}

		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The listener removes itself so the teardown runs once and the dialog keeps no
				// reference to this method's locals.
				dialog.removeWindowListener(this);
				bookmarksNavigationCardConfiguration.tearDown();
				actionProcessor.unregister(selectHandler);
				actionProcessor.tearDown();
			}
		});


		dialog.setVisible(true);
		// Null when the dialog was closed without a choice; nothing is then added to the history.
		Selection selection = dialog.getSelection();
		if(selection != null) {
			SelectionHistoryAgent historyAgent = _broker.requireSpecialist(SelectionHistoryAgent.TYPE);
			historyAgent.add(selection.getElement(), null);
		}
		treeFolding.store();
		return selection;
	}

	/**
	 * Walks the history in the order the agent returns it and takes the first element that passes
	 * the local project filter and either lies in a store type with a card or has a master
	 * bookmark. Otherwise, if template store roots are the only ones, the project's webedit
	 * default template is used when it passes the filter. Returns null when neither applies.
	 */
	private IDProvider calculatePreSelection() {
		SelectionHistoryAgent historyAgent = _broker.requireSpecialist(SelectionHistoryAgent.TYPE);
		Collection<SelectionHistoryAgent.IDProviderReference> history = historyAgent.getHistory();
		StoreElementProjectFilter historyFilter = StoreElementProjectFilter.createLocal(_broker, _filter);
		for(SelectionHistoryAgent.IDProviderReference reference : history) {
			IDProvider element = reference.getElement();
			if(element != null && historyFilter.accept(element)) {
				if(_storeType2Elements.containsKey(element.getStore().getType())) {
					return element;
				}
				Bookmark bookmark = findBookmark(_broker, element);
				if(bookmark != null) {
					return element;
				}
			}
		}
		if(_storeType2Elements.containsKey(Store.Type.TEMPLATESTORE) && _storeType2Elements.size() == 1) {
			StoreAgent storeAgent = _broker.requireSpecialist(StoreAgent.TYPE);
			Store ts = storeAgent.getStore(Store.Type.TEMPLATESTORE);
			Project project = ts.getProject();
			PageTemplate defaultTemplate = project.getWebeditDefaultTemplate();
			if(defaultTemplate != null && (_filter == null || _filter.accept(defaultTemplate))) {
				return defaultTemplate;
			}
		}
		return null;
	}

	/**
	 * Scans every group linearly and counts only master bookmarks; returns the first whose element
	 * equals the given one, or null.
	 */
	private static Bookmark findBookmark(SpecialistsBroker broker, IDProvider element) {
		BookmarkAgent bookmarkAgent = broker.requireSpecialist(BookmarkAgent.TYPE);
		Collection<BookmarkGroup> groups = bookmarkAgent.getGroups();
		for(BookmarkGroup group : groups) {
			Collection<IDProviderBookmark> bookmarks = group.getBookmarks(IDProviderBookmark.class);
			for(IDProviderBookmark bookmark : bookmarks) {
				if(bookmark.isMaster() && element.equals(bookmark.getElement())) {
					return bookmark;
				}
			}
		}
		return null;
	}

	/**
	 * Non-IDProvider bookmarks, non-master bookmarks and bookmarks without an element are always
	 * rejected.
	 */
	private static class BookmarkFilter implements Filter<Bookmark> {
		private static final long serialVersionUID = 8040677632860255046L;
		private final Filter<StoreElement> _filter;

		BookmarkFilter(Filter<StoreElement> filter) {
			_filter = filter;
		}

		@Override
		public boolean accept(Bookmark bookmark) {
			if(bookmark instanceof IDProviderBookmark && ((IDProviderBookmark) bookmark).isMaster()) {
				IDProvider element = ((IDProviderBookmark) bookmark).getElement();
				return element != null && (_filter == null || _filter.accept(element));
			}
			return false;
		}
	}

	/**
	 * Works in two phases on the dialog's processor: getGrant vetoes selections the dialog cannot
	 * show, getHandle opens the card that fits an allowed one.
	 */
	private static class SelectHandler implements ActionGrantor, ActionHandler {

		private final SpecialistsBroker _broker;
		private final EnumMap<Store.Type, NavigationCardContext> _storeType2Context;
		private final NavigationCardContext _bookmarksCardContext;

		SelectHandler(SpecialistsBroker broker, EnumMap<Store.Type, NavigationCardContext> storeType2Context, NavigationCardContext bookmarksCardContext) {
			_broker = broker;
			_storeType2Context = storeType2Context;
			_bookmarksCardContext = bookmarksCardContext;
		}

		@Override
		public Collection<ActionEventType> getGrantTypes() {
			return Collections.<ActionEventType>singletonList(SelectionEvents.SELECT_ELEMENT);
		}

		/**
		 * Rejects selections coming from a context menu, and selections whose focus element lies
		 * in a store type without a card and has no master bookmark; the latter show an info
		 * message when an element and a RequestOperation exist. Every other event, of any type, is
		 * granted.
		 */
		@Override
		public Grant<?> getGrant(ActionProcess process, ActionEvent event) {
			if(event.getType() == SelectionEvents.SELECT_ELEMENT) {
				de.galbevo.common.base.control.selection.Selection<?> selection =
					(de.galbevo.common.base.control.selection.Selection<?>) event.getData();
				if(selection != null && selection.getStore().getScope() == GuiStoreElementSelection.CONTEXT_MENU) {
					return Grant.reject();
				}
				Object data = event.getData();
				if(data instanceof GuiStoreElementSelection) {
					GuiStoreElementSelection guiStoreElementSelection = (GuiStoreElementSelection) data;
					GuiStoreElementSelection.MultiGuiStoreElementSelection multiGuiStoreElementSelection =
						guiStoreElementSelection.getElement();
					if(multiGuiStoreElementSelection != null) {
						GuiStoreElement guiElement = multiGuiStoreElementSelection.getFocusGuiElement();
						// Only the focus element decides; other elements of a multi selection are
						// not checked.
						Store.Type storeType = guiElement.getStoreType();
						if(!_storeType2Context.containsKey(storeType)) {
							IDProvider element = guiElement.getStoreElement();
							if(element == null || findBookmark(_broker, element) == null) {
								OperationAgent agent = _broker.requireSpecialist(OperationAgent.TYPE);
								RequestOperation operation = agent.getOperation(RequestOperation.TYPE);
								if(operation != null && element != null) {
									String displayName =
										_broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
									String message = _broker.requireSpecialist(LocalizationAgent.TYPE).
										getMessage(
											"fs-resource.fs.client.dialog.create.CreateStoreElementOperationImpl_ElementNotAvailable",
											displayName);
									operation.setKind(RequestOperation.Kind.INFO);
									operation.addOk();
									operation.perform(message);
								}
								return Grant.reject();
							}
						}
					}
				}
			}
			return Grant.grant();
		}

		@Override
		public Collection<ActionEventType> getHandleTypes() {
			return Arrays.<ActionEventType>asList(SelectionEvents.SELECT_ELEMENT, GuiStoreElementContextMenuHandler.OPEN,
				FocusEvents.FOCUS_REQUEST);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
			if(event.getType() == SelectionEvents.SELECT_ELEMENT) {
				SelectionEvent<GuiStoreElementSelection.MultiGuiStoreElementSelection> selectionEvent =
					(SelectionEvent<GuiStoreElementSelection.MultiGuiStoreElementSelection>) event;
				de.galbevo.common.base.control.selection.Selection<GuiStoreElementSelection.MultiGuiStoreElementSelection> selection =
					selectionEvent.getSelection();
				GuiStoreElementSelection.MultiGuiStoreElementSelection elementSelection = selection.getElement();
				if(elementSelection != null) {
					GuiStoreElement guiElement = elementSelection.getFocusGuiElement();
					Store.Type storeType = guiElement.getStoreType();
					if(_storeType2Context.containsKey(storeType)) {
						NavigationCardContext storeCardContext = _storeType2Context.get(storeType);
						storeCardContext.open();
					} else {
						IDProvider element = guiElement.getStoreElement();
						if(element != null) {
							Bookmark bookmark = findBookmark(_broker, element);
							if(bookmark != null) {
								BookmarksNavigationCardConfiguration configuration =
									(BookmarksNavigationCardConfiguration) _bookmarksCardContext.getConfiguration();
								// Done before the card is opened; the selection listener set up in
								// perform returns early while the bookmarks card is closed.
								configuration.select(bookmark);
							}
						}
						// Opened even when no bookmark was found or the element is null.
						_bookmarksCardContext.open();
					}
				}
			}
			return Handle.done();
		}
	}
}
