package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.applications.ContextAwareTransferable;
import de.galbevo.firstspirit.client.gui.applications.TransferDataResolver;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaDndUtil;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * TransferWrappingCommodityContainer implements the CommodityContainer interface as a Swing specific TransferType container.
 */
public class TransferWrappingCommodityContainer implements CommodityContainer, TransferAware {
	/**
	 * Our very Logger.
	 */
	public static final Class<?> LOGGER = TransferWrappingCommodityContainer.class;

	/**
	 * Underlying Transferable.
	 */
	private final Transferable _transferable;
	/**
	 * Set of transfer types of interest for this container.
	 */
	private final Set<? extends TransferType<?>> _typesOfInterest;
	/**
	 * Indicates if this container was dropped.
	 */
	private final boolean _wasDropped;
	/**
	 * Lazy cache for Commodities property.
	 */
	private final Map<TransferType<?>, List<?>> _commodities;
	/**
	 * Cache of available transfer types of the current Transferable.
	 */
	private Set<TransferType<?>> _transferTypes;
	/**
	 * Type of action to perform after transfer completed
	 * @see de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType
	 */
	private final ActionType _actionType;

	/**
	 * Constructs a new TransferWrappingCommodityContainer from given values.
	 *
	 * @param transferable   the <code>Transferable</code> which is to be wrapped by this container
	 * @param dndContext     the context passed to a context aware transferable
	 * @param types          the set of <code>TransferTypes</code> of special interest for this container
	 * @param wasDropped     <code>true</code> if this container was dropped, <code>false</code> otherwise
	 * @param actionType     the type of action to perform after the transfer
	 */
	public TransferWrappingCommodityContainer(final Transferable transferable,
			final TransferDataResolver.Context dndContext,
			final Set<? extends TransferType<?>> types,
			final boolean wasDropped,
			final ActionType actionType) {
		// A FirstSpirit surrogate is unwrapped first, so the context, the flavors and the data all
		// come from the inner transferable.
		_transferable = resolveTransferable(transferable);
		_typesOfInterest = types;
		_wasDropped = wasDropped;
		_actionType = actionType;
		if (_transferable instanceof ContextAwareTransferable) {
			((ContextAwareTransferable) _transferable).setContext(dndContext);
		}
		_commodities = new OrderDecoratingMap<TransferType<?>, List<?>>();
	}

	/**
	 * If the passed transferable is a surrogated FirstSpirit transferable, the contained transferable is returned
	 * instead of the surrogate itself.
	 *
	 * @param maybeSurrogate the transferable
	 * @return the actual transferable
	 */
	private static Transferable resolveTransferable(final Transferable maybeSurrogate) {
		// If unwrapping fails, the surrogate itself is used instead of failing construction.
		if (maybeSurrogate.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR)) {
			try {
				return (Transferable) maybeSurrogate.getTransferData(FsTransferable.FS_DATA_FLAVOR);
			} catch (UnsupportedFlavorException e) {
				//ignore and return surrogate
			} catch (IOException e) {
				//ignore and return surrogate
			}
		}
		return maybeSurrogate;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <A> List<A> get(final TransferType<A> transferType) {
		// Results are cached per transfer type, including empty lists, until clear is called.
		if (!_commodities.containsKey(transferType)) {
			// The external type is resolved by MediaDndUtil only when it is of interest; otherwise
			// it goes through flavor matching like any other type.
			if (TransferAgentImpl.get().getExternalType().equals(transferType) && isOfInterest(transferType)) {
				// external data is resolved by MediaDndUtil
				_commodities.put(transferType, MediaDndUtil.getTransferable(_transferable));
			} else {
				// resolve all matching data flavors and try to fetch transferred objects
				final DataFlavor request = transferType.getDataFlavor();
				final List<DataFlavor> matchingFlavors = getMatchingFlavors(request);
				final List<A> result = new LinkedList<A>();
				for (DataFlavor df : matchingFlavors) {
					fillIfAbsent(transferType.getType(), df, result);
				}
				_commodities.put(transferType, result);
			}
		}
		return (List<A>) _commodities.get(transferType);
	}

