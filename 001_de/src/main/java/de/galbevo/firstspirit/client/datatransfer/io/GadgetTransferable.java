package de.galbevo.firstspirit.client.datatransfer.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.Disposable;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A transferable implementation to transport {@link TransferDataItem}s.
 * <p/>
 * The transferable provides one ore more DataFlavors and provides a certain {@link TransferDataItem} instance
 * representing the data item referred by the querying flavor.
 *
 * @param <T> the transferable data type
 */
public class GadgetTransferable<T> implements FsTransferable<T> {
	/**
	 * LAZY means nothing is loaded yet, LOADED means the items were read without taking them out,
	 * and ERASED means they were read for a move and then erased from the provider.
	 */
	private enum DataState {LAZY, LOADED, ERASED}

	/**
	 * Key for items from a provider that does not map items to flavors; getTransferDataAsList
	 * falls back to it last.
	 */
	private static final DataFlavor ANYFLAVOR = new AnyFlavor();

	/**
	 * The transfer types used to produce the transferable data
	 */
	private final List<TransferType<?>> _types;
	/**
	 * Stores the source of the transfer data
	 */
	private final TransferDataProvider<T> _transferDataProvider;
	/**
	 * Stores the transfer data as internal lists of TranferDataItems mapped to DataFlavor.
	 */
	private final LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> _flavoredDataItems;
	/**
	 * Holds a set of supported DataFlavors.
	 */
	private final HashSet<DataFlavor> _supportedFlavors;
	/**
	 * Internal helper to remember which flavor data has been taken.
	 */
	private final HashSet<DataFlavor> _takenFlavors;
	/**
	 * Only for drop sources, this object is used to export the drop action.
	 */
	private DragExporter _dragExporter;
	/**
	 * Indicates the internal state; load data lazy?
	 */
	private DataState _state;

	/**
	 * Constructs a GadgetTransferable from a set of TransferType objects and a transfer data provider.
	 *
	 * @param transferTypes the set of TransferType objects
	 */
	public GadgetTransferable(final Set<TransferType<?>> transferTypes,
	                          final TransferDataProvider<T> transferDataProvider) {
		_state = DataState.LAZY;
		_flavoredDataItems = new LinkedHashMap<>();
		_takenFlavors = new HashSet<>();

		_transferDataProvider = transferDataProvider;
		_types = new ArrayList<>();

		_supportedFlavors = new LinkedHashSet<>();

		boolean externalizable = false;

		for (final TransferType<?> transferType : transferTypes) {
			_types.add(transferType);

			// A Media type marks the transferable as externalizable, so the external flavors are
			// added after the loop.
			if (Media.class.isAssignableFrom(transferType.getType())) {
				externalizable = true;
			}

			_supportedFlavors.add(transferType.getDataFlavor());

			// media types integrated via TransferType<Media> can be stored outside FirstSpirit
			if (Media.class.isAssignableFrom(transferType.getType())) {
				_supportedFlavors.add(TransferAgentImpl.get().getType(Media.class).getDataFlavor());
				externalizable = true;
			}

			// Store elements and ID providers also take the agent's generic type and flavor, so a
			// drop target that knows only the generic form still accepts them.
			if (StoreElement.class.isAssignableFrom(transferType.getType())) {
				final TransferTypeImpl<StoreElement> type = TransferAgentImpl.get().getPrimaryType();
				_supportedFlavors.add(type.getDataFlavor());
				_types.add(type);
			}

			if (IDProvider.class.isAssignableFrom(transferType.getType())) {
				final TransferTypeImpl<IDProvider> type = TransferAgentImpl.get().getType(IDProvider.class);
				_supportedFlavors.add(type.getDataFlavor());
				_types.add(type);
			}
		}

		// add externalizable datafalavors
		if (externalizable) {
			_supportedFlavors.addAll(Arrays.asList(DndHelper.EXTERNALIZABLE_DATA_FLAVORS));
		}

		// add generic FirstSpirit DataFlavor
		_supportedFlavors.add(FsTransferable.FS_DATA_FLAVOR);
	}

