/*
 * A modal Swing dialog shows one editable URL row for each language and template set of a
 * TableEntries object, and writes confirmed edits back into it. The constructor prepares the
 * entry, maps the project's template sets by id and loads its languages, then builds a path field
 * with a copy button, a sorted three-column table and OK/Cancel buttons. Edits stay in the inner
 * table model's map of changed URIs until OK. The cell renderer reads that map through pseudo
 * column -1 to draw edited rows in italics. Callers open the dialog through getResult, which
 * blocks while the modal dialog is shown and reports whether OK completed. OK first rejects
 * duplicate URLs for page-reference entries, then save pushes the pending changes into the entries
 * and marks the entry changed.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * The dialog to display the possible URLs for a given entity per language and templateset.
 */
public class URLDialog extends SelfDisposingDialog implements ActionListener
{
  private final SpecialistsBroker _broker;
  private final TableEntries<?> _entry;
  private final List<Language> _languages;
  /**
   * Keyed by template set id, so getValueAt can turn a row's template set id into a display name.
   */
  private final Map<Long, TemplateSet> _templateSets;
  private final FsTextField _pathFld;
  private final JButton _copyPathBtn;
  private final JButton _okBtn;
  private final JButton _cancelBtn;
  private final URLTableModel _tableModel;
  private final JTable _table;
  /**
   * Set only by a successful OK and reset by getResult before each showing.
   */
  private boolean _okClicked;

