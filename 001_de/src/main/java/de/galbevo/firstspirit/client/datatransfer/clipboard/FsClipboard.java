/*
 * Keeps a most-recently-used list of clipboard entries and tells registered listeners about
 * additions, removals, selection changes and clearing. Entries enter through push, which drops
 * null or empty payloads and hands the rest to ClipboardModel. The model puts new or re-added
 * entries at index 0, selects row 0, and calls the fire methods back on the owning clipboard. Each
 * fire method queues a Runnable on the event dispatch thread, where the entry's flavors are
 * matched first against per-flavor listener lists and then against listeners that asked for all
 * flavors. The SystemClipboardMonitor is created by initialize and must exist before
 * notifySystemClipboardMonitor is called.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.agency.ClipboardAgent.ClipboardListener;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.io.CompositeSystemTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorTable;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p><strong>Threading</strong> (Be aware)
 * <p>The clipboard model is synchronized, but not everything else is, because
 * this class is called from the SystemClipboardMonitor and several handlers of the client framework,
 * and these contexts are not synchronized.</p>
 * <p>Listener notifications are dispatched on the event dispatch thread.</p>
 */
public final class FsClipboard {
	private static final Class<?> LOGGER = FsClipboard.class;

	public static final String CLIPBOARD_WINDOW = "clipboardWindow";
	private final static FlavorTable FLAVOR_MAP = (FlavorTable) SystemFlavorMap.getDefaultFlavorMap();
	public static final int CAPACITY = 25;
	/**
	 * Unmodifiable list view over DndHelper's externalizable flavor array, so callers cannot add
	 * or remove flavors through it.
	 */
	public static final List<DataFlavor> EXTERNAL_FLAVORS = Collections.unmodifiableList(Arrays.asList(DndHelper.EXTERNALIZABLE_DATA_FLAVORS)); // The flavors provided outside of Java

	/**
	 * Per-flavor listener lists. A listener with several flavors appears in several lists, and a
	 * transferable carrying two of them notifies it once per matching flavor.
	 */
	private final ConcurrentMap<DataFlavor, List<ClipboardListener>> _listener;
	/**
	 * Listeners that registered with an empty flavor list; they receive every added, removed,
	 * changed and cleared event.
	 */
	private final Set<ClipboardListener> _allFlavorListener;
	private final ClipboardModel _model;
	/**
	 * Flavors of added or changed entries, dropped again when an entry carrying them is removed;
	 * updated only inside the queued event dispatch tasks.
	 */
	private final Set<DataFlavor> _currentDataFlavors;
	/**
	 * Null until initialize runs.
	 */
	private SystemClipboardMonitor _systemClipboardMonitor;

	public FsClipboard() {
		_model = new ClipboardModel(this, CAPACITY);
		_allFlavorListener = new ConcurrentHashSet<ClipboardListener>();
		_listener = new ConcurrentHashMap<DataFlavor, List<ClipboardListener>>();
		_currentDataFlavors = new ConcurrentHashSet<DataFlavor>();
	}

	/**
	 * A second call uninstalls the previous monitor before creating the new one.
	 */
	public void initialize(SpecialistsBroker broker, final ClientFrame fsClientFrame) {
		if(_systemClipboardMonitor != null) {
			_systemClipboardMonitor.uninstall();
		}
		_systemClipboardMonitor = new SystemClipboardMonitor(broker, fsClientFrame);
	}

	/**
	 * <p>If the application want re-initialize this class.</p>
	 */
	public void reset() {
		// Registrations are dropped before clear(), so listeners registered before the reset
		// receive none of the removal or cleared events it queues.
		_allFlavorListener.clear();
		_currentDataFlavors.clear();
		_listener.clear();
		clear();
	}

	/**
	 * Wraps the FsTransferable in a ClipboardTransferableImpl. A null argument is logged and
	 * ignored, and a wrapper with no transfer items is not added.
	 */
	public void push(FsTransferable<?> o) {
		if(o == null) {
			Logging.logError("Expected not null " + FsTransferable.class.getSimpleName() + "<?>.", LOGGER);
			return;
		}
		final ClipboardTransferable<FsTransferable<?>> transferable = new ClipboardTransferableImpl(o);
		if(transferable.getAllTransferItems().isEmpty()) {
			if(Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("Not adding to clipboard. " + FsClipboard.class.getSimpleName() + " item has empty payload. transferable=" + transferable, LOGGER);
			}
			return;
		}
		_model.add(transferable);
	}

