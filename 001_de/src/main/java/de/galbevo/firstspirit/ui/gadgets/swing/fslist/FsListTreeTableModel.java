/*
 * Backs a SwingX tree table with a flat list of form data entries held as children of one root
 * node, and draws their cells through form data cell renderers built from the list configuration.
 * Column 0 is the tree column with an empty name that is never editable, while table column n maps
 * to renderer n - 1. getChild hands out real nodes only for rows inside a window starting at
 * _nearestRowAtTop and spanning _visibleRowCount rows; other rows get one shared placeholder node.
 * As the window moves, its rows are announced again through change events, and swap lifts the
 * window for a moment through _fetchingRealNode.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.ArrayUtil;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.DummyFormData;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingGadgetContext;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.renderer.RendererNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * Treetable Model rendering
 */
public class FsListTreeTableModel extends DefaultTreeTableModel {
  public final static String EMPTY_STRING = "";
  private final List<Class<?>> _columnClasses;
  private final ArrayList<String> _columnNames;
  private final GomFsList _form;
  private final SpecialistsBroker _specialistsBroker;
  private final SwingGadgetContext<GomFsList> _context;
  private final List<FormDataCellRenderer<?>> _formDataRenderer;
  /**
   * First row index of the visible window; it starts at 0 and setNearestRowAtTop only accepts
   * non-negative values.
   */
  private int _nearestRowAtTop;
  /**
   * Shared placeholder that getChild returns for rows outside the visible window; its parent stays
   * null.
   */
  private final DefaultMutableTreeTableNode _emptyNode;
  private int _visibleRowCount;
  /**
   * While true, getChild returns real nodes for every index; fetchRealNodeIfAbsent sets it and
   * swap resets it when done.
   */
  private boolean _fetchingRealNode;
  /**
   * Rows passed to the last event from updateVisibleRows, used to skip an identical repeat.
   */
  private int[] _lastUpdatedRows;

  public FsListTreeTableModel(SpecialistsBroker _specialistsBroker, SwingGadgetContext<GomFsList> _context) {
    super(new DefaultMutableTreeTableNode("root"));
    this._specialistsBroker = _specialistsBroker;
    this._context = _context;
    this._form = _context.getGom();
    // The renderer list is built once, with the context of a default action event, and is shared
    // by isCellEditable, setValueAt and getStringValueAt.
    _formDataRenderer = _form.getConfiguration().createFormDataRenderer(createDefaultActionEvent().getContext(), _form.getDataFactory());
    setColumnIdentifiers(_formDataRenderer);
    // Until setColumnClasses is called the model reports a single Object column, so getColumnCount
    // returns 1.
    _columnClasses = new ArrayList<Class<?>>(1);
    _columnClasses.add(Object.class);

    _columnNames = new ArrayList<String>(0);

    _visibleRowCount = _form.rows(10);

    // The placeholder wraps an empty form data from the data factory, so off-window rows still
    // carry a FormData user object.
    final IdProvidingFormData empty = _form.getDataFactory().createEmpty(_specialistsBroker, _form, false);
    _emptyNode = new EmptyTreeTableNode(new DummyFormData(empty));
  }

  public List<FormDataCellRenderer<?>> getFormDataRenderer() {
    return _formDataRenderer;
  }

  public void setColumnClasses(Class<?>... columnClasses) {
    _columnClasses.clear();
    _columnClasses.addAll(Arrays.asList(columnClasses));
    setColumnIdentifiers(_columnClasses);
  }

  @Override
  public String getColumnName(int column) {
    // Names are appended to the cache as they are first computed, so a list position matches its
    // column when columns are first requested from 0 upward.
    if (column < _columnNames.size()) {
      return _columnNames.get(column);
    } else if (column == 0) {
      _columnNames.add(EMPTY_STRING);
      return EMPTY_STRING;
    }
    final GadgetActionEvent actionEvent = createDefaultActionEvent();
    final GadgetActionEvent.GadgetUIContext uiContext = actionEvent.getContext();
    // Configuration columns do not count the tree column, so table column 2 asks the configuration
    // for column 1.
    String columnName = _form.getConfiguration().getColumnName(column - 1, uiContext);
    _columnNames.add(columnName);
    if (columnName == null) {
      columnName = super.getColumnName(column);
    }
    return columnName;
  }

