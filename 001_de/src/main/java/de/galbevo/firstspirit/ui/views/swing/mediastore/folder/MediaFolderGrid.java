/*
 * Adapts JGrid to the media folder view contract. The grid starts empty and receives its elements
 * later through _setModelData. One GridCellRenderer draws every cell and also reports the cell
 * under the pointer, which tooltip creation uses. Changing the model or the preview language
 * clears that renderer's cache first. Mouse clicks and motion are handed to a GridMouseListener
 * that holds the folder, the context and this grid.
 */
package de.galbevo.firstspirit.ui.views.swing.mediastore.folder;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.agency.MediaFolderSettingsAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.client.ui.JToolTipWithIcon;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;

/**
 * A specialized version of {@link JGrid} with the media store folder renderer.
 */
public class MediaFolderGrid extends JGrid implements MediaFolderElementsView {

    /**
     * Shared by every tooltip this grid builds: a line in a darker shade of the control bar color,
     * with 10 pixels of padding on each side.
     */
    private static final Border TOOLTIP_BORDER = BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(FsColors.Background.CONTROL_BAR_COLOR.darker()),
        BorderFactory.createEmptyBorder(10, 10, 10, 10));
    /**
     * Used to look up the media settings specialist for tooltip icons, and passed to the renderer,
     * the mouse listener and the tooltip text helper.
     */
    private final ViewContext _context;
    private final GridCellRenderer _cellRenderer;
    /**
     * Created on the first cellRenderer call and returned unchanged afterwards.
     */
    private List<MediaFolderTableRenderer> _rendererList;

    MediaFolderGrid(final MediaFolder mediaFolder, final ViewContext context) {
        // Starts with no elements. The real content arrives through _setModelData.
        super(Collections.<IDProvider>emptyList());

        _context = context;

        _cellRenderer = new GridCellRenderer(context);

        setAutoscrolls(true);

        getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", true);

        setCellRenderer(_cellRenderer);

        // A single listener object handles both click and motion events, so it needs this grid to
        // act on.
        final GridMouseListener mouseListener = new GridMouseListener(mediaFolder, _context, this);
        addMouseListener(mouseListener);
        addMouseMotionListener(mouseListener);

        GuiUtil.setGuiTestName(this, MediaFolderGrid.class.getName());
    }

    /** {@inheritDoc} */
    @Override
    public List<MediaFolderTableRenderer> cellRenderer() {
        if (_rendererList == null) {
            _rendererList = Collections.<MediaFolderTableRenderer>singletonList(_cellRenderer);
        }
        return _rendererList;
    }

    /**
     * Changes the model to be used and clears the renderer cache.
     *
     * @param model the model for this viewer
     */
    @Override
    public void setModel(final ListModel model) {
        // the renderer is not yet set when the super constructor sets the initial model
        if ((_cellRenderer != null)) {
            // The cache is emptied before the new model is installed, so later painting does not
            // start from entries cached for the old elements.
            _cellRenderer.clearCache();
        }
        super.setModel(model);
    }

    /** {@inheritDoc} */
    @Override
    public JComponent getComponent() {
        return this;
    }

    /** {@inheritDoc} */
    @Override
    public void setPreviewLanguage(final Language language) {
        // The cache is cleared before the language changes, and repaint then redraws the cells for
        // the new language.
        _cellRenderer.clearCache();
        _cellRenderer.setPreviewLanguage(language);
        repaint();
    }

    /** {@inheritDoc} */
    @Override
    public void _setModelData(final List<IDProvider> displayedElements) {
        setModelData(displayedElements);
    }

    /** {@inheritDoc} */
    @Override
    public JToolTip createToolTip() {
        // The renderer's rollover cell is a row and column pair. It is null when the pointer is
        // over no cell, and then the default Swing tooltip is used.
        final Pair<Integer, Integer> cell = _cellRenderer.getRolloverCell();
        if (cell != null) {
            // The cast relies on the grid's data being IDProvider elements, as _setModelData
            // supplies them.
            final IDProvider element = (IDProvider) getDataAt(cell.getKey(), cell.getValue());
            if (element != null) {
                return createToolTip(element);
            }
        }
        return super.createToolTip();
    }

    /** {@inheritDoc} */
    @Override
    public String getToolTipText(final MouseEvent event) {
        // Swing shows a tooltip only when this returns non-null text, so the helper decides
        // whether any tooltip appears at all.
        return MediaFolderElementToolTip.getToolTipText(this, _context, event);
    }

    private JToolTipWithIcon createToolTip(final IDProvider element) {
        ImageIcon typeIcon;
        if (element instanceof Media) {
            final Media media = (Media) element;
            // requireSpecialist obtains the agent, and the agent's language selects the
            // extension-based icon.
            final MediaFolderSettingsAgent settingsAgent = _context.requireSpecialist(MediaFolderSettingsAgent.TYPE);
            typeIcon = StoreElementIcons.getExtensionBasedIcon(media, settingsAgent.getLanguage(), false);
            // Example: a language-dependent media with no extension icon gets the big overlay
            // alone, while one with an icon gets that icon with the overlay added.
            if (media.isLanguageDependent()) {
                // use the big language overlay, alone if there is no type icon
                typeIcon = typeIcon == null ? IconLibrary.thumbnailFileTypeBigLanguageOverlay : StoreElementIcons.getLanguageOverlayIcon(typeIcon, false);
            }
        } else {
            // Every other element gets its regular store icon.
            typeIcon = StoreElementIcons.getIcon(element);
        }
        final JToolTipWithIcon toolTip = new JToolTipWithIcon(typeIcon, this);
        toolTip.setBorder(TOOLTIP_BORDER);
        toolTip.setComponent(this);
        return toolTip;
    }

    @Override
    public void _requestFocusInWindow() {
        // Forwards to Swing's requestFocusInWindow. Its boolean result is dropped because the
        // interface method returns void.
        super.requestFocusInWindow();
    }

}
