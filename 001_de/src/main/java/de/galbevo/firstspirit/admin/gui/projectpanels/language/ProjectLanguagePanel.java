/*
 * Builds a Swing panel that lists a project's languages in a table and changes them through a
 * popup menu, double clicks and drag and drop. Each menu action copies the project's current
 * language list, changes the copy, writes the whole list back with setLanguages and then notifies
 * the table model; if the write throws, the error is logged and the table is not notified. All
 * widgets, the model and the handler are created in initPanel, so the package-private getters
 * return null until it has run. Supported encodings are fetched from the server once, on first
 * use, and then cached.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SortedComboBox;
import de.galbevo.common.util.EncodingUtil;
import de.galbevo.common.util.SortOrder;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.admin.gui.LanguagePropertyDialog;
import de.galbevo.firstspirit.admin.gui.PanelProvider;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.io.PublicAccess;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.ListInputDialog;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.projectmanagement.LanguageDTO;
import de.galbevo.firstspirit.server.projectmanagement.LanguageImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DropMode;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Panel listing the languages of a project, with a popup menu to add, delete, edit and reorder them.
 */
public class ProjectLanguagePanel extends PanelProvider {

  /**
   * A Class object, not a logger; it is passed to the table model and to Logging.logError to
   * identify the source of log entries.
   */
  private static final Class<ProjectLanguagePanel> LOGGER = ProjectLanguagePanel.class;

  private final Window _parent;
  private final Project _project;
  private final AdminService _adminService;

  private final ExtendedResourceBundle _resourceBundle;
  private final GuiHostDelegatingSpecialistsBroker _broker;

  private JTable _languageTbl;
  private LanguageTableModel _languageTableModel;
  private JPopupMenu _popupLanguage;
  private JScrollPane _languageScrollPane;
  private JMenuItem _editLanguageMni;
  private JMenuItem _deleteLanguageMni;
  private JMenuItem _sortUpMni;
  private JMenuItem _sortDownMni;
  private JMenuItem _sortLastMni;
  /**
   * Stays null until getSupportedEncodings first runs or setSupportedEncodings presets it.
   */
  private List<String> _supportedEncodings;
  private LanguageHandler _languageHandler;