  private GadgetActionEvent createDefaultActionEvent() {
    final GadgetActionEventImpl.GadgetActionEventBuilder builder = new GadgetActionEventImpl.GadgetActionEventBuilder(_specialistsBroker, _form);
    builder.setDisplayLanguage(_context.getDisplayLanguage());
    builder.setPersistencyLanguage(_context.getPersistencyLanguage());
    builder.setStoreType(_context.getStoreType());
    builder.setElement(_context.getElement());
    builder.setActionCommand("BUILD_COLUMN_NAMES");
    builder.setSource(_context.getFormUid());
    return builder.build();
  }

  @Override
  public int getColumnCount() {
    return _columnClasses.size();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return _columnClasses.get(column);
  }

  @Override
  public boolean isCellEditable(Object o, int column) {
    // Column 0 is never editable; other columns follow the renderer at column - 1, and a null or
    // empty renderer list makes every cell read-only.
    if (column == 0) {
      return false;
    }
    final List<FormDataCellRenderer<?>> cellRenderer = _formDataRenderer;
    return cellRenderer != null && !cellRenderer.isEmpty() && cellRenderer.get(column - 1).isEditable();
  }

  @Override
  public Object getChild(Object parent, int index) {
    // Example: with _nearestRowAtTop 5 and _visibleRowCount 10, indices 5 to 14 give real nodes
    // and index 20 gives the placeholder, unless _fetchingRealNode is set.
    if (preventUpdate(index)) return _emptyNode;

    final TreeNode node = (TreeNode) parent;
    return node.getChildAt(index);
  }

  private boolean preventUpdate(int index) {
    return (index < _nearestRowAtTop || index >= _nearestRowAtTop + _visibleRowCount) && !_fetchingRealNode;
  }

  @Override
  public int getChildCount(Object parent) {
    final TreeTableNode node = (TreeTableNode) parent;
    final Object userObject = node.getUserObject();
    // An entry whose user object is a FormDataImpl reports the size of its data as child count,
    // even when the node has no child nodes.
    if (userObject instanceof FormDataImpl) {
      return ((FormDataImpl) userObject).getData().getSize();
    } else {
      return node.getChildCount();
    }
  }

  /**
   * @param row    The row to get the string value for.
   * @param column The column to get the string value for.
   * @return The string value for the given field.
   */
  public String getStringValueAt(int row, int column) {
    // get reads the root directly, so rows outside the visible window work here too.
    final FormData data = get(row);

    @SuppressWarnings("unchecked")
    final FormDataCellRenderer<FormData> renderer = (FormDataCellRenderer<FormData>)
            _formDataRenderer.get(column);

    renderer.setValue(data, EditorValue.SOLE_LANGUAGE);
    // The row is rendered first so the renderer holds this value before its string form is read.
    renderer.getRendererComponent(
            data, false, false, row, 20, column, 100, _context.getDisplayLanguage());

    return renderer.getStringValue();
  }

  @Override
  public Object getValueAt(Object node, int column) {
    // The node itself is the cell value, so renderers receive the whole tree node.
    return node;
  }

  @Override
  public void setValueAt(Object value, Object node, int column) {
    final FormData formData = (FormData) ((TreeTableNode) node).getUserObject();
    final List<FormDataCellRenderer<?>> rendererList = _formDataRenderer;
    if (rendererList != null) {
      @SuppressWarnings({"unchecked"})
      final FormDataCellRenderer<FormData> renderer = (FormDataCellRenderer) rendererList.get(column - 1);
      renderer.updateValue(formData, EditorValue.SOLE_LANGUAGE, value);
    } else {
      throw new RendererNotFoundException(_form.getDataFactory(), column - 1, value);
    }
  }

  public void clear() {
    // Removing from the end keeps the indices of the entries still to be removed valid.
    for (int i = size() - 1; i >= 0; i--) {
      remove(i);
    }
  }

