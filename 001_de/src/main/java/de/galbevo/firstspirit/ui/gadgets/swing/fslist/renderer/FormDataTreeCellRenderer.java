/*
 * Renders a tree row's 1-based number as an icon-free label placed at the top of a BorderLayout
 * panel, with a preferred width fitted to the text. It also implements FormDataCellRenderer,
 * reporting the last rendered number as its value. Its configuration setters do nothing, and its
 * delegating renderer, editor and update methods throw UnsupportedOperationException.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * FormDataTreeCellRenderer renders the 1-based row number of a tree row.
 */
public class FormDataTreeCellRenderer extends DefaultTreeCellRenderer
        implements FormDataCellRenderer<Integer> {

    /**
     * Returned to the tree in place of this label; the label sits at NORTH, so it keeps its
     * preferred height instead of stretching.
     */
    private final JPanel _container;

    /**
     * Number from the most recent render call; getValue returns it.
     */
    private int _value;

    public FormDataTreeCellRenderer() {
        // Removing all three icons leaves only the number text.
        setOpenIcon(null);
        setClosedIcon(null);
        setLeafIcon(null);
        setAlignmentY(1.0f);

        _container = new JPanel(new BorderLayout());
        _container.setAlignmentY(1.0f);
        _container.add(this, BorderLayout.NORTH);
    }

    @Override
    public Component getTreeCellRendererComponent(
            final JTree tree,
            final Object value, final boolean sel,
            final boolean expanded,
            final boolean leaf, final int row,
            final boolean hasFocus) {

        // Row 0 is shown as 1.
        _value = row + 1;

        final Component comp = super.getTreeCellRendererComponent(tree, _value, sel, expanded, leaf, row, hasFocus);

        final Dimension preferredSize = getPreferredSize();
        // For example, if "12" measures 14 px, the preferred width becomes 24 while the preferred
        // height stays as computed by the superclass.
        final Rectangle2D bounds = comp.getFontMetrics(comp.getFont()).getStringBounds(getText(), comp.getGraphics());
        final int width = (int) bounds.getWidth();
        preferredSize.width = width + 10;
        setPreferredSize(preferredSize);


        // The tree receives the container, not this label.
        return _container;
    }

    @Override
    public JComponent getRendererComponent(
            final FormData data,
            final boolean isSelected,
            final boolean hasFocus,
            final int row,
            final int rowHeight,
            final int column,
            final int columnWidth,
            final Language language) {
        // Always throws, so this class cannot supply a component for table cells.
        throw new UnsupportedOperationException("No delegating renderer.");
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public JComponent getEditorComponent(final FormData data) {
        throw new UnsupportedOperationException("no delegating editor component.");
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }

    /**
     * Does nothing; the value comes only from tree rendering.
     */
    @Override
    public void setValue(final FormData formData, final Language language) {
    }

    @Override
    public Integer getValue() {
        return _value;
    }

    @Override
    public String getStringValue() {
        // Always null, so a table cell wrapper never builds a tooltip from this renderer.
        return null;
    }

    @Override
    public void updateValue(final FormData formData, final Language language, final Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setStoreType(final Store.Type storeType) {
    }

    @Override
    public void setBroker(final SpecialistsBroker broker) {
    }

    @Override
    public void setGom(final GomFormElement gom) {
    }


}
