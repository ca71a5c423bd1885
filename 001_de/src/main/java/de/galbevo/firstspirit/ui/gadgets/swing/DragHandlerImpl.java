/*
 * Acts as the drag source for a gadget component and builds transfer data from suppliers keyed by
 * TransferType. The factory runs the constructor first, then sets the persistency language and the
 * aspectable. Both setters write through to the GadgetTransferDataProvider, which the constructor
 * has already created through getTransferDataProvider and used to install a clipboard copy
 * handler. Each drag gesture creates a new GadgetTransferHandlerImpl whose transferable draws on
 * the supplier types and that provider. The provider turns each supplied object into a transfer
 * data item chosen by its runtime type and descriptor. It can also erase supplied values for a
 * given flavor.
 */
package de.galbevo.firstspirit.ui.gadgets.swing;

import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.aspects.Aspectable;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.client.datatransfer.DragIcons;
import de.galbevo.firstspirit.client.datatransfer.FsTransferHandler;
import de.galbevo.firstspirit.client.datatransfer.clipboard.GadgetClipboardCopyHandler;
import de.galbevo.firstspirit.client.datatransfer.io.ComposedTransferDataProvider;
import de.galbevo.firstspirit.client.datatransfer.io.FormDataTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.GadgetTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.GadgetValueTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.SimpleTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.aspects.StoreAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.SupplierHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferNotifying;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Component;
import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

final class DragHandlerImpl<T, A extends Aspectable> extends DragHandler<T> {

	/**
	 * Replaced on each drag gesture and cleared by dispose; getTransferHandler returns whatever is
	 * held here.
	 */
	private GadgetTransferHandlerImpl<T> _transferHandler;

	@CheckForNull
	private GadgetTransferDataProvider<T, A> _transferDataProvider;

	@CheckForNull
	private Language _persistencyLanguage;

	@CheckForNull
	private String _formUid;

	@CheckForNull
	private A _aspectable;

	/**
	 * Its key set defines the transfer types offered; the same map instance is handed to the data
	 * provider and the copy handler.
	 */
	@Nonnull
	private final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> _suppliers;

	private SpecialistsBroker _broker;

	@SuppressWarnings("unchecked")
	private DragHandlerImpl(@Nonnull final JComponent component, @Nonnull final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers, @Nonnull final SpecialistsBroker broker) {
		// Both copy and move are allowed here; createTransferHandler later narrows the actions to
		// the one the gesture used.
		super(component, DnDConstants.ACTION_COPY_OR_MOVE);

		_suppliers = suppliers;
		_broker = broker;

		// Calling the getter here creates the data provider eagerly, which the setters called from
		// create rely on, since they dereference it without a null check.
		final TransferDataProvider<T> transferDataProvider = getTransferDataProvider();
		if (transferDataProvider != null) {
			// install copy handler
			GadgetClipboardCopyHandler.install(transferDataProvider, _suppliers.keySet(), component);
		}
	}

	@Nonnull
	static <T, A extends Aspectable> DragHandlerImpl<T, A> create(@Nonnull final JComponent component, @Nonnull final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers, @Nonnull final A aspectable, @Nonnull final Language persistencyLanguage, @Nonnull final SpecialistsBroker broker) {
		final DragHandlerImpl<T, A> dragHandler = new DragHandlerImpl<>(component, suppliers, broker);
		// The language and aspectable are set after construction; both also update the already
		// existing data provider.
		dragHandler.setPersistencyLanguage(persistencyLanguage);
		dragHandler.setAspectable(aspectable);
		return dragHandler;
	}

	@SuppressWarnings({"unchecked", "NullableProblems"})
	private void setPersistencyLanguage(@Nonnull final Language persistencyLanguage) {
		_persistencyLanguage = persistencyLanguage;
		_transferDataProvider.setPersistencyLanguage(persistencyLanguage);
	}

	@SuppressWarnings({"unchecked", "NullableProblems"})
	void setFormUid(@Nonnull final String formUid) {
		_formUid = formUid;
		_transferDataProvider.setFormUid(formUid);
	}

	@SuppressWarnings({"unchecked", "NullableProblems"})
	void setAspectable(@Nonnull final A aspectable) {
		_aspectable = aspectable;
		// If the aspectable offers TransferNotifying, drag source events of the types it lists are
		// forwarded to it.
		final TransferNotifying transferNotifying = aspectable.getAspect(TransferNotifying.TYPE);
		if (transferNotifying != null) {
			setDragEventListener(new DragEventListener() {
				@Override
				public void dragNotify(@Nonnull final DragSourceEvent dse, @Nonnull final NotifyType notifyType) {
					transferNotifying.dragNotify(dse, notifyType);
				}
			}, transferNotifying.typesOfInterest());
		}

		_transferDataProvider.setAspectable(aspectable);
	}

