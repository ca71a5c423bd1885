package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.dialog.search.SearchDialog;
import de.galbevo.firstspirit.client.dialog.search.SearchPanel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.BrowserSettings;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailManager;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * View of a store-element. This view shows all children as ThumbNail-elements.
 */
public class AccessThumbNailView extends ThumbNailView {
    /**
     * The source for the view.
     */
    private GuiStoreElement _guiStoreElement;

    /**
     * Contextmenu.
     */
    protected JPopupMenu _menu;

    /**
     * Version to prove changes.
     */
    protected long _version = -1;

    /**
     * Flag for scan of subfolders.
     */
    protected boolean _scanFolders;

    /**
     * Language.
     */
    protected Language _language;

    /**
     * BrowserSettings.
     */
    private BrowserSettings _browserSettings = null;

    /**
     * Last used bitmask.
     */
    protected int _bitMask;

    /**
     * Creates the view with its context menu.
     *
     * @param broker         The broker for all specialists.
     * @param browserSettings The browser settings.
     */
    public AccessThumbNailView(final SpecialistsBroker broker,
                               final BrowserSettings browserSettings) {
        super(broker);
        final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);

        _menu = new JPopupMenu();
        _menu.add(new AbstractAction(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.Refresh")) {
            private static final long serialVersionUID = 634932352571234414L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                // The cached thumbnail is replaced before the refresh, so the next rebuild shows
                // fresh image data.
                if (getSelectedThumbNail() != null) {
                    getSelectionModel().clearSelections();
                    ThumbNailManager.getInstance().putThumbNail(getSelectedThumbNail().getThumbNailInfo());
                }
                refresh();
            }
        });
        _menu.add(new AbstractAction(localizationAgent.getMessage("de.galbevo.firstspirit.store.gui.view.media.browser.show")) {
            private static final long serialVersionUID = -1259488190179279051L;

            @Override
            public void actionPerformed(final ActionEvent e) {
                if (getSelectedThumbNail() != null) {
                    getSelectedThumbNail().show();
                }
            }
        });

        setBrowserSettings(browserSettings);

        // initialize
        _bitMask = ((MediaBrowserSettingsFilter) getBrowserSettings().getFilter()).getBitMask();
        _scanFolders = getBrowserSettings().getScanFolders();
        _language = getBrowserSettings().getSelectedLanguage();
    }

    protected static ActionProcessor getActionProcessor(final GuiStoreElement guiElement) {
        return ((AbstractGuiStoreElement) guiElement).getActionProcessor();
    }

    /**
     * The selected element.
     *
     * @return The gui-element or null if no thumbnail is selected
     */
    protected GuiStoreElement getSelectedElement() {
        final ThumbNail thumbnail = _selectionModel.getSelectedComponent();
        if (thumbnail == null) {
            return null;
        }

        final IDProvider idProvider = thumbnail.getThumbNailInfo().getIDProvider();
        return _guiStoreElement.getGuiStoreElement(idProvider);
    }

    @Override
    public Component getComponent() {
        checkFilter();
        return super.getComponent();
    }

    /**
     * Sets the element to view. IMPORTANT!! The element must be set before anything
     * will be shown. This is the information unit. Other parameters are tuning parameters.
     *
     * @param element The element
     */
    public void setElement(final GuiStoreElement element) {
        _guiStoreElement = element;
        final IDProvider storeElement = _guiStoreElement.getStoreElement();

        // initialize
        _bitMask = ((MediaBrowserSettingsFilter) getBrowserSettings().getFilter()).getBitMask();
        _scanFolders = getBrowserSettings().getScanFolders();
        _language = getBrowserSettings().getSelectedLanguage();

        // A null language would break the equals() comparison in checkFilter, so it is rejected
        // here.
        if (_language == null) {
            throw new IllegalAccessError("browser settings delivers null for language");
        }

        // "empty" current thumbnail-view
        getThumbNailsPanel().removeAll();
        _thumbnails.clear();

        // build elements
        if (storeElement == null) {
            // -1 marks "nothing shown"; checkFilter skips a null element, so this value is never
            // compared.
            _version = -1;
            return;
        }

        // initialize
        _version = storeElement.getRevision().getId();

        // set new elements
        if (!storeElement.isFolder()) {
            // simple list
            setLayoutMode(0);
            addThumbNail(storeElement);
        } else {
            // hierarchic
            setLayoutMode(1);
            // Only IDProvider children can become thumbnails; other store elements from the
            // iterator are skipped.
            final Iterator<StoreElement> it = getBrowserSettings().getIterator(storeElement);
            while (it.hasNext()) {
                final StoreElement storeElem = it.next();
                if (storeElem instanceof IDProvider) {
                    addThumbNail((IDProvider) storeElem);
                }
            }
        }

        // Called after rebuilding so listeners see the cleared selection of the new content.
        selectionChanged(null, false);

        // repaint
        getThumbNailsPanel().doLayout();
        getViewport().revalidate();
    }

    /**
     * Sets new BrowserSettings for this View.
     *
     * @param value new BrowserSettings.
     */
    public final void setBrowserSettings(final BrowserSettings value) {
        // Setting the same settings object again has no effect.
        if (_browserSettings == value) {
            return;
        }

        _browserSettings = value;
    }

    /**
     * Checks the filtersettings for changes and refreshes all elements
     */
    public void checkFilter() {
        final IDProvider element = _guiStoreElement.getStoreElement();
        // Rebuilds when the element revision, filter mask, subfolder scan flag or language differs
        // from the values recorded by setElement.
        if (element != null
                && (_version != element.getRevision().getId()
                || _bitMask != ((MediaBrowserSettingsFilter) getBrowserSettings().getFilter()).getBitMask()
                || _scanFolders != getBrowserSettings().getScanFolders()
                || !getBrowserSettings().getSelectedLanguage().equals(_language))) {
            // If filter has changed, the selection will be back to initial location
            refresh();
        }
    }

    @Override
    protected void addThumbNail(final IDProvider element) {
        // Elements the current filter rejects are never added to the view.
        if (getBrowserSettings().getFilter().accept(element)) {
            super.addThumbNail(element);
        }
    }

    public void showMenu(final MouseEvent e) {
        final GuiStoreElement guiElement = getSelectedElement();

        // Consuming the event keeps a click on empty space from opening any menu.
        if (guiElement == null) {
            e.consume();
            return;
        }

        if (SwingUtilities.isMiddleMouseButton(e)) {
            ClientUtil.show(guiElement)
                    .actionProcessor(getActionProcessor(guiElement))
                    .configureFrom(e)
                    .forceNewTab(true)
                    .execute();
        } else if (e.isPopupTrigger()) {
            final List<GuiStoreElement> guiElements = new ArrayList<GuiStoreElement>();
            guiElements.add(guiElement);

            final ActionProcessor processor = getActionProcessor(guiElement);

            // Ensure the element is selected in the appropriate gui-manager who will process the context menu
            processor.process(SelectionEvents.select(new GuiStoreElementSelection(
                    GuiStoreElementSelection.CONTEXT_MENU,
                    guiElements, guiElement)
            ));

            //noinspection unchecked
            processor.process(GuiStoreElementContextMenuHandler.open(_selectionModel.getSelectedComponent(), e.getX(), e.getY(), false));
        }
    }

    /**
     * Shows the menu of thumbnail.
     *
     * @param thumbNail The Thumbnail.
     * @param x         X-position.
     * @param y         Y-position.
     */
    public void showMenu(final ThumbNail thumbNail, final int x, final int y) {
    }

    /**
     * Navigates to the element of the thumbnail.
     *
     * @param thumbNail The thumbnail.
     */
    public void show(final ThumbNail thumbNail) {
        // Inside a search dialog navigation happens in its browse panel; elsewhere the host tree
        // moves to the element.
        if (SwingUtilities.getWindowAncestor(thumbNail) instanceof SearchDialog) {
            final IDProvider currentIDProvider = thumbNail.getThumbNailInfo().getIDProvider();
            final SearchDialog searchDialog = (SearchDialog) SwingUtilities.getWindowAncestor(thumbNail);
            final SearchPanel browsePanel = searchDialog.getBrowsePanel();
            browsePanel.gotoElement(currentIDProvider);
        } else {
            _guiStoreElement.getHost().gotoTreeNode(thumbNail.getThumbNailInfo().getIDProvider());
        }
    }

    /**
     * Get the BrowserSettings.
     *
     * @return The browser settings.
     */
    public final BrowserSettings getBrowserSettings() {
        return _browserSettings;
    }

    public void refresh() {
        setElement(_guiStoreElement);
    }
}
