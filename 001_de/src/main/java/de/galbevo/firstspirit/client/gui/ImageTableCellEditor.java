/*
 * Renders table cells that hold store elements as thumbnail images, and keeps one cached thumbnail
 * component per element. The renderer entry point hands such values to the editor entry point.
 * That method swaps a snippet's element for its thumbnail media, builds or reuses a TableThumbNail
 * and sets its selection flag; any other value falls back to the default label rendering. Each
 * thumbnail is bound to a table row and tells the table model to update that row when its image
 * changes. The store type of the last element shown is kept in a field, and it decides the
 * selection color when thumbnails paint.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.IconUtil;
import de.galbevo.firstspirit.access.BaseContextImpl;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.SimpleThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNailInfo;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class ImageTableCellEditor extends DefaultTableCellRenderer implements TableCellEditor {

    /**
     * A Class object used as the logging category for the debug messages, not a logger instance.
     */
    private static final Class<ImageTableCellEditor> LOGGER = ImageTableCellEditor.class;

    /**
     * The bounding box in pixels that getIcon shrinks larger images into; the two static getters
     * below return the same values.
     */
    private static final int THUMBNAIL_WIDTH = 85;
    private static final int THUMBNAIL_HEIGHT = 47;

    private final GuiHost _host;

    /**
     * Cache of thumbnail components keyed by element; entries are added on first display and are
     * never removed here, so each element keeps one component, with its table and row, for the
     * life of this editor.
     */
    private final Map<IDProvider, TableThumbNail> _components;

    /**
     * The store type of the element most recently passed to getTableCellEditorComponent;
     * getBackgroundColor reads it, so the selection color follows the last element handled rather
     * than the element being painted.
     */
    private Store.Type _type;

    public ImageTableCellEditor(final GuiHost host) {
        _host = host;
        _components = new HashMap<IDProvider, TableThumbNail>();
    }

    public static int getMaximumImageWidth() {
        return THUMBNAIL_WIDTH;
    }

    public static int getMaximumImageHeight() {
        return THUMBNAIL_HEIGHT;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // use the same look in the cell renderer
        if (value instanceof IDProvider) {
            // IDProvider values get the same thumbnail component as the editor path; hasFocus is
            // dropped because the thumbnail shows only selection.
            return getTableCellEditorComponent(table, value, isSelected, row, column);
        } else {
            logUnsupportedValue(value);
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        if (value instanceof IDProvider) {
            final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);

            IDProvider element = (IDProvider) value;
            // Set before any snippet substitution, so _type is the store of the original element
            // even when a media thumbnail is shown instead.
            _type = element.getStore().getType();

            // First looked up by the original element; if a snippet thumbnail replaces the element
            // below, the lookup is repeated with the media as the key.
            TableThumbNail nail = _components.get(element);
            if (element instanceof SnippetSupport) {
                SnippetProvider snippetProvider = ((SnippetSupport) element).getSnippetProvider(BaseContextImpl.createContext(broker));
                if (snippetProvider != null) {
                    Image<?> thumbnail = snippetProvider.getThumbnail(_host.getGuiLanguage());
                    if (thumbnail != null) {
                        // The consumer hands back the Media it receives, so media is the media
                        // behind the snippet thumbnail, or null if supply yields none.
                        Media media = thumbnail.supply(new Image.Consumer<Media>() {
                            @Override
                            public Media consume(final Media media) {
                                return media;
                            }
                        });
                        if (media != null) {
                            element = media;
                            nail = _components.get(element);
                        }
                    }
                }
            }

            // A component is created only on a cache miss; the row passed here stays fixed in the
            // thumbnail even when the same element later appears in another row.
            if (nail == null) {
                // Language-dependent media are shown in the GUI language, or in the project master
                // language when the project lacks the GUI language; every other element gets a
                // null language.
                Language lang = element instanceof Media && ((Media) element).isLanguageDependent() ? _host.getGuiLanguage() : null;
                if (lang != null && !element.getProject().getLanguages().contains(lang)) {
                    lang = element.getProject().getMasterLanguage();
                }
                nail = new TableThumbNail(new ThumbNailInfo(element, lang, true, broker), table, row);
                // Non-opaque, so the cell background shows around the image.
                nail.setOpaque(false);
                nail.setName("");
                _components.put(element, nail);
            }
            // Set on every call because one cached component is reused for every rendering of its
            // element.
            nail.setSelected(isSelected);
            return nail;
        } else {
            logUnsupportedValue(value);
            // Falls back to the plain renderer label, with hasFocus fixed to false.
            return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
        }
    }

    private static void logUnsupportedValue(Object value) {
        if (value != null) {
            Logging.logDebug("Unable to render value of unsupported type '" + value.getClass().getName() + '\'', LOGGER);
        } else {
            Logging.logDebug("Unable to render null-value", LOGGER);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addCellEditorListener(CellEditorListener l) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelCellEditing() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCellEditorValue() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // Returning false stops JTable from ever starting an edit, so this class works only as a
        // renderer; the no-op listener, stop and cancel methods follow from that.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean stopCellEditing() {
        return false;
    }

    /**
     * Returns the background color of the selected element.
     *
     * @param element Element for which the color is retrieved.
     * @return background color.
     */
    protected Color getBackgroundColor(IDProvider element) {
        // The element argument is not used here; the color is looked up under the key basic for
        // the store type held in _type.
        return GUIResources.getColor(_type, "basic");
    }

    // Innere Klasse

    private class TableThumbNail extends SimpleThumbNail {
        /**
         * Table and row are captured at creation so that update can notify the model about this
         * one row.
         */
        private final JTable _table;
        private final int _row;
        private boolean _selected;

        /**
         * Constructor. Sets up the object and attaches it to the given table.
         *
         * @param info  The thumbnail info object. Must not be null.
         * @param table The table. Must not be null.
         * @param row   The row index. Must be a valid index in the given table.
         */
        private TableThumbNail(ThumbNailInfo info, JTable table, int row) {
            super(info);

            _table = table;
            _row = row;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void update(Observable o, Object arg) {
            // After the base class handles the change, the row is reported as updated so the table
            // repaints it; the cast requires the table model to be an AbstractTableModel.
            super.update(o, arg);

            ((AbstractTableModel) _table.getModel()).fireTableRowsUpdated(_row, _row);
        }

        @Override
        protected Icon getIcon() {
            Icon icon = super.getIcon();
            if (icon == null) {
                return null;
            }

            // Icons whose class is nested in IconLibrary keep their own size; any other thumbnail
            // image is scaled to fit the 85 by 47 box with its aspect ratio kept.
            if (!IconLibrary.class.equals(getThumbnailIcon().getClass().getEnclosingClass())) {
                int imgWidth = icon.getIconWidth();
                int imgHeight = icon.getIconHeight();

                float scaleFactor;

                float factorX = ((float) THUMBNAIL_WIDTH) / imgWidth;
                float factorY = ((float) THUMBNAIL_HEIGHT) / imgHeight;

                // Takes the smaller factor so that both sides fit: for a 170 by 47 image factorX
                // is 0.5 and factorY is 1.0, which gives 0.5 and an 85 by 23.5 result.
                if (factorX < factorY) {
                    scaleFactor = factorX;
                } else {
                    scaleFactor = factorY;
                }

                // Only shrinks: an image already inside the box gives a factor of 1 or more and
                // stays unscaled. A width and height of zero make both factors infinite, and that
                // case is also left alone.
                if (scaleFactor > 0.0f && scaleFactor < 1.0f) {
                    Icon thumbnailIcon = getThumbnailIcon();
                    icon = IconUtil.scaleIcon(thumbnailIcon, scaleFactor);
                }
            }

            // Fuer Startnodes ein Icon-Overlay erstellen
            IDProvider element = getThumbNailInfo().getIDProvider();
            // Start-node page reference folders get the site store start-node overlay drawn on top
            // of the icon, scaled or not.
            if (element instanceof PageRefFolder && ((PageRefFolder) element).isStartNode()) {
                return new OverlayIcon(icon, IconLibrary.SITESTORE_STARTNODE_OVERLAY);
            } else {
                return icon;
            }
        }

        /**
         * Read by paintComponent; the editor sets it on every render call.
         */
        public void setSelected(boolean value) {
            _selected = value;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);

            // When selected, the background color fills the whole component after the thumbnail
            // has been painted, so the fill is drawn over it.
            if (_selected) {
                g.setColor(ImageTableCellEditor.this.getBackgroundColor(getThumbNailInfo().getIDProvider()));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }
}