	@Nonnull
	@Override
	protected FsTransferHandler<T> createTransferHandler(@Nonnull final DragGestureEvent event) {
		final int dragAction = event.getDragAction();
		// Narrows the allowed actions to the action of this gesture before the handler is built.
		setActions(dragAction);

		// A fresh handler per gesture means each drag gets its own transferable over the current
		// suppliers.
		_transferHandler = new GadgetTransferHandlerImpl<>(_suppliers.keySet(), getTransferDataProvider());
		return _transferHandler;
	}

	@Nullable
	@Override
	protected FsTransferHandler<T> getTransferHandler() {
		return _transferHandler;
	}

	@Override
	@SuppressWarnings("NullableProblems")
	protected void dispose() {
		// The data provider is not cleared here, so it keeps the component it captured at creation
		// time.
		_dragSource = null;
		_component = null;
		_transferHandler = null;
	}

	@Nullable
	@Override
	@SuppressWarnings({"NullableProblems", "unchecked"})
	protected TransferDataProvider<T> getTransferDataProvider() {
		// Created once and reused; the component it captures is the one present at that first
		// call.
		if (_transferDataProvider == null) {
			_transferDataProvider = new GadgetTransferDataProvider<>(_suppliers, _component, _broker);
		}
		return _transferDataProvider;
	}

	private static class GadgetTransferDataProvider<T, A extends Aspectable> implements ComposedTransferDataProvider<T> {

		@Nonnull
		private final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> _suppliers;

		@CheckForNull
		private Language _persistencyLanguage;

		@CheckForNull
		private Component _sourceComponent;

		@CheckForNull
		private String _formUid;

		@CheckForNull
		private A _aspectable;
		private SpecialistsBroker _broker;

		private GadgetTransferDataProvider(@Nonnull final Map<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> suppliers, @Nonnull final Component sourceComponent, @Nonnull final SpecialistsBroker broker) {
			_suppliers = suppliers;
			_sourceComponent = sourceComponent;
			_broker = broker;
		}

		@Nonnull
		@Override
		@SuppressWarnings("unchecked")
		public Collection<TransferDataItem<T>> getTransferableDataItems() {
			// Items come out in the supplier map's iteration order; a null or empty supply list
			// adds nothing, and null entries are skipped.
			final Collection<TransferDataItem<T>> items = new LinkedList<>();

			for (final Map.Entry<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> supplier : _suppliers.entrySet()) {
				final List<?> objects = supplier.getValue().supply();
				if (objects != null && !objects.isEmpty()) {
					for (final Object object : objects) {
						if (object != null) {
							items.add((TransferDataItem<T>) createTransferDataItem(object, supplier.getKey()));
						}
					}
				}
			}

			return items;
		}

		@Nonnull
		@Override
		@SuppressWarnings("unchecked")
		public Map<DataFlavor, List<TransferDataItem<T>>> getFlavorMappedDataItems() {
			// Transfer types that share a flavor add to one list, e.g. two types with flavor F
			// yield a single key F holding both types' items. A flavor still gets an empty list
			// when its supplier yields nothing.
			final Map<DataFlavor, List<TransferDataItem<T>>> mappedItems = new LinkedHashMap<>();

			for (final Map.Entry<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> entry : _suppliers.entrySet()) {
				final TransferType<?> transferType = entry.getKey();

				final DataFlavor dataFlavor = transferType.getDataFlavor();
				if (!mappedItems.containsKey(dataFlavor)) {
					mappedItems.put(dataFlavor, new LinkedList<TransferDataItem<T>>());
				}
				final Collection<TransferDataItem<T>> items = mappedItems.get(dataFlavor);

				final SupplierHost.ErasureSupportingSupplier<?> supplier = entry.getValue();

				final List<?> objects = supplier.supply();
				if (objects != null && !objects.isEmpty()) {
					for (final Object object : objects) {
						if (object != null) {
							items.add((TransferDataItem<T>) createTransferDataItem(object, transferType));
						}
					}
				}
			}

			return mappedItems;
		}

