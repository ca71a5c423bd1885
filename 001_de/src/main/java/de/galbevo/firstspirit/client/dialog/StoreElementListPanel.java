package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Lists store elements (name and id, optionally whether they are released); the selected element can be
 * shown in the client.
 */
public class StoreElementListPanel extends JPanel {

  private static final long serialVersionUID = 1L;

  private final GuiHost _host;
  private final Window _owner;
  private final List<StoreElementCarrier> _entries;
  private final boolean _showReleaseColumn;
  private final JTable _table;

  /**
   * @param showNotVisibleElementsMsg whether a hint is shown that elements the user may not see are left out
   * @param sort                      whether the entries are sorted by name
   */
  public StoreElementListPanel(final GuiHost host, final Window owner, final String label, final List<? extends StoreElementCarrier> entries,
                               final boolean showNotVisibleElementsMsg, final boolean showReleaseColumn, final boolean sort) {
    super(new BorderLayout(0, 5));
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    _host = host;
    _owner = owner;
    _showReleaseColumn = showReleaseColumn;
    // This is a copy, so sorting never reorders the caller's list. The table model reads rows from
    // this copy.
    _entries = new ArrayList<StoreElementCarrier>(entries);
    if (sort) {
      // Sorts case-insensitively by the same name the cell shows, so an entry without an element
      // sorts by its id as text.
      Collections.sort(_entries, new Comparator<StoreElementCarrier>() {
        @Override
        public int compare(final StoreElementCarrier o1, final StoreElementCarrier o2) {
          return getEntryName(o1).compareToIgnoreCase(getEntryName(o2));
        }
      });
    }

    final ExtendedResourceBundle bundle = host.getResourceBundle();
    if (label != null) {
      add(new JLabel(label), BorderLayout.NORTH);
    }

    _table = new JTable(new EntriesModel(bundle));
    _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _table.setDefaultRenderer(StoreElementCarrier.class, new DefaultTableCellRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                     final boolean hasFocus, final int row, final int column) {
        final StoreElementCarrier carrier = (StoreElementCarrier) value;
        // The cell shows the computed name, not the carrier itself. Only entries with an element
        // get an icon.
        super.getTableCellRendererComponent(table, getEntryName(carrier), isSelected, hasFocus, row, column);
        setIcon(carrier.getElement() != null ? StoreElementIcons.getIcon(carrier.getElement()) : null);
        return this;
      }
    });
    _table.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        if (e.getClickCount() == 2 && isSelectNodeEnabled()) {
          // The earlier check already ensures an element, so this shows the release version
          // exactly when the entry is a release entry.
          showSelectedElementInClient(!isSelectNodeInCurrent());
        }
      }
    });
    add(new JScrollPane(_table), BorderLayout.CENTER);

    if (showNotVisibleElementsMsg) {
      add(new JLabel(bundle.getString("fs.client.dialog.StoreElementListDialog_NotVisibleElements")), BorderLayout.SOUTH);
    }
    setSize(getPreferredSize());
  }

  /**
   * Falls back step by step: no element gives the id, and a missing or empty display name in the
   * GUI language gives the uid.
   */
  private String getEntryName(final StoreElementCarrier carrier) {
    final IDProvider element = carrier.getElement();
    if (element == null) {
      return String.valueOf(carrier.getId());
    }
    final Language language = _host.getGuiLanguage();
    final String name = language != null ? element.getDisplayName(language) : null;
    return name != null && name.length() > 0 ? name : element.getUid();
  }

  public void addListSelectionListener(final ListSelectionListener listener) {
    _table.getSelectionModel().addListSelectionListener(listener);
  }

  private StoreElementCarrier getSelectedEntry() {
    final int row = _table.getSelectedRow();
    // Maps the view row to the model row. This only matters if the table gets a row sorter;
    // without one the index is unchanged.
    return row >= 0 ? _entries.get(_table.convertRowIndexToModel(row)) : null;
  }

  /**
   * @return whether an element is selected which can be shown
   */
  public boolean isSelectNodeEnabled() {
    final StoreElementCarrier entry = getSelectedEntry();
    return entry != null && entry.getElement() != null;
  }

  public boolean isSelectNodeInCurrent() {
    final StoreElementCarrier entry = getSelectedEntry();
    return entry != null && entry.getElement() != null && !entry.isRelease();
  }

  public boolean isSelectNodeInRelease() {
    final StoreElementCarrier entry = getSelectedEntry();
    // A release version exists if the entry is a release entry or its element is in the release
    // store.
    return entry != null && entry.getElement() != null && (entry.isRelease() || entry.getElement().isInReleaseStore());
  }

  /**
   * Shows the selected element in the client, in its release version if {@code release} is set and the entry
   * is a release element.
   */
  public void showSelectedElementInClient(final boolean release) {
    final StoreElementCarrier entry = getSelectedEntry();
    // When the release version is asked for but there is none, nothing is shown at all.
    if (entry == null || entry.getElement() == null || (release && !isSelectNodeInRelease())) {
      return;
    }
    ClientUtil.show(entry.getElement()).execute();
    // After the client has moved to the element, the owner window is brought back in front.
    if (_owner != null) {
      _owner.toFront();
    }
  }

  private class EntriesModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final ExtendedResourceBundle _bundle;

    EntriesModel(final ExtendedResourceBundle bundle) {
      _bundle = bundle;
    }

    @Override
    public int getRowCount() {
      return _entries.size();
    }

    @Override
    public int getColumnCount() {
      // The third column exists only with the release column. Otherwise column 2 is never asked
      // for, so the default branches below mean column 2.
      return _showReleaseColumn ? 3 : 2;
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return _bundle.getString("fs.client.dialog.StoreElementListDialog_Element");
        case 1:
          return _bundle.getString("fs.client.dialog.StoreElementListDialog_ID");
        default:
          return _bundle.getString("global_Release");
      }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      switch (column) {
        case 0:
          return StoreElementCarrier.class;
        case 1:
          return Long.class;
        default:
          return Boolean.class;
      }
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final StoreElementCarrier entry = _entries.get(row);
      switch (column) {
        case 0:
          return entry;
        case 1:
          return entry.getId();
        default:
          return entry.isRelease();
      }
    }
  }
}
