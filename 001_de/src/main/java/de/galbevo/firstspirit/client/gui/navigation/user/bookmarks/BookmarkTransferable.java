/*
 * Wraps one bookmark for drag-and-drop and clipboard transfer. The bookmark itself is offered
 * under FLAVOR. When the bookmark refers to a store element, the element is also offered under
 * flavors derived from its type. The constructor fixes the flavor lists once, and getTransferData
 * and getTransferDataAsList answer by checking which list holds the requested flavor.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.DataFlavorUtil;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.datatransfer.TransferUtil;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A transferable implementation for a bookmark base.
 *
 */
class BookmarkTransferable implements FsTransferable<IDProvider>
{

    /**
     * DataFlavor for bookmarks.
     */
    public static final DataFlavor FLAVOR =
        DataFlavorUtil.createDataFlavor(BookmarkTransferable.class);

    /**
     * _dataFlavors holds every supported flavor, while _elementDataFlavors holds only the subset
     * for which the referenced element is handed out.
     */
    private final SpecialistsBroker _broker;
    private final Bookmark _bookmark;
    private final List<DataFlavor> _dataFlavors;
    private final List<DataFlavor> _elementDataFlavors;

    /**
     * Create a new transferable for the specified bookmark.
     *
     * @param broker The specialist broker
     * @param bookmark The bookmark to transfer
     */
    BookmarkTransferable(final SpecialistsBroker broker, final Bookmark bookmark)
    {
        _broker = broker;
        _bookmark = bookmark;

        _dataFlavors = new ArrayList<DataFlavor>();
        // FLAVOR is always present, so a bookmark without an element still supports exactly one
        // flavor.
        _dataFlavors.add(FLAVOR);

        _elementDataFlavors = new ArrayList<DataFlavor>();

        // Only IDProviderBookmark instances yield an element. For example, an element-backed
        // bookmark supports FLAVOR, FS_DATA_FLAVOR and one flavor per transfer type.
        final IDProvider storeElement = getElement();
        if (storeElement != null)
        {
            // Requesting FS_DATA_FLAVOR returns this transferable itself, so receivers can reach
            // getTransferDataAsList.
            _dataFlavors.add(FS_DATA_FLAVOR);

            final Iterable<Class<? extends StoreElement>> transferTypes =
                TransferUtil.determineTransferTypes(Collections.singletonList(
                storeElement));

            final Collection<DataFlavor> elementDataFlavors =
                TransferUtil.createDataFlavors(transferTypes);

            _dataFlavors.addAll(elementDataFlavors);
            _elementDataFlavors.addAll(elementDataFlavors);
        }
    }

    /**
     * Get the bookmark's element, if one exists
     *
     * @return The element to which the bookmark refers to
     */
    private IDProvider getElement()
    {
        if (_bookmark instanceof IDProviderBookmark)
        {
            return ((IDProviderBookmark) _bookmark).getElement();
        }

        return null;
    }

    @Override
    public Object getTransferData(final DataFlavor flavor) throws
        UnsupportedFlavorException, IOException
    {
        if (isDataFlavorSupported(flavor))
        {
            // Checks run in a fixed order: FS_DATA_FLAVOR, then element flavors, then FLAVOR. The
            // first match decides the result.
            if (FS_DATA_FLAVOR.equals(flavor))
            {
                return this;
            }

            if (_elementDataFlavors.contains(flavor))
            {
                // The element is fetched again on each request rather than cached. If it is now
                // null, control falls through to the FLAVOR check and then to the exception.
                final IDProvider storeElement = getElement();

                if (storeElement != null)
                {
                    return storeElement;
                }
            }

            if (FLAVOR.equals(flavor))
            {
                return _bookmark;
            }
        }

        throw new UnsupportedFlavorException(flavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // A new array is built on every call, so callers cannot change the internal list through
        // it.
        return _dataFlavors.toArray(new DataFlavor[_dataFlavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor)
    {
        return _dataFlavors.contains(flavor);
    }

    @Override
    public List<TransferDataItem<IDProvider>> getTransferDataAsList(final DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
        // Any flavor outside the element flavors, FLAVOR included, yields an empty list instead of
        // an exception.
        if (_elementDataFlavors.contains(flavor))
        {
            final IDProvider element = getElement();
            if (element != null)
            {
                // The single item carries the element's own project, and null is passed as the
                // third argument.
                return Collections.singletonList(IDProviderTransferDataItems.create(element,
                    element.getProject(), null, _broker));
            }
        }
        return Collections.emptyList();
    }

    @Override
    public DragExporter getDragExporter()
    {
        return null;
    }

    @Override
    public void removeTransferItem(final TransferDataItem<IDProvider>
                                       storeElementTransferDataItem)
    {
        // do nothing
    }

    @Override
    public FsTransferable<IDProvider> copy()
    {
        // The copy recomputes its flavor lists from the same broker and bookmark instead of
        // sharing this instance's lists.
        return new BookmarkTransferable(_broker, _bookmark);
    }

}
