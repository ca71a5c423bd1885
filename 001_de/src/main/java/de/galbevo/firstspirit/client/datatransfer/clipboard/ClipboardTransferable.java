package de.galbevo.firstspirit.client.datatransfer.clipboard;

import de.galbevo.common.io.Disposable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.ui.TransferDataRepresentation;

import java.util.List;

/**
 * This interface combines {@link FsTransferable} and {@link TransferDataRepresentation}.
 *
 * @param <T> the data type of the transferred objects
 */
public interface ClipboardTransferable<T> extends FsTransferable<T>, TransferDataRepresentation, Disposable {

    /**
     * All transferred items in order, where getPayload covers only the first.
     */
    List<TransferDataItem<T>> getAllTransferItems();

    /**
     * The class of the T data objects.
     *
     * @return the specific data element type of this transferable.
     */
    Class<T> getTransferableType();

    /**
     * This convenience method avoids the cast to a list if only one T data object is transferred.
     *
     * @return the first T data object
     */
    T getPayload();

    /**
     * Returns a value indicating a generic {@link Store.Type} that can handle the
     * {@link #getPayload() payload} of this transferable. If this transferable can
     * handle payload from different store types, then the type that is nearest to
     * the payloads store type is returned.
     *
     * @return The nearest store type.
     */
    Store.Type determineNearestStoreType();

    /**
     * Redeclared so implementations must define value equality; equals and hashCode must stay
     * consistent.
     */
    @Override
    boolean equals(Object other);

    @Override
    int hashCode();

    /**
     * Resets the presentation of the data.
     * The next call to getPresentation() will reinitialize the presentation with fresh data.
     */
    void resetPresentation();
}
