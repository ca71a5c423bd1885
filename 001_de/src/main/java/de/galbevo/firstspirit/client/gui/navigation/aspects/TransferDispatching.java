package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;

/**
 * A {@link de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration NavigationCardConfiguration}
 * that implements this aspect receives the transfer invocations dispatched to it by the navigation.
 */
public interface TransferDispatching {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<TransferDispatching> TYPE = new AspectType<TransferDispatching>() {
	};

	/**
	 * Replacement method for transferSupport.acceptDrop().
	 *
	 * @param event the event to dispatch.
	 *
	 * @return <code>false</code>, if the event has been handled via this dispatcher.
	 */
	boolean dispatchAccept(TransferEvent event);

	/**
	 * Replacement method for transferSupport.dropComplete().
	 *
	 * @param event the event to dispatch.
	 *
	 * @return <code>false</code>, if the event has been handled via this dispatcher.
	 */
	boolean dispatchConsume(TransferEvent event);

	/**
	 * Replacement method for transferSupport.isLocked().
	 *
	 * @return whether there is a lock.
	 */
	boolean dispatchHasLock();

	/**
	 * Replacement method for transferSupport.setLock().
	 *
	 * @param hasLock whether to set the lock or not.
	 */
	void dispatchSetLock(boolean hasLock);

}