	/**
	 * Applies the same null and empty-payload checks as the FsTransferable overload, for an entry
	 * that is already wrapped.
	 */
	public void push(final ClipboardTransferable<?> o) {
		if(o == null) {
			Logging.logError("Expected not null " + FsTransferable.class.getSimpleName() + "<?>.", LOGGER);
			return;
		}
		if(o.getAllTransferItems().isEmpty()) {
			if(Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("Not adding to clipboard. " + FsClipboard.class.getSimpleName() + " item has empty payload. transferable=" + o, LOGGER);
			}
			return;
		}
		_model.add(o);
	}

	/**
	 * Returns the selected item without moving it.
	 *
	 * @return current item
	 */
	public ClipboardTransferable<?> peek() {
		return peek(false);
	}

	/**
	 * @param moveLastRecentlyUserToTop If true, the selection will moved to index 0.
	 * @return current selected item as last recently used
	 */
	public ClipboardTransferable<?> peek(final boolean moveLastRecentlyUserToTop) {
		// Null when the selection row is past the end. For example, an empty clipboard with row 0
		// gives 0 <= -1, which is false.
		final ClipboardTransferable<?> selection = _model.getSelection();
		if(selection != null && moveLastRecentlyUserToTop) {
			// Re-adding an entry moves it to index 0 and fires removed, added and changed events,
			// then resets the selection row to 0. When the entry is already at index 0, only the
			// changed event fires.
			_model.add(selection);
		}
		if(Logging.isTraceEnabled(LOGGER) && moveLastRecentlyUserToTop) {
			Logging.logTrace("Selected clipboard transferable=" + selection, LOGGER);
		}
		return selection;
	}

	public int size() {
		return _model.size();
	}

	public boolean isEmpty() {
		return _model.isEmpty();
	}

	/**
	 * Iterator over the model's live list; the model's lock is not held while the caller iterates.
	 */
	public ListIterator<ClipboardTransferable<?>> iterator() {
		return _model.listIterator();
	}

	public void clear() {
		// Removes from the tail so each removal fires a SelectionRemovedEvent with a valid index.
		// For example, with three entries the indices are 2, 1, 0.
		while(size() > 0) {
			_model.remove(size() - 1);
		}
		// Fired after all removals, and also when the clipboard was already empty.
		fireClipboardCleared();
	}

	public ClipboardModel getModel() {
		return _model;
	}

	/**
	 * Requires initialize to have run, because the monitor field is null before that.
	 */
	public void notifySystemClipboardMonitor() {
		_systemClipboardMonitor.systemClipboardMayChanged();
	}

	public ClipboardTransferable<?> remove(final int index) {
		return _model.remove(index);
	}

	public boolean remove(ClipboardTransferable<?> clipboardTransferable) {
		return _model.remove(clipboardTransferable);
	}

	public void addListener(final ClipboardListener listener) {
		// A null flavor list is rejected with NullPointerException, and an empty list registers
		// the listener for all flavors. Adding the same listener twice puts it twice into each
		// per-flavor list but only once into the all-flavor set.
		final List<DataFlavor> dataFlavors = listener.getDataFlavors();
		if(dataFlavors != null) {
			for(final DataFlavor flavor : dataFlavors) {
				final List<ClipboardListener> listenerList = _listener.get(flavor);
				if(listenerList != null) {
					listenerList.add(listener);
				}
				else {
					final List<ClipboardListener> newList = new ArrayList<ClipboardListener>();
					newList.add(listener);
					_listener.put(flavor, newList);
				}
			}
			if(dataFlavors.isEmpty()) { // Should be listen to all kind of flavors
				_allFlavorListener.add(listener);
			}
		}
		else {
			throw new NullPointerException("Not null " + List.class.getSimpleName() + "<" + DataFlavor.class.getSimpleName() + "> expected for " + listener.getClass());
		}
	}