  /**
   * Creates a new modal dialog with the given {@code owner} frame to display and edit the possible
   * URLs for the given {@code entry}.
   *
   * @param owner  the owner frame of the modal dialog
   * @param broker the Specialists broker
   * @param entry  the table entry for which to display the URLs
   */
  public URLDialog(final Window owner, final SpecialistsBroker broker, final TableEntries<?> entry) {
    super(owner);
    _broker = broker;
    _entry = entry;
    // Runs before the table model reads any row from the entry's entries list.
    _entry.initDefaults();

    // modal dialog
    setModal(true);
    setResizable(true);

    final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
    setTitle(localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.EditURLTitle")
        + " - " + UrlUtil.getLabel(broker, entry.getElement()));
    setLayout(new BorderLayout());

    _templateSets = new HashMap<Long, TemplateSet>();
    for (final TemplateSet templateSet : broker.requireSpecialist(ProjectAgent.TYPE).getTemplateSets()) {
      _templateSets.put(templateSet.getId(), templateSet);
    }
    _languages = broker.requireSpecialist(LanguageAgent.TYPE).getLanguages();

    // add header panel
    final JPanel topPanel = new JPanel(new BorderLayout(5, 5));
    topPanel.setOpaque(false);
    topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    _pathFld = new FsTextField(25);
    // Consuming Enter on key press stops the window-wide Enter binding of the OK button from
    // firing. Releasing Enter then clicks the copy button, so Enter in this field applies the path
    // instead of closing the dialog.
    _pathFld.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          e.consume();
        }
      }

      @Override
      public void keyReleased(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          _copyPathBtn.doClick();
        }
      }
    });
    // The field is prefilled only when the entries share a common path; otherwise it starts empty.
    if (entry.hasCommonPaths()) {
      _pathFld.setText(entry.getPathsInfo());
    }

    // Shows the element's slash-separated display path from getPath, next to the element's tree
    // icon.
    topPanel.add(new JLabel(getPath(entry.getElement()),
        AccessChildTreeModel.getIconForStoreElement(entry.getElement()), JLabel.LEADING), BorderLayout.NORTH);
    topPanel.add(new JLabel(localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.URLTitle")),
        BorderLayout.WEST);
    topPanel.add(_pathFld, BorderLayout.CENTER);
    _copyPathBtn = new FsButton(localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.CopyPathBtn"));
    _copyPathBtn.setToolTipText(localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.CopyPathToolTip"));
    _copyPathBtn.setOpaque(false);
    _copyPathBtn.addActionListener(this);
    topPanel.add(_copyPathBtn, BorderLayout.EAST);

    // table
    _tableModel = new URLTableModel();
    _table = new JTable();
    // The table shows the sorter, not URLTableModel directly. View row indices can therefore
    // differ from model rows, and code that works with selected rows goes through
    // _table.getModel(). At start, column 0 (language) gets sorting status 1.
    final TableSorter sorter = new TableSorter(_tableModel, _table.getTableHeader());
    _table.setModel(sorter);
    sorter.setSortingStatus(0, 1);
    _table.setRowHeight(21);
    _table.getColumnModel().getColumn(0).setPreferredWidth(100);
    _table.getColumnModel().getColumn(1).setPreferredWidth(140);
    _table.getColumnModel().getColumn(2).setPreferredWidth(300);
    _table.getTableHeader().setReorderingAllowed(false);
    _table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
                                                     final boolean hasFocus, final int row, final int column) {
        // to prevent overwriting the selectionColumn
        isSelected = isSelected || table.getSelectedRow() == row;
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // row is not the correct row-index because of the sorter and it has an extra value as column
        final boolean changed = Boolean.TRUE.equals(table.getModel().getValueAt(row, -1));
        setFont(getFont().deriveFont(changed ? Font.ITALIC : Font.PLAIN));
        return this;
      }
    });
    _table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        // Whenever the row selection changes, the column selection is forced back to column 2, the
        // only editable column.
        if (_table.getSelectedColumn() != 2) {
          _table.getColumnModel().getSelectionModel().setSelectionInterval(2, 2);
        }
      }
    });

    // add the main panel
    final JPanel centerPanel = new JPanel(new BorderLayout());
    centerPanel.setOpaque(false);
    centerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    final JScrollPane tableSp = new JScrollPane(_table);
    tableSp.getVerticalScrollBar().setUnitIncrement(10);
    tableSp.setBorder(BorderFactory.createEtchedBorder());
    centerPanel.add(tableSp, BorderLayout.CENTER);

    // add the button panel
    _okBtn = new FsButton(localizationAgent.getMessage("global_OK"));
    _okBtn.setOpaque(false);
    _okBtn.addActionListener(this);
    _okBtn.setDefaultCapable(true);
    _cancelBtn = new FsButton(localizationAgent.getMessage("global_Cancel"));
    _cancelBtn.setOpaque(false);
    _cancelBtn.addActionListener(this);
    // Both bindings call actionPerformed with the button as source, so Enter acts as OK and Escape
    // as Cancel anywhere in the window.
    _okBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    _cancelBtn.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    final JPanel btnPanel = new JPanel();
    btnPanel.setOpaque(false);
    btnPanel.add(_okBtn);
    btnPanel.add(_cancelBtn);

    add(topPanel, BorderLayout.NORTH);
    add(centerPanel, BorderLayout.CENTER);
    add(btnPanel, BorderLayout.SOUTH);

    setSize(540, 320);
    GuiUtil.centerWindowOnScreen(this);
  }

  /**
   * Recurses upward until the parent is null or a Store, so the store itself is left out. For
   * example, element C under B under A, whose parent is a Store, gives "A/B/C".
   */
  private String getPath(final StoreElement element) {
    final StoreElement parent = element.getParent();
    final String label = _broker.requireSpecialist(UIAgent.TYPE).getDisplayName((IDProvider) element);
    if (parent != null && !(parent instanceof Store)) {
      return getPath(parent) + '/' + label;
    } else {
      return label;
    }
  }

  /**
   * Returns the result of the URL entry operation. The underlying {@link TableEntries}-object
   * is updated immediately if the result is {@code true}.
   *
   * @return {@code true} if the operation is confirmed, {@code false} otherwise
   */
  public boolean getResult() {
    // Reset first so an earlier OK cannot leak into this result. For a modal dialog,
    // setVisible(true) returns only after OK or Cancel hides it.
    _okClicked = false;
    setVisible(true);
    return _okClicked;
  }

  /**
   * Enables / disables this dialog.
   *
   * @param value {@code true} to enable the dialog, {@code false} to disable it
   */
  @Override
  public void setEnabled(final boolean value) {
    _table.setEnabled(value);
    _pathFld.setEnabled(value);
    _copyPathBtn.setEnabled(value);
    // OK is hidden rather than disabled, while Cancel stays usable.
    _okBtn.setVisible(value);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void actionPerformed(final ActionEvent e) {
    if (e.getSource() == _okBtn) {
      // Commits any open cell edit into the model before the duplicate check reads column 2.
      final TableCellEditor cellEditor = _table.getCellEditor();
      if (cellEditor != null) {
        cellEditor.stopCellEditing();
      }

      // Only page-reference entries are checked. Trimmed, non-empty URLs must be unique. On the
      // first repeat an error is shown and the method returns, so nothing is saved and the dialog
      // stays open. For example, "/a/" and " /a/" conflict after trimming.
      if (_entry instanceof PageRefTableEntries) {
        final Set<String> tableUris = new HashSet<String>();
        for (int i = 0; i < _tableModel.getRowCount(); i++) {
          // Column 2 yields either the pending edit or the stored complete path.
          final String uri = ((String) _tableModel.getValueAt(i, 2)).trim();

          if (!uri.isEmpty()) {
            if (tableUris.contains(uri)) {
              CMSDialog.showErrorDialog(this, _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
                  "fs-resource.fs.stores.globalstore_URLSettings.PathConflictMsg1", uri));
              return;
            } else {
              tableUris.add(uri);
            }
          }
        }
      }
      _tableModel.save();
      _okClicked = true;
      setVisible(false);
    } else if (e.getSource() == _cancelBtn) {
      setVisible(false);
    } else if (e.getSource() == _copyPathBtn) {
      // The typed path is normalized and written back, so the field shows exactly the value copied
      // into the rows.
      final String path = UrlUtil.cleanUpUrl(UrlUtil.unifyUrl(_pathFld.getText()), true);
      _pathFld.setText(path);
      final int rowCount = _tableModel.getRowCount();

      // if no rows are selected --> add all
      if (_table.getSelectionModel().getMinSelectionIndex() == -1) {
        // With no row selected, every row is selected, so the path is copied to all rows.
        _table.getSelectionModel().setSelectionInterval(0, rowCount - 1);
      }

      for (int i = 0; i < rowCount; i++) {
        if (_table.getSelectionModel().isSelectedIndex(i)) {
          // Selection indices are view rows, so the value goes through the table's model, the
          // sorter, rather than straight to URLTableModel.
          _table.getModel().setValueAt(path, i, 2);
        }
      }
      // URLTableModel.setValueAt fires no change event, so the repaint makes the new paths and the
      // italic marking visible.
      _table.repaint();
    }
  }

  // The table model for representing the URLs
  private class URLTableModel extends AbstractTableModel
  {
    private static final long serialVersionUID = 1L;

    /**
     * Pending URLs per row. An entry is present only while its trimmed URL differs from the stored
     * complete path.
     */
    private final Map<TableEntry, String> _changedURIs;

    URLTableModel() {
      _changedURIs = new HashMap<TableEntry, String>();
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
        case 0:
          return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.stores.globalstore_URLSettings.LanguageTitle");
        case 1:
          return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.stores.globalstore_URLSettings.TemplateSetTitle");
        case 2:
          return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.stores.globalstore_URLSettings.URLTitle");
        default:
          return "?";
      }
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      return column == 2;
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      return String.class;
    }

    @Override
    public int getRowCount() {
      // One row per language and template set pair. For example, 2 languages and 3 template sets
      // give 6 rows, and each row indexes _entry.getEntries() directly.
      return _languages.size() * _templateSets.size();
    }

    @Override
    public int getColumnCount() {
      return 3;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final TableEntry entry = _entry.getEntries().get(row);

      switch (column) {
        case -1: // dirty state column
          return _changedURIs.containsKey(entry);
        case 0:
          return entry.getKey().getLanguageAbbreviation();
        case 1:
          final TemplateSet templateSet = _templateSets.get(entry.getTemplateSetId());
          return _broker.requireSpecialist(UIAgent.TYPE).getDisplayName(templateSet);
        case 2:
          final String path = _changedURIs.get(entry);
          // A pending edit takes precedence over the stored path.
          return path != null ? path : entry.getCompletePath();
        default:
          return "";
      }
    }

    @Override
    public void setValueAt(final Object value, final int row, final int column) {
      final TableEntry entry = _entry.getEntries().get(row);
      final String url = ((String) value).trim();

      // Setting a row back to its stored path drops the pending change, so the row is neither
      // italic nor saved. For example, stored "/a/b" and typed " /a/b " compare equal after
      // trimming.
      if (entry.getCompletePath().equals(url)) {
        _changedURIs.remove(entry);
      } else {
        _changedURIs.put(entry, url);
      }
    }

    public void save() {
      // Repeats the editor stop so that save also commits an open edit when called on its own.
      final TableCellEditor editor = _table.getCellEditor();
      if (editor != null) {
        editor.stopCellEditing();
      }

      for (final Map.Entry<TableEntry, String> e : _changedURIs.entrySet()) {
        final TableEntry entry = e.getKey();
        final String url = e.getValue();
        if (entry instanceof PageRefTableEntry) {
          final PageRefTableEntry refEntry = (PageRefTableEntry) entry;
          // An empty URL clears both parts of the page reference's path.
          if (url.length() == 0) {
            refEntry.setPath(null, null);
            continue;
          }

          final String[] s;
          // A leading slash is ensured before splitting. For example, "news/index.html" becomes
          // "/news/index.html". The first part is then unified and cleaned with flag true, and the
          // second part is only cleaned with flag false.
          if (url.charAt(0) == '/') {
            s = UrlUtil.splitUrl(url);
          } else {
            s = UrlUtil.splitUrl('/' + url);
          }
          refEntry.setPath(UrlUtil.cleanUpUrl(UrlUtil.unifyUrl(s[0]), true), UrlUtil.cleanUpUrl(s[1], false));
        } else if (entry instanceof FolderTableEntry) {
          // Folder entries keep the whole URL, unified but not split. Entries of any other type
          // are skipped.
          entry.setCompletePath(UrlUtil.unifyUrl(url));
        }
      }
      // Only ever raises the changed flag: an entry already marked changed stays changed even with
      // no pending edits.
      _entry.setChanged(_entry.hasChanged() || !_changedURIs.isEmpty());
    }
  }
}
