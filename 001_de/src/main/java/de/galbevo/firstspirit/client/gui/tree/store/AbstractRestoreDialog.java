package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.EmptyPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A dialog to restore elements from the history of a store element.
 */
public abstract class AbstractRestoreDialog extends SelfDisposingDialog {

  public static final Color FIRST_SELECTION_BACKGROUND = new Color(200, 200, 222, 255);
  public static final Color SECOND_SELECTION_BACKGROUND = new Color(240, 240, 255, 255);
  public static final Dimension SIZE = new Dimension(850, 650);

  private GuiHost _host;
  private SpecialistsBroker _broker;
  private JButton _btnFirstPage;
  private JButton _btnPreviousPage;
  private JButton _btnNextPage;
  private JButton _btnLastPage;
  private RestrictedTextField _txtPage;
  private RestrictedTextField _txtPageSize;
  private List<RevisionWrapper> _cache;
  private int _page = 1;
  private int _pageSize = 15;
  private FsTextField _txtFirstSelection;
  private FsTextField _txtSecondSelection;
  private JButton _btnRestore;
  private JButton _btnCompare;
  private boolean _comparisonMode;
  private JScrollPane _scrollPane;
  private RevisionWrapper _firstSelection;
  private RevisionWrapper _secondSelection;
  private RestoreTable _table;
  private GuiStoreElement _guiStoreElement;
  private ArrayList<JButton> _additionalButtons;
  private List<RevisionWrapper> _data;
  private DateFormat _dateFormat;
  private Revision _firstCompleteRevision;
  private IDProvider _element;

  /**
   * Creates a new restore dialog.
   *
   * @param owner          the owner of the dialog
   * @param host           GuiHost to access project and GUI settings
   * @param element        the element to show the revisions of
   * @param comparisonMode true when two revision can be selected to show the differences
   */
  public AbstractRestoreDialog(final Frame owner,
                               final GuiHost host,
                               final IDProvider element,
                               final boolean comparisonMode) {
    // Both constructors create the dialog as non-modal. initGui and init still have to be called
    // afterwards.
    super(owner, false);
    setup(host, element, comparisonMode);
  }

  /**
   * Creates a new restore dialog.
   *
   * @param owner          the owner of the dialog
   * @param host           GuiHost to access project and GUI settings
   * @param element        the element to show the revisions of
   * @param comparisonMode true when two revision can be selected to show the differences
   */
  public AbstractRestoreDialog(final Dialog owner,
                               final GuiHost host,
                               final IDProvider element,
                               final boolean comparisonMode) {
    super(owner, false);
    setup(host, element, comparisonMode);
  }