	private <A> boolean isOfInterest(final TransferType<A> transferType) {
		// An empty set of types of interest means every type is of interest.
		return _typesOfInterest.isEmpty() || _typesOfInterest.contains(transferType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean replace() {
		return !getTransferContext().isCopyAction();
	}

	/**
	 * Returns the list of available transferable data flavors matching the given <code>request</code>.
	 * The returned list is sorted by the score of each flavor's matching. The higher the score the more the flavor matches.
	 *
	 * @param request the DataFlavor to match
	 * @return the list of available transferable data flavors
	 *
	 * @see #getMatchingScore(DataFlavor, DataFlavor)
	 */
	@findbugs.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
	private List<DataFlavor> getMatchingFlavors(final DataFlavor request) {
		final boolean isTextFlavor = TransferUtil.isAnyTextFlavor(request);
		final DataFlavor[] availableFlavors = _transferable.getTransferDataFlavors();
		final List<DataFlavor> matchingFlavors = new ArrayList<DataFlavor>();
		for (DataFlavor available : availableFlavors) {
			if (request.equals(available)) {
				matchingFlavors.add(available);
			} else {
				final String reqSubType = request.getSubType();
				// The raw-value-to-string flavor always matches, whatever type is requested.
				final boolean isRawValue = TransferAgentImpl.get().getRawValueToStringType().getDataFlavor().equals(available);
				// Text flavors match when the requested subtype is "*" or the subtypes are equal,
				// ignoring case.
				if ((isTextFlavor && TransferUtil.isAnyTextFlavor(available) &&
						("*".equals(reqSubType) || reqSubType.equalsIgnoreCase(available.getSubType()))) ||
						isRawValue) {
					matchingFlavors.add(available);
				}
			}
		}
		// The flavors are sorted by descending score; the sort is stable, so ties keep the
		// transferable's order.
		Collections.sort(matchingFlavors, new Comparator<DataFlavor>() {
			@Override
			public int compare(final DataFlavor left, final DataFlavor right) {
				int lScore = getMatchingScore(request, left);
				int rScore = getMatchingScore(request, right);
				if (lScore > rScore) {
					return -1;
				} else if (lScore < rScore) {
					return 1;
				}
				return 0;
			}
		});
		return matchingFlavors;
	}

	/**
	 * The score ranges from 0 to 6: 6 for an equal flavor, then same primary type 1, plus subtype
	 * 2, plus representation class 3, plus equal charset 5. If only the request has no charset and
	 * the candidate uses the default charset, the score is 4; any other charset mismatch scores 3.
	 */
	private static int getMatchingScore(DataFlavor request, DataFlavor matching) {
		if (request.equals(matching)) {
			return 6;
		}
		if (!NullSafe.equal(request.getPrimaryType(), matching.getPrimaryType())) {
			return 0;
		}
		if (!NullSafe.equal(request.getSubType(), matching.getSubType())) {
			return 1;
		}
		if (!NullSafe.equal(request.getRepresentationClass(), matching.getRepresentationClass())) {
			return 2;
		}
		String reqCharset = TransferUtil.getCharsetParameter(request);
		String matchCharset = TransferUtil.getCharsetParameter(matching);
		if (NullSafe.equal(reqCharset, matchCharset)) {
			return 5;
		}
		if (reqCharset == null && Charset.defaultCharset().name().equalsIgnoreCase(matchCharset)) {
			return 4;
		}
		return 3;
	}

	/**
	 * Extracts transfer data for the given flavor using the underlying transferable.
	 * The extracted data is added to the given result collection, but only if it is not yet contained therein.
	 *
	 * @param type   the class of the data to extract
	 * @param flavor the transferred data flavor
	 * @param result the result collection to add the extracted data to
	 * @param <T>    the type of the data
	 */
	private <T> void fillIfAbsent(final Class<T> type, final DataFlavor flavor, final Collection<T> result) {
		try {
			// A text flavor adds its string first and then falls through to the generic read
			// below, so the same flavor can add both forms.
			if (TransferUtil.isAnyTextFlavor(flavor)) {
				// text flavors are handled differently
				final String transferString = TransferUtil.readTextElement(flavor, _transferable);
				if (transferString != null && type.isInstance(transferString) && !result.contains(transferString)) {
					result.add(type.cast(transferString));
				}
			}
			final Object obj; final List<?> cast;
			if (_transferable instanceof FsTransferable) {
				// try to get a list of items
				obj = cast = ((FsTransferable) _transferable).getTransferDataAsList(flavor);
			} else {
				obj = _transferable.getTransferData(flavor);
				if (type.isInstance(obj) && !result.contains(obj)) {
					result.add(type.cast(obj));
				}
				cast = obj instanceof List ? (List<?>)obj : null;
			}
			// List data is flattened; an item is added when it is of the requested type, or when
			// the item is a TransferDataItem whose payload is. The contains check skips
			// duplicates.
			if (null != cast && !cast.isEmpty()) {
				for (Object item : cast) {
					if (item != null && type.isInstance(item) && !result.contains(item)) {
						result.add(type.cast(item));
					} else if (item instanceof TransferDataItem) {
						final Object data = ((TransferDataItem) item).getData();
						if (type.isInstance(data) && !result.contains(data)) {
							result.add(type.cast(data));
						}
					}
				}
			}
		} catch (UnsupportedFlavorException e) {
			// ignore flavor
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Could not read transfer data.", e, LOGGER);
			}
		} catch (IOException e) {
			// ignore flavor
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Could not read transfer data.", e, LOGGER);
			}
		}
	}

	public Set<TransferType<?>> getContainingTransferTypes() {
		if (_transferTypes == null ) {
			final TransferAgentImpl ta = TransferAgentImpl.get();
			_transferTypes = new OrderDecoratingSet<TransferType<?>>();
			for (DataFlavor f : _transferable.getTransferDataFlavors()) {
				_transferTypes.add(ta.getType(f.getMimeType(), f.getRepresentationClass()));
			}
			// The external type is added when MediaDndUtil estimates at least one external item.
			if (MediaDndUtil.getEstimatedTransferableCount(_transferable) > 0) {
				_transferTypes.add(ta.getExternalType());
			}
		}
		return Collections.unmodifiableSet(_transferTypes);
	}

	public Transferable getTransferable() {
		return _transferable;
	}

	public TransferContext getTransferContext() {
		return TransferContext.getInstance();
	}

	public void clear() {
		_commodities.clear();
	}

	@Override
	public boolean wasDropped() {
		return _wasDropped;
	}

	@Override
	public ActionType getActionType() {
		return _actionType;
	}

}
