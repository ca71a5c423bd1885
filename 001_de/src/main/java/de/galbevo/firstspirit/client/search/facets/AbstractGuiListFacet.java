/*
 * Presents a facet's values as a single-selection JList whose clicks toggle, so pressing an
 * already selected row clears it. The list, its model and its cell renderer are created lazily;
 * building the list calls getListModel, so the model exists before the selection listener uses it.
 * Each handled selection change is turned into an old and a new GuiFacetValue, built from the
 * FacetValue's display name, icon and tree node, and passed to notifySelectionCallbacks.
 * updateFrom refills the same model from another facet's data. FacetList paints a gradient and a
 * frame behind the selected row.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.server.search.Facet;
import de.galbevo.firstspirit.server.search.FacetValue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Eine abstrakte Basis-Klasse für Listen in den Facets.
 *
 */
public abstract class AbstractGuiListFacet extends AbstractGuiFacet {

    /**
     * Set by getListModel; FacetList's constructor calls that, so the field is set once the list
     * exists.
     */
    private FacetsListModel _listModel;
    /**
     * Null until getComponent or createList runs; getList returns it as is, including null.
     */
    private JList _list;
    private FacetValueListCellRenderer _cellRenderer;

    private final FacetValueTreeNodeFactory _facetValueTreeNodeFactory = new FacetValueTreeNodeFactory();


    /**
     * Constructor for the given facet and specialists broker.
     *
     * @param facet  a facet
     * @param broker specialists broker
     */
    public AbstractGuiListFacet(Facet facet, SpecialistsBroker broker) {
        super(facet, broker);
    }

    /**
     * Builds the list once and adds the padding border; later calls return the same instance.
     */
    public JComponent getComponent() {
        if (_list == null) {
            _list = createList();
            _list.setBorder(EMPTY_BORDER);
        }
        return _list;
    }

    /**
     * Does nothing before the list exists; clearing a selected row fires the selection listener,
     * which reports the old value with a null new value and so makes the facet inactive.
     */
    public void clearSelection() {
        if (_list != null) {
            _list.clearSelection();
        }
    }

    /**
     * Returns a string representation for the given facet value
     * 
     * @param value the given facet value
     * @return String representation for the given facet value
     */
    protected abstract String getDisplayName(final FacetValue value);

    /**
     * Returns an icon representation for the given facet value
     *
     * @param value the given facet value
     * @return icon representation for the given facet value
     */
    protected abstract Icon getDisplayIcon(final FacetValue value);