		@Override
		public void eraseFlavorMappedDataItems(@Nonnull final DataFlavor flavor) {
			// Every supplier whose type maps to the given flavor is erased, not just the first
			// match.
			for (final Map.Entry<TransferType<?>, SupplierHost.ErasureSupportingSupplier<?>> entry : _suppliers.entrySet()) {
				final TransferType<?> transferType = entry.getKey();

				final DataFlavor dataFlavor = transferType.getDataFlavor();

				if (dataFlavor.equals(flavor)) {
					final SupplierHost.ErasureSupportingSupplier<?> supplier = entry.getValue();
					supplier.erase();
				}
			}
		}

		@Override
		public boolean isEraseSupporting() {
			return true;
		}

		@Nonnull
		private TransferDataItem<?> createTransferDataItem(@Nonnull final Object object, @CheckForNull final TransferType<?> transferType) {
			// IDProvider is tested before StoreElement, so an object matching both becomes an
			// IDProvider item.
			if (object instanceof IDProvider) {
				final IDProvider element = (IDProvider) object;
				return IDProviderTransferDataItems.create(element, element.getProject(), _persistencyLanguage, _broker);
			} else if (object instanceof StoreElement) {
				final StoreElement element = (StoreElement) object;
				return new StoreElementTransferDataItem<>(element, element.getProject(), _persistencyLanguage, _broker);
			} else if (object instanceof FormData) {
				final FormData formData = (FormData) object;
				return new FormDataTransferDataItem(formData, _persistencyLanguage, getStoreType(), createIcon(_sourceComponent));
			} else if (transferType != null) {
				// Descriptor prefixes select the special item kinds; a gadget value item also
				// requires an aspectable.
				if (transferType.getDescriptor().startsWith("x-firstspirit/QuerySegment")) {
					return QuerySegmentTransferDataItem.from(object, getStoreType(), _broker);
				} else if (_aspectable != null && transferType.getDescriptor().startsWith("x-firstspirit/GadgetValue; class=")) {
					return GadgetValueTransferDataItem.from(object, _formUid, _aspectable, getStoreType(), createIcon(_sourceComponent));
				}
			}

			// Fallback for any other object, including objects supplied with a null transfer type
			// or an unmatched descriptor.
			return SimpleTransferDataItem.from(_aspectable, object, getStoreType(), createIcon(_sourceComponent));
		}

		@Nullable
		private Store.Type getStoreType() {
			// Null when no aspectable is set or it lacks a StoreAware aspect.
			if (_aspectable != null) {
				final StoreAware storeAware = _aspectable.getAspect(StoreAware.TYPE);
				if (storeAware != null) {
					return storeAware.getStoreType();
				}
			}

			return null;
		}

		@Nonnull
		private ImageIcon createIcon(@Nonnull final Component component) {
			final DragIcons.DragIcon dragIcon = DragIcons.newIcon(component.getClass(), component);
			final ImageIcon imageIcon;

			// The drag icon is used only if it exists and both of its sizes are positive;
			// otherwise a snapshot of the component is taken, which requires a JComponent.
			if (dragIcon != null && dragIcon.getIconHeight() > 0 && dragIcon.getIconWidth() > 0) {
				final Image image = ImageUtil.iconToImage(dragIcon);
				imageIcon = new ImageIcon(image);
			} else {
				final BufferedImage componentImage = ImageUtil.createComponentImage((JComponent) component);
				imageIcon = new ImageIcon(componentImage);
			}

			return imageIcon;
		}

		private void setPersistencyLanguage(@Nullable final Language persistencyLanguage) {
			_persistencyLanguage = persistencyLanguage;
		}

		private void setFormUid(@Nullable final String formUid) {
			_formUid = formUid;
		}

		private void setAspectable(@Nullable final A aspectable) {
			_aspectable = aspectable;
		}

		@Override
		public String toString() {
			return "GadgetTransferDataProvider{" +
					"_suppliers=" + _suppliers +
					", _persistencyLanguage=" + _persistencyLanguage +
					'}';
		}
	}

	private static class GadgetTransferHandlerImpl<T> extends FsTransferHandler<T> {
		private static final long serialVersionUID = 1;

		GadgetTransferHandlerImpl(@Nonnull final Set<TransferType<?>> transferTypes, @Nonnull final TransferDataProvider<T> transferDataProvider) {
			// The transferable offers exactly the supplier types and fetches its data from the
			// shared provider.
			setTransferable(new GadgetTransferable<>(transferTypes, transferDataProvider));
		}
	}

	@Override
	public String toString() {
		return "DragHandlerImpl{" +
				"_persistencyLanguage=" + _persistencyLanguage +
				", _formUid='" + _formUid + '\'' +
				", _aspectable=" + _aspectable +
				'}';
	}
}
