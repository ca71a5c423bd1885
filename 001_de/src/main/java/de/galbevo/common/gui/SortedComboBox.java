package de.galbevo.common.gui;

import de.galbevo.common.util.ComparablePair;
import de.galbevo.common.util.ComparableRenderer;
import de.galbevo.common.util.SortOrder;
import de.galbevo.common.util.SortOrders;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.MutableComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A {@link JComboBox} with sortable contents.
 * Additionally a {@link ComparableRenderer} can be set to return an object
 * that gets compared.
 * Furthermore keeps track of whether it is currently showing the popup and
 * whether the popup was cancelled.
 *
 * @param <T> comparable type the elements are rendered to.
 */
@SuppressWarnings("serial")
public class SortedComboBox<T extends Comparable<? super T>> extends WideComboBox {

    /** this is a renderer that just returns the object. */
    public final ComparableRenderer<T> IDENTITY_RENDERER = new ComparableRenderer<T>() {
        @Override
        public T render(Object object) {
            // a just simple renderer that returns the object we get from the model
            return (T) object;
        }
    };

    /** this is a renderer that just returns the pair itself. */
    public final ComparableRenderer<ComparablePair<T, Integer>> PAIR_IDENTITY_RENDERER = new ComparableRenderer<ComparablePair<T, Integer>>() {
        @Override
        public ComparablePair<T, Integer> render(Object object) {
            // a just simple renderer that returns the pair-object we get from the model
            // this renderer is used to sort the pairs in the sorted model
            return (ComparablePair<T, Integer>) object;
        }
    };

    /**
     * this renderer makes the comparable thing out of the actual element in
     * the list model.
     */
    protected ComparableRenderer<T> _renderer;
    protected SortOrder _sortMode;
    private boolean _popupShowing;
    private boolean _popupCanceled;
    private boolean _deferring;
    ListCellRenderer _listCellRenderer;

    public SortedComboBox(final ComboBoxModel aModel) {
        super(aModel);
        enableDispatchKeyEvent();
    }

    public SortedComboBox(final Object[] items) {
        super(items);
        enableDispatchKeyEvent();
    }

    public SortedComboBox(final Collection<?> items) {
        // A null collection throws a NullPointerException here, before the combo box is built.
        super(items.toArray(new Object[items.size()]));
        enableDispatchKeyEvent();
    }

    public SortedComboBox() {
        enableDispatchKeyEvent();
    }

    /**
     * Creates a {@link SortedComboBox} comparing its elements by their string representation.
     */
    public static SortedComboBox<String> create(ComboBoxModel aModel) {
        SortedComboBox<String> comboBox = new SortedComboBox<String>(aModel);
        comboBox.setComparableRenderer(ComparableRenderer.TO_STRING_RENDERER);
        return comboBox;
    }

    /**
     * Creates a {@link SortedComboBox} comparing its elements by their string representation.
     */
    public static SortedComboBox<String> create(String[] items) {
        SortedComboBox<String> comboBox = new SortedComboBox<String>(items);
        comboBox.setComparableRenderer(ComparableRenderer.TO_STRING_RENDERER);
        return comboBox;
    }

    /**
     * Creates a {@link SortedComboBox} comparing its elements by their string representation.
     */
    public static SortedComboBox<String> create(Collection<String> items) {
        SortedComboBox<String> comboBox = new SortedComboBox<String>(items);
        comboBox.setComparableRenderer(ComparableRenderer.TO_STRING_RENDERER);
        return comboBox;
    }

    /**
     * Creates a {@link SortedComboBox} comparing its elements by their string representation.
     */
    public static SortedComboBox<String> create() {
        SortedComboBox<String> comboBox = new SortedComboBox<String>();
        comboBox.setComparableRenderer(ComparableRenderer.TO_STRING_RENDERER);
        return comboBox;
    }

