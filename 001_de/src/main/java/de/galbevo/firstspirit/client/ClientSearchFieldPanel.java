/*
 * Builds a search bar panel: a search field and a button that starts or aborts a search, with
 * every query handed to ClientUtil.search. Text submitted from the field goes there directly.
 * Conditions built from dropped or pasted data are first set into, appended to or pasted into the
 * field. Two listeners registered with the SearchOperationAgent follow each search: one locks the
 * field, swaps the button icons and keeps the latest search handle for aborting; the other gates
 * extra mouse clicks. A transfer handler maps each transfer type to a handler that turns
 * commodities into query text.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.contentstore.Datasets;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgent;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DropHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardPasteHandler;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.search.NSearchStoreElementsOperation;
import de.galbevo.firstspirit.client.search.SearchProgress;
import de.galbevo.firstspirit.client.search.SegmentProvider;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsSearchField;
import de.galbevo.firstspirit.io.EnhancedFile;
import de.galbevo.firstspirit.ui.common.SignalListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;
import de.galbevo.firstspirit.ui.gadgets.swing.NotSearchableException;
import de.galbevo.firstspirit.ui.gadgets.swing.SearchApplicabilityValidator;
import de.galbevo.firstspirit.ui.gadgets.swing.TransferWrappingCommodityContainer;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class ClientSearchFieldPanel extends JPanel {
	private final SpecialistsBroker _broker;
	private final FsSearchField _searchField;
	private final LocalizationAgent _localizationAgent;
	/**
	 * Wrapper for the Transferable currently being handled, shared with the inner transfer
	 * handler; kept while the same Transferable arrives again, cleared and nulled once a handler
	 * consumes it.
	 */
	private TransferWrappingCommodityContainer _commodityContainer;


	/**
	 * The broker must supply LocalizationAgent and SearchOperationAgent specialists;
	 * requireSpecialist is used for both.
	 */
	public ClientSearchFieldPanel(final SpecialistsBroker broker) {
		super(new GridBagLayout());

		_broker = broker;

		// The field sits in column 0 and takes all extra width with a 6px left inset; the same
		// constraints are reused for the button with fill NONE, no weight and a 6px right inset.
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(0, 6, 0, 0);

		setName("tabPanel");

		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

		_searchField = new FsSearchField(_localizationAgent);
		// Submitting the field searches for whatever text it holds at that moment.
		_searchField.addSubmitListener(new SignalListener() {
			@Override
			public void onEvent() {
				doSearch(_searchField.getText());
			}
		});

		// testing properties
		GuiUtil.setGuiTestName(_searchField, _searchField.getClass().getName() + "#ClientSearchField");

		_searchField.setSuggestionProvider(new SearchServiceSuggestionProvider(_broker));
		_searchField.setHistoryStore(DefaultHistoryStore.RECENT_SEARCHES);

		// One handler serves both drops onto the field and clipboard pastes; a paste reaches the
		// text handler's PASTE branch.
		final SearchTransferDataHandler handler = new SearchTransferDataHandler(_searchField);
		ClipboardPasteHandler.install(handler, _searchField);

		add(_searchField, c);

		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.insets = new Insets(0, 0, 0, 6);
		c.gridx++;

		// searchbutton
		final FsButton searchButton = new FsButton();
		final SearchOperationAgent searchOperationAgent = _broker.requireSpecialist(SearchOperationAgent.TYPE);
		// The adapter is both the button's Action and a progress listener, so a button press runs
		// actionPerformed, which aborts or submits depending on the search state it tracks.
		final FieldSearchProgressAdapter searchProgressAdapter = new FieldSearchProgressAdapter(_searchField, searchButton);
		searchOperationAgent.addProgressListener(searchProgressAdapter);
		searchButton.setAction(searchProgressAdapter);
		// Second listener: a mouse click calls doClick only while no search runs and a search has
		// finished since the last start.
		final OneClickMouseAdapter clickMouseAdapter = new OneClickMouseAdapter(searchProgressAdapter, searchButton);
		searchOperationAgent.addProgressListener(clickMouseAdapter);
		searchButton.addMouseListener(clickMouseAdapter);
		searchButton.setIcon(IconLibrary.getIcon("search/button_startSearch"));
		searchButton.setPressedIcon(IconLibrary.getIcon("search/button_startSearch_pressed"));
		searchButton.setRolloverIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
		searchButton.setRolloverSelectedIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
		searchButton.setRolloverEnabled(true);
		searchButton.setBorder(null);
		searchButton.setMargin(new Insets(0, 0, 0, 0));
		searchButton.setToolTipText("Click or press enter");
		searchButton.setBorderPainted(false);
		searchButton.setFocusPainted(false);

		add(searchButton, c);

		// fixed panel height
		final Dimension size = getPreferredSize();
		size.height = 39;
		setPreferredSize(size);
	}

	public FsSearchField getSearchField() {
		return _searchField;
	}

	private static void doSearch(final String text) {
		ClientUtil.search(text);
	}

	@Override
	public String toString() {
		return "ClientSearchFieldPanel{" +
				"_searchField=" + _searchField +
				", _broker=" + _broker +
				"} " + super.toString();
	}

	/**
	 * The running flag is set on whatever thread the agent calls back on, while all widget changes
	 * are posted to the event dispatch thread.
	 */
	private static class FieldSearchProgressAdapter extends AbstractAction implements NSearchStoreElementsOperation.SearchProgressListener {
		private final FsSearchField _searchField;
		private final FsButton _searchButton;
		private NSearchStoreElementsOperation.SearchHandle _searchHandle;
		/**
		 * True from onSearchStarted until onSearchFinished or onSearchError.
		 */
		private boolean _searchRunning;


		private FieldSearchProgressAdapter(final FsSearchField searchField, final FsButton searchButton) {
			_searchField = searchField;
			_searchButton = searchButton;
		}

		private boolean isSearchRunning() {
			return _searchRunning;
		}

		@Override
		public void onSearchStarted(final String pattern) {
			_searchRunning = true;
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_searchField.setEditable(false);
					_searchField.setEnabled(false);

					final String text = _searchField.getText();
					// The field is made to show the pattern actually searched, replaced only when
					// it differs, for example when the search came from a drop.
					if (!pattern.equals(text)) {
						_searchField.setText(pattern);
					}

					// The button is disabled while its icons are swapped and enabled again
					// afterwards, so it stays clickable as an abort button.
					_searchButton.setEnabled(false);
					_searchButton.setIcon(IconLibrary.getIcon("search/button_abortSearch"));
					_searchButton.setPressedIcon(IconLibrary.getIcon("search/button_abortSearch_pressed"));
					_searchButton.setRolloverIcon(IconLibrary.getIcon("search/button_abortSearch_hover"));
					_searchButton.setRolloverSelectedIcon(IconLibrary.getIcon("search/button_abortSearch_hover"));
					_searchButton.setEnabled(true);
				}
			});
		}

		@Override
		public void onProgress(final SearchProgress searchProgress) {
			// Only the handle from the most recent progress event is kept; actionPerformed aborts
			// through it.
			_searchHandle = searchProgress.getSearchHandle();
		}

		@Override
		public void onResult(final ResultEntryWrapper resultEntry) {
		}

		@Override
		public void onSearchFinished() {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_searchField.setEditable(true);
					_searchField.setEnabled(true);

					_searchButton.setEnabled(true);
					_searchButton.setIcon(IconLibrary.getIcon("search/button_startSearch"));
					_searchButton.setPressedIcon(IconLibrary.getIcon("search/button_startSearch_pressed"));
					_searchButton.setRolloverIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
					_searchButton.setRolloverSelectedIcon(IconLibrary.getIcon("search/button_startSearch_hover"));
				}
			});
			// The flag is cleared at once, while re-enabling the field runs later on the event
			// dispatch thread.
			_searchRunning = false;
		}

		@Override
		public void onSearchError(final String errorMessage) {
			// An error only clears the flag; field and icons stay in search mode unless
			// onSearchFinished also arrives.
			_searchRunning = false;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Abort mode is detected by comparing Icon identity, which matches only if IconLibrary
			// returns the same instance for the key set in onSearchStarted; otherwise the field is
			// submitted.
			if (_searchHandle != null && _searchButton.getIcon() == IconLibrary.getIcon("search/button_abortSearch")) {
				_searchHandle.abort();
			} else {
				_searchField.submit();
			}
		}
	}

	private static class OneClickMouseAdapter extends MouseAdapter implements NSearchStoreElementsOperation.SearchProgressListener {
		private final FieldSearchProgressAdapter _searchProgressAdapter;
		private final FsButton _searchButton;
		/**
		 * Starts false, so clicks before any search has finished never trigger doClick.
		 */
		private boolean _searchFinished;


		private OneClickMouseAdapter(final FieldSearchProgressAdapter searchProgressAdapter, final FsButton searchButton) {
			_searchProgressAdapter = searchProgressAdapter;
			_searchButton = searchButton;
		}

		@Override
		public void mouseClicked(final MouseEvent e) {
			if (!_searchProgressAdapter.isSearchRunning() && _searchFinished) {
				_searchButton.doClick();
			}
		}

		@Override
		public void onSearchStarted(final String pattern) {
			_searchFinished = false;
		}

		@Override
		public void onProgress(final SearchProgress searchProgress) {
		}

		@Override
		public void onResult(final ResultEntryWrapper resultEntry) {
		}

		@Override
		public void onSearchFinished() {
			// Set later on the event dispatch thread, so a click event already queued before the
			// finish still sees false.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					_searchFinished = true;
				}
			});
		}

		@Override
		public void onSearchError(final String errorMessage) {
		}
	}

	/**
	 * Inner class so handlers can reach the outer field, broker and shared container;
	 * consumeTransfer tries the types in the map's key order and stops at the first that yields
	 * commodities.
	 */
	private class SearchTransferDataHandler extends DropHandler implements TransferDataHandler {

		private final OrderDecoratingMap<TransferType<?>, TransferHandler<?>> _typedHandlers = new OrderDecoratingMap<>();
		/**
		 * Built lazily on first use by getFlavorsOfInterest.
		 */
		private HashSet<DataFlavor> _flavorsOfInterest;

		SearchTransferDataHandler(final Component dropTargetComponent) {
			super(dropTargetComponent);
			initHandlers();
		}

		private void initHandlers() {
			final TransferAgent transferAgent = _broker.requireSpecialist(TransferAgent.TYPE);

			_typedHandlers.put(TransferAgentImpl.get().getQuerySegmentType(), new TransferHandler<SegmentProvider>() {
				@Override
				public void handle(final List<SegmentProvider> commodities, final Point location, final int action) {
					// Action 2 appends to the current query, any other action replaces it. The
					// first non-null segment decides; every later one appends. E.g. segments a, b,
					// c with action 1 give "a", then "a and b", then "a and b and c", each step
					// starting a search.
					boolean append = 2 == action;
					for (final SegmentProvider commodity : commodities) {
						// May throw NotSearchableException, which consumeTransfer turns into an
						// info message; segments applied earlier stay in the field.
						if (commodity instanceof SearchApplicabilityValidator) {
							((SearchApplicabilityValidator) commodity).checkSearchability();
						}
						final String segment = commodity.getSegment();
						// A null segment is skipped without switching to append mode.
						if (segment == null) {
							continue;
						}
						if (append) {
							appendCondition(segment);
						} else {
							setCondition(segment);
						}
						append = true;
					}
				}
			});

			_typedHandlers.put(TransferAgentImpl.get().getType(IDProvider.class), new TransferHandler<IDProvider>() {
				@Override
				public void handle(final List<IDProvider> commodities, final Point location, final int action) {
					final StringBuilder segment = new StringBuilder();
					if (commodities.isEmpty()) {
						return;
					}
					// Several elements are joined as "(x) and (y)": the separator is written only
					// once the buffer holds more than the opening parenthesis. If an element adds
					// nothing (no UID, not a Dataset), no separator follows it, so an empty first
					// element leaves "(y)". The result always replaces the query.
					if (commodities.size() > 1) {
						segment.append('(');
						for (final IDProvider commodity : commodities) {
							if (segment.length() > 1) {
								segment.append(") and (");
							}
							appendCommodity(segment, commodity);
						}
						segment.append(')');
					} else {
						appendCommodity(segment, commodities.get(0));
					}
					setCondition(segment.toString());
				}
			});

			// One instance serves both plain and HTML text; only the first string is used,
			// trimmed.
			final TransferHandler<String> textHandler = new TransferHandler<String>() {
				@Override
				public void handle(final List<String> commodities, final Point location, final int action) {
					if (!commodities.isEmpty()) {
						final String commodity = commodities.get(0);
						if (2 == action) {
							appendCondition(commodity.trim());
						} else if (ActionType.PASTE.intValue() == action) {
							pasteCondition(commodity.trim());
						} else {
							setCondition(commodity.trim());
						}
					}
				}
			};
			_typedHandlers.put(transferAgent.getPlainTextType(), textHandler);
			_typedHandlers.put(transferAgent.getHtmlTextType(), textHandler);
		}

		/**
		 * With a UID, writes the quoted phrase "uid UIDTYPE" or an fs.uid match, quoting the UID
		 * only when StringUtil finds it necessary. Without one, a Dataset yields its fs.id index
		 * term; anything else appends nothing.
		 */
		private void appendCommodity(final StringBuilder segment, final IDProvider commodity) {
			if (commodity.hasUid()) {
				final String uid = commodity.getUid();
				final IDProvider.UidType uidType = commodity.getUidType();
				segment.append('"').append(uid).append(' ').append(uidType.name()).append('"');
				segment.append(" or fs.uid=").append(StringUtil.quoteIfNecessary(uid));
			} else if (commodity instanceof Dataset) {
				segment.append("fs.id=").append(Datasets.getIndexTerm((Dataset) commodity));
			}
		}

		@Override
		protected boolean handleTransfer(final TransferEvent transferEvent) {
			return consumeTransfer(transferEvent);
		}

		@Override
		public boolean acceptTransfer(final TransferEvent transferEvent) {
			// Accepts with the event's own action when any offered flavor is of interest; the data
			// itself is not inspected here.
			if (isOfInterest(transferEvent.getTransferable())) {
				transferEvent.accept(transferEvent.getAction());
				return true;
			}
			transferEvent.reject();
			return false;
		}

		@Override
		public boolean consumeTransfer(final TransferEvent transferEvent) {
			// Returns true at the first type that is handled. A NotSearchableException shows an
			// info request on the GUI thread and reports false.
			try {
				final TransferWrappingCommodityContainer commodityContainer = getCommodityContainer(transferEvent);
				for (final TransferType<?> type : _typedHandlers.keySet()) {
					if (consumeTransfer(type, commodityContainer, transferEvent)) {
						return true;
					}
				}
			} catch (NotSearchableException e) {
				GuiUtil.execute(new Runnable() {
					@Override
					public void run() {
						// requireNonNull makes a missing RequestOperation fail here rather than at
						// setKind.
						final RequestOperation requestOperation = Objects.requireNonNull(
								_broker.requireSpecialist(OperationAgent.TYPE).getOperation(RequestOperation.TYPE));
						requestOperation.setKind(RequestOperation.Kind.INFO);
						requestOperation.setTitle(_localizationAgent.getMessage("fs-resource.fs.client.gui.search.SearchField_NotSearchableTitle"));
						requestOperation.perform(e.getMessage());
					}
				});
				return false;
			}

			return false;
		}

		private TransferWrappingCommodityContainer getCommodityContainer(final TransferEvent transferEvent) {
			// A different Transferable instance replaces the cached container after clearing it.
			// The action type is fixed when the container is built, from the event that created
			// it.
			if (_commodityContainer == null || _commodityContainer.getTransferable() != transferEvent.getTransferable()) {
				if (_commodityContainer != null) {
					_commodityContainer.clear();
				}
				final ActionType actionType = ActionType.typeFor(transferEvent.getAction());
				_commodityContainer = new TransferWrappingCommodityContainer(transferEvent.getTransferable(),
						null, _typedHandlers.keySet(), true, actionType);
			}
			return _commodityContainer;
		}

		@SuppressWarnings("unchecked")
		private <T> boolean consumeTransfer(final TransferType<T> type, final TransferWrappingCommodityContainer commodityContainer,
											final TransferEvent transferEvent) {

			final List<T> commodities = commodityContainer.get(type);
			// An empty list means this type is absent from the transfer, so the caller tries the
			// next type.
			if (commodities.isEmpty()) {
				return false;
			}

			final TransferHandler<T> handler = (TransferHandler<T>) _typedHandlers.get(type);
			try {
				handler.handle(commodities, transferEvent.getLocation(), transferEvent.getAction());
			} finally {
				// release resources as soon as possible
				if (_commodityContainer != null) {
					_commodityContainer.clear();
					_commodityContainer = null;
				}
			}
			return true;
		}

		@Override
		public boolean hasTransferLock() {
			// Always reports a lock; setTransferLock below has no effect.
			return true;
		}

		@Override
		public void setTransferLock(final boolean lock) {
			// ignore
		}

		private boolean isOfInterest(final Transferable transferable) {
			final Set<DataFlavor> flavorsOfInterest = getFlavorsOfInterest();
			for (final DataFlavor flavor : transferable.getTransferDataFlavors()) {
				if (flavorsOfInterest.contains(flavor)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Synchronized lazy build, computed once from the handler types registered in
		 * initHandlers; if the external file type is among them, the externalizable flavors count
		 * as well.
		 */
		private synchronized Set<DataFlavor> getFlavorsOfInterest() {
			if (_flavorsOfInterest == null) {
				final TransferTypeImpl<EnhancedFile> externalType = TransferAgentImpl.get().getExternalType();
				_flavorsOfInterest = new HashSet<>();
				for (final TransferType<?> typeOfInterest : _typedHandlers.keySet()) {
					_flavorsOfInterest.add(typeOfInterest.getDataFlavor());
					if (externalType.equals(typeOfInterest)) {
						_flavorsOfInterest.addAll(Arrays.asList(DndHelper.EXTERNALIZABLE_DATA_FLAVORS));
					}
				}
			}
			return _flavorsOfInterest;
		}
	}

	/**
	 * Replaces the query and searches with the text read back from the field.
	 */
	private void setCondition(String condition) {
		_searchField.setText(condition);
		doSearch(_searchField.getText());
	}

	/**
	 * Joins with " and " only when the field is non-empty: "a" plus "b" gives "a and b", while an
	 * empty field plus "b" gives "b".
	 */
	private void appendCondition(String condition) {
		final StringBuilder query = new StringBuilder(_searchField.getText());
		if (query.length() > 0) {
			query.append(" and ");
		}
		query.append(condition);
		_searchField.setText(query.toString());
		doSearch(_searchField.getText());
	}

	/**
	 * Replaces the selection, or inserts at the caret when start equals end, then searches the
	 * whole text. A BadLocationException skips the search.
	 */
	private void pasteCondition(final String segment) {
		final int selectionStart = _searchField.getSelectionStart();
		final int selectionEnd = _searchField.getSelectionEnd();
		try {
			final Document document = _searchField.getDocument();
			document.remove(selectionStart, selectionEnd - selectionStart);
			document.insertString(selectionStart, segment, null);
			doSearch(_searchField.getText());
		} catch (BadLocationException e) {
			// ignore
		}
	}

	/**
	 * Turns the commodities of one transfer type into query text; dropAction carries the event's
	 * action value, compared with 2 or PASTE by the handlers above.
	 */
	private interface TransferHandler<T> {

		/**
		 * handle a transfer to the search field
		 *
		 * @param commodities commodities to use
		 * @param dropLocation position associated with the given {@link Transferable}
		 * @param dropAction one of the drop actions
		 */
		void handle(List<T> commodities, final Point dropLocation, final int dropAction);

	}

}
