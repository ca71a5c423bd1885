/*
 * Aspect for gadgets that accept transferred data: handleTransfer takes the container of
 * transferred items and may fail with TransferException.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.transfer;

import de.galbevo.firstspirit.aspects.AspectType;

public interface TransferProcessing {

	AspectType<TransferProcessing> TYPE = new AspectType<TransferProcessing>() {};

	void handleTransfer(CommodityContainer container) throws TransferException;

}