	public void removeListener(final ClipboardListener listener) {
		// Uses the flavors the listener reports now, so they must match those it gave at
		// registration. Each per-flavor list loses one occurrence of the listener.
		final List<DataFlavor> dataFlavors = listener.getDataFlavors();
		for(final DataFlavor flavor : dataFlavors) {
			final List<ClipboardListener> listenerList = _listener.get(flavor);
			if(listenerList != null) {
				listenerList.remove(listener);
			}
		}
		if(dataFlavors.isEmpty()) { // Listen to all kind of flavors
			//noinspection SuspiciousMethodCalls
			_allFlavorListener.remove(listener);
		}
	}

	/**
	 * Forwards a lost ownership notification to the system clipboard monitor, if installed.
	 */
	public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
		if(_systemClipboardMonitor != null) {
			_systemClipboardMonitor.lostOwnership(clipboard, contents);
		}
	}

	/**
	 * The model calls this under its own monitor, and this method then synchronizes on the
	 * clipboard, so the lock order is model then clipboard. The transferable's flavors are read
	 * when the task runs on the event dispatch thread, not when the event is fired.
	 */
	private synchronized void fireSelectionAdded(final ClipboardTransferable<?> transferable) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final DataFlavor[] transferDataFlavors = transferable.getTransferDataFlavors();
				for(final DataFlavor transferDataFlavor : transferDataFlavors) {
					_currentDataFlavors.add(transferDataFlavor);
					final List<ClipboardListener> clipboardListeners = _listener.get(transferDataFlavor);
					if(clipboardListeners != null) { // Restrict to ensure the transferable only hold the declared flavor currently
						new SelectionAddedEvent(clipboardListeners, transferable).run();
					}
				}
				// All-flavor listeners are notified once, after every matching per-flavor list.
				new SelectionAddedEvent(_allFlavorListener, transferable).run();
			}
		});
	}

	private synchronized void fireSelectionRemoved(final ClipboardTransferable<?> transferable, final int index) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final DataFlavor[] transferDataFlavors = transferable.getTransferDataFlavors();
				for(final DataFlavor transferDataFlavor : transferDataFlavors) {
					// Drops each flavor of the removed entry from the current flavor set.
					_currentDataFlavors.remove(transferDataFlavor);
					final List<ClipboardListener> clipboardListeners = _listener.get(transferDataFlavor);
					if(clipboardListeners != null) { // Restrict to ensure the transferable only hold the declared flavor currently
						new SelectionRemovedEvent(clipboardListeners, transferable, index).run();
					}
				}
				new SelectionRemovedEvent(_allFlavorListener, transferable, index).run();
			}
		});
	}

	/**
	 * Uses the same dispatch pattern as fireSelectionAdded. The index is the entry's new position,
	 * and ClipboardModel.add always passes 0.
	 */
	private synchronized void fireSelectionChanged(final ClipboardTransferable<?> transferable, final int index) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final DataFlavor[] transferDataFlavors = transferable.getTransferDataFlavors();
				for(final DataFlavor transferDataFlavor : transferDataFlavors) {
					_currentDataFlavors.add(transferDataFlavor);
					final List<ClipboardListener> clipboardListeners = _listener.get(transferDataFlavor);
					if(clipboardListeners != null) { // Restrict to ensure the transferable only hold the declared flavor currently
						new SelectionChangedEvent(clipboardListeners, transferable, index).run();
					}
				}
				new SelectionChangedEvent(_allFlavorListener, transferable, index).run();
			}
		});
	}

	private synchronized void fireClipboardCleared() {
		// Only all-flavor listeners are told about clearing; per-flavor listeners receive no
		// cleared event.
		EventDispatchThreadHelper.invokeLater(new ClipboardClearedEvent(_allFlavorListener));
	}

	/**
	 * No bounds check here; a row past the end makes peek return null.
	 */
	public void setSelectionRow(final int row) {
		_model.setSelectionRow(row);
	}

	/**
	 * Ordered entry list with index 0 as the most recent entry. Each public method synchronizes on
	 * the model, and each mutation calls back into the owning clipboard to queue listener events.
	 */
	public static class ClipboardModel {
		private final List<ClipboardTransferable<?>> _delegate;
		private final int _capacity;
		private final FsClipboard _clipboard;
		private int _selectionRow;

		/**
		 * Private, so only FsClipboard creates models.
		 */
		private ClipboardModel(final FsClipboard clipboard, int capacity) {
			_clipboard = clipboard;
			_capacity = capacity;
			_delegate = new ArrayList<ClipboardTransferable<?>>();
		}

		public synchronized int size() {
			return _delegate.size();
		}

		public synchronized boolean isEmpty() {
			return _delegate.isEmpty();
		}

		public synchronized boolean contains(final ClipboardTransferable<?> o) {
			return _delegate.contains(o);
		}

		public synchronized void add(final ClipboardTransferable<?> transferable) {
			if(size() - 1 == _capacity) {
				final ClipboardTransferable<?> removed = _delegate.remove(size() - 1);
				// After the removal, size() equals the index the evicted entry had, so listeners
				// receive its former position.
				_clipboard.fireSelectionRemoved(removed, size());
			}
			// indexOf uses equals, so an equal but distinct instance counts as already present.
			final int index = indexOf(transferable);
			if(index == -1) {
				// Runs before the insert, so an earlier external system entry at index 0 is
				// replaced rather than kept below the new one.
				removeSystemTransferableIfAny(transferable);
				add(0, transferable);
				_clipboard.fireSelectionAdded(transferable);
				_clipboard.fireSelectionChanged(transferable, 0);
				setSelectionRow(0);
			}
			else {
				final ClipboardTransferable<?> old = get(index);
				if(NullSafe.equal(old, transferable) && index == 0) {
					// Noting to do
				}
				else { // Move to first position
					// remove(index) fires the removed event for the old position before the entry
					// is reinserted at 0.
					remove(index);
					add(0, transferable);
					_clipboard.fireSelectionAdded(transferable);
					// The list held an equal but different instance, and that replaced instance is
					// disposed. A failing dispose is only logged at debug level.
					if(old != transferable) {
						try {
							old.dispose();
						}
						catch(IOException e) {
							Logging.logDebug("Dispose failed for '" + old + '\'', e, LOGGER);
						}
					}
				}
				_clipboard.fireSelectionChanged(transferable, 0);
				setSelectionRow(0);
			}
		}

		/**
		 * Drops the head entry only when both the head and the new entry carry a
		 * CompositeSystemTransferable payload and the head payload's internalOrigin() returns
		 * false.
		 */
		private void removeSystemTransferableIfAny(ClipboardTransferable<?> transferable) {
			if(!isEmpty()) {
				ClipboardTransferable<?> clipboardTransferable = get(0);
				final Object payload = clipboardTransferable.getPayload();
				if(payload instanceof CompositeSystemTransferable && transferable.getPayload() instanceof CompositeSystemTransferable) {
					if(!((CompositeSystemTransferable) payload).internalOrigin()) {
						remove(0);
					}
				}
			}
		}

		/**
		 * Inserts without events or synchronization of its own; it is only called from add while
		 * the monitor is held.
		 */
		private void add(int index, ClipboardTransferable<?> element) {
			_delegate.add(index, element);
		}

		public synchronized ClipboardTransferable<?> remove(final int index) {
			final ClipboardTransferable<?> transferable = _delegate.remove(index);
			_clipboard.fireSelectionRemoved(transferable, index);
			return transferable;
		}

		/**
		 * @return true if removed
		 */
		public synchronized boolean remove(ClipboardTransferable<?> o) {
			// The index is taken before removal, so the removed event carries the entry's former
			// position. An absent entry gives -1, and the event is still fired.
			final int index = indexOf(o);
			final boolean remove = _delegate.remove(o);
			_clipboard.fireSelectionRemoved(o, index);
			return remove;
		}

		/**
		 * Empties the list without per-entry removed events, unlike FsClipboard.clear, which
		 * removes entries one by one.
		 */
		public synchronized void clear() {
			_delegate.clear();
			_clipboard.fireClipboardCleared();
		}

		public synchronized ClipboardTransferable<?> get(final int index) {
			return _delegate.get(index);
		}

		public synchronized ClipboardTransferable<?> getFirst() {
			// Throws IndexOutOfBoundsException on an empty model.
			return _delegate.get(0);
		}

		public synchronized ClipboardTransferable<?> getSelection() {
			// The selection row is not adjusted when entries are removed, so it can point past the
			// end; then null is returned.
			if(getSelectionRow() <= _delegate.size() - 1) {
				return _delegate.get(getSelectionRow());
			}
			return null;
		}

		public synchronized int indexOf(final ClipboardTransferable<?> o) {
			return _delegate.indexOf(o);
		}

		/**
		 * Hands out an iterator over the live list, and iteration happens outside this monitor.
		 */
		public synchronized ListIterator<ClipboardTransferable<?>> listIterator() {
			return _delegate.listIterator();
		}

		private synchronized void setSelectionRow(final int row) {
			if(row != _selectionRow) {
				_selectionRow = row;
			}
		}

		private synchronized int getSelectionRow() {
			return _selectionRow;
		}
	}

	/**
	 * Calls selectionAdded on each listener in the given collection. It runs directly inside the
	 * task already queued on the event dispatch thread.
	 */
	private static class SelectionAddedEvent implements Runnable {
		private final Collection<ClipboardListener> _clipboardListeners;
		private final ClipboardTransferable<?> _transferable;

		private SelectionAddedEvent(Collection<ClipboardListener> clipboardListeners, ClipboardTransferable<?> transferable) {
			_clipboardListeners = clipboardListeners;
			_transferable = transferable;
		}

		@Override
		public void run() {
			for(final ClipboardListener listener : _clipboardListeners) {
				listener.selectionAdded(_transferable);
			}
		}

		@Override
		public String toString() {
			return "SelectionEvent{" + "_clipboardListeners=" + _clipboardListeners + ", _transferable=" + _transferable + '}';
		}
	}

	/**
	 * Passes the removed entry and its former index to each listener's selectionRemoved.
	 */
	private static class SelectionRemovedEvent implements Runnable {
		private final Collection<ClipboardListener> _clipboardListeners;
		private final ClipboardTransferable<?> _transferable;
		private final int _index;

		private SelectionRemovedEvent(Collection<ClipboardListener> clipboardListeners, ClipboardTransferable<?> transferable, final int index) {
			_clipboardListeners = clipboardListeners;
			_transferable = transferable;
			_index = index;
		}

		@Override
		public void run() {
			for(final ClipboardListener listener : _clipboardListeners) {
				listener.selectionRemoved(_transferable, _index);
			}
		}

		@Override
		public String toString() {
			return "SelectionRemovedEvent{" + "_clipboardListeners=" + _clipboardListeners + ", _transferable=" + _transferable + ", _index=" + _index + '}';
		}
	}

	/**
	 * Passes the entry and its new index to each listener's selectionChanged.
	 */
	private static class SelectionChangedEvent implements Runnable {
		private final Collection<ClipboardListener> _clipboardListeners;
		private final ClipboardTransferable<?> _transferable;
		private final int _index;

		private SelectionChangedEvent(Collection<ClipboardListener> clipboardListeners, ClipboardTransferable<?> transferable, final int index) {
			_clipboardListeners = clipboardListeners;
			_transferable = transferable;
			_index = index;
		}

		@Override
		public void run() {
			for(final ClipboardListener listener : _clipboardListeners) {
				listener.selectionChanged(_transferable, _index);
			}
		}

		@Override
		public String toString() {
			return "SelectionChangedEvent{" + "_clipboardListeners=" + _clipboardListeners + ", _transferable=" + _transferable + ", _index=" + _index + '}';
		}
	}

	/**
	 * Posted directly to the event dispatch thread by fireClipboardCleared, and only ever built
	 * with the all-flavor listener set.
	 */
	private static class ClipboardClearedEvent implements Runnable {
		private final Collection<ClipboardListener> _clipboardListeners;

		private ClipboardClearedEvent(Collection<ClipboardListener> clipboardListeners) {
			_clipboardListeners = clipboardListeners;
		}

		@Override
		public void run() {
			for(final ClipboardListener listener : _clipboardListeners) {
				listener.cleared();
			}
		}

		@Override
		public String toString() {
			return "ClipboardClearedEvent{" + "_clipboardListeners=" + _clipboardListeners + '}';
		}
	}

	@Override
	public String toString() {
		return "FsClipboard{" + "_listener=" + _listener + ", _allFlavorListener=" + _allFlavorListener + ", _model=" + _model + ", _currentDataFlavors=" + _currentDataFlavors + '}';
	}
}