  public void swap(int aIndex, int bIndex) {
    // Putting the smaller index first lets the removals below leave aIndex unshifted.
    if (aIndex > bIndex) {
      swap(bIndex, aIndex);
    } else {
      final MutableTreeTableNode root = (MutableTreeTableNode) getRoot();

      // Either index may lie outside the visible window, where getChild yields the placeholder and
      // fetchRealNodeIfAbsent swaps in the real node.
      final MutableTreeTableNode aNode = fetchRealNodeIfAbsent(Objects.requireNonNull((MutableTreeTableNode) getChild(root, aIndex)), aIndex);
      final MutableTreeTableNode bNode = fetchRealNodeIfAbsent(Objects.requireNonNull((MutableTreeTableNode) getChild(root, bIndex)), bIndex);
      // The node at the higher index goes first so its removal does not shift aIndex; e.g. swap(2,
      // 5) removes 5 then 2, inserts the old fifth node at 2 and the old second node at 5.
      bNode.removeFromParent();
      aNode.removeFromParent();
      root.insert(bNode, aIndex);
      root.insert(aNode, bIndex);
      // One change event per slot, each naming the node that now sits at that index.
      modelSupport.fireChildrenChanged(new TreePath(root), new int[]{aIndex}, new Object[]{bNode});
      modelSupport.fireChildrenChanged(new TreePath(root), new int[]{bIndex}, new Object[]{aNode});
      // Restores placeholder handling for off-window rows once both real nodes are in place.
      _fetchingRealNode = false;
    }
  }

  private MutableTreeTableNode fetchRealNodeIfAbsent(MutableTreeTableNode node, int index) {
    // Only the placeholder has no parent, because EmptyTreeTableNode ignores setParent.
    if (node.getParent() == null) {
      // The flag is set before firing so getChild returns real nodes while listeners react and for
      // the lookup below.
      _fetchingRealNode = true;
      fireChildChanged(index);

      final MutableTreeTableNode root = (MutableTreeTableNode) getRoot();
      return Objects.requireNonNull((MutableTreeTableNode) getChild(root, index));
    }
    return node;
  }

  /**
   * Retrieves an element of the list.
   *
   * @param index The element's index.
   * @return The element for the index.
   * @throws IndexOutOfBoundsException If the index is invalid.
   */
  public IdProvidingFormData get(int index) throws IndexOutOfBoundsException {
    // Bypasses the window of getChild; a user object that is not an IdProvidingFormData makes the
    // cast throw ClassCastException.
    return (IdProvidingFormData) getRoot().getChildAt(index).getUserObject();
  }

  @Override
  public boolean isLeaf(Object node) {
    return ((TreeNode) node).isLeaf();
  }

  /**
   * Adds a value to the list.
   *
   * @param data The value to add.
   */
  public void add(FormData data) {
    // Inserting at the current child count appends the entry at the end.
    add(getRoot().getChildCount(), data);
  }

  /**
   * Adds a value to the list for a given index.
   *
   * @param index The element's index.
   * @param formData   The element's value.
   */
  void add(int index, FormData formData) {
    if (formData == null) {
      throw new NullPointerException();
    }
    // The new node allows children, and insertNodeInto fires the added event.
    insertNodeInto(new DefaultMutableTreeTableNode(formData, true), (MutableTreeTableNode) getRoot(), index);
  }

  /**
   * Adds multiple values to the list.
   *
   * @param datas The values to be added.
   */
  public void addAll(Collection<? extends FormData> datas) {
    for (FormData data : datas) {
      add(data);
    }
  }

  /**
   * Removes an element from the list.
   *
   * @param index The index of the element to be removed.
   * @throws IndexOutOfBoundsException If the index is invalid.
   */
  public FormData remove(int index) throws IndexOutOfBoundsException {
    final TreeNode parent = getRoot();
    final MutableTreeTableNode node = (MutableTreeTableNode) parent.getChildAt(index);

    if (node == null) {
      throw new IllegalStateException("Not null node expected.");
    }

    removeNodeFromParent(node);

    return (FormData) node.getUserObject();
  }