    /**
     * Leitet ESC-Tastendrücke aus dem Editor an den Parent der ComboBox weiter,
     * sofern die ComboBox editierbar ist.
     */
    public void enableDispatchKeyEvent() {
        getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Only ESC from this combo's own editor is passed on, and only while the combo is
                // editable.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE &&
                        e.getSource().equals(SortedComboBox.this.getEditor().getEditorComponent()) &&
                        SortedComboBox.this.isEditable()) {
                    // The same event object goes to the parent, so the parent sees the original
                    // source and key code.
                    SortedComboBox.this.getParent().dispatchEvent(e);
                }
            }
        });
    }

    /**
     * Overwritten method.
     * @see javax.swing.JComboBox#firePopupMenuWillBecomeInvisible()
     */
    @Override
    public void firePopupMenuWillBecomeInvisible() {
        // This is cleared before listeners run, so fireActionEvent below is not blocked.
        _popupShowing = false;
        super.firePopupMenuWillBecomeInvisible();
        // Closing the popup by a choice fires one action event; closing it by cancelling fires
        // none.
        if (!_popupCanceled) {
            fireActionEvent();
        }
        // Reset so the next popup starts with no cancel flag set.
        _popupCanceled = false;
    }

    /**
     * Overwritten method.
     * @see javax.swing.JComboBox#firePopupMenuWillBecomeVisible()
     */
    @Override
    public void firePopupMenuWillBecomeVisible() {
        _popupShowing = true;
        super.firePopupMenuWillBecomeVisible();
    }

    /**
     * Overwritten method.
     * @see javax.swing.JComboBox#firePopupMenuCanceled()
     */
    @Override
    public void firePopupMenuCanceled() {
        // The base cancel event is never fired; only the flag is set, and the close handler reads
        // it.
        _popupCanceled = true;
    }

    /**
     * Fires an action event. Does not fire an action
     * event when popup is open.
     */
    @Override
    protected void fireActionEvent() {
        // While the popup is open, moving through entries does not fire action events; the single
        // event comes when the popup closes.
        if (!_popupShowing) {
            super.fireActionEvent();
        }
    }

    @Override
    public void addItem(final Object anObject) {
        // Edits go to the wrapped model, and the sorted view picks them up through getSize and
        // invalidation.
        ComboBoxModel comboBoxModel = dataModel;
        if (comboBoxModel instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final
            SortedComboBox.SortedComboBoxModel listModel = (SortedComboBoxModel) comboBoxModel;
            comboBoxModel = listModel._model;
        }
        ((MutableComboBoxModel) comboBoxModel).addElement(anObject);
    }

    @Override
    public void insertItemAt(final Object item, int index) {
        ComboBoxModel comboBoxModel = dataModel;
        if (comboBoxModel instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final
            SortedComboBox.SortedComboBoxModel listModel = (SortedComboBoxModel) comboBoxModel;
            comboBoxModel = listModel._model;
        }
        ((MutableComboBoxModel) comboBoxModel).insertElementAt(item, index);
    }

    @Override
    public void removeItem(final Object anObject) {
        ComboBoxModel comboBoxModel = dataModel;
        if (comboBoxModel instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final
            SortedComboBox.SortedComboBoxModel listModel = (SortedComboBoxModel) comboBoxModel;
            comboBoxModel = listModel._model;
        }

        ((MutableComboBoxModel) comboBoxModel).removeElement(anObject);
    }

    @Override
    public void removeItemAt(final int anIndex) {
        ComboBoxModel comboBoxModel = dataModel;
        int index = anIndex;
        if (comboBoxModel instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final
            SortedComboBox.SortedComboBoxModel listModel = (SortedComboBoxModel) comboBoxModel;
            comboBoxModel = listModel._model;
            // anIndex is a displayed (sorted) position; map it to the wrapped model's index.
            if (!listModel.orderKept()) {
                listModel.checkModel();
                index = listModel._view2model[anIndex];
            }
        }

        ((MutableComboBoxModel) comboBoxModel).removeElementAt(index);
    }

    @Override
    public void removeAllItems() {
        ComboBoxModel comboBoxModel = dataModel;
        if (comboBoxModel instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final
            SortedComboBox.SortedComboBoxModel listModel = (SortedComboBoxModel) comboBoxModel;
            comboBoxModel = listModel._model;
        }
        // Removing index 0 over and over empties the model, since every removal shifts the rest
        // down.
        while (comboBoxModel.getSize() > 0) {
            ((MutableComboBoxModel) comboBoxModel).removeElementAt(0);
        }
    }

    public void setMode(final SortOrder mode) {
        if (_sortMode != mode) {
            _sortMode = mode;

            // Das Model invalidieren:
            @SuppressWarnings("rawtypes")
			final SortedComboBox.SortedComboBoxModel model = (SortedComboBoxModel) dataModel;
            model.invalidate();
        }
    }

    @Override
    public void setModel(final ComboBoxModel model) {
        final ComboBoxModel old = dataModel;
        if (old instanceof SortedComboBox.SortedComboBoxModel) {
            @SuppressWarnings("rawtypes")
			final SortedComboBoxModel oldModel = (SortedComboBoxModel) dataModel;
            // Setting the model that is already wrapped is skipped, so the same model is never
            // wrapped twice.
            if (oldModel._model != model) {
                oldModel._model.removeListDataListener(oldModel);
                super.setModel(new SortedComboBoxModel(model));
            }
        } else {
            super.setModel(new SortedComboBoxModel(model));
        }
    }

    public void setDeferring(boolean deferring) {
        _deferring = deferring;
    }

    public boolean isDeferring() {
        return _deferring;
    }

    public void setComparableRenderer(final ComparableRenderer<T> value) {
        if (_renderer != value) {
            _renderer = value;

            // Das Model invalidieren:
            @SuppressWarnings("rawtypes")
			final SortedComboBox.SortedComboBoxModel model = (SortedComboBoxModel) dataModel;
            model.invalidate();

            // The cell renderer is wrapped again so the new comparable renderer is used for
            // display.
            updateRenderer();
        }
    }

    public ComparableRenderer<T> getComparableRenderer() {
        if (_renderer == null) {
            // This is set lazily, so a null renderer works as identity from then on.
            _renderer = IDENTITY_RENDERER;
        }

        return _renderer;
    }

    @Override
    public void setRenderer(ListCellRenderer listCellRenderer) {
        if (this._listCellRenderer != listCellRenderer) {
            this._listCellRenderer = listCellRenderer;
            updateRenderer();
        }
    }

    private void updateRenderer() {
        if (_listCellRenderer == null) {
            super.setRenderer(null);
        } else {
            // Wrap the cell renderer so it gets the rendered comparable value instead of the raw element.
            super.setRenderer(new ListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // The cell counts as selected if it is the model's selected object by
                    // identity, even when the list selection differs.
                    return _listCellRenderer.getListCellRendererComponent(list, getComparableRenderer().render(value), index, isSelected || value == getModel().getSelectedItem(), cellHasFocus);
                }
            });
        }
    }

    /**
     * Overwritten method.
     * @see javax.swing.JComboBox#getSelectedIndex()
     */
    @Override
    public int getSelectedIndex() {
        // This reports -1 whenever the popup is closed, so callers must not rely on it outside the
        // popup.
        if (_popupShowing) {
            final SortedComboBoxModel model = (SortedComboBoxModel) dataModel;
            return model.getSelectedIndex();
        } else {
            return -1;
        }
    }

    @Override
    public void setSelectedItem(final Object anObject) {
        final boolean editable = isEditable();
        // In deferring mode the combo is made editable for a short time, so any item can be
        // selected; the old editable state comes back afterwards.
        setEditable(editable || isDeferring());

        super.setSelectedItem(anObject);

        setEditable(editable);
    }

    @Override
    protected KeySelectionManager createDefaultKeySelectionManager() {
        return new DefaultKeySelectionManager();
    }

    /**
     * This class is called by JComboBox to get keyboard selection managed.
     * It gets the item matching the pressed letter from the CURRENTLY SELECTED
     * ELEMENT DOWN TO THE END OF THE LIST.
     */
    private class DefaultKeySelectionManager implements KeySelectionManager, Serializable {
        private static final long serialVersionUID = -568011667721517639L;

        /**
         * Returns the selected item index for the given key.
         *
         * @param aKey character pressed.
         * @param aModel model to search for the matching item.
         * @return int item index that matches key. Returns -1 if not found.
         */
        public int selectionForKey(char aKey, ComboBoxModel aModel) {
            // empty selection?
            int selectionStart = -1;
            final Object selectedItem = aModel.getSelectedItem();
            if (selectedItem != null) {
                // The selected item is matched by identity, so an equal but different object does
                // not set the start point.
                int c = aModel.getSize();
                for (int i = 0; i < c; i++) {
                    if (selectedItem == aModel.getElementAt(i)) {
                        selectionStart = i;
                        break;
                    }
                }
            }

            // Search beginning from selectionStart + 1 to the end
            aKey = Character.toLowerCase(aKey);
            // The search starts one past the selection; with no selection it starts at index 0.
            selectionStart++;
            int c = aModel.getSize();
            for (int i = selectionStart; i < c; i++) {
                final Object elem = aModel.getElementAt(i);

                if (elem == null || elem.toString() == null) {
                    continue;
                }

                // This uses the field directly, so a renderer must have been set or looked up
                // before; a null renderer would throw here.
                final T comparable = _renderer.render(elem);

                final String v = comparable == null ? "" : comparable.toString();

                if (v.length() > 0 && (Character.toLowerCase(v.charAt(0)) == aKey)) { return i; }
            }

            // Not found, search beginning with the element itself.
            // (in case it is a duplicate that matches)
            for (int i = 0; i < selectionStart; i++) {
                final Object elem = aModel.getElementAt(i);

                if (elem == null || elem.toString() == null) {
                    continue;
                }

                final T comparable = _renderer.render(elem);

                final String v = comparable == null ? "" : comparable.toString();

                if (v.length() > 0 && (Character.toLowerCase(v.charAt(0)) == aKey)) { return i; }
            }

            return -1;
        }
    }

    /**
     * A wrapper for the model.
     * Wraps the model and lets it return automatically sorted elements when
     * {@link #getElementAt(int)} is called.
     * @see #getElementAt(int)
     */
    private class SortedComboBoxModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
        private static final long serialVersionUID = 1L;

        /** conversion-array (view to model)). */
        private int[] _view2model;

        /** the wrapped model. */
        protected final ComboBoxModel _model;

        private int _size = -1;

        SortedComboBoxModel(final ComboBoxModel model) {
            _model = model;
            _model.addListDataListener(this);
        }

        /**
         * Checks if the model is still valid.
         * --> length of {@link #_view2model} has to be the same as size of
         * {@link #_model}.
         */
        @SuppressWarnings("unchecked")
		private void checkModel() {
            // A cached mapping is rebuilt only when the sizes differ; if elements change but the
            // size stays the same, invalidate must be called.
            if (_view2model == null || _view2model.length != _model.getSize()) {
                final ComparableRenderer<T> valueRenderer = getComparableRenderer();
                // The sort order decides the map's order; the map's values then give the order
                // from view to model.
                final Map<ComparablePair<T, Integer>, Integer> values =
                        SortOrders.emptyMap(_sortMode, PAIR_IDENTITY_RENDERER);

                for (int iValue = 0; iValue < _model.getSize(); iValue++) {
                    final T render = valueRenderer.render(_model.getElementAt(iValue));
                    // Putting the model index in each key keeps equal rendered values apart, so no
                    // duplicate is lost.
                    values.put(ComparablePair.create(render, Integer.valueOf(iValue)), Integer.valueOf(iValue));
                }

                _view2model = new int[values.size()];
                int i = 0;
                // For example, rendered values C, A, B in ascending order give 1, 2, 0.
                for (final int iIndex : values.values()) {
                    _view2model[i++] = Integer.valueOf(iIndex);
                }
            }
        }

        public Object getSelectedItem() {
            return _model.getSelectedItem();
        }

        public void setSelectedItem(final Object value) {
            _model.setSelectedItem(value);
        }

        public boolean orderKept() {
            // A single element needs no sorting, so checkModel is skipped.
            return getSize() == 1 || _sortMode == SortOrder.KEEP_ORDER;
        }

        public int getSize() {
            // The first call only records the size and fires nothing, because no earlier size
            // exists to compare.
            if (_size == -1) {
                _size = _model.getSize();
                return _size;
            } else {
                final int oldSize = _size;

                _size = _model.getSize();

                if (_size != oldSize) {
                    // Size changes show up only when getSize is called, and the events go later on
                    // the event thread with both sizes held.
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (oldSize < _size) {
                                /*
                                 * 	OK, hier wird gerechnet.
                                 *
                                 *  Wir nehmen einmal an, wir haben eine Liste mit 5 Elementen. Dann ist
                                 *  '_size' 5 und 'oldSize' ebenfalls 5.
                                 *  Fügen wir in diese Liste nun 2 Elemente hinzu, wird _size zu 7 und
                                 *  oldSize ist fortan 5.
                                 *  Wir rufen also fireIntervalAddded(this, 5, 7-1) auf, da size-1
                                 *  das Ende der Liste ist (0-6).
                                 *  Lediglich die gegebenen Intervallgrenzen sind inklusiv.
                                 */
                                fireIntervalAdded(this, oldSize, _size - 1);
                            } else if (_size < oldSize) {
                                /*
                                 * 	OK, hier wird gerechnet.
                                 *
                                 *  Wir nehmen einmal an, wir haben eine Liste mit 5 Elementen. Dann ist
                                 *  '_size' 5 und 'oldSize' ebenfalls 5.
                                 *  Entfernen wir in 3 Elemente, wird _size dann 2. Da oldSize noch 5
                                 *  ist, rufen wir fireIntervalRemoved(this, 2, 5-1) auf, da oldSize-1
                                 *  das Ende der Liste ist (0-4). Lediglich die gegebenen Intervall-
                                 *  Grenzen sind inklusiv.
                                 */
                                fireIntervalRemoved(this, _size, oldSize - 1);
                            }
                        }
                    });
                }

                return _size;
            }
        }

		public Object getElementAt(final int index) {
            // In keep-order mode or for a single element the model order is used directly
            if (orderKept()) {
                return _model.getElementAt(index);
            } else {
                checkModel();
                // An index outside the mapping returns null instead of throwing.
                if (index >= 0 && index < _view2model.length) {
                    return _model.getElementAt(_view2model[index]);
                } else {
                    return null;
                }
            }
        }

        /**
         * The mapping is rebuilt on the next sorted access; the size cache is kept.
         */
        void invalidate() {
            _view2model = null;
        }

        /**
         * Any change in the wrapped model invalidates the mapping. A changed selection (-1, -1) is
         * passed on as it is; changed elements are passed on for the whole list, since model
         * indices are not view indices.
         */
        public void contentsChanged(final ListDataEvent e) {
            invalidate();
            fireContentsChanged(this, e.getIndex0() == -1 ? -1 : 0, e.getIndex1() == -1 ? -1 : getSize() - 1);
        }

        public void intervalAdded(final ListDataEvent e) {
            invalidate();
        }

        public void intervalRemoved(final ListDataEvent e) {
            invalidate();
        }

        public int getSelectedIndex() {
            final Object selectedItem = _model.getSelectedItem();
            if (selectedItem == null) {
                return -1;
            } else {
                final int size = _model.getSize();
                // In keep-order mode, a hit returns the model index; with no hit, the sorted
                // search below runs.
                if (orderKept()) {
                    for (int i = 0; i < size; i++) {
                        // This compares with equals, unlike the key search, which compares by
                        // identity.
                        if (selectedItem.equals(_model.getElementAt(i))) {
                            return i;
                        }
                    }
                }

                checkModel();

                for (int i = 0; i < size; i++) {
                    if (selectedItem.equals(_model.getElementAt(_view2model[i]))) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }
}
