package de.galbevo.firstspirit.client.ui.register;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers the title of a register card that is dragged to resize the card.
 */
public class RegisterCardTitleTransferable implements Transferable {

	/**
	 * Flavor that carries the dragged RegisterCardTitle object.
	 */
	public static final DataFlavor FLAVOR = new DataFlavor(RegisterCardTitle.class, "register card title");

	private final RegisterCardTitle _title;

	public RegisterCardTitleTransferable(RegisterCardTitle title) {
		_title = title;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return FLAVOR.equals(flavor);
	}

	/**
	 * Only FLAVOR is served, and any other flavor throws UnsupportedFlavorException. The caller
	 * gets the same title instance this transferable was built with.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return _title;
	}
}
