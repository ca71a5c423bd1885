/*
 * Gives the client a single clipboard agent that wraps one FsClipboard. When that clipboard cannot
 * be built, it switches itself off. Query and push methods return empty results or do nothing
 * while disabled; the remaining methods call the wrapped clipboard directly. As a ClipboardOwner
 * it passes loss of system clipboard ownership on to the clipboard.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.clipboard.FsClipboard;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.ListIterator;

public enum ClipboardAgentImpl implements ClipboardAgent, ClipboardOwner {

    INSTANCE;

    /**
     * Fields initialise in textual order before the constructor body, so _clipboard is already set
     * when _disabled is computed from it.
     */
    private final transient FsClipboard _clipboard = createClipboard();
    /**
     * Starts true when no clipboard could be built; disable() can set it later, but nothing here
     * sets it back to false.
     */
    private boolean _disabled = _clipboard == null;

    ClipboardAgentImpl() {
        Transferable systemClipboardContents = null;
        try {
            // Reads the system clipboard with this enum as owner and writes any contents back; a
            // RuntimeException from either call is logged as a warning, and construction still
            // completes.
            systemClipboardContents = TransferUtil.getSystemClipboardContents(this);
            if (systemClipboardContents != null) {
                TransferUtil.setSystemClipboardContents(systemClipboardContents);
            }
        } catch (final RuntimeException e) {
            Logging.logWarning("cannot get system clipboard contents", e, TransferUtil.class);
        }
    }

    private static FsClipboard createClipboard() {
        try {
            return new FsClipboard();
        } catch (Throwable ignore) {
            Logging.logDebug("Not initializing FsClipboard. That's okay? are we in AC?", ClipboardAgentImpl.class);
            return null;
        }
    }

    public void initialize(final SpecialistsBroker specialistsBroker, final ClientFrame fsClientFrame) {
        _clipboard.initialize(specialistsBroker, fsClientFrame);
    }

    public void reset() {
        _clipboard.reset();
    }

    @Override
    public ClipboardTransferable<?> peek() {
        if (isDisabled()) {
            return null;
        }
        return _clipboard.peek();
    }

    @Override
    public ClipboardTransferable<?> peek(final boolean updateLastRecentlyUsed) {
        if (isDisabled()) {
            return null;
        }
        return _clipboard.peek(updateLastRecentlyUsed);
    }

    @Override
    public void push(final FsTransferable<?> item) {
        if (!isDisabled()) {
            _clipboard.push(item);
        }
    }

    public void push(final ClipboardTransferable<?> item) {
        if (!isDisabled()) {
            _clipboard.push(item);
        }
    }

    @Override
    public boolean hasEntries() {
        // Checks the disabled flag first, so a null clipboard is never queried here.
        return !isDisabled() && !_clipboard.isEmpty();
    }

    @Override
    public ListIterator<ClipboardTransferable<?>> iterator() {
        if (isDisabled()) {
            // A fresh empty iterator gives callers something to loop over instead of null.
            return Collections.<ClipboardTransferable<?>> emptyList().listIterator();
        }
        return _clipboard.iterator();
    }

    @Override
    public void addListener(final ClipboardListener listener) {
        _clipboard.addListener(listener);
    }

    public void disable() {
        _disabled = true;
    }

    public boolean isDisabled() {
        return _disabled;
    }

    @Override
    public void clear() {
        _clipboard.clear();
    }

    public ClipboardTransferable<?> getEntry(final int index) {
        // Reads straight from the clipboard's model by index; range handling is left to that
        // model.
        return _clipboard.getModel().get(index);
    }

    public void setSelectedEntry(final int index) {
        _clipboard.setSelectionRow(index);
    }

    public ClipboardTransferable<?> remove(final int row) {
        return _clipboard.remove(row);
    }

    public boolean remove(final ClipboardTransferable<?> removeEntryFromModel) {
        return _clipboard.remove(removeEntryFromModel);
    }

    public int size() {
        return _clipboard.size();
    }

    public void notifySystemClipboardMonitor() {
        _clipboard.notifySystemClipboardMonitor();
    }

    @Override
    public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
        _clipboard.lostOwnership(clipboard, contents);
    }
}
