package de.galbevo.firstspirit.ui.views.swing.templatestore.styles;

import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.SignalListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the display rules (styles) of a table format template, in their order. Tracks
 * whether the rules differ from the loaded ones and signals every change.
 */
public class StylesTableModel extends AbstractTableModel {

  private static final long serialVersionUID = 1L;

  /**
   * A column header is this prefix plus the column's key, looked up through the localization
   * agent.
   */
  private static final String KEY_PREFIX = "fs-resource.fs.client.gui.tree.store.templatestore.TSTableFormatTemplateView.PropertiesViewComponent_";

  /**
   * The columns of the table.
   */
  public enum Column {
    /** the cells the rule applies to */
    TYPE(String.class, "ApplyFor"),
    /** the style template to use */
    STYLE(StyleTemplate.class, "TemplateToBeUsed"),
    /** whether editors may change the content of the cells */
    EDITABLE(Boolean.class, "Editable"),
    /** whether editors may remove the rows/columns */
    DELETEABLE(Boolean.class, "Deletable"),
    /** the stored rule */
    PREVIEW(StyleTemplateLink.class, "Preview");

    private final Class<?> _type;
    private final String _key;

    Column(final Class<?> type, final String key) {
      _type = type;
      _key = key;
    }

    /**
     * Indices follow the declaration order; a table column index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Column get(final int index) {
      return values()[index];
    }
  }

  private final transient LocalizationAgent _localizationAgent;
  private final transient StyleRenderer _styleRenderer;
  private final List<Style> _styles = new ArrayList<Style>();
  /**
   * setValueAt changes Style objects in place, so this list must not share objects with _styles,
   * or isModified would miss such changes.
   */
  private final List<Style> _loaded = new ArrayList<Style>();
  /**
   * A copy-on-write list lets a listener register or be added while an event is being delivered.
   */
  private final List<SignalListener> _listeners = new CopyOnWriteArrayList<SignalListener>();

  public StylesTableModel(final SpecialistsBroker broker) {
    _localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    _styleRenderer = new StyleRenderer(_localizationAgent);
  }

  public void addModificationListener(final SignalListener listener) {
    _listeners.add(listener);
  }

  /**
   * Loads the styles of the given links; the model is unmodified afterwards.
   */
  public void loadStyles(final Iterable<StyleTemplateLink> links) {
    _styles.clear();
    _loaded.clear();
    for (final StyleTemplateLink link : links) {
      _styles.add(Style.from(link));
      _loaded.add(Style.from(link));
    }
    fireChanged();
  }

  public List<Style> getStyles() {
    // The list is a copy, but the Style objects in it are the ones the model holds.
    return new ArrayList<Style>(_styles);
  }

  public Style getStyle(final int row) {
    return _styles.get(row);
  }

  public void setStyle(final int row, final Style style) {
    _styles.set(row, style);
    fireChanged();
  }

  /**
   * Adds a style after the given row, or at the end if no row is given.
   *
   * @return the row of the new style
   */
  public int addStyle(final int selectedRow, final Style style) {
    // With row 2 selected out of 5, the style goes to row 3; -1 or any row out of range appends
    // it.
    final int row = selectedRow >= 0 && selectedRow < _styles.size() ? selectedRow + 1 : _styles.size();
    _styles.add(row, style);
    fireChanged();
    return row;
  }

  public void removeAll(final int[] rows) {
    // The caller's array stays unsorted; removing from the highest index down keeps the lower ones
    // valid, e.g. {3, 1} removes 3 and then 1.
    final int[] sorted = rows.clone();
    Arrays.sort(sorted);
    for (int i = sorted.length - 1; i >= 0; i--) {
      _styles.remove(sorted[i]);
    }
    fireChanged();
  }

