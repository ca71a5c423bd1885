/*
 * Makes a component a drag source whose data comes from a SupplierMap of types to suppliers. When
 * a drag gesture starts, createTransferHandler builds a handler whose GadgetTransferable
 * advertises the map's types and reads data from a lazily created TransferDataProviderImpl. That
 * provider calls each supplier's supply at read time and turns each non-null object into a
 * TransferDataItem suited to its kind. On erase it forwards to the suppliers of the given flavor,
 * and dispose drops the component and handler references held for a drag.
 */
package de.galbevo.firstspirit.ui.common.swing.transfer;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragIcons;
import de.galbevo.firstspirit.client.datatransfer.FsTransferHandler;
import de.galbevo.firstspirit.client.datatransfer.io.ComposedTransferDataProvider;
import de.galbevo.firstspirit.client.datatransfer.io.GadgetTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.ui.common.swing.SupplierMap;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.swing.QuerySegmentTransferDataItem;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * A helper for the installation of the drag'n'drop functionality using SupplierMaps.
 */
final class DragHandlerImpl<T> extends DragHandler<T> {

	private FsTransferHandler<T> _transferHandler;
	private final SupplierMap _suppliers;
	private SpecialistsBroker _broker;
	private TransferDataProvider<T> _transferDataProvider;

	private DragHandlerImpl(final JComponent component, final SupplierMap suppliers, final SpecialistsBroker broker) {
		// ACTION_COPY_OR_MOVE combines the copy and move actions, so both are offered as source
		// actions for this component.
		super(component, DnDConstants.ACTION_COPY_OR_MOVE);
		_suppliers = suppliers;
		_broker = broker;
	}


	/**
	 * The Object type argument lets one handler serve suppliers of differing element types held in
	 * the same SupplierMap.
	 */
	static DragHandlerImpl<Object> installOn(final JComponent component, final SupplierMap suppliers, final SpecialistsBroker broker) {
		return new DragHandlerImpl<Object>(component, suppliers, broker);
	}


	@Override
	protected FsTransferHandler<T> createTransferHandler(final DragGestureEvent event) {
		// Takes over the drag action reported by the gesture before the handler is built.
		setActions(event.getDragAction());
		// The handler is kept in a field because getTransferHandler must return this same instance
		// later in the drag; a new handler is built for each gesture while the data provider is
		// reused.
		return _transferHandler = new TransferHandlerImpl<T>(_suppliers.types(), getTransferDataProvider());
	}


	@Override
	protected FsTransferHandler<T> getTransferHandler() {
		return _transferHandler;
	}

