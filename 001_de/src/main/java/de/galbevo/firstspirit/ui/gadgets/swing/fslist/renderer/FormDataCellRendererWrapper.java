/*
 * Adapts a FormDataCellRenderer to Swing's table renderer contract. For each tree-table cell it
 * asks the delegate for a component, gives it the node's form data, and places it in one reused
 * wrapper panel. It then applies selection, focus, alternating-row and validity colours to the
 * component and the panel, and shows a centred message label when setting the value throws. When
 * the delegate is Iconable and the icon agent returns a delayed icon, a repaint request keyed by
 * row and column is queued, and this object is passed to GuiUtil.execute as a Runnable. Its run
 * method loads the icons of visible cells and posts repaints to the event thread. The concurrent
 * map and the AtomicBoolean coordinate that run with later render calls, and run reads the table
 * stored by the most recent render call.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer;

import de.galbevo.common.LocalizableError;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.DummyFormData;
import de.galbevo.firstspirit.access.editor.value.TargetReference;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.Iconable;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.IdentifiedFormData;
import de.galbevo.firstspirit.ui.gadgets.ValueState;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListSwingGadget;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListTreeTableModel;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Wrapper for an FormDataCellRenderer so that it can be used as TableCellRenderer.
 * Delegates rendering to the wrapped FormDataCellRenderer.
 */
@findbugs.SuppressWarnings({"SE_TRANSIENT_FIELD_NOT_RESTORED", "SE_BAD_FIELD"})
public class FormDataCellRendererWrapper implements TableCellRenderer, Runnable, Serializable {

    private static final long serialVersionUID = 1L;

    // Tooltip texts longer than this are cut at the first space or line break found at or after
    // this index, and "..." is appended.
    private static final int MAX_TOOLTIP_TEXT_LEN = 500;

