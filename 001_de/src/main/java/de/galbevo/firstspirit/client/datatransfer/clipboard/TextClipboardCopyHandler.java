package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TextTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataProvider;

import javax.swing.JComponent;

/**
 * A clipboard copy handler for {@link String} values.
 */
public class TextClipboardCopyHandler extends ClipboardCopyHandler<String> {

    /**
     * Creates a new {@link TextClipboardCopyHandler} for the given {@code treeView} displaying the {@code transferDataProvider}.
     *
     * @param transferDataProvider the {@code String} data which should be transferred to the clipboard
     * @param treeView             the context-providing component
     */
    private TextClipboardCopyHandler(final TransferDataProvider<String> transferDataProvider, final JComponent treeView) {
        // The transferable is not created here; the superclass obtains it later through
        // createTransferable.
        super(transferDataProvider);
        initUI(treeView);
    }

    /**
     * Installs a new {@link TextClipboardCopyHandler} onto the given {@code treeView} and displaying the given
     * {@code transferDataProvider} object.
     *
     * @param transferDataProvider the {@code String} data which should be transferred to the clipboard
     * @param treeView             the component viewing it
     */
    public static void install(final TransferDataProvider<String> transferDataProvider, final JComponent treeView) {
        // The instance is not kept: installing it on the component through initUI is its whole
        // purpose.
        new TextClipboardCopyHandler(transferDataProvider, treeView);
    }

    @Override
    protected FsTransferable<String> createTransferable(final TransferDataProvider<String> transferDataProvider) {
        // String data travels as TextTransferable, while store element handlers use
        // StoreElementTransferable.
        return new TextTransferable(transferDataProvider);
    }
}