	@Override
	protected void dispose() {
		_dragSource = null;
		_component = null;
		_transferHandler = null;
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected TransferDataProvider<T> getTransferDataProvider() {
		// Created on first request and then reused by every later drag from this component, using
		// the component held at that moment.
		if (_transferDataProvider == null) {
			_transferDataProvider = new TransferDataProviderImpl(_component, _suppliers, _broker);
		}
		return _transferDataProvider;
	}

	private static class TransferDataProviderImpl<T> implements TransferDataProvider<T>, ComposedTransferDataProvider<T> {
		private final Component _component;
		private final SupplierMap _suppliers;
		private final SpecialistsBroker _broker;

		private TransferDataProviderImpl(final Component component, final SupplierMap suppliers, final SpecialistsBroker broker) {
			_component = component;
			_suppliers = suppliers;
			_broker = broker;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public Collection<? extends TransferDataItem<? extends T>> getTransferableDataItems() {
			// Walks every registered type, asks its supplier for a fresh list and wraps each
			// non-null element; a null list adds nothing, so a supplier with nothing to offer
			// simply contributes no items.
			final Collection<TransferDataItem<T>> result = new LinkedList<TransferDataItem<T>>();
			for (TransferType<?> type : _suppliers.types()) {
				TransferHost.Supplier<?> supplier = _suppliers.get(type);
				List<?> list = supplier.supply();
				if (list != null) {
					for (Object o : list) {
						if (o != null) {
							result.add((TransferDataItem<T>) createTransferDataItem(o, type));
						}
					}
				}
			}

			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Map<DataFlavor, List<TransferDataItem<T>>> getFlavorMappedDataItems() {
			// Groups items by data flavor: two types sharing a flavor end up in one list, in the
			// order types() yields them. Every flavor of a registered type gets an entry, an empty
			// list when its supplier returns null. Each call invokes supply again, so the items
			// reflect the component's state at that moment.
			final Map<DataFlavor, List<TransferDataItem<T>>> result = new HashMap<DataFlavor, List<TransferDataItem<T>>>();
			for (TransferType<?> type : _suppliers.types()) {
				final DataFlavor dataFlavor = type.getDataFlavor();
				if (!result.containsKey(dataFlavor)) {
					result.put(dataFlavor, new LinkedList<TransferDataItem<T>>());
				}
				List<TransferDataItem<T>> list = result.get(dataFlavor);
				TransferHost.Supplier<?> supplier = _suppliers.get(type);
				List<?> suppliedItems = supplier.supply();
				if (suppliedItems != null) {
					for (Object o : suppliedItems) {
						if (o != null) {
							final TransferDataItem<T> item = (TransferDataItem<T>) createTransferDataItem(o, type);
							list.add(item);
						}
					}
				}
			}
			return result;
		}


		private TransferDataItem<?> createTransferDataItem(final Object object, final TransferType<?> type) {
			// IDProvider is tested before StoreElement, so an object that is both gets the
			// IDProvider item; objects of neither kind are decided by the type's descriptor
			// prefix, and only the fallback item gets a preview icon made from the source
			// component.
			if (object instanceof IDProvider) {
				final IDProvider element = (IDProvider) object;
				return IDProviderTransferDataItems.create(element, element.getProject(), null, _broker);
			}
			else if (object instanceof StoreElement) {
				final StoreElement element = (StoreElement) object;
				return new StoreElementTransferDataItem<StoreElement>(element, element.getProject(), null, _broker);
			} else if (type.getDescriptor().startsWith("x-firstspirit/QuerySegment")) {
					return QuerySegmentTransferDataItem.from(object, null, _broker);
			}
			final SimpleTransferDataItem<Object> item = SimpleTransferDataItem.from(object);
			item.setPreviewIcon(createIcon(_component));
			return item;
		}


		@Override
		public void eraseFlavorMappedDataItems(final DataFlavor flavor) {
			for (TransferType<?> type : _suppliers.types()) {
				// Erase goes to every supplier whose type uses the given flavor, so when types
				// share a flavor several suppliers erase in one call.
				if (type.getDataFlavor().equals(flavor)) {
					TransferHost.Supplier<?> supplier = _suppliers.get(type);
					supplier.erase();
				}
			}
		}


		@Override
		public boolean isEraseSupporting() {
			// Reports support unconditionally; suppliers built on NotErasingSupplier then ignore
			// the erase request.
			return true;
		}
	}

	/**
	 * Helper method to create and pre-configure an icon for the specified component to be used as the drag
	 * icon on a drag operation.
	 *
	 * @param component The component for which to create the drag icon.
	 *
	 * @return The drag icon configured for the specified component.
	 */
	private static ImageIcon createIcon(final Component component) {
		final DragIcons.DragIcon dragIcon = DragIcons.newIcon(component.getClass(), component);

		final ImageIcon icon;
		// The registered drag icon is used only if it exists and has positive width and height; an
		// icon of height 0, for example, falls back to a snapshot image of the component, which
		// requires the component to be a JComponent.
		if (dragIcon != null && dragIcon.getIconHeight() > 0 && dragIcon.getIconWidth() > 0) {
			Image image = ImageUtil.iconToImage(dragIcon);
			icon = new ImageIcon(image);
		} else {
			BufferedImage componentImage = ImageUtil.createComponentImage((JComponent) component);
			icon = new ImageIcon(componentImage);
		}
		return icon;
	}

	private static class TransferHandlerImpl<T> extends FsTransferHandler<T>{

		private static final long serialVersionUID = 1L;

		TransferHandlerImpl(final Set<TransferType<?>> transferTypes, final TransferDataProvider<T> transferDataProvider) {
			// The transferable advertises the registered types and obtains its data items from the
			// provider.
			setTransferable(new GadgetTransferable<T>(transferTypes, transferDataProvider));
		}
	}


}