  /**
   * Moves the given rows one up; the rows are changed to the new positions.
   */
  public void moveUp(final int[] rows) {
    // The caller's array is sorted in place, because it is also changed to hold the new positions.
    Arrays.sort(rows);
    // If the first row is already at the top nothing moves, so the selected rows keep their
    // spacing.
    if (rows.length == 0 || rows[0] == 0) {
      return;
    }
    // Going upwards, each row swaps with the one above it, which is unselected or already moved;
    // {1, 2} becomes {0, 1}.
    for (int i = 0; i < rows.length; i++) {
      _styles.add(rows[i] - 1, _styles.remove(rows[i]));
      rows[i]--;
    }
    fireChanged();
  }

  /**
   * Moves the given rows one down; the rows are changed to the new positions.
   */
  public void moveDown(final int[] rows) {
    Arrays.sort(rows);
    // If the last selected row is already at the bottom nothing moves; an empty selection does
    // nothing and fires no event.
    if (rows.length == 0 || rows[rows.length - 1] >= _styles.size() - 1) {
      return;
    }
    // Moving from the bottom up keeps a moved row from being pushed back by the selected row below
    // it.
    for (int i = rows.length - 1; i >= 0; i--) {
      _styles.add(rows[i] + 1, _styles.remove(rows[i]));
      rows[i]++;
    }
    fireChanged();
  }

  /**
   * @return whether the styles differ from the loaded ones
   */
  public boolean isModified() {
    // Order counts: the same styles in another order are reported as modified.
    if (_styles.size() != _loaded.size()) {
      return true;
    }
    for (int i = 0; i < _styles.size(); i++) {
      if (!same(_styles.get(i), _loaded.get(i))) {
        return true;
      }
    }
    return false;
  }

  private static boolean same(final Style a, final Style b) {
    // The rule fields are compared one by one; a null targetTemplate is equal only to another
    // null.
    return a.column == b.column && a.row == b.row && a.columnRegion == b.columnRegion && a.rowRegion == b.rowRegion
        && a.editable == b.editable && a.deletable == b.deletable && NullSafe.equal(a.targetTemplate, b.targetTemplate);
  }

  private void fireChanged() {
    // The table is updated first, then every modification listener runs, for loadStyles as for
    // every edit.
    fireTableDataChanged();
    for (final SignalListener listener : _listeners) {
      listener.onEvent();
    }
  }

  @Override
  public int getRowCount() {
    return _styles.size();
  }

  @Override
  public int getColumnCount() {
    return Column.values().length;
  }

  @Override
  public String getColumnName(final int column) {
    return _localizationAgent.getMessage(KEY_PREFIX + Column.get(column)._key);
  }

  @Override
  public Class<?> getColumnClass(final int column) {
    return Column.get(column)._type;
  }

  @Override
  public boolean isCellEditable(final int row, final int column) {
    final Column col = Column.get(column);
    // Only the two flags can be edited in the table; DELETEABLE only where the style supports it.
    return col == Column.EDITABLE || (col == Column.DELETEABLE && _styles.get(row).supportsDeletable());
  }

  @Override
  public Object getValueAt(final int row, final int column) {
    final Style style = _styles.get(row);
    switch (Column.get(column)) {
      case TYPE:
        return _styleRenderer.createScopePhrase(style);
      case STYLE:
        return style.targetTemplate;
      case EDITABLE:
        return style.editable;
      case DELETEABLE:
        return style.deletable;
      case PREVIEW:
      default:
        return style.link;
    }
  }

  @Override
  public void setValueAt(final Object value, final int row, final int column) {
    final Style style = _styles.get(row);
    final Column col = Column.get(column);
    if (col == Column.EDITABLE) {
      // Any value other than Boolean.TRUE, null included, stores false.
      style.editable = Boolean.TRUE.equals(value);
    } else if (col == Column.DELETEABLE) {
      style.deletable = Boolean.TRUE.equals(value);
    } else {
      // Other columns are read-only here, so the value is dropped and no change is fired.
      return;
    }
    fireChanged();
  }
}