  /**
   * Retrieves the size of the list.
   *
   * @return the size.
   */
  public int size() {
    return getRoot().getChildCount();
  }

  public void fireChildChanged(int childIndex) {
    final MutableTreeTableNode root = (MutableTreeTableNode) getRoot();
    final MutableTreeTableNode node = (MutableTreeTableNode) root.getChildAt(childIndex);
    if(node == null) {
      throw new IllegalStateException("Expected not null TreeTableNode for childIndex='" + childIndex + '\'');
    }

    try {
      modelSupport.fireChildChanged(new TreePath(root), childIndex, node);
    } catch (java.lang.NullPointerException npe) {
      final String message = "Upps, should not happen, but has no bad impact to the gui.";
      Logging.logDebug(message, npe, FsListTreeTableModel.class);
    }
  }

  public void fireChildrenChanged(final int[] affectedRows) {
    final MutableTreeTableNode root = (MutableTreeTableNode) getRoot();
    Object[] nodes = new MutableTreeTableNode[affectedRows.length];
    for (int i = 0, affectedRowsLength = affectedRows.length; i < affectedRowsLength; i++) {
      int index = affectedRows[i];
      // Indices are resolved directly on the root, so each listed row yields its real node.
      nodes[i] = root.getChildAt(index);
    }
    modelSupport.fireChildrenChanged(new TreePath(root), affectedRows, nodes);
  }

  @Override
  public void removeNodeFromParent(MutableTreeTableNode node) {
    // The placeholder is never attached to the root, so removing it does nothing and fires no
    // event.
    if (node instanceof EmptyTreeTableNode) return;

    final TreeTableNode parent = node.getParent();
    if (parent == null) {
      throw new IllegalStateException("node does not have a parent.");
    }

    // The index is read before detaching because the parent no longer holds the node afterwards.
    int index = parent.getIndex(node);
    node.removeFromParent();

    modelSupport.fireChildRemoved(new TreePath(getPathToRoot(parent)), index, node);
  }

  @Override
  public void insertNodeInto(MutableTreeTableNode newChild, MutableTreeTableNode parent, int index) {
    parent.insert(newChild, index);
    int[] newIndexs = new int[1];
    newIndexs[0] = index;
    modelSupport.fireChildAdded(
            new TreePath(getPathToRoot(parent)), newIndexs[0], newChild);
  }


  public void setNearestRowAtTop(int row) {
    // A negative row or the current top row is ignored, so scrolling to the same row fires
    // nothing.
    if (row > -1 && row != _nearestRowAtTop) {
      _nearestRowAtTop = row;
      updateVisibleRows();
    }
  }

  void updateVisibleRows() {
    if (size() == 0) return;

    final int start = _nearestRowAtTop;
    // Example: size 12, top row 5 and count 10 give end 12 and rows 5 to 11; with a top row of 12
    // or more the range is empty and nothing fires.
    final int end = start + _visibleRowCount > size() ? size() : start + _visibleRowCount;
    final int changedRowsSize = end - start;
    if (changedRowsSize < 1) return;

    final int[] rows = ArrayUtil.newIntArray(changedRowsSize);
    int index = 0;
    for (int i = start; i < end; i++) {
      rows[index] = i;
      index++;
    }

    // Skips the event when exactly these rows were announced last time.
    if (Arrays.equals(_lastUpdatedRows, rows)) return;

    _lastUpdatedRows = rows;
    fireChildrenChanged(rows);
  }

  void setVisibleRowCount(int visibleRowCount) {
    // A new count announces the rows of the resized window.
    if (_visibleRowCount != visibleRowCount) {
      _visibleRowCount = visibleRowCount;
      updateVisibleRows();
    }
  }


  /**
   * setParent is a no-op here, so the node keeps a null parent; the constructor calls the
   * superclass setter directly.
   */
  private static class EmptyTreeTableNode extends DefaultMutableTreeTableNode {
    private EmptyTreeTableNode(Object userObject) {
      super(userObject);
      super.setParent(null); // important!
    }

    @Override
    public void setParent(MutableTreeTableNode newParent) {
    }
  }
}