  private void setup(final GuiHost host,
                     final IDProvider element,
                     final boolean comparisonMode) {
    _dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    _host = host;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);
    _element = element;
    _guiStoreElement = host.getGuiStoreElement(element);
    _comparisonMode = comparisonMode;
    // Starts with an empty list so row counts and indexOf work before any data is set.
    _data = new ArrayList<RevisionWrapper>(0);
  }

  /**
   * Returns the DateFormat.
   *
   * @return the DateFormat
   */
  public DateFormat getDateFormat() {
    return _dateFormat;
  }

  /**
   * Returns true, if the dialog has been activated in comparison mode.
   *
   * @return true, if the dialog has been activated in comparison mode
   */
  public boolean useComparisonMode() {
    return _comparisonMode;
  }

  /**
   * Returns the store element the history data is shown of.
   *
   * @return the store element
   */
  public IDProvider getStoreElement() {
    return _element;
  }

  /**
   * Returns the GuiStoreElement wrapper of getStoreElement().
   *
   * @return the GuiStoreElement wrapper of getStoreElement()
   */
  public GuiStoreElement getGuiStoreElement() {
    return _guiStoreElement;
  }

  /**
   * Returns the currently selected first revision.
   *
   * @return the currently selected first revision
   */
  public RevisionWrapper getFirstSelection() {
    return _firstSelection;
  }

  /**
   * Sets the first selection.
   *
   * @param selection the selection to set
   */
  public void setFirstSelection(final RevisionWrapper selection) {
    // Swing components may only be touched on the event dispatch thread, so calls from other
    // threads are reposted there with the same argument.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setFirstSelection(selection);
        }
      });
    } else {
      _firstSelection = selection;
      if (_firstSelection != null) {
        _txtFirstSelection.setText(getRevisionDescription(_firstSelection.getRevision()));
        _txtFirstSelection.setBackground(FIRST_SELECTION_BACKGROUND);
      } else {
        _txtFirstSelection.setText("");
        _txtFirstSelection.setBackground(null);
      }
    }
  }

  /**
   * goes to the table page for first selection, if any exist
   */
  public void gotoFirstSelection() {
    gotoPage(getFirstSelection());
  }

  /**
   * Returns the currently selected second revision.
   *
   * @return the currently selected second revision
   */
  public RevisionWrapper getSecondSelection() {
    return _secondSelection;
  }

  /**
   * goes to the table page for second selection, if any exist
   */
  public void gotoSecondSelection() {
    gotoPage(getSecondSelection());
  }


  /**
   * Switches to the table page containing the given revision.
   * @param wrapper the revision whose page should be shown
   */
  private void gotoPage(final RevisionWrapper wrapper) {
    if(wrapper != null) {
      int i = getCache().indexOf(wrapper);
      if(i != -1) {
        // Converts the zero-based cache index to a one-based page number by rounding up: with page
        // size 15, index 14 gives page 1 and index 15 gives page 2. The index is looked up in the
        // cache, not the table data, because the cache holds every loaded revision in order.
        int pagOK = (i + 1) / getPageSize();
        if(((i + 1) % getPageSize()) > 0) {
          pagOK++;
        }
        _page = pagOK;
        pageChanged();
      }
      updateButtonState();
    }
  }

  private AbstractTableModel getTableModel() {
    return (AbstractTableModel) _table.getModel();
  }

  /**
   * Sets the second revision selection.
   *
   * @param selection the selection
   */
  public void setSecondSelection(final RevisionWrapper selection) {
    // The call is reposted to the event dispatch thread like setFirstSelection. An
    // IllegalStateException thrown there reaches the event thread, not the caller.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setSecondSelection(selection);
        }
      });
    } else {
      _secondSelection = selection;
      // The second selection field is only created in comparison mode, so outside that mode any
      // call, even with null, throws.
      if (_txtSecondSelection != null) {
        if (_secondSelection != null) {
          _txtSecondSelection.setText(getRevisionDescription(_secondSelection.getRevision()));
          _txtSecondSelection.setBackground(SECOND_SELECTION_BACKGROUND);
        } else {
          _txtSecondSelection.setText("");
          _txtSecondSelection.setBackground(null);
        }
      } else {
        throw new IllegalStateException("cannot set second selection in non-comparison mode");
      }
    }
  }

  /**
   * Returns the description for a revision.
   *
   * @param revision the revision to get the description for
   * @return the description
   */
  private String getRevisionDescription(final Revision revision) {
    return revision.getId() + " (" + _dateFormat.format(revision.getCommitOrCreationTime()) + ")";
  }

  /**
   * Returns the GuiHost.
   *
   * @return the GuiHost
   */
  public GuiHost getHost() {
    return _host;
  }

  /**
   * Returns the SpecialistsBroker.
   *
   * @return the SpecialistsBroker
   */
  public SpecialistsBroker getBroker() {
    return _broker;
  }

  /**
   * Returns the revision history cache.
   *
   * @return the revision history cache
   */
  public List<RevisionWrapper> getCache() {
    if (_cache == null) {
      _cache = new ArrayList<RevisionWrapper>();
    }
    return _cache;
  }

  /**
   * Sets the revision history cache.
   *
   * @param cache the cache to set
   */
  public void setCache(final List<RevisionWrapper> cache) {
    _cache = cache;
  }

  /**
   * Creates the table for the restore dialog.
   *
   * @return the table for the restore dialog
   */
  public RestoreTable createTable() {
    return new RestoreTable();
  }

  /**
   * Returns false for data wrappers that are not compatible or suitable for a restore operation.
   *
   * @param wrapper the wrapper to be checked
   * @return false for data wrappers that are not compatible or suitable for a restore operation
   */
  boolean canRestore(RevisionWrapper wrapper){
    return wrapper != null;
  }

  /**
   * Disabled the Compare- and Restore-Button if an unsuited revision is selected, enables the button otherwise.
   */
  protected void updateButtonState() {
    RevisionWrapper firstSelection = getFirstSelection();

    if (useComparisonMode()) {
      RevisionWrapper secondSelection = getSecondSelection();
      if ((firstSelection == null) || (secondSelection == null)) {
        _btnCompare.setEnabled(false);
      } else {
        // Compare needs two different revisions. Either the first is a Dataset, or both selections
        // must have the same ID as the shown element.
        final boolean differentRevision = !firstSelection.getRevision().equals(secondSelection.getRevision());
        final boolean isDataset = firstSelection.getElement() instanceof Dataset;
        final boolean sameElement = firstSelection.getElement().getId() == _guiStoreElement.getId() &&
                                    secondSelection.getElement().getId() == _guiStoreElement.getId();
        _btnCompare.setEnabled(differentRevision && (isDataset || sameElement));
      }
    }

    // When there is no usable first selection, the button takes the result of canRestore, which is
    // false for null unless a subclass decides otherwise.
    if (firstSelection == null || !canRestore(firstSelection)) {
      // By default the button won't be available if firstSelection is null.
      _btnRestore.setEnabled(canRestore(firstSelection));
    }
    else{
      // Outside comparison mode, create-leaf permission is enough. Otherwise the element must be
      // changeable, the selection must not be the newest cached revision (index 0), and it must
      // have the same class as that newest element. This assumes the cache is not empty.
      _btnRestore.setEnabled(
              (!useComparisonMode() && _guiStoreElement.canCreateLeaf()) ||
                      ( _guiStoreElement.canChange() && !firstSelection.getRevision().equals(getCache().get(0).getRevision()) && firstSelection.getElement().getClass() == getCache().get(0).getElement().getClass() )
        );
    }

  }

  /**
   * Initializes the GUI.
   */
  protected final void initGui() {
    BgrdPanel contentPane = new BgrdPanel(new GridBagLayout());
    setContentPane(contentPane);

    GridBagConstraints c = new GridBagConstraints();

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    add(createPagingPane(), c);

    c.fill = GridBagConstraints.NONE;
    c.gridx = 1;
    c.anchor = GridBagConstraints.EAST;
    c.weightx = 0;
    final JButton btnRefresh = new FsButton(new AbstractAction(_host.getResourceBundle().getString("global_Refresh")) {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The refresh action disables itself while the background load runs and turns back on in
        // the finally block, so a failing updateView cannot leave it disabled.
        setEnabled(false);
        final Runnable action = new Runnable() {
          @Override
          public void run() {
            // Clears the cached first complete revision so that getFirstCompleteRevision asks the
            // project again after the refresh.
            _firstCompleteRevision = null; // reset value
            // A larger page size can push the current page past the new last page, so the view is
            // reset to the first page after the refresh.
            boolean gotoFirstPage = false; // go back to the first page if the page size grew
            try {
              // The page size is held at 1 or more, so the divisions by the page size never divide
              // by zero. If the field does not parse, the old size is kept and the refresh still
              // runs.
              final int newPageSize = Math.max(Integer.parseInt(_txtPageSize.getText()), 1);
              gotoFirstPage = newPageSize > _pageSize;
              _pageSize = newPageSize;
            } catch (NumberFormatException ignored) {
            }
            doRefresh();
            if(gotoFirstPage) {
              gotoFirstPage();
            }
          }
        };
        final Runnable runnable = new Runnable() {
          @Override
          public void run() {
            try {
              updateView();
            } finally {
              setEnabled(true);
            }
          }
        };
        // The action runs in the background under a progress dialog; the second runnable runs
        // after it finishes and updates the Swing components.
        showProgressBar(action, runnable);
      }
    });
    add(btnRefresh, c);

    c.fill = GridBagConstraints.BOTH;
    c.gridx = 0;
    c.gridy++;
    c.weightx = 1;
    c.weighty = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    _table = createTable();
    _scrollPane = new JScrollPane(_table);
    _scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    _scrollPane.setOpaque(false);
    _scrollPane.getViewport().setBackground(Color.WHITE);
    _scrollPane.getViewport().setPreferredSize(new Dimension(900, 370));
    add(_scrollPane, c);

    JPanel selectionPanel = createSelectionPanel();
    JPanel optionPanel = createOptionPanel();
    // The selection row is placed two rows below the table rather than one.
    c.gridy += 2;
    // Without an option panel the selection panel takes the full row width; with one, they share
    // the row.
    c.gridwidth = optionPanel != null ? 1 : GridBagConstraints.REMAINDER;
    c.weightx = 1;
    c.weighty = 0;
    add(selectionPanel, c);
    if (optionPanel != null) {
      c.gridx++;
      c.gridwidth = 1;
      c.weightx = 0;
      add(optionPanel, c);
    }
  }

  public void setTableData(List<RevisionWrapper> data) {
    _data = data;
  }

  public List<RevisionWrapper> getTableData() {
    return _data;
  }

  public void updateSelection() {
    final AbstractTableModel tableModel = getTableModel();
    // indexOf gives -1 for a null or off-page selection, and such rows are simply not highlighted.
    final int row1 = getTableData().indexOf(getFirstSelection());
    final int row2 = getTableData().indexOf(getSecondSelection());
    // Highlighted rows that are no longer the first or second selection are removed one at a time,
    // because the selection model ignores setSelectionInterval.
    for (final int selRow : _table.getSelectedRows()) {
      if (selRow != row1 && selRow != row2) { // if not the selection, remove it
        _table.getSelectionModel().removeSelectionInterval(selRow, selRow);
      }
    }
    if (row1 != -1) {
      _table.getSelectionModel().addSelectionInterval(row1, row1);
      tableModel.fireTableRowsUpdated(row1, row1);
      _txtFirstSelection.setText(getRevisionDescription(getFirstSelection().getRevision()));
    }
    if (_txtSecondSelection != null) {
      if (row2 != -1) {
        _table.getSelectionModel().addSelectionInterval(row2, row2);
        tableModel.fireTableRowsUpdated(row2, row2);
        _txtSecondSelection.setText(getRevisionDescription(getSecondSelection().getRevision()));
        _txtSecondSelection.setBackground(SECOND_SELECTION_BACKGROUND);
      } else if (getSecondSelection() == null) {
        _txtSecondSelection.setText("");
        _txtSecondSelection.setBackground(null);
      }
    }
    // Repaints every row so that old highlight colours are redrawn by prepareRenderer.
    tableModel.fireTableDataChanged();
  }

  public JScrollPane getScrollPane() {
    return _scrollPane;
  }

  /**
   * Initializes the table's paging pane.
   *
   * @return the table's paging pane to be added to the dialog's GUI
   */
  private JPanel createPagingPane() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    panel.setOpaque(false);

    _btnFirstPage = new StoreHoverButton(new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        gotoFirstPage();
      }
    }, getGuiStoreElement().getStoreType(), IconLibrary.ARROW_LEFT2END);
    // The back buttons start disabled because the dialog opens on page 1. updateView sets the
    // state of all four buttons.
    _btnFirstPage.setEnabled(false);
    panel.add(_btnFirstPage);

    _btnPreviousPage = new StoreHoverButton(new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        gotoPreviousPage();
      }
    }, getGuiStoreElement().getStoreType(), IconLibrary.ARROW_LEFT);
    _btnPreviousPage.setEnabled(false);
    panel.add(_btnPreviousPage);

    // Only digits can be typed, up to 4 of them, so the page number parses unless the field is
    // empty. An empty field is ignored on Enter.
    _txtPage = new RestrictedTextField(3, "0123456789");
    _txtPage.setHorizontalAlignment(SwingConstants.CENTER);
    _txtPage.setMaxLength(4);

    _txtPage.setText(Integer.toString(_page));
    _txtPage.setOpaque(true);
    _txtPage.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        super.keyPressed(e);
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          try {
            // A typed page is range-checked later by pageChanged, which clamps it between 1 and
            // the last page.
            _page = Integer.parseInt(_txtPage.getText());
            pageChanged();
          } catch (NumberFormatException ignored) {
          }
        }
      }
    });
    panel.add(_txtPage);

    _btnNextPage = new StoreHoverButton(new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        gotoNextPage();
      }
    }, getGuiStoreElement().getStoreType(), IconLibrary.ARROW_RIGHT);
    panel.add(_btnNextPage);

    _btnLastPage = new StoreHoverButton(new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        gotoLastPage();
      }
    }, getGuiStoreElement().getStoreType(), IconLibrary.ARROW_RIGHT2END);
    panel.add(_btnLastPage);

    final EmptyPanel emptyPanel = new EmptyPanel(1, 30);
    emptyPanel.setOpaque(false);
    panel.add(emptyPanel);

    _txtPageSize = new RestrictedTextField(2, "0123456789");
    _txtPageSize.setHorizontalAlignment(SwingConstants.CENTER);
    _txtPageSize.setMaxLength(3);

    _txtPageSize.setText(Integer.toString(_pageSize));
    _txtPageSize.setOpaque(true);
    _txtPageSize.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        super.keyPressed(e);
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          pageSizeChanged();
        }
      }
    });
    panel.add(_txtPageSize);

    panel.add(new JLabel(_host.getResourceBundle()
      .getString("fs-resource.fs.client_ObjectsPerPage")));

    return panel;
  }

  /**
   * Initializes The selection panel of the history dialog.
   *
   * @return the panel
   */
  private JPanel createSelectionPanel() {
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridheight = 1;
    c.insets = new Insets(3, 3, 3, 3);

    JPanel revisionOptionPanel = new JPanel(new GridBagLayout());
    revisionOptionPanel.setOpaque(false);
    revisionOptionPanel.setBorder(new TitledBorder(_host.getResourceBundle()
      .getString(
        "fs-resource.fs.client.gui.tree.store.contentstore.RestoreDeletedContentDialog_Selection")));
    revisionOptionPanel.add(new JLabel(_host.getResourceBundle()
      .getString("fs-resource.fs.client_FirstRevision")), c);
    c.gridx++;
    c.weightx = 1;
    _txtFirstSelection = new FsTextField(10);
    _txtFirstSelection.setEditable(false);
    _txtFirstSelection.setBackground(FIRST_SELECTION_BACKGROUND);
    _txtFirstSelection.setHorizontalAlignment(SwingConstants.RIGHT);
    revisionOptionPanel.add(_txtFirstSelection, c);
    c.gridx++;
    c.weightx = 0;
    _btnRestore = new FsButton(_host.getResourceBundle()
      .getString(
        "fs-resource.fs.client.action.RestoreRevisionAction_Restore"));
    _btnRestore.setEnabled(false);
    _btnRestore.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        doRestore();
      }
    });
    revisionOptionPanel.add(_btnRestore, c);
    // Extra buttons must be added before initGui runs; any added later are not shown.
    for (JButton button : getAdditionalButtons()) {
      c.gridx++;
      revisionOptionPanel.add(button, c);
    }
    if (_comparisonMode) {
      c.gridx = 0;
      c.gridy++;
      revisionOptionPanel.add(new JLabel(_host.getResourceBundle().getString("fs-resource.fs.client_SecondRevision") +
          " (" + _host.getResourceBundle().getString("de.galbevo.firstspirit.shortcut.ctrl") + ")"), c);
      c.gridx++;
      c.weightx = 1;
      c.weighty = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      _txtSecondSelection = new FsTextField(10);
      _txtSecondSelection.setEditable(false);
      _txtSecondSelection.setHorizontalAlignment(SwingConstants.RIGHT);
      revisionOptionPanel.add(_txtSecondSelection, c);
      c.gridx++;
      c.weightx = 0;
      _btnCompare = new FsButton(_host.getResourceBundle().getString("fs-resource.global_Compare"));
      _btnCompare.addActionListener(new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          doCompare();
        }
      });
      _btnCompare.setEnabled(false);
      revisionOptionPanel.add(_btnCompare, c);
    }
    return revisionOptionPanel;
  }

  public List<JButton> getAdditionalButtons() {
    if (_additionalButtons == null) {
      _additionalButtons = new ArrayList<JButton>();
    }
    return _additionalButtons;
  }

  /**
   * Creates an option panel to be added to the restore dialog.
   *
   * @return the option panel or null
   */
  protected JPanel createOptionPanel() {
    return null;
  }

  /**
   * Moves the table's page to the first page.
   */
  public void gotoFirstPage() {
    _page = 1;
    pageChanged();
  }

  /**
   * Moves the table's page to the last page.
   */
  public void gotoLastPage() {
    // Integer.MAX_VALUE stands for "past the end"; pageChanged clamps it to the real last page
    // once enough data is loaded.
    _page = Integer.MAX_VALUE;
    pageChanged();
  }

  /**
   * Shows a progress bar while loading the history data.
   *
   * @param action   the action to run in a separate / background thread
   * @param runnable the runnable to run after the action being finished
   */
  void showProgressBar(final Runnable action, final Runnable runnable) {
    final IndeterminateProgressBarDialog pbd = new IndeterminateProgressBarDialog(this, _host.getResourceBundle()
      .getString("fs-resource.fs.client_LoadingHistoricData"), action, runnable, true, 300);
    pbd.setBroker(getBroker());
    pbd.setVisible(true);
  }

  /**
   * Called when a new page size has been entered; reloads the contents of the table.
   */
  private void pageSizeChanged() {

    try {
      // A page size below 1 is raised to 1. If the size does not change, no reload happens, and
      // the view returns to page 1 only when the size changed.
      final int newMaxCount = Math.max(Integer.parseInt(_txtPageSize.getText()), 1);
      if (newMaxCount != _pageSize) {
        _pageSize = newMaxCount;
        _page = 1;
        final Runnable action = new Runnable() {
          @Override
          public void run() {
            doRefresh();
          }
        };
        final Runnable runnable = new Runnable() {
          @Override
          public void run() {
            updateView();
          }
        };
        showProgressBar(action, runnable);
      }
    } catch (NumberFormatException ignored) {
    }
  }

  /**
   * Called by buttons to change the page and to refresh dialog contents.
   */
  private void pageChanged() {
    final Runnable action = new Runnable() {
      @Override
      public void run() {
        // A page below 1, as after going back from page 1 or typing 0, is raised to 1 before
        // loading.
        int newPage = Math.max(_page, 1);
        List<? extends RevisionWrapper> cache = getCache();
        // Counts how many more revisions the cache needs to fill the target page. With page size
        // 15 on page 3 and 40 cached entries, 5 more are requested; two extra are asked for on
        // top.
        long toLoad = (long) _pageSize * newPage - cache.size();
        if (toLoad > 0) {
          // probably not all data available in the cache, load some more
          loadData((int) Math.min(toLoad + 2, Integer.MAX_VALUE));
        }
        // determine last page
        int lastPage = cache.size() / _pageSize;
        if ((double) cache.size() % _pageSize > 0.0) {
          lastPage++;
        }
        if (newPage > lastPage) {
          newPage = lastPage;
        }
        _page = newPage;
      }
    };

    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        updateView();
      }
    };
    showProgressBar(action, runnable);
  }

  /**
   * Moves to the next page.
   */
  public void gotoNextPage() {
    _page++;
    pageChanged();
  }

  /**
   * Moves to the previous page.
   */
  public void gotoPreviousPage() {
    _page--;
    pageChanged();
  }

  /**
   * Updates the page view.
   */
  public void updateView() {
    updateTable();
    _txtPage.setText(Integer.toString(_page));
    _txtPageSize.setText(Integer.toString(_pageSize));

    final boolean enableBackButtons = _page > 1;
    _btnPreviousPage.setEnabled(enableBackButtons);
    _btnFirstPage.setEnabled(enableBackButtons);

    boolean enableForwardButtons = getCache().size() > _pageSize * _page;
    _btnNextPage.setEnabled(enableForwardButtons);
    _btnLastPage.setEnabled(enableForwardButtons);
  }

  /**
   * Returns the currently selected page.
   *
   * @return the page
   */
  public int getPage() {
    return _page;
  }

  /**
   * Returns the current page size.
   *
   * @return the current page size
   */
  public int getPageSize() {
    return _pageSize;
  }

  protected Revision getFirstCompleteRevision() {
    if (_firstCompleteRevision == null) {
      // Assumes the project is a ProjectImpl. The value is cached until the next refresh clears
      // it.
      _firstCompleteRevision = ((ProjectImpl)getHost().getProject()).getFirstCompleteRevision();
    }
    return _firstCompleteRevision;
  }

  /**
   * Initialize this dialog.
   */
  public abstract void init();

  /**
   * Update the table.
   */
  public abstract void updateTable();

  /**
   * Reloads all table data and discards any unsaved changes. Needs to
   * be called from a background thread.
   */
  public abstract void doRefresh();

  /**
   * Loads more table data. Needs to be called from a background thread.
   *
   * @param count the minimum number of new data wrappers to be added
   */
  public abstract void loadData(int count);

  /**
   * Restores the first selection.
   */
  public abstract void doRestore();

  /**
   * Compares first and second selection.
   */
  public abstract void doCompare();

  /**
   * Abstract base class for all data sources.
   */
  public abstract class AbstractRestoreTableModel extends AbstractTableModel {

    @Override
    public final int getRowCount() {
      return _data.size();
    }

    public final void clear() {
      _data.clear();
    }

    /**
     * Removes matching rows and fires one delete event per row. index counts positions in the list
     * before removal, so every removal after the first reports a row that is one too high for each
     * earlier removal.
     */
    public final void removeRevisions(final RevisionWrapper.Type type) {
      int index = 0;
      Iterator<RevisionWrapper> it = AbstractRestoreDialog.this._data.iterator();
      while (it.hasNext()) {
        final RevisionWrapper revisionWrapper = it.next();
        if (revisionWrapper.getType() == type) {
          it.remove();
          fireTableRowsDeleted(index, index);
        }
        ++index;
      }
    }

    /**
     * Returns the RevisionWrapper at row.
     *
     * @param row the row
     * @return the RevisionWrapper at row
     */
    public final RevisionWrapper getRevision(final int row) {
      return _data.get(row);
    }

    public final List<RevisionWrapper> getRevisionWrappers() {
      return _data;
    }

    /**
     * The list is swapped and the event fired on the event dispatch thread, so this may be called
     * from a background loader.
     */
    public final void setRevisionWrappers(final List<RevisionWrapper> wrappers) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          // The list is replaced rather than copied, so later changes by the caller show up in the
          // table.
          _data = wrappers;
          fireTableDataChanged();
        }
      });
    }
  }

  /**
   * A JTable for the dialog.
   */
  protected class RestoreTable extends JTable {

    public RestoreTable() {
      // Ordinary row selection is turned off; rows are highlighted only through
      // addSelectionInterval calls in updateSelection, which follow the first and second revision
      // selections.
      setSelectionModel(new DefaultListSelectionModel() {
        @Override
        public void setSelectionInterval(int index0, int index1) {
          // don't set any row selection, since it's done by first/second selection
        }
      });
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1) {
            final int row = rowAtPoint(e.getPoint());
            // rowAtPoint returns -1 below the last row, and get(-1) then throws an
            // IndexOutOfBoundsException.
            final RevisionWrapper revisionWrapper = getTableData().get(row);
            // A Ctrl-click in comparison mode toggles the second selection: clicking the current
            // second revision again clears it. Any other single left click sets the first
            // selection.
            if (((e.getModifiers() & MouseEvent.CTRL_MASK) > 0) && useComparisonMode()) {
              boolean isSelected = getSecondSelection() == revisionWrapper;
              setSecondSelection(isSelected ? null : revisionWrapper);
            } else {
              setFirstSelection(revisionWrapper);
            }
            // The button state is updated before the table selection is redrawn. When called off
            // the event thread, the setters above only queue their work, so the fields may not
            // hold the new values yet.
            updateButtonState();
            updateSelection();
          }
        }
      });
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
      Component result = super.prepareRenderer(renderer, row, column);
      List<RevisionWrapper> tableData = getTableData();
      // The check guards against rendering a row that has already been removed from the list.
      if (row < tableData.size()) {
        RevisionWrapper revision = tableData.get(row);
        RevisionWrapper firstSelection = getFirstSelection();
        RevisionWrapper secondSelection = getSecondSelection();
        // The first selection takes priority in colour when the same revision is both first and
        // second selection.
        if (firstSelection != null && revision.equals(firstSelection)) {
          result.setBackground(FIRST_SELECTION_BACKGROUND);
        } else if (secondSelection != null && revision.equals(secondSelection)) {
          result.setBackground(SECOND_SELECTION_BACKGROUND);
        } else {
          result.setBackground(Color.WHITE);
        }
      }
      return result;
    }

    @Override
    public Point getToolTipLocation(final MouseEvent event) {
      String text = getToolTipText(event);
      if (text != null && !text.isEmpty()) {
        // Position the tooltip over the hovered cell
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        Rectangle cellRect = getCellRect(row, column, true);
        // Shifts the tooltip slightly left and down so it lines up with the cell text.
        cellRect.translate(-3, 1);
        return cellRect.getLocation();
      }
      return super.getToolTipLocation(event);
    }

    @Override
    public String getToolTipText(final MouseEvent event) {
      final String text = super.getToolTipText(event);
      if (text != null && !text.isEmpty()) {
        // wraps the text in an HTML table whose width is the text width,
        // limited to the larger of 400 and the cell width
        final int stringWidth = SwingUtilities.computeStringWidth(getFontMetrics(getFont()), text);
        int row = rowAtPoint(event.getPoint());
        int column = columnAtPoint(event.getPoint());
        final Rectangle cellRect = getCellRect(row, column, true);
        // With text 600 px wide and a 250 px cell, the width is 400. With a 500 px cell, it is
        // 500. Text narrower than both keeps its own width.
        final int width = Math.min(stringWidth, Math.max(400, cellRect.width));

        return "<html><table cellpadding='0' cellspacing='0' width='" + width + "'><tr>" +
            "<td>" + text + "</td></tr></table>";
      }
      return text;
    }
  }
}