	// interface Transferable

	/**
	 * Returns the data flavors supported by this transferable.
	 *
	 * @return the array of supported data flavors
	 */
	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return _supportedFlavors.toArray(new DataFlavor[_supportedFlavors.size()]);
	}

	/**
	 * Checks the requested data flavor and returns <code>true</code> if it is supported.
	 *
	 * @param flavor the requested flavor
	 * @return <code>true</code> if the given flavor is supported, <code>false</code> otherwise
	 */
	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return _supportedFlavors.contains(flavor);
	}

	/**
	 * Returns the transfer data for the requested flavor.
	 *
	 * @param flavor the requested flavor
	 * @return the transfer data
	 * @throws UnsupportedFlavorException if the requested flavor not supported
	 * @throws IOException                if an error occurs on creating the data object
	 */
	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// The generic flavor returns this instance, so the receiver can ask for typed lists
		// through getTransferDataAsList.
		if (FS_DATA_FLAVOR.equals(flavor)) {
			return this;
		}

		// During a move the first request for a flavor loads the items with take-out; the
		// provider's items for that flavor are then erased right away.
		final LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> flavoredDataItems = getDataItems(shouldTakeOut(flavor));
		final List<TransferDataItem<T>> flavorItems;

		erasureFlavorMappedDataItems(flavor);

		flavorItems = flavoredDataItems.get(flavor);

		if (isDataFlavorSupported(flavor) && flavorItems != null) {
			// Text flavors are converted to the requested representation class by joining the item
			// data; byte forms use UTF-8, and an unknown class falls back to a Reader.
			if (TransferUtil.isAnyTextFlavor(flavor)) {
				if (flavor.isRepresentationClassReader()) {
					return new StringReader(collectStringItems(flavorItems));
				}
				if (flavor.isRepresentationClassByteBuffer()) {
					final String data = collectStringItems(flavorItems);
					final byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
					// The buffer is flipped after the put so the receiver reads from position 0 up
					// to the byte count.
					final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bytes.length);
					byteBuffer.put(bytes);
					byteBuffer.flip();
					return byteBuffer;
				}
				if (flavor.isRepresentationClassCharBuffer()) {
					return CharBuffer.wrap(collectStringItems(flavorItems));
				}
				if (flavor.isRepresentationClassInputStream()) {
					return new ByteArrayInputStream(collectStringItems(flavorItems).getBytes(StandardCharsets.UTF_8));
				}
				if (flavor.getRepresentationClass() == String.class || flavor.match(DataFlavor.stringFlavor)) {
					return collectStringItems(flavorItems);
				}
				return new StringReader(collectStringItems(flavorItems));
			}
			if (flavor.match(DataFlavor.stringFlavor)) {
				return collectStringItems(flavorItems);
			}
			// For non-text flavors the list of items itself is the transfer data.
			return flavorItems;
		}

		// the requested data could not be provided directly
		// secondly, check if textual content is available
		final List<TransferDataItem<T>> textItems = collectTextItems(flavor, flavoredDataItems);

		if (!textItems.isEmpty()) {
			return new StringReader(collectStringItems(textItems));
		}

		// thirdly, check if there are flavors with assignable source-classes in our flavored data
		final List<TransferDataItem<T>> fittingItems = collectItemsFromFittingFlavors(flavor, flavoredDataItems);

		if (!fittingItems.isEmpty()) {
			return fittingItems;
		}

		if (flavor.isFlavorJavaFileListType()) {
			final LinkedList<TransferDataItem<T>> items = new LinkedList<>();
			for (final List<TransferDataItem<T>> transferDataItems : flavoredDataItems.values()) {
				items.addAll(transferDataItems);
			}
			// Exporting files or URIs creates a drag exporter, which getDragExporter reports
			// afterwards.
			_dragExporter = new FileBasedDragExporter(items);
			return _dragExporter.getFileList();
		}

		if (flavor.isMimeTypeEqual("text/uri-list;class=java.lang.String")) {
			final LinkedList<TransferDataItem<T>> items = new LinkedList<>();
			for (final List<TransferDataItem<T>> transferDataItems : flavoredDataItems.values()) {
				items.addAll(transferDataItems);
			}

			_dragExporter = new FileBasedDragExporter(items);
			return _dragExporter.getUriList().toString();
		}

		// thats all, folks
		return null;
	}

	/**
	 * Joins the items with no separator; two items "a" and "b" give "ab".
	 */
	private String collectStringItems(final Iterable<TransferDataItem<T>> flavorItems) {
		final StringBuilder data = new StringBuilder();
		for (final TransferDataItem<T> item : flavorItems) {
			data.append(item.getData());
		}
		return data.toString();
	}

	/**
	 * This method can be used to get the transfer data in a typed list.
	 *
	 * @param flavor the flavor to get
	 * @return the requested list
	 * @throws UnsupportedFlavorException if the requested flavor cannot be transfered.
	 */
	@Override
	public List<TransferDataItem<T>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException {
		// Follows the same fallback order as getTransferData, then ends with the ANYFLAVOR items;
		// an empty list means nothing fit.
		if (isDataFlavorSupported(flavor)) {
			final LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> flavoredDataItems = getDataItems(shouldTakeOut(flavor));
			final List<TransferDataItem<T>> flavorItems = flavoredDataItems.get(flavor);

			if (flavorItems != null) {
				erasureFlavorMappedDataItems(flavor);

				return Collections.unmodifiableList(flavorItems);
			}

			// the requested data could not be provided directly
			// secondly, check if textual content is available

			final List<TransferDataItem<T>> textItems = collectTextItems(flavor, flavoredDataItems);

			if (!textItems.isEmpty()) {
				erasureFlavorMappedDataItems(flavor);

				return textItems;
			}

			// thirdly, check if there are flavors with assignable source-classes in our flavored data
			final List<TransferDataItem<T>> fittingItems = collectItemsFromFittingFlavors(flavor, flavoredDataItems);

			if (!fittingItems.isEmpty()) {
				erasureFlavorMappedDataItems(flavor);

				return fittingItems;
			}

			// fourth: any flavor could do
			final List<TransferDataItem<T>> anyItems = flavoredDataItems.get(ANYFLAVOR);

			if (anyItems != null) {
				erasureFlavorMappedDataItems(flavor);

				return Collections.unmodifiableList(anyItems);
			}

			// okay, we give up now
			return Collections.emptyList();
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Each flavor is erased at most once per move; the taken set stops a second request from
	 * erasing again.
	 */
	private void erasureFlavorMappedDataItems(final DataFlavor flavor) {
		if (shouldTakeOut(flavor)) {
			_transferDataProvider.eraseFlavorMappedDataItems(flavor);
			_takenFlavors.add(flavor);
		}
	}

	private List<TransferDataItem<T>> collectItemsFromFittingFlavors(final DataFlavor flavor, final LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> flavoredDataItems) {
		final Collection<T> data = new LinkedHashSet<>();
		final List<TransferDataItem<T>> items = new LinkedList<>();

		for (final Map.Entry<DataFlavor, List<TransferDataItem<T>>> entry : flavoredDataItems.entrySet()) {
			// Matches when the flavor stored under a key has a representation class assignable to
			// the requested one; the set keeps each data object once across flavors.
			if (flavor.getRepresentationClass().isAssignableFrom(entry.getKey().getRepresentationClass())) {
				for (final TransferDataItem<T> item : entry.getValue()) {
					if (data.add(item.getData())) {
						items.add(item);
					}
				}
			}
		}

		return items;
	}

	private List<TransferDataItem<T>> collectTextItems(final DataFlavor flavor, final LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> flavoredDataItems) {
		// Only "text" primary types qualify; strings that start with the fragment marker are left
		// out of the text fallback.
		if (!"text".equalsIgnoreCase(flavor.getPrimaryType())) {
			return Collections.emptyList();
		}
		final List<TransferDataItem<T>> textItems = new LinkedList<>();

		for (final List<TransferDataItem<T>> dataItems : flavoredDataItems.values()) {
			for (final TransferDataItem<T> item : dataItems) {
				final Object itemData = item.getData();
				if (itemData instanceof String && !String.valueOf(itemData).startsWith("<fragment>")) {
					textItems.add(item);
				}
			}
		}
		return textItems;
	}

	private boolean shouldTakeOut(final DataFlavor flavor) {
		// True only for a move action, and only while this flavor has not yet been taken.
		return !_takenFlavors.contains(flavor) && TransferContext.getInstance().getAction() == DnDConstants.ACTION_MOVE;
	}

	/**
	 * Returns the drag exporter if the data retrieved until now requested dragging (i.e. moving) or
	 * <code>null</code> otherwise.
	 *
	 * @return the current drag exporter if existing, <code>null</code> otherwise
	 */
	@Override
	public DragExporter getDragExporter() {
		return _dragExporter;
	}

	@Override
	public void removeTransferItem(final TransferDataItem<T> dataItem) {
		// Drops the item from every flavor list, then disposes it if possible; a failure there is
		// only logged at debug level.
		for (final Map.Entry<DataFlavor, List<TransferDataItem<T>>> entry : _flavoredDataItems.entrySet()) {
			entry.getValue().remove(dataItem);
		}
		if (dataItem instanceof Disposable) {
			try {
				((Disposable) dataItem).dispose();
			} catch (final IOException e) {
				Logging.logDebug("Dispose failure.", e, getClass());
			}
		}
	}

	@Override
	public FsTransferable<T> copy() {
		// The copy starts LAZY, with the same provider and the types collected here, including the
		// added generic ones.
		return new GadgetTransferable<>(new LinkedHashSet<>(_types), _transferDataProvider);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GadgetTransferable)) {
			return false;
		}

		final GadgetTransferable<?> that = (GadgetTransferable) o;

		// Comparing loads the data without take-out, so equals and hashCode can trigger a provider
		// load.
		return NullSafe.equal(_supportedFlavors, that._supportedFlavors) &&
						getDataItems(false).equals(that.getDataItems(false));
	}

	@Override
	public int hashCode() {
		int result = _supportedFlavors.hashCode();
		result = 31 * result + getDataItems(false).hashCode();
		return result;
	}

	private LinkedHashMap<DataFlavor, List<TransferDataItem<T>>> getDataItems(final boolean takeOutIfNecessary) {
		// Loads when still LAZY, or on a take-out request unless the data is already ERASED. A
		// LOADED instance reloads on take-out, and putAll or put replace entries by key.
		if (_state == DataState.LAZY || _state != DataState.ERASED && takeOutIfNecessary) {
			if (_transferDataProvider instanceof ComposedTransferDataProvider) {
				final Map<DataFlavor, List<TransferDataItem<T>>> items = ((ComposedTransferDataProvider) _transferDataProvider).getFlavorMappedDataItems();
				_flavoredDataItems.putAll(items);
			} else {
				final List<TransferDataItem<T>> items = new LinkedList<>();
				final Collection<? extends TransferDataItem<? extends T>> providedItems = _transferDataProvider.getTransferableDataItems();

				for (final TransferDataItem<? extends T> item : providedItems) {
					items.add((TransferDataItem<T>) item);
				}

				_flavoredDataItems.put(ANYFLAVOR, items);
			}

			_state = takeOutIfNecessary ? DataState.ERASED : DataState.LOADED;
		}
		return _flavoredDataItems;
	}

	@Override
	public String toString() {
		return "GadgetTransferable{" +
						"_data=" + _flavoredDataItems +
						", _transferDataProvider=" + _transferDataProvider +
						", _types=" + _types +
						'}';
	}

	/**
	 * A {@link DataFlavor} to mark this {@link javax.swing.TransferHandler} can handle everything.
	 */
	private static class AnyFlavor extends DataFlavor {
		private static final long serialVersionUID = 1L;

		public AnyFlavor() {
			super(AnyFlavor.class, "any flavor");
		}
	}
}
