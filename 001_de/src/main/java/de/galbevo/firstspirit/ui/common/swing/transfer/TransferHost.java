package de.galbevo.firstspirit.ui.common.swing.transfer;

import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.CommodityContainer;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferException;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.awt.Point;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

/**
 * A host to register suppliers and consumers to widget instances in order to provide transfer capabilities.
 */
public interface TransferHost {

	/**
	 * Registers the specified supplier for getting transfer data from the source component. If the component is subsequently
	 * registered again with another supplier for the same type the new supplier will overwrite the old one and the old one
	 * will not be used any longer.
	 *
	 * @param source the source component for getting transfer data
	 * @param supplier the object supplier for getting transfer data
	 * @param type the exact type of the transferable
	 */
	<T> void registerSupplier(JComponent source, Supplier<T> supplier, TransferType<T> type);

	/**
	 * Registers the specified consumer. If the target is subsequently
	 * registered for any other consumer type the new consumer will override the old one.
	 *
	 * @param target the target component
	 * @param consumer the consumer that shall be called, when the transfer is accepted
	 * @param acceptedTypes the type for which the consumer shall be registered.
	 */
	void registerConsumer(JComponent target, Consumer consumer, TransferType<?>... acceptedTypes);

	/**
	 * Registers the specified consumer. If the target is subsequently
	 * registered for any other consumer type the new consumer will override the old one.
	 *
	 * @param target the target component
	 * @param consumer the consumer that shall be called, when the transfer is accepted
	 * @param acceptedTypes the type for which the consumer shall be registered.
	 */
	void registerConsumer(JComponent target, Consumer consumer, Collection<TransferType<?>> acceptedTypes);

	/**
	 * Supplier interface for getting transfer data from a widget instance.
	 */
	public interface Supplier<T> {

		/**
		 * Returns a list of objects to be transferred. Will be called by the dnd
		 * system on starting a drag operation to determine the data that will be offered to the system.
		 *
		 * @return the list of objects that shall be put on the clipboard or {@code null} if nothing shall be provided.
		 */
		List<T> supply();

		/**
		 * Called when the transferred data should be removed from the source, for every supplier
		 * whose type matches the flavor being erased.
		 */
		void erase();

	}

	/**
	 * Supplier base class for getting transferable data from non-erasing widget instances. For creating
	 * such a supplier it is sufficient to overwrite only one method.
	 */
	abstract public static class NotErasingSupplier<T> implements Supplier<T> {

		/**
		 * Does nothing, as this supplier does not support erasing.
		 */
		@Override
		public final void erase() {
			// do nothing
		}
	}


	/**
	 * Consumer interface for handling dnd related transferables to the widget.
	 */
	public interface Consumer {

		/**
		 * Will be called by the dnd system on starting a drop event to get
		 * information, if this widget "wants" to handle the contents of the passed
		 * commodity container.
		 *
		 * @param commodityContainer the commodity container that can be passed to the consumer
		 * @param location the location of the drop event
		 * @return {@code true} if this consumer will handle the passed commodities
		 */
		boolean accepts(CommodityContainer commodityContainer, Point location);

		/**
		 * Will be called by the dnd system on dropping transferables to this widget
		 * if the commodity container was accepted before.
		 *
		 * @param commodityContainer the commodity container that can be passed to the consumer
		 * @param location the location of the drop event
		 */
		void consume(CommodityContainer commodityContainer, Point location) throws TransferException;
	}

}
