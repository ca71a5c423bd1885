/*
 * Collects drag sources and drop targets per Swing component and later wires them to the
 * drag-and-drop system. registerSupplier and registerConsumer only record state in two
 * component-keyed maps, and nothing reaches a component until install runs. install builds a
 * DragHandlerImpl for each source with its SupplierMap and a DropHandlerImpl for each target with
 * its consumer and type set, all sharing the broker given to the constructor. Registrations made
 * after install are not applied unless install is called again.
 */
package de.galbevo.firstspirit.ui.common.swing.transfer;

import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.SupplierMap;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferTypeImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * The default implementation of a {@link TransferHost}.
 */
public class DefaultTransferHost implements TransferHost {

	private final SpecialistsBroker _broker;
	private final Map<JComponent, SupplierMap> _suppliers;
	private final Map<JComponent, ConsumerTypes> _consumers;

	public DefaultTransferHost(SpecialistsBroker broker) {
		_broker = broker;
		_suppliers = new OrderDecoratingMap<JComponent, SupplierMap>();
		_consumers = new OrderDecoratingMap<JComponent, ConsumerTypes>();
	}

	@Override
	public <T> void registerSupplier(final JComponent source, final Supplier<T> supplier, final TransferType<T> type) {
		// The per-component SupplierMap is created on first use, so all types registered for one
		// source share one map and later one drag handler.
		if (!_suppliers.containsKey(source)) {
			_suppliers.put(source, new SupplierMap());
		}
		_suppliers.get(source).put(type, supplier);
	}

	@Override
	public void registerConsumer(final JComponent target, final Consumer consumer, TransferType<?>... types) {
		registerConsumer(target, consumer, Arrays.<TransferType<?>>asList(types));
	}

	@Override
	public void registerConsumer(final JComponent target, final Consumer consumer, Collection<TransferType<?>> types) {
		// A type that is not a TransferTypeImpl aborts with IllegalArgumentException before the
		// put below, so the target's earlier registration, if any, stays intact.
		ConsumerTypes tmp = new ConsumerTypes(consumer);
		for (TransferType<?> type : types) {
			if (type instanceof TransferTypeImpl<?>) {
				tmp.add((TransferTypeImpl<?>) type);
			} else {
				throw new IllegalArgumentException(
						"Unknown transfer type implementation '" + Objects.getClassname(type) + "'!");
			}
		}
		// Replaces any earlier consumer and type set for this target as a whole instead of merging
		// with it.
		_consumers.put(target, tmp);
	}


	/**
	 * Installs all registered suppliers and consumers to the desired components.
	 */
	public void install() {
		for (Map.Entry<JComponent, SupplierMap> entry : _suppliers.entrySet()) {
			DragHandlerImpl.installOn(entry.getKey(), entry.getValue(), _broker);
		}
		for (Map.Entry<JComponent, ConsumerTypes> entry : _consumers.entrySet()) {
			ConsumerTypes consumerTypes = entry.getValue();
			DropHandlerImpl.installOn(entry.getKey(), consumerTypes.consumer, consumerTypes.transferTypes, _broker);
		}
	}


	/**
	 * Pairs one consumer with the types it accepts, so install can hand both to a single drop
	 * handler.
	 */
	static class ConsumerTypes {
		/**
		 * The {@link Consumer} to be called.
		 */
		final Consumer consumer;

		/**
		 * All types of interest that shall be used for filtering incoming
		 * transferables.
		 */
		final Set<TransferTypeImpl<?>> transferTypes;

		ConsumerTypes(Consumer consumer) {
			this.consumer = consumer;
			transferTypes = new OrderDecoratingSet<TransferTypeImpl<?>>();
		}

		public void add(TransferTypeImpl<?> type) {
			transferTypes.add(type);
		}
	}
}
