/*
 * Wraps a tab for drag and drop so that it can be dropped as a tab button and, for element tabs,
 * also as a store element. The constructor fixes the offered flavors: the tab button flavor and
 * FS_DATA_FLAVOR always, plus the IDProvider flavor when the configuration is an
 * ElementTabConfiguration. For such tabs it also keeps the GUI element and broker used to build
 * transfer items. getTransferData hands back the object itself, a one-item IDProvider list or the
 * tab identifier, depending on the flavor requested.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.TransferAgentImpl;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.io.DragExporter;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.IDProviderTransferDataItems;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * X-firstspirit/TabButton is used as data flavor when a tab button is dragged and dropped.
 */
public class TransferableTabButton implements FsTransferable<IDProvider> {

    /**
     * Resolved once when the class loads, from the transfer agent's type registered for TabButton.
     */
    public static final DataFlavor TABBUTTON_FLAVOR = TransferAgentImpl.get().getType("x-firstspirit/TabButton", TabButton.class).getDataFlavor();

    private final String   _tabIdentifier;
    private final TabConfiguration _config;

    private final ArrayList<DataFlavor> _dataFlavors;
    private GuiStoreElement _guiElement;
    private GuiHostDelegatingSpecialistsBroker _broker;

    public TransferableTabButton(final TabConfiguration config) {
        _config  = config;
        _tabIdentifier = config.getIdentifier();

        _dataFlavors = new ArrayList<>();
        Collections.addAll(_dataFlavors, TABBUTTON_FLAVOR, FS_DATA_FLAVOR);

        if (config instanceof ElementTabConfiguration) {
            _guiElement = ((ElementTabConfiguration)config).getGuiStoreElement();
            _broker = GuiHostDelegatingSpecialistsBroker.from(_guiElement.getHost());
            _dataFlavors.add(IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR);
        }
    }

    @Override
    public Object getTransferData(final DataFlavor f)
            throws UnsupportedFlavorException, IOException {
        // Order matters: FS_DATA_FLAVOR returns this object, the IDProvider flavor returns a list
        // only when the element still has a store element, and every other request falls through
        // to the tab button check.
        if (FS_DATA_FLAVOR.equals(f)) {
            return this;
        } else if (IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR.equals(f) && _guiElement != null) {
            IDProvider storeElement = _guiElement.getStoreElement();
            if (storeElement != null) {
                return getTransferDataAsList(f);
            }
        }

        // Compared by MIME type rather than by full flavor equality, so any flavor with the tab
        // button's MIME type gets the identifier string.
        if (f.isMimeTypeEqual(TABBUTTON_FLAVOR.getMimeType())) {
            return _tabIdentifier;
        }

        throw new UnsupportedFlavorException(f);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return _dataFlavors.toArray(new DataFlavor[_dataFlavors.size()]);
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        // Unlike getTransferData, support is checked by exact flavor equality against the list
        // built in the constructor.
        return Arrays.asList(getTransferDataFlavors()).contains(flavor);
    }

    @Override
    public List<TransferDataItem<IDProvider>> getTransferDataAsList(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // Returns a single item built from the element's store element, its project and the
        // broker; every other case yields an empty list, never null.
        if (IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR.equals(flavor) && _guiElement != null) {
            IDProvider storeElement = _guiElement.getStoreElement();
            if (storeElement != null) {
                return Collections.singletonList(IDProviderTransferDataItems.create(storeElement, _guiElement.getProject(), null, _broker));
            }
        }

        return Collections.emptyList();
    }

    @Override
    public DragExporter getDragExporter() {
        return null;
    }

    @Override
    public void removeTransferItem(TransferDataItem<IDProvider> idProviderTransferDataItem) {
        // do nothing
    }

    @Override
    public FsTransferable<IDProvider> copy() {
        // The copy is rebuilt from the configuration, so the GUI element and broker are looked up
        // again.
        return new TransferableTabButton(_config);
    }


}
