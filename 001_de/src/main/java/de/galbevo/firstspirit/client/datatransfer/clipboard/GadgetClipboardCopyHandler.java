/*
 * Installs a copy handler on a Swing component whose clipboard payload is a GadgetTransferable
 * built from a data provider and a set of transfer types. install checks the provider, and the
 * private constructor stores the types and calls initUI to attach the handler to the component.
 * createTransferable later combines the types with the provider passed in.
 */
package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.GadgetTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.TransferType;

import java.util.Set;

import javax.swing.JComponent;

public class GadgetClipboardCopyHandler<T> extends ClipboardCopyHandler<T> {
	private final Set<TransferType<?>> _transferTypes;

	private GadgetClipboardCopyHandler(final TransferDataProvider<T> transferDataProvider, final Set<TransferType<?>> transferTypes, JComponent component) {
		super(transferDataProvider);
		_transferTypes = transferTypes;
		initUI(component);
	}

	/**
	 * A null provider throws NullPointerException before anything is attached; the transfer type
	 * set is not checked. install keeps no reference, so the handler stays reachable only through
	 * what initUI registers.
	 */
	public static <T> void install(final TransferDataProvider<T> transferDataProvider, final Set<TransferType<?>> transferType, JComponent component) {
		if(transferDataProvider == null) {
			throw new NullPointerException("Expected not null " + TransferDataProvider.class.getSimpleName() + "<T>");
		}
		new GadgetClipboardCopyHandler<T>(transferDataProvider, transferType, component);
	}

	@Override
	protected FsTransferable<T> createTransferable(TransferDataProvider<T> transferDataProvider) {
		return new GadgetTransferable<T>(_transferTypes, transferDataProvider);
	}

	@Override
	public String toString() {
		return "GadgetClipboardCopyHandler{" + "_transferType=" + _transferTypes + '}';
	}
}
