package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.StoreElementTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

import javax.swing.JComponent;

/**
 * A clipboard copy handler for components that are showing FS-Elements.
 */
public class StoreElementClipboardCopyHandler<T extends StoreElement> extends ClipboardCopyHandler<T> {

	/**
	 * Creates a new {@link StoreElementClipboardCopyHandler} responsible for the given {@code treeView}.
	 *
	 * @param transferDataProvider the {@code T} which should be transferred to the clipboard
	 * @param treeView             the context-providing component
	 */
	private StoreElementClipboardCopyHandler(final TransferDataProvider<T> transferDataProvider, final JComponent treeView) {
		// The transferable is not created here; the superclass obtains it later through
		// createTransferable.
		super(transferDataProvider);
		initUI(treeView);
	}

	/**
	 * Installs a new {@link StoreElementClipboardCopyHandler} onto the given {@code treeView} and displaying the given
	 * {@code transferDataProvider} object.
	 *
	 * @param transferDataProvider the {@code T} which should be transferred to the clipboard
	 * @param treeView             the component viewing it
	 * @param <T>                  a view-displayable type containing many data values to transfer
	 */
	public static <T extends StoreElement> void install(final TransferDataProvider<T> transferDataProvider, final JComponent treeView) {
		// The instance is not kept: installing it on the component through initUI is its whole
		// purpose.
		new StoreElementClipboardCopyHandler<T>(transferDataProvider, treeView);
	}

	@Override
	protected FsTransferable<T> createTransferable(final TransferDataProvider<T> transferDataProvider) {
		// Store elements travel as StoreElementTransferable, while text handlers use
		// TextTransferable.
		return new StoreElementTransferable<>(transferDataProvider);
	}
}