  /**
   * @param parent  {@link java.awt.Window}
   * @param host project GuiHost
   * @param project {@link de.galbevo.firstspirit.access.project.Project}
   * @param adminService {@link de.galbevo.firstspirit.access.AdminService}
   */
  public ProjectLanguagePanel(final Window parent, final GuiHost host, final Project project, final AdminService adminService) {
    // Only stores references; no widget exists until initPanel runs.
    _parent = parent;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);
    _resourceBundle = host.getResourceBundle();
    _project = project;
    _adminService = adminService;
  }

  @Override
  protected void initPanel() {
    // Fetched once per initPanel, so the add dialog always offers choices from this snapshot
    // rather than the server's current list.
    final List<Language> availableLanguages = _adminService.getLanguages();

    final LanguageMouseListener languageMouseListener = new LanguageMouseListener(this);
    _languageHandler = new LanguageHandler(this);

    _languageTableModel = new LanguageTableModel(_project, LOGGER, _resourceBundle);
    _languageTbl = new JTable(_languageTableModel) {
      @Override
      protected void processMouseEvent(final MouseEvent me) {
        super.processMouseEvent(me);
        // double click on a non-editable cell opens the edit dialog
        if (me.getClickCount() == 2 && me.getID() == MouseEvent.MOUSE_CLICKED) {
          final int row = _languageTbl.getSelectedRow();
          final int column = _languageTbl.getSelectedColumn();
          // Editable cells keep their in-place editor; only a non-editable cell opens the edit
          // dialog, through the edit menu item's own action.
          if (row != -1 && column != -1 && !_languageTableModel.isCellEditable(row, column)) {
            _editLanguageMni.doClick();
          }
        }
      }
    };

    // Single selection matters because every action reads exactly one row through getSelectedRow.
    _languageTbl.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    _languageTbl.setBackground(Color.white);
    _languageTbl.setOpaque(false);
    _languageTbl.setDefaultRenderer(Boolean.class, Renderer.getDefaultRenderer(Boolean.class));
    // Drag and drop between rows is handled by the transfer handler, which gets this panel to
    // reach the table, model and project.
    _languageTbl.setDragEnabled(true);
    _languageTbl.setDropMode(DropMode.INSERT_ROWS);
    _languageTbl.setTransferHandler(new LanguageTransferHandler(this));
    // The column index comes from the Column enum's ordinal, so the enum order must match the
    // model's column order.
    final TableColumn encodingColumn = _languageTbl.getColumnModel().getColumn(Column.HTML_ENCODING.ordinal());
    // Calling getSupportedEncodings here triggers the server lookup during initPanel; the combo
    // box list is fixed from then on.
    final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(getSupportedEncodings().toArray(new String[0]));
    final SortedComboBox<String> box = new SortedComboBox<String>(model);
    box.setMode(SortOrder.ASCENDING);
    encodingColumn.setCellEditor(new DefaultCellEditor(box) {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
        // If the cell holds an encoding outside the supported list, the box is first set to the
        // default html encoding, and only then does the base editor apply the cell value.
        if (!getSupportedEncodings().contains(value)) {
          box.setSelectedItem(EncodingUtil.getDefaultEncoding("html"));
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
      }
    });

    encodingColumn.setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
        // unsupported encodings are shown in red
        setForeground(getSupportedEncodings().contains(value) ? UIManager.getColor("Table.foreground") : Color.RED);
        // setForeground on this renderer sets its colour for unselected rows, so a selected row
        // keeps the table's selection colours even when its encoding is unsupported.
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      }
    });

    _languageScrollPane = new JScrollPane(_languageTbl);
    _languageScrollPane.setOpaque(false);
    _languageScrollPane.getViewport().setOpaque(false);

    // The listener is registered on both the scroll pane and the table, so clicks in the viewport
    // area below the last row also reach it.
    _languageScrollPane.addMouseListener(languageMouseListener);

    _popupLanguage = new JPopupMenu();
    final JMenuItem createLanguageMni = new JMenuItem(
        _resourceBundle.getString("fs.admin.ProjectDialog_New"));
    createLanguageMni.addActionListener(e -> {

      // A mutable copy, because setLanguages takes the complete new list.
      final List<Language> projectLanguages = new ArrayList<Language>(_project.getLanguages());

      final List<String> names = new ArrayList<String>();
      final List<Language> possibleNewLanguages = new ArrayList<Language>();
      // Languages already in the project are skipped; names and possibleNewLanguages are filled in
      // the same loop, so the dialog's index selects the matching entry in both.
      for (Language lang : availableLanguages) {
        if (!projectLanguages.contains(lang)) {
          names.add(lang.getName());
          possibleNewLanguages.add(lang);
        }
      }
      final ListInputDialog dialog = new ListInputDialog(_parent, names,
          _resourceBundle.getString("globalLanguage"),
          _resourceBundle.getString(
              "de.galbevo.firstspirit.admin_ChooseLangMsg"));
      final int index = dialog.getResult();
      // A result of -1 means the dialog offered no choice or was cancelled, and nothing changes.
      if (index > -1) {
        final Language selectedLanguage = possibleNewLanguages
            .get(index);
        LanguageDTO dto = new LanguageDTO(selectedLanguage.getAbbreviation(), selectedLanguage.getName(), selectedLanguage.getLocale());
        // The new language carries the chosen language's abbreviation, name and locale and is
        // bound to the project's user-service connection.
        Language newLang = new LanguageImpl(dto, _project.getUserService().getConnection());
        projectLanguages.add(newLang);
        try {
          _project.setLanguages(projectLanguages);
          // The flags are set on the instance looked up from the project by abbreviation after the
          // write: it is not master, is generated and is validated.
          final Language langWithProject = _project.getLanguage(selectedLanguage.getAbbreviation());
          langWithProject.setMasterLanguage(false);
          langWithProject.setGenerate(true);
          langWithProject.setIgnoreValidation(false);
          _languageTableModel.fireTableDataChanged();
          _languageHandler.updateGenerateTasks(newLang);
          // The new language was appended, so its row is the last one; with three existing
          // languages it lands at index 3, which is selected before the edit dialog opens for it.
          _languageTbl.getSelectionModel().setSelectionInterval(
              projectLanguages.size() - 1, projectLanguages.size() - 1);
          _editLanguageMni.doClick();
        } catch (Exception ex) {
          Logging.logError("error setting project languages", ex, LOGGER);
        }
      }
    });
    _popupLanguage.add(createLanguageMni);

    _deleteLanguageMni = new JMenuItem(_resourceBundle.getString("global_Erase"));
    _deleteLanguageMni.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The selected row is used directly as the index into the project's language list, which
        // holds only while the table shows languages in project order.
        final int index = _languageTbl.getSelectedRow();
        if (index >= 0) {
          final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
          final Language lang = langs.get(index);
          final int res = CMSDialog.showYesNoDialog(_parent,
              _resourceBundle.getString("fs-resource.fs.admin.gui.projectpanels.ProjectLanguagePanel_ConfirmDeleteTitle"),
              _resourceBundle.getString("fs-resource.fs.admin.gui.projectpanels.ProjectLanguagePanel_ConfirmDeleteMsg", lang.toString()));
          if (res == CMSDialog.YES) {
            langs.remove(index);
            // If the master language was deleted, the first remaining language becomes master;
            // deleting DE from [DE (master), EN, FR] makes EN master.
            if (lang.isMasterLanguage()) {
              langs.get(0).setMasterLanguage(true);
            }
            try {
              _project.setLanguages(langs);
              // Only the deleted row is reported, so the rows after it shift up without a full
              // reload.
              _languageTableModel.fireTableRowsDeleted(index, index);
            } catch (Exception ex) {
              Logging.logError("error setting project languages", ex, LOGGER);
            }
          }
        }
      }
    });
    _popupLanguage.add(_deleteLanguageMni);

    _editLanguageMni = new JMenuItem(_resourceBundle.getString("global_edit"));
    _editLanguageMni.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final int index = _languageTbl.getSelectedRow();
        if (index >= 0) {
          final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
          final Language lang = langs.get(index);

          // Names and abbreviations of all other languages are forbidden; the edited language's
          // own values are left out so keeping them unchanged passes. Comparison is exact,
          // case-sensitive string equality.
          final Set<String> forbiddenNames = new HashSet<String>();
          final Set<String> forbiddenAbbreviations = new HashSet<String>();
          for (Language language : langs) {
            final String name = language.getName();
            if (!name.equals(lang.getName())) {
              forbiddenNames.add(name);
            }
            if (!language.getAbbreviation().equals(lang.getAbbreviation())) {
              forbiddenAbbreviations.add(language.getAbbreviation());
            }
          }
          final LanguagePropertyDialog dialog = new LanguagePropertyDialog(ProjectLanguagePanel.this._parent, _broker, _project.getEditorialLanguages(), forbiddenNames, forbiddenAbbreviations);
          dialog.setLanguage(lang);
          // The abbreviation is shown but locked; only name, locale and display names can change
          // here.
          dialog.setAbbreviationEditable(false);
          if (dialog.getResult()) {
            final String name = dialog.getLanguageName();
            final String languageCode = dialog.getLanguageCode();
            final String country = dialog.getCountryCode();
            // Region is always empty, so the locale is built from language and country codes only.
            final String region = "";
            lang.setName(name);
            lang.setLocale(new Locale(languageCode, country, region));

            // One display name per editorial language, each read from the dialog for that
            // language.
            for (Language l : _project.getEditorialLanguages()) {
              lang.setDisplayName(l, dialog.getDisplayName(l));
            }

            try {
              // lang is the same object held in the copied list, so writing the list back stores
              // the edited name, locale and display names.
              _project.setLanguages(langs);
              _languageTableModel.fireTableRowsUpdated(index, index);

            } catch (Exception ex) {
              Logging.logError("error setting project languages", ex, LOGGER);
            }
          }
        }
      }
    });
    _popupLanguage.add(_editLanguageMni);

    _sortUpMni = new JMenuItem(
        _resourceBundle.getString("de.galbevo.firstspirit.client_MoveUpMsg"));
    _sortUpMni.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final int index = _languageTbl.getSelectedRow();
        // No selection (-1) and the top row are ignored, since neither can move up.
        if (index > 0) {
          final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
          // Removing and reinserting one position earlier swaps the row with its predecessor: [A,
          // B, C] with index 2 becomes [A, C, B], and row 1 is selected.
          final Language lang = langs.remove(index);
          langs.add(index - 1, lang);
          try {
            _project.setLanguages(langs);
            _languageTableModel.fireTableDataChanged();
          } catch (Exception ex) {
            Logging.logError("error setting project languages", ex, LOGGER);
          }
          // A full data-changed event clears the table selection, so the moved row is reselected
          // afterwards; this runs even when the write failed.
          _languageTbl.getSelectionModel().setSelectionInterval(index - 1,
              index - 1);
        }
      }
    });
    _popupLanguage.add(_sortUpMni);

    _sortDownMni = new JMenuItem(
        _resourceBundle.getString("de.galbevo.firstspirit.client_MoveDownMsg"));
    _sortDownMni.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final int index = _languageTbl.getSelectedRow();
        final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
        // The last row cannot move down, and -1 means nothing is selected.
        if (index >= 0 && index < langs.size() - 1) {
          final Language lang = langs.remove(index);
          // [A, B, C] with index 0 becomes [B, A, C], and row 1 is selected.
          langs.add(index + 1, lang);
          try {
            _project.setLanguages(langs);
            _languageTableModel.fireTableDataChanged();
          } catch (final Exception ex) {
            Logging.logError("error setting project languages", ex, LOGGER);
          }
          _languageTbl.getSelectionModel().setSelectionInterval(index + 1,
              index + 1);
        }
      }
    });
    _popupLanguage.add(_sortDownMni);

    _sortLastMni = new JMenuItem(
        _resourceBundle.getString("de.galbevo.firstspirit.client_MoveToLastMsg"));
    _sortLastMni.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final int index = _languageTbl.getSelectedRow();
        final List<Language> langs = new ArrayList<Language>(_project.getLanguages());
        // The last row is already last, so it is excluded along with no selection.
        if (index >= 0 && index < langs.size() - 1) {
          final Language lang = langs.remove(index);
          // Appending moves the row to the end: [A, B, C] with index 0 becomes [B, C, A], and row
          // 2 is selected.
          langs.add(lang);
          try {
            _project.setLanguages(langs);
            _languageTableModel.fireTableDataChanged();
          } catch (Exception ex) {
            Logging.logError("error setting project languages", ex, LOGGER);
          }
          _languageTbl.getSelectionModel().setSelectionInterval(langs.size() - 1,
              langs.size() - 1);
        }
      }
    });
    _popupLanguage.add(_sortLastMni);

    // The popup is attached to the table; showing it is left to the mouse listener, which reaches
    // it through getPopupLanguage.
    _languageTbl.add(_popupLanguage);
    _languageTbl.addMouseListener(languageMouseListener);

    // _component is what the PanelProvider base displays, here the scroll pane wrapping the table.
    _component = _languageScrollPane;
  }

  /**
   * The package-private getters give the mouse listener, transfer handler and language handler
   * access to widgets created in initPanel.
   */
  JTable getLanguageTbl() {
    return _languageTbl;
  }

  LanguageTableModel getLanguageTableModel() {
    return _languageTableModel;
  }

  public Project getProject() {
    return _project;
  }

  public static Class<ProjectLanguagePanel> getLOGGER() {
    return LOGGER;
  }

  JPopupMenu getPopupLanguage() {
    return _popupLanguage;
  }

  public AdminService getAdminService() {
    return _adminService;
  }

  JScrollPane getLanguageScrollPane() {
    return _languageScrollPane;
  }

  JMenuItem getDeleteLanguageMni() {
    return _deleteLanguageMni;
  }

  /**
   * The admin service is cast to PublicAccess to reach the server manager. A null result is not
   * cached, so the lookup repeats on the next call.
   */
  private List<String> getSupportedEncodings() {
    if (_supportedEncodings == null) {
      final ManagerProvider managerProvider = ((PublicAccess) _adminService).getManagerProvider();
      final ServerManager serverManager = managerProvider.getManager(ServerManager.class);
      _supportedEncodings = serverManager.getSupportedEncodings();
    }
    return _supportedEncodings;
  }

  /**
   * Replaces the cache and skips the server lookup; set before initPanel, it also decides the
   * combo box choices, and set afterwards it only changes what the editor and renderer treat as
   * supported.
   */
  void setSupportedEncodings(final List<String> supportedEncodings) {
    this._supportedEncodings = supportedEncodings;
  }

  JMenuItem getSortLastMni() {
    return _sortLastMni;
  }

  JMenuItem getSortDownMni() {
    return _sortDownMni;
  }

  JMenuItem getSortUpMni() {
    return _sortUpMni;
  }

  public ExtendedResourceBundle getResourceBundle() {
    return _resourceBundle;
  }

  /**
   * Null until initPanel has created the handler.
   */
  LanguageHandler getLanguageHandler() {
    return _languageHandler;
  }
}
