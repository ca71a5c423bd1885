package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;

import java.awt.datatransfer.DataFlavor;
import java.util.Collections;
import java.util.EventListener;
import java.util.List;
import java.util.ListIterator;

/**
 * This agent is used to access the FirstSpirit Client clipboard.
 *
 *
 * @see ClipboardTransferable
 * @see FsClipboard
 */
@SuppressWarnings("UnusedDeclaration")
public interface ClipboardAgent {

    /**
     * Factory for {@link ClipboardAgent} specialists.
     */
    SpecialistType<ClipboardAgent> TYPE = new SpecialistType<ClipboardAgent>(null) {};

    /**
     * Returns the {@link ClipboardTransferable} (i.e. {@link ClipboardTransferable.FsSelectionImpl}) which is currently selected.
     *
     * @return the selection object or null
     */
    ClipboardTransferable<?> peek();

    /**
     * Returns the {@link ClipboardTransferable} (i.e. {@link ClipboardTransferable.FsSelectionImpl}) which is currently selected.
     *
     * @return the selection object or null
     */
    ClipboardTransferable<?> peek(boolean updateLastRecentlyUsed);

    /**
     * Adds an item to the Clipboard.
     */
    void push(FsTransferable<?> item);

    /**
     * Returns true if there are clipboard items available.
     */
    boolean hasEntries();

    /**
     * Returns an iterator for tracked {@link ClipboardTransferable}s.
     */
    ListIterator<ClipboardTransferable<?>> iterator();

    /**
     * Adds the given {@link ClipboardListener} to the clipboard
     */
    void addListener(ClipboardListener listener);

    /**
     * Clears the whole clipboard.
     */
    void clear();

    /**
     * Implementation of {@link ClipboardListener} which does nothing.
     */
    class ClipboardAdapter implements ClipboardListener {
        /**
         * Empty callbacks; subclasses override only the events they need.
         */
        public void selectionAdded(ClipboardTransferable<?> selection) {}

        /**
         * Row is the index of the changed entry in the clipboard list.
         */
        public void selectionChanged(ClipboardTransferable<?> newSelection, int row) {}

        public void selectionRemoved(ClipboardTransferable<?> selection, int row) {}

        public void cleared() {}

        @Override
        public List<DataFlavor> getDataFlavors() {
            // An empty list, never null, keeps the adapter within the getDataFlavors contract.
            return Collections.emptyList();
        }
    }

    /**
     * Listens to changes on the clipboard
     */
    interface ClipboardListener extends EventListener {
        /**
         * Called after an entry has been added to the clipboard.
         */
        void selectionAdded(ClipboardTransferable<?> selection);

        /**
         * Called when the selected entry changes; row is its new list index.
         */
        void selectionChanged(ClipboardTransferable<?> newSelection, int row);

        /**
         * Row is the index the removed entry had.
         */
        void selectionRemoved(ClipboardTransferable<?> selection, int row);

        /**
         * Called once after the whole clipboard has been emptied.
         */
        void cleared();

        /**
         * Based on the option 'use.flavors.for.clipboard.in.sourcecontrol' the client clipboard listens to the system clipboard
         * when mapped with {@link DataFlavor}. Therefore each {@link de.galbevo.firstspirit.client.access.edit.FormApplication}
         * can define its own {@link DataFlavor}s. Registered {@link DataFlavor}s will be tracked by the form application and
         * availability is mapped to the clipboard entries.
         *
         * @return {@link List} of {@link DataFlavor} or an empty {@link List}, never null.
         */
        List<DataFlavor> getDataFlavors();
    }
}
