/*
 * Aspect for gadgets that want drag notifications: typesOfInterest names the notify types wanted,
 * and dragNotify receives a drag source event with its notify type and may refuse it by throwing
 * VetoableTransferException.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.datatransfer.DragEventListener;
import de.galbevo.firstspirit.client.datatransfer.VetoableTransferException;

import java.awt.dnd.DragSourceEvent;

public interface TransferNotifying {

	AspectType<TransferNotifying> TYPE = new AspectType<TransferNotifying>() {};

	Iterable<DragEventListener.NotifyType> typesOfInterest();

	void dragNotify(DragSourceEvent event, DragEventListener.NotifyType type) throws VetoableTransferException;
}