    protected JList createList() {
        if (_list == null) {
            _list = new FacetList(this);
            // The toggle model is installed before the mode is set because JList.setSelectionMode
            // forwards to the current model; in the other order the toggle model would keep its
            // default multiple-interval mode.
            _list.setSelectionModel(new ToggleSelectionModel());
            _list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _list.setCellRenderer(getCellRenderer());
            // A fixed height means rows are not measured through the renderer, and each cell bound
            // that FacetList.paintComponent uses is 20 pixels high.
            _list.setFixedCellHeight(20);
            _list.addListSelectionListener(new ListSelectionListener() {

                // The value from the previous handled change, kept per list so each event can
                // report both the old and the new value.
                private FacetValue _oldSelection;

                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) {
                        final FacetValue selectedItem = (FacetValue) _list.getSelectedValue();
                        // Keeps the model's selected item in step with the list, including null
                        // when the selection is cleared.
                        _listModel.setSelectedItem(selectedItem);
                        GuiFacets.GuiFacetValue newGuiFacetValue = null;
                        if (selectedItem != null) {
                            final String displayName = getDisplayName(selectedItem);
                            newGuiFacetValue = GuiFacetValues.create(AbstractGuiListFacet.this,
                                    getFacetValueTreeNodeFactory().create(_broker, getFacet(), selectedItem),
                                    getFacet(),
                                    displayName,
                                    displayName,
                                    getDisplayIcon(selectedItem),
                                    selectedItem);
                        }
                        
                        // The old value is rebuilt from the stored FacetValue with the same
                        // display name, icon and tree node construction used for the new one.
                        GuiFacets.GuiFacetValue oldGuiFacetValue = null;
                        if (_oldSelection != null) {
                            oldGuiFacetValue = GuiFacetValues.create(
                                    AbstractGuiListFacet.this, getFacetValueTreeNodeFactory().create(_broker, getFacet(), _oldSelection),
                                    getFacet(),
                                    getDisplayName(_oldSelection),
                                    getDisplayName(_oldSelection),
                                    getDisplayIcon(_oldSelection),
                                    _oldSelection
                            );
                        }

                        // Example: selecting A and then B reports (null, A) and then (A, B);
                        // pressing B again deselects it and reports (B, null).
                        notifySelectionCallbacks(oldGuiFacetValue, newGuiFacetValue);

                        // Updated only after notifying, so callbacks receive the earlier value as
                        // the old one.
                        _oldSelection = selectedItem;
                    }
                }
            });
        }
        return _list;
    }

    public FacetValueListCellRenderer getCellRenderer() {
        if (_cellRenderer == null) {
            _cellRenderer = new FacetValueListCellRenderer(this);
        }
        return _cellRenderer;
    }

    protected FacetsListModel getListModel() {
        if (_listModel == null) {
            _listModel = new FacetsListModel(_facet);
        }
        return _listModel;
    }

    protected JList getList() {
        return _list;
    }

    protected FacetValueTreeNodeFactory getFacetValueTreeNodeFactory() {
        return _facetValueTreeNodeFactory;
    }

    /**
     * Clears and refills this facet's own model from the other facet's Facet, then announces the
     * whole index range as changed; the existing list and renderer are kept.
     */
    public void updateFrom(GuiFacets.GuiFacet newGuiFacet) {
        final FacetsListModel listModel = getListModel();
        listModel.clear();
        listModel.fill(newGuiFacet.getFacet());
        listModel.fireStructureChanged(0, listModel.getSize() - 1);
    }

    /**
     * Makes a press on a selected row deselect it instead of reselecting it.
     */
    @findbugs.SuppressWarnings("SE_BAD_FIELD_INNER_CLASS")
    private static class ToggleSelectionModel extends DefaultListSelectionModel {
        private static final long serialVersionUID = -1L;

        /**
         * True from the first setSelectionInterval of a gesture until setValueIsAdjusting(false)
         * marks the gesture's end.
         */
        boolean _gestureStarted = false;

        /**
         * Only the first call of a gesture can toggle off. Example: with row 3 selected, pressing
         * row 3 clears it, while pressing row 5 selects row 5 and, in single-selection mode, drops
         * row 3.
         */
        public void setSelectionInterval(int index0, int index1) {
            if (isSelectedIndex(index0) && !_gestureStarted) {
                removeSelectionInterval(index0, index1);
            } else {
                super.setSelectionInterval(index0, index1);
            }
            _gestureStarted = true;
        }

        /**
         * Only a false argument is acted on here; it resets the flag so the next press can toggle
         * again.
         */
        public void setValueIsAdjusting(boolean isAdjusting) {
            if (!isAdjusting) {
                _gestureStarted = false;
            }
        }
    }

    private static class FacetList extends JList {
        private static final Color GRADIENT_BG_COLOR_2 = new Color(235, 235, 235);
        private static final Color BORDER_COLOR = new Color(227, 227, 227);

        private FacetList(AbstractGuiListFacet listFacet) {
            super(listFacet.getListModel());
            // Non-opaque so the inherited painting does not fill the background over the gradient;
            // paintComponent fills the background itself first.
            setOpaque(false);
        }

        protected void paintComponent(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());

            // Hintergrund schraffieren
            if (getSelectedIndex() > -1) {
                // getCellBounds can return null when the index has no cell, in which case nothing
                // is drawn.
                final Rectangle r = getCellBounds(getSelectedIndex(), getSelectedIndex());
                if (r != null) {
                    final Graphics2D g2 = (Graphics2D) g;
                    // Vertical gradient from white at the row's top to light grey at its bottom,
                    // across the full list width rather than only the cell's width.
                    g2.setPaint(new GradientPaint(r.x, r.y, Color.WHITE,
                            r.x, r.y + r.height, GRADIENT_BG_COLOR_2, false));
                    g2.fillRect(0, r.y, getWidth(), r.height);
                }
            }

            // Cells are painted after the gradient so they appear on top of it, and the frame
            // comes after them so it is not covered.
            super.paintComponent(g);

            // Rahmen zeichnen
            if (getSelectedIndex() > -1) {
                final Rectangle r = getCellBounds(getSelectedIndex(), getSelectedIndex());
                if (r != null) {
                    g.setColor(BORDER_COLOR);
                    // One is taken off width and height because drawRect covers width+1 by
                    // height+1 pixels; a row at y=20 with height 20 gets a frame from y=20 to
                    // y=39.
                    g.drawRect(0, r.y, getWidth() - 1, r.height - 1);
                }
            }
        }
    }
}