    // Returned by getNoFocusBorder when a security manager is installed and the look and feel
    // defines no Table.cellNoFocusBorder.
    private static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
    private static final Border DEFAULT_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);

    // Holds the same instance as DEFAULT_NO_FOCUS_BORDER, so the identity check in
    // getNoFocusBorder passes whenever the look and feel supplies a border.
    private static final Border noFocusBorder = DEFAULT_NO_FOCUS_BORDER;

    // Shared by every wrapper instance and returned for null values and dummy nodes, so its
    // colours are whatever the last decoration left.
    private static final JLabel DUMMY_DATA_RENDERER = new JLabel();
    // Shared label that shows the delegate's failure message; its text is cleared at the start of
    // every render call.
    private static final JLabel DELEGATION_EXCEPTION_DATA_RENDERER = new JLabel();

    static {
        DELEGATION_EXCEPTION_DATA_RENDERER.setHorizontalAlignment(SwingConstants.CENTER);
    }

    private final Language _language;
    // Configured once in the constructor; it supplies the cell component, takes the value, and
    // provides the tooltip string and the icon value.
    private final transient FormDataCellRenderer<?> _delegate;

    /**
     * Cached color for <em>un</em> selected state.
     */
    private Color _unselectedForeground;

    /**
     * Cached color for <em>un</em> selected state.
     */
    private Color _unselectedBackground;

    // Bounds of the most recently rendered cell, replaced on every render call and used for the
    // tooltip decision and width.
    private Rectangle _rect;
    private final RendererWrapperPanel _wrapperPanel;
    // Component the delegate returned for the current cell; it is also handed to the wrapper panel
    // so the panel's colour and font setters reach it.
    private JComponent _delegateRenderer;
    private final FsListSwingGadget _gadget;

    private final ErrorCondition _condition;

    // Cells waiting for a delayed icon. Keys compare by row and column only, so repeated renders
    // of one cell queue one request; the values are only markers.
    private final ConcurrentMap<RepaintRequest, Object> _repaintRequests;
    // True from the moment a run is scheduled until that run's loop ends, so processIconable
    // schedules at most one run at a time.
    private final AtomicBoolean _running;

    // Table from the latest render call; run() reads its visibility, cell rectangles and model.
    private JTable _table;

    /**
     * Instantiates a Wrapper around the swing specific implementation of the FormDataCellRenderer
     *
     * @param delegate the form data cell renderer
     * @param gadget   the fs list gadget
     */
    public FormDataCellRendererWrapper(final FormDataCellRenderer<?> delegate, final FsListSwingGadget gadget) {

        final SwingGadgetContext<GomFsList> context = gadget.getContext();
        _gadget = gadget;

        _language = context.getPersistencyLanguage();
        _delegate = delegate;
        // The delegate receives store type, form element and broker before any render call uses
        // it.
        _delegate.setStoreType(context.getStoreType());
        _delegate.setGom((GomFormElement) context.getGom());
        _delegate.setBroker(gadget.getSpecialistsBroker());
        // The wrapper panel is created once and returned for every cell, so each render call must
        // reset everything it shows.
        _wrapperPanel = new RendererWrapperPanel(_rect);

        _condition = new ErrorCondition();

        _repaintRequests = new ConcurrentHashMap<RepaintRequest, Object>();
        _running = new AtomicBoolean(false);


    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

        // Stored so that a later run() can reach the table that queued the repaint requests.
        _table = table;
        // reset error message in case object could be set succesfully
        DELEGATION_EXCEPTION_DATA_RENDERER.setText("");

        // A null value gets the shared dummy label without any decoration.
        if (value == null) {
            return DUMMY_DATA_RENDERER;
        }

        // The value must be a TreeTableNode whose user object is FormData, or the casts throw
        // ClassCastException.
        final FormData userObject = (FormData) ((TreeTableNode) value).getUserObject();

        // If the node is a dummy node no value will be set
        if (userObject instanceof DummyFormData) {
            // applyUiDecoration makes the component transparent, so opacity is turned back on
            // afterwards to let the label paint its background.
            applyUiDecoration(table, isSelected, hasFocus, row, column, userObject, DUMMY_DATA_RENDERER);

            DUMMY_DATA_RENDERER.setOpaque(true);

            return DUMMY_DATA_RENDERER;
        }

        JComponent component;
        // Row height and column width are passed to the delegate so it can size its component to
        // the cell.
        final int rowHeight = table.getCellRect(row, column, false).height;
        final TableColumnModel columnModel = table.getColumnModel();
        final int columnWidth = columnModel.getColumn(column).getWidth();
        component = _delegate.getRendererComponent(userObject, isSelected, hasFocus, row, rowHeight, column, columnWidth, _language);

        // Stored and handed to the panel before setValue, so decoration and font forwarding still
        // reach the delegate's component if the error label replaces it.
        _delegateRenderer = component;
        _wrapperPanel.setDelegate(_delegateRenderer);

        // Any Throwable switches the cell to the error label. Access denial shows the localized
        // no-access label and LocalizableError shows its localized message, and both reset the
        // delegate value to null. Other errors keep e.getMessage(), which may be null.
        try {
            _delegate.setValue(userObject, _language);
        } catch (Throwable e) {

            String message = e.getMessage();
            if (e instanceof AccessSecurityException) {
                message = FsListUtil.getNoAccessLabel(_gadget.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE));
                _delegate.setValue(null, _language);
            } else if (e instanceof LocalizableError) {
                message = _gadget.getSpecialistsBroker().requireSpecialist(LocalizationAgent.TYPE).getLocalizedMessage((LocalizableError) e);
                _delegate.setValue(null, _language);
            }
            DELEGATION_EXCEPTION_DATA_RENDERER.setText(message);
            component = DELEGATION_EXCEPTION_DATA_RENDERER;
            Logging.logDebug("", e, FormDataCellRendererWrapper.class);


        }

        // Runs after setValue so the icon is chosen from the value the delegate now holds.
        processIconable(row, column);

        // Index 0 puts the component ahead of the east marker label; the CENTER constraint makes
        // it the layout's centre component.
        _wrapperPanel.add(component, BorderLayout.CENTER, 0);
        _rect = table.getCellRect(row, column, false);
        final String tooltipValue = _delegate.getStringValue();

        /*
         * Set the tooltip text.
         */
        int neededHeight = component.getPreferredSize().height;

        // A tooltip is set only when the component wants more height than the cell has and the
        // delegate gives a string. For example, a 20 px cell whose component wants 48 px gets a
        // tooltip; otherwise the reused panel's tooltip is cleared.
        if (neededHeight > _rect.height && tooltipValue != null) {
            // The HTML table width is the cell width plus 7 px.
            setToolTipText(_wrapperPanel, _rect.width + 7, tooltipValue);
        } else {
            _wrapperPanel.setToolTipText(null);
        }

        // Decoration applies to the component actually shown, which is the error label when
        // setValue failed.
        applyUiDecoration(table, isSelected, hasFocus, row, column, userObject, component);


        // Only the delegate's own component is checked here, even when the error label is
        // displayed.
        if (_delegateRenderer instanceof FsTextArea) {
            FsTextArea renderer = (FsTextArea) _delegateRenderer;
            if (renderer.getLineWrap()) {
                // The size of the view isn't set correctly until setBounds has been set called, so
                //  set the bounds to zero, so the view is width correctly.
                renderer.setSize(0, 0);

                // the row view needs to be set to the width of the renderer so that
                //  getPreferredSize accurately computes the height of the cell.
                renderer.getUI().getRootView(renderer).setSize(renderer.getWidth(), 0);
            }
        }

        // The table always receives the wrapper panel, never the delegate component itself.
        return _wrapperPanel;
    }

    /**
     * Method which adjusts some common and selection specific decoration details.
     *
     * @param table       table containing the component
     * @param isSelected  is cell selected
     * @param hasFocus    has focus
     * @param row         row
     * @param column      column
     * @param userObject  the current object to render
     * @param component   the swing component rendering the userObject
     */
    private void applyUiDecoration(final JTable table, final boolean isSelected, final boolean hasFocus, final int row, final int column, final FormData userObject,
            final JComponent component) {
        // Read before any change, so the comparisons below test the component's background as it
        // was on entry.
        final Color componentBackground = component.getBackground();

        if (isSelected) {

            // Each colour is set only when it differs from the current one, so repeated renders in
            // the same state skip the setter calls.
            if (!NullSafe.equal(component.getForeground(), table.getSelectionForeground())) {
                component.setForeground(table.getSelectionForeground());
            }

            if (!NullSafe.equal(componentBackground, table.getSelectionBackground())) {
                component.setBackground(table.getSelectionBackground());
            }

            // The panel's setForeground and setBackground also forward to the stored delegate
            // component, which differs from component when the error label is shown.
            if (!NullSafe.equal(_wrapperPanel.getForeground(), table.getSelectionForeground())) {
                _wrapperPanel.setForeground(table.getSelectionForeground());
            }

            if (!NullSafe.equal(_wrapperPanel.getBackground(), table.getSelectionBackground())) {
                _wrapperPanel.setBackground(table.getSelectionBackground());
            }

        } else {
            // An explicit unselected colour wins over the table's. The alternate row colour
            // replaces the background only when that background is null or a look-and-feel
            // UIResource, and only on even rows. For example, row 4 gets Table.alternateRowColor
            // and row 5 keeps the table background.
            Color background = (_unselectedBackground != null) ? _unselectedBackground : table.getBackground();
            if (background == null || background instanceof UIResource) {
                Color alternateColor = UIManager.getColor("Table.alternateRowColor");
                if (alternateColor != null && row % 2 == 0) {
                    background = alternateColor;
                }
            }

            final Color fg = (_unselectedForeground != null) ? _unselectedForeground : table.getForeground();

            if (!NullSafe.equal(component.getForeground(), fg)) {
                component.setForeground(fg);
            }

            if (!NullSafe.equal(componentBackground, background)) {
                component.setBackground(background);
            }

            final Color panelFg = (_unselectedForeground != null) ? _unselectedForeground : table.getForeground();
            if (!NullSafe.equal(panelFg, _wrapperPanel.getForeground())) {
                _wrapperPanel.setForeground(panelFg);
            }

            if (!NullSafe.equal(_wrapperPanel.getBackground(), background)) {
                _wrapperPanel.setBackground(background);
            }
        }

        // Set on the component directly, because the panel's setFont override only forwards to the
        // stored delegate component.
        component.setFont(table.getFont());

        // The component is transparent so the opaque wrapper panel's background shows through it.
        component.setOpaque(false);

        if (hasFocus) {
            // Selected focused cells try the selected-focus border first and fall back to the
            // general focus border when the look and feel has none.
            Border border = null;
            if (isSelected) {
                border = UIManager.getBorder("Table.focusSelectedCellHighlightBorder");
            }
            if (border == null) {
                border = UIManager.getBorder("Table.focusCellHighlightBorder");
            }

            _wrapperPanel.setBorder(border);

            // Focus colours from the look and feel apply only to unselected editable cells, and
            // only when they are defined.
            if (!isSelected && table.isCellEditable(row, column)) {
                Color col;
                col = UIManager.getColor("Table.focusCellForeground");
                if (col != null) {
                    component.setForeground(col);
                    _wrapperPanel.setForeground(col);
                }
                col = UIManager.getColor("Table.focusCellBackground");
                if (col != null) {
                    component.setBackground(col);
                    _wrapperPanel.setBackground(col);
                }
            }
        } else {

            _wrapperPanel.setBorder(getNoFocusBorder());
        }
        // Checked after all other colours, so red overrides selection and focus colours. A failing
        // value is cast to IdentifiedFormData, and its id is marked as ERROR in the gadget.
        if (_condition.failsFor(table, userObject, isSelected, row, column)) {
            component.setForeground(Color.RED);
            _wrapperPanel.setForeground(Color.RED);
            _gadget.markInvalid(((IdentifiedFormData) userObject).getId(), ValueState.ERROR);
        }
    }


    /**
     * Checks if the delegate implements {@link Iconable} and if no icon is already set a new icon will be set.
     *
     * @param row    the row to display the icon
     * @param column the column to display the icon
     */
    private void processIconable(final int row, final int column) {
        // Acts only for delegates implementing Iconable whose icon is still unset.
        if (Iconable.class.isAssignableFrom(_delegate.getClass())) {

            final Iconable iconable = (Iconable) _delegate;
            if (iconable.getIcon() == null) {
                // The media comes from a TargetReference or is the value itself; for any other
                // value node stays null and is still passed to the icon agent.
                final Object object = _delegate.getValue();
                Media node = null;

                // check if there is a media set
                if (object instanceof TargetReference) {
                    node = ((TargetReference) object).getMedia();
                } else if (object instanceof Media) {
                    node = (Media) object;
                }


                final IconAgent iconAgent = _gadget.getSpecialistsBroker().requireSpecialist(IconAgent.TYPE);
                // May return a placeholder icon, which isDelayed recognises.
                final ImageIcon icon = iconAgent.getIconDelayed(node, _language);

                if (iconAgent.isDelayed(icon)) {
                    final RepaintRequest key = new RepaintRequest(row, column, node);
                    // putIfAbsent returns null only for a new row/column key. Only then, and only
                    // if no run is pending, is this Runnable scheduled. A request added while a
                    // run is active is picked up by that run's loop.
                    final Object val = _repaintRequests.putIfAbsent(key, Boolean.TRUE);
                    if (val == null && _running.compareAndSet(false, true)) {
                        GuiUtil.execute(this);
                    }

                }

                // The delayed or final icon is set now, so the cell shows something until the
                // repaint.
                iconable.setIcon(icon);
            }

        }
    }


    /**
     * Repaint all queued iconables
     */
    @Override
    public void run() {
        // Each request is removed from the live key set before it is processed.
        Iterator<RepaintRequest> requests = _repaintRequests.keySet().iterator();
        // Keeps the most recently loaded icon strongly reachable until the loop ends, and is
        // cleared afterwards.
        final Object[] hardReference = new Object[1];
        while (requests.hasNext()) {
            final RepaintRequest request = requests.next();

            requests.remove();
            // When the table is hidden, all pending requests are dropped and the loop stops.
            if (!_table.isVisible()) {
                // abort
                _repaintRequests.clear();
                break;
            }

            final Rectangle cellRect = _table.getCellRect(request.row, request.column, false);
            final Rectangle visible = _table.getVisibleRect();
            // Only cells intersecting the visible area load their icon; off-screen requests are
            // dropped without loading.
            if (visible.intersects(cellRect)) {
                final Media media = request.node;

                final IconAgent iconAgent = _gadget.getSpecialistsBroker().requireSpecialist(IconAgent.TYPE);
                hardReference[0] = iconAgent.getIcon(media, _language);
                if (hardReference[0] != null) {
                    // The repaint is posted to the event thread and happens only when the icon
                    // agent returned an icon.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final TableModel tableModel = _table.getModel();
                            // FsListTreeTableModel fires a change for the request's row; any other
                            // model repaints the table's whole visible rectangle.
                            if (tableModel instanceof FsListTreeTableModel) {
                                ((FsListTreeTableModel) tableModel).fireChildChanged(request.row);
                            } else {
                                _table.repaint(_table.getVisibleRect());
                            }
                        }
                    });

                }
            }

            // A new iterator picks up requests added meanwhile, so the loop ends only when the map
            // is empty at this check.
            if (!requests.hasNext()) {
                requests = _repaintRequests.keySet().iterator();
            }
        }
        _running.set(false);
        hardReference[0] = null;
    }


    /**
     * Factory method to get the noFocusBorder/
     *
     * @return the no focus Border.
     */
    private static Border getNoFocusBorder() {
        // With a security manager, the look-and-feel border is used when defined, else
        // SAFE_NO_FOCUS_BORDER. Without one, the look-and-feel border is used when defined, else
        // noFocusBorder.
        final Border border = UIManager.getBorder("Table.cellNoFocusBorder");
        if (System.getSecurityManager() != null) {
            if (border != null) {
                return border;
            }
            return SAFE_NO_FOCUS_BORDER;
        } else if (border != null) {
            if (noFocusBorder == null || noFocusBorder == DEFAULT_NO_FOCUS_BORDER) {
                return border;
            }
        }
        return noFocusBorder;


    }

    /**
     * Sets the foreground color used for the unselected state.
     */
    public void setForeground(final Color c) {
        // Affects the unselected state only; null falls back to the table's foreground.
        _unselectedForeground = c;
    }

    /**
     * Sets the background color used for the unselected state.
     */
    public void setBackground(final Color c) {
        // Affects the unselected state only; null falls back to the table's background, which may
        // then take the alternate row colour.
        _unselectedBackground = c;
    }

    /**
     * Sets an html tooltip of the given width, truncating overlong texts
     * and converting line breaks.
     */
    private static void setToolTipText(final JComponent c, final int width, final String toolTipText) {
        // For example, a 700-character text whose first space at or after index 500 is at 512
        // becomes its first 512 characters plus "...". Then '<' is escaped and line breaks become
        // <br>.
        String text = toolTipText;
        if (text.length() > MAX_TOOLTIP_TEXT_LEN) {
            int len = text.indexOf(' ', MAX_TOOLTIP_TEXT_LEN);

            // If no whitespace was found, we try to find a line break, so that
            // at least multi-line tooltips become somewhat nicer, if the tip has only one
            // single line, it would be chopped here, because we append '...'
            if (len < 0) {
                len = text.indexOf('\n', MAX_TOOLTIP_TEXT_LEN);
            }

            // If no whitespace nor a linebreak was found, just chop here and append '...'
            if (len < 0) {
                len = MAX_TOOLTIP_TEXT_LEN;
            }

            text = text.substring(0, len) + "...";
        }

        c.setToolTipText("<html><table width='" + width + "'><tr><td>" + text.replace("<", "&lt;").replace("\n", "<br>") + "</td></tr></table>");
    }


    FormDataCellRenderer<?> getDelegate() {
        return _delegate;
    }


    /**
     * Simple wrapper which renders a marker icon if the wrapped component is too big to fit.
     */
    public static class RendererWrapperPanel extends JPanel {

        /**
         * Fixed at construction and read only by paintComponent.
         */
        private final Rectangle _rect;
        private JComponent _delegateRenderer;

        private RendererWrapperPanel(final Rectangle rect) {
            super();
            _rect = rect;
            // The east label is an empty 5x5 label that reserves a strip on the right of the cell.
            setLayout(new BorderLayout());
            setOpaque(true);

            final JLabel jLabel = new JLabel();
            jLabel.setPreferredSize(new Dimension(5, 5));
            add(jLabel, BorderLayout.EAST);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setFont(final Font font) {
            // The panel's own font is never changed; only the delegate component gets the font and
            // is repainted.
            if (_delegateRenderer != null) {
                _delegateRenderer.setFont(font);
                _delegateRenderer.repaint();
            }

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setForeground(final Color fg) {
            super.setForeground(fg);
            if (_delegateRenderer != null) {
                _delegateRenderer.setForeground(fg);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void setBackground(final Color bg) {
            super.setBackground(bg);

            if (_delegateRenderer != null) {
                _delegateRenderer.setBackground(bg);
            }
        }

        /**
         * Paints a marker icon if the delegate needs more height than the cell offers.
         *
         * @param g graphics to use.
         */
        @Override
        protected void paintComponent(final Graphics g) {
            super.paintComponent(g);
            // Nothing extra is painted without a delegate or bounds.
            if (_delegateRenderer == null || _rect == null) {
                return;
            }
            final int neededHeight = _delegateRenderer.getPreferredSize().height;

            // The marker is drawn only when the delegate wants more than 6 px beyond the bounds'
            // height, inset 1 px from the bottom-right corner. For example, with bounds 100x20, an
            // 8x8 icon and a wanted height of 30, it is drawn at (91, 11).
            if (g != null && neededHeight > _rect.height + 6) {
                // TODO: find a multi depth icon 8 and 16 bit mix
                final ImageIcon icon = IconLibrary.tableCellMore;
                g.drawImage(icon.getImage(), _rect.width - icon.getIconWidth() - 1, _rect.height - icon.getIconHeight() - 1, null);
            }

        }

        /**
         * Sets the delgate for rendering the user object.
         * @param delegateRenderer the delegate renderer
         */
        public void setDelegate(final JComponent delegateRenderer) {
            _delegateRenderer = delegateRenderer;
        }

        /**
         * Retrums the delgate renderer for this wrapper
         */
        public JComponent getDelegateRenderer() {
            return _delegateRenderer;
        }
    }

    private class ErrorCondition implements Condition {

        @Override
        public boolean failsFor(final JTable aTable, final Object value, final boolean isSelected, final int row, final int column) {
            // Ignores table, selection, row and column; it fails exactly when the form element's
            // data factory reports the form data as invalid.
            return !_gadget.getContext().getGom().getDataFactory().isValid((FormData) value);
        }
    }

    public static interface Condition {
        boolean failsFor(JTable table, Object value, boolean isSelected, int row, int column);
    }

    /**
     * Queued repaint of a cell whose icon is loaded delayed.
     */
    private static final class RepaintRequest {

        public final int row;
        public final int column;
        public final Media node;


        private RepaintRequest(final int row, final int column, final Media node) {
            this.row = row;
            this.column = column;
            this.node = node;
        }

        @Override
        public int hashCode() {
            // Row shifted left by 7 plus column; for example, row 2, column 3 gives 259. Columns
            // of 128 or more can collide with other rows' hashes, and equals still separates them.
            return (this.row << 7) + this.column;
        }

        @Override
        public boolean equals(final Object o) {
            // Only the exact RepaintRequest class with the same row and column is equal, and the
            // media is ignored, so a new media for the same cell counts as a duplicate.
            return o == this || o != null && o.getClass() == RepaintRequest.class && same((RepaintRequest) o);
        }

        private boolean same(final RepaintRequest o) {
            return this.row == o.row && this.column == o.column;
        }
    }


}
