/*
 * Shows the content-store entities handed to it, or fetched through a refresh callback, as a paged
 * revision table from which one entity can be picked, compared or viewed in detail. Builder picks
 * the constructor that matches the owner window type. initDialog then runs refresh, which builds a
 * revision filter and wraps each entity's dataset in a DatasetRevisionWrapper. It keeps the
 * base-class cache and _data in the same order. updateTable slices both lists with the same page
 * bounds, so the table rows and MyContentModel stay in step. showDialog stores the callback that
 * receives the chosen entity on restore, or null when the window is closed.
 */
package de.galbevo.firstspirit.client.gui.tree.store.contentstore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoError;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.admin.UserStorage;
import de.galbevo.firstspirit.access.editor.value.Label;
import de.galbevo.firstspirit.access.editor.value.LabelFactory;
import de.galbevo.firstspirit.access.editor.value.LabelFactoryProvider;
import de.galbevo.firstspirit.access.editor.value.OptionFactoryProvider;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.VisualComparisonHelper;
import de.galbevo.firstspirit.client.access.editor.FormDataImpl;
import de.galbevo.firstspirit.client.gui.SwingMultiFormView;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog;
import de.galbevo.firstspirit.client.gui.tree.store.Renderer;
import de.galbevo.firstspirit.client.gui.tree.store.RevisionWrapper;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.ContentOperation;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionMetaData;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DataBuilder;
import de.galbevo.firstspirit.store.access.DataImpl;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.store.access.contentstore.VirtualRevision;
import de.galbevo.or.EntityList;
import de.galbevo.or.Session;
import de.galbevo.or.impl.schema.JsonValue;
import de.galbevo.or.impl.schema.XMLValue;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Dialog for selecting a entity to restore.
 */
@SuppressWarnings("deprecation")
public class RestoreDeletedContentDialog extends AbstractRestoreDialog implements NavigationSupport
{
  private static final long serialVersionUID = -1;

  /**
   * Applied once, when getDetailDialog first creates the detail window.
   */
  private static final Dimension DETAIL_DIALOG_SIZE = new Dimension(720, 400);

  ////////////////////////////////////////////////////// members //////////////////////////////////////////////////////

  private Content2 _content;

  /**
   * Created in createTable; init checks its row count before selecting the first row.
   */
  private RestoreTable _table;

  /**
   * Created lazily on the first Details click; after that, updateTable pushes the current
   * selection into it on every page change.
   */
  private FormDialog         _detailDialog;
  /**
   * Set by showDialog; the window-closing listener passes null to it, and doRestore passes the
   * selected entity.
   */
  private UnaryProcedure<Entity>       _onDone;

  /**
   * Holds only the entities of the current page; updateTable replaces its data on each page
   * change.
   */
  private MyContentModel _tableModel;
  /**
   * Dataset of each entity that passed the filter in refresh; getAdditionalValue adds any entity
   * it meets that is not yet mapped.
   */
  private Map<Entity, Dataset> _entity2Dataset;
  /**
   * Entities currently listed, in the same order as the base cache of wrappers; updateTable slices
   * both with the same indices, so removing an entity here must go with leaving its wrapper out of
   * the cache.
   */
  private List<Entity> _data;

  /**
   * Makes sure column widths are measured only once, from the first page that updateTable fills.
   */
  private boolean _defaultColumnWidthsSet;
  /**
   * Built anew in each refresh and used to drop revisions, by the incomplete-revisions checkbox
   * and by doCompare.
   */
  private Filter<Revision> _filter;
  /**
   * Cleared and rebuilt in each refresh, with one wrapper per entity whose wrapper could be
   * created.
   */
  private HashMap<Entity, DatasetRevisionWrapper>    _entity2Wrapper;
  /**
   * Called with the cleared _data list when refresh gets no list; whatever it adds becomes the new
   * content.
   */
  private UnaryProcedure<List<Entity>>                 _refresh;
  /**
   * Checkbox state copied into every filter that refresh builds, so it survives rebuilding the
   * filter.
   */
  private boolean                            _showIncompleteRevisions;

  ////////////////////////////////////////////////// initialization ///////////////////////////////////////////////////

  private RestoreDeletedContentDialog(final boolean restoreDeleted, Frame owner, GuiHost guiHost, IDProvider parent, Content2 content, UnaryProcedure<List<Entity>> refresh, List<Entity> data)
  {
    // The flag is negated before the base class gets it; Builder passes true for a whole Content2
    // and false for a single Dataset.
    super(owner, guiHost, parent, !restoreDeleted);
    initDialog(content, refresh, data);
  }

  /**
   * Same set-up as the Frame variant, for an owner that is a Dialog; Builder chooses between them.
   */
  private RestoreDeletedContentDialog(final boolean restoreDeleted, Dialog owner, GuiHost guiHost, IDProvider parent, Content2 content, UnaryProcedure<List<Entity>> refresh, List<Entity> data)
  {
    super(owner, guiHost, parent, !restoreDeleted);
    initDialog(content, refresh, data);
  }

  /**
   * _data must exist before initGui, and both maps must exist before the first refresh, which
   * fills them; init then selects the first row of the filled table.
   */
  private void initDialog(Content2 content, UnaryProcedure<List<Entity>> refresh, List<Entity> data)
  {
    _content = content;
    _refresh = refresh;

    addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        // Closing the window clears the selection and passes null to the callback, so the caller
        // learns that no entity was chosen.
        setFirstSelection(null);
        setVisible(false);
        _onDone.invoke(null);
        super.windowClosing(e);
      }
    });

    _data = new ArrayList<Entity>();

    initGui();

    _entity2Dataset = new HashMap<Entity, Dataset>();
    _entity2Wrapper = new HashMap<Entity, DatasetRevisionWrapper>();
    // The initial list comes from the Builder; when it is null, the refresh callback supplies the
    // entities instead.
    refresh(data);

    init();
  }

  /**
   * Reloads the entities through the refresh callback; used by doRefresh and by the
   * incomplete-revisions checkbox.
   */
  private void refresh()
  {
    refresh(null);
  }

  /**
   * Rebuilds the listed entities in three passes: load _data, build the filter, then keep only
   * entities whose wrapper can be built and whose revision passes the filter, storing their
   * wrappers in the cache in the same order.
   */
  private void refresh(List<Entity> data)
  {
    _data.clear();
    if (data != null)
    {
      _data.addAll(data);
    }
    else
    {
      // The callback must add to the list it receives, because that list is _data itself.
      _refresh.invoke(_data);
    }

    if (!_data.isEmpty())
    {
      // The filter is built from the first released entity, or from the first entity when none is
      // released; for [A unreleased, B released, C released] the choice is B.
      Entity released = _data.get(0);
      for (final Entity entity : _data)
      {
        if (entity.isReleased())
        {
          released = entity;
          break;
        }
      }
      AccessImplUtil.VisibleRevisionsFilter filter = AccessImplUtil.getVisibleRevisionsFilter(_content.getDataset(released));
      filter.acceptIncompleteRevisions(_showIncompleteRevisions);
      // Raw cast: the visible-revisions filter is used as a Filter of Revision for the rest of the
      // dialog.
      _filter = (Filter) filter;
    }
    else
    {
      // With no entities, the filter accepts nothing, and the loops below produce an empty cache.
      _filter = Filter.Util.acceptNothing();
    }

    _entity2Wrapper.clear();
    // When the wrapper constructor throws IllegalArgumentException for a dataset, the entity is
    // logged and removed through the iterator, so it is neither wrapped nor shown.
    for (final Iterator<Entity> iterator = _data.iterator(); iterator.hasNext(); )
    {
      final Entity entity = iterator.next();
      final Dataset dataset = _content.getDataset(entity);
      try
      {
        _entity2Wrapper.put(entity, new DatasetRevisionWrapper(dataset));
      }
      catch (IllegalArgumentException ex)
      {
        Logging.logInfo("removed entity from versionhistory view - " + ex, RestoreDeletedContentDialog.class);
        iterator.remove();
      }
    }

    // The selections are read before setCache replaces the cache and are restored afterwards; the
    // second one is restored only in comparison mode.
    final DatasetRevisionWrapper firstSelection = getFirstSelection();
    final DatasetRevisionWrapper secondSelection = getSecondSelection();
    final List<RevisionWrapper> wrappers = new ArrayList<RevisionWrapper>();
    _entity2Dataset.clear();
    for (final Iterator<Entity> iterator = _data.iterator(); iterator.hasNext(); )
    {
      final Entity entity = iterator.next();
      final DatasetRevisionWrapper wrapper = _entity2Wrapper.get(entity);
      // Every entity still in _data got a wrapper in the first pass, because entities whose
      // wrapper failed were removed there.
      final Dataset dataset = wrapper.getElement();
      // Entities rejected by the filter are dropped from _data as well, so _data indices and
      // cache indices stay aligned.
      if (_filter.accept(dataset.getRevision()))
      {
        try
        {
          wrappers.add(wrapper);
          _entity2Dataset.put(entity, dataset);
        }
        catch (IllegalArgumentException ex)
        {
          Logging.logInfo("removed entity from versionhistory view - " + ex, RestoreDeletedContentDialog.class);
          iterator.remove();
        }
      }
      else
      {
        iterator.remove();
      }
    }
    // The cache now matches the surviving _data entry for entry, which updateTable depends on.
    setCache(wrappers);
    setFirstSelection(firstSelection);
    if (useComparisonMode())
    {
      setSecondSelection(secondSelection);
    }
  }

  /**
   * The callback receives the entity of the first selection, or null when nothing is selected; the
   * dialog is then hidden and its list reloaded through the refresh callback.
   */
  @Override
  public void doRestore()
  {
    final Dataset ds = getSelectedDataset();
    _onDone.invoke(ds != null ? ds.getEntity() : null);
    setVisible(false);
    doRefresh();
  }

  @Override
  public void init()
  {
    // Shows the first page; if it has rows, row 0 is selected in the table and the first cache
    // entry becomes the first selection.
    gotoFirstPage();
    if (_table.getRowCount() > 0)
    {
      _table.getSelectionModel().setSelectionInterval(0, 0);

      RevisionWrapper revisionWrapper = getCache().get(0);
      setFirstSelection(revisionWrapper);

      updateSelection();
    }
  }

  /**
   * Wird vom Content nicht genutzt
   */
  @Override
  public void loadData(int resultCount)
  {
    // wird den Wiederherstelldialog für Content ( 1 Dimensional ) nicht benötigt
  }

  @Override
  public DatasetRevisionWrapper getFirstSelection()
  {
    // The cast holds because refresh fills the cache, and updateTable fills the table data, only
    // with DatasetRevisionWrapper objects.
    return (DatasetRevisionWrapper) super.getFirstSelection();
  }

  @Override
  public DatasetRevisionWrapper getSecondSelection()
  {
    return (DatasetRevisionWrapper) super.getSecondSelection();
  }

  /**
   * Dataset of the first selection, or null when nothing is selected; used by doRestore, the
   * Details button and updateTable.
   */
  Dataset getSelectedDataset()
  {
    if (getFirstSelection() != null)
    {
      return getFirstSelection().getElement();
    }
    else
    {
      return null;
    }
  }

  /**
   * Session of the content's schema; MyContentModel asks it whether the schema is temporal.
   */
  Session getSession()
  {
    return _content.getSchema().getSession();
  }

  @Override
  public void doRefresh()
  {
    // Reloads through the callback, then goes back to page one.
    refresh();
    gotoFirstPage();
  }

  //////////////////////////////////// implementation of interface methods ////////////////////////////////////////////

  @Override
  public RestoreTable createTable()
  {
    // The model starts with an empty list; updateTable fills it one page at a time.
    EntityType entityType = _content.getEntityType();
    _tableModel = new MyContentModel(new ArrayList<Entity>(), entityType);
    _table = new RestoreTable();
    _table.setModel(_tableModel);
    _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    final JTableHeader tableHeader = _table.getTableHeader();
    tableHeader.setReorderingAllowed(false);
    Renderer.setDefaultRenderer(_table);
    // Right-aligns numeric columns and formats dates with the dialog's date format. It shows a row
    // greyed when the row is not selected, its revision is not virtual and its id is below the
    // first complete revision; with a first complete id of 120, a row at 115 turns
    // lightGray.darker and a row at 120 keeps the table colour.
    final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
    {
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        final Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Class<?> columnClass = table.getModel().getColumnClass(column);
        setHorizontalAlignment(Number.class.isAssignableFrom(columnClass) ? SwingConstants.RIGHT : SwingConstants.LEFT);
        if (value instanceof Date)
        {
          setValue(getDateFormat().format((java.util.Date) value));
        }
        final List<RevisionWrapper> tableData = getTableData();
        // The colour is set only when the row has a wrapper in the current page data.
        if (row < tableData.size())
        {
          final RevisionWrapper wrapper = tableData.get(row);
          final Revision revision = wrapper.getRevision();
          setForeground(isSelected || revision instanceof VirtualRevision || revision.getId() >= getFirstCompleteRevision().getId() ? _table.getForeground() : Color.lightGray.darker());
        }
        return result;
      }
    };
    // Long, Date and String cover the additional-column classes; other column classes keep the
    // defaults from Renderer.setDefaultRenderer.
    _table.setDefaultRenderer(Long.class, cellRenderer);
    _table.setDefaultRenderer(Date.class, cellRenderer);
    _table.setDefaultRenderer(String.class, cellRenderer);
    _table.setRowHeight(20);
    // With auto-resize off, the preferred widths from setDefaultColumnWidths are kept instead of
    // being squeezed to the viewport width.
    _table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    return _table;
  }

  @Override
  protected JPanel createOptionPanel() {
    // Outside comparison mode the dialog has no option panel, and null is returned.
    if ( !useComparisonMode() )
    {
      return null;
    }
    else
    {
      SpecialistsBroker broker = getBroker();
      final LocalizationAgent localizationAgent = broker.requireSpecialist(LocalizationAgent.TYPE);
      final MnemonicCheckBox btnShowHiddenRevisions = new MnemonicCheckBox( localizationAgent.getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowHiddenRevisions"));
      // The hidden-revisions checkbox is shown disabled and has no listener.
      btnShowHiddenRevisions.setEnabled(false);
      final MnemonicCheckBox btnShowIncompleteRevisions = new MnemonicCheckBox(localizationAgent.getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowIncompleteRevisions"));
      // On toggle, the flag is stored and applied to the current filter, rejected wrappers are
      // pruned from the cache, and refresh then rebuilds filter and cache using the stored flag
      // before page one is shown.
      btnShowIncompleteRevisions.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          _showIncompleteRevisions = btnShowIncompleteRevisions.isSelected();
          if (_filter instanceof AccessImplUtil.VisibleRevisionsFilter)
          {
            ((AccessImplUtil.VisibleRevisionsFilter) _filter).acceptIncompleteRevisions(_showIncompleteRevisions);
          }
          for (final Iterator<RevisionWrapper> iterator = getCache().iterator(); iterator.hasNext(); )
          {
            final RevisionWrapper revisionWrapper = iterator.next();
            if (!_filter.accept(revisionWrapper.getRevision()))
            {
              iterator.remove();
            }
          }
          refresh();
          gotoFirstPage();
        }
      });

      int y = 0;
      GridBagConstraints c = new GridBagConstraints();
      final GBCFactory gbc = new GBCFactory(c);

      final Insets insets = new Insets(3, 3, 3, 3);
      c = gbc.create(2, y, insets);
      c.fill = GridBagConstraints.BOTH;
      c.weightx = 1;

      final JPanel settingsPanel = new JPanel(new GridBagLayout());
      settingsPanel.setOpaque(false);
      settingsPanel.setBorder(new TitledBorder(localizationAgent.getMessage("fs-resource.global_Options")));

      // First checkbox in row 0, second in row 1; the second gets weighty 1, so spare height falls
      // below it and both stay at the top left.
      c = gbc.create(0, y++);
      c.weightx = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      settingsPanel.add(btnShowHiddenRevisions, c);

      c = gbc.create(0, y++);
      c.weighty = 1;
      c.anchor = GridBagConstraints.NORTHWEST;
      settingsPanel.add(btnShowIncompleteRevisions, c);
      return settingsPanel;
    }
  }

  @Override
  public List<JButton> getAdditionalButtons()
  {
    // Adds a Details button to the base buttons; it opens the detail window for the selected
    // dataset and does nothing when none is selected.
    List<JButton> list = super.getAdditionalButtons();
    JButton btnDetails = new FsButton(new AbstractAction()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        Dataset dataset = getSelectedDataset();
        if (dataset != null)
        {
          showDetailDialog(dataset);
        }
      }
    });
    btnDetails.setOpaque(false);
    btnDetails.setText(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("fs.common.gui.ChooseDeletedDialog_Detail"));
    list.add(btnDetails);
    return list;
  }

  @Override
  public void updateTable()
  {
    // Pages are counted from 1: with page size 20 and page 3, fromIndex is 40 and toIndex 60; a
    // cache of 45 entries cuts toIndex to 45. A page number of 0 or less is clamped to fromIndex
    // 0.
    int fromIndex = getPageSize() * (getPage() - 1);
    if (fromIndex < 0)
    {
      fromIndex = 0;
    }

    int toIndex = fromIndex + getPageSize();
    List<RevisionWrapper> cache = getCache();
    if (toIndex > cache.size() - 1)
    {
      toIndex = cache.size();
    }

    // Wrappers and entities are sliced with the same bounds, so row i of the table data and row i
    // of the model describe the same entity.
    setTableData(new ArrayList<RevisionWrapper>(getCache().subList(fromIndex, toIndex)));
    _tableModel.setData(new ArrayList<Entity>(_data.subList(fromIndex, toIndex)));

    // An open detail window follows the first selection and shows an empty form when there is
    // none.
    if (_detailDialog != null)
    {
      Dataset dataset = getSelectedDataset();
      _detailDialog.set(dataset);
    }
    updateSelection();
    _tableModel.fireTableDataChanged();
    // Widths are measured only once, from the first filled page, with no dominant column and no
    // minimum widths.
    if (!_defaultColumnWidthsSet)
    {
      setDefaultColumnWidths(_table, -1, false);
      _defaultColumnWidthsSet = true;
    }
  }

  /**
   * Shows this dialog. The selected entity, or null if the dialog is
   * closed, is passed to the given procedure.
   */
  public void showDialog(UnaryProcedure<Entity> onDone)
  {
    // do not show empty dialog
    if (_data.isEmpty())
    {
      return;
    }

    // The callback is stored before the dialog becomes visible, because closing it or restoring
    // from it invokes the callback.
    _onDone = onDone;
    pack();
    // The fixed SIZE from the base class overrides the size that pack computed.
    setSize(SIZE);
    GuiUtil.centerWindow(this, getOwner());
    setVisible(true);
  }

  @Override
  public void doCompare()
  {
    final DatasetRevisionWrapper firstSelection  = getFirstSelection();
    final DatasetRevisionWrapper secondSelection = getSecondSelection();
    // The compared dataset is that of the first listed entity; the comparison opens only when both
    // selections exist, and it uses the current filter.
    final Dataset dataset = _content.getDataset(_data.get(0));
    if (firstSelection != null && secondSelection != null)
    {
      VisualComparisonHelper.showFormsDialog(getHost(), getBroker(), this, dataset, firstSelection.getRevision(), secondSelection.getRevision(), true, true, _filter);
    }
  }

  @Override
  public void gotoFirstRow()
  {
    // Selects the first cache entry when there is one, then refreshes the view and moves to the
    // selection.
    if (!getCache().isEmpty())
    {
      setFirstSelection(getCache().get(0));
    }
    updateView();
    gotoFirstSelection();
  }

  @Override
  public void gotoLastRow()
  {
    // Selects the last cache entry when there is one, then refreshes the view and moves to the
    // selection.
    if (!getCache().isEmpty())
    {
      setFirstSelection(getCache().get(getCache().size() - 1));
    }
    updateView();
    gotoFirstSelection();
  }

  @Override
  public void gotoNextRow()
  {
    // Wraps around: with 5 entries and the selection at index 4, the index becomes 5, which is not
    // below the size, so the first row is chosen. With no selection, indexOf gives -1 and the next
    // index is 0.
    int myIndex = getCache().indexOf(getFirstSelection());
    if (getCache().size() > ++myIndex)
    {
      setFirstSelection(getCache().get(myIndex));
      updateView();
      gotoFirstSelection();
    }
    else if (!getCache().isEmpty())
    {
      gotoFirstRow();
    }
  }

  @Override
  public void gotoPreviousRow()
  {
    // Index 0, or -1 when nothing is selected, wraps to the last row; otherwise the preceding
    // entry is selected.
    int myIndex = getCache().indexOf(getFirstSelection());
    if (myIndex > 0)
    {
      setFirstSelection(getCache().get(--myIndex));
      updateView();
      gotoFirstSelection();
    }
    else if (!getCache().isEmpty())
    {
      gotoLastRow();
    }
  }

  //////////////////////////////////////////////////// details ////////////////////////////////////////////////////////
  private void showDetailDialog(Dataset dataset)
  {
    // Loads the dataset into the reused detail window before showing it.
    final FormDialog dialog = getDetailDialog();
    dialog.set(dataset);
    dialog.setVisible(true);
  }

  private FormDialog getDetailDialog()
  {
    // The window is created once and reused; title, size and centring are set only at creation.
    if (_detailDialog == null) {
      _detailDialog = new FormDialog(this);
      _detailDialog.setTitle(getBroker().requireSpecialist(LocalizationAgent.TYPE).getMessage("de.galbevo.firstspirit.client.gui.tree.store.contentstore.detailView"));
      _detailDialog.setSize(DETAIL_DIALOG_SIZE);
      GuiUtil.centerWindow(_detailDialog, _detailDialog.getOwner());
    }
    return _detailDialog;
  }

  /**
   * Measures one sample row, row 1 when there are at least two rows and row 0 otherwise, along
   * with the header, and sets width max(30, 15 + ceil(max(cell, header))). For a cell of 52.3 and
   * a header of 70 the width is 85. A dominantColumn of -1 matches no column; checkHeader also
   * fixes the width as the minimum. An empty model is left unchanged.
   */
  public static void setDefaultColumnWidths(JTable jtable, int dominantColumn, boolean checkHeader)
  {
    TableModel tablemodel = jtable.getModel();
    if (tablemodel.getRowCount() < 1) return;
    int maincol = tablemodel.getRowCount() > 1 ? 1 : 0;
    for (int i = 0; i < tablemodel.getColumnCount(); i++) {
      Object value = tablemodel.getValueAt(maincol, i);
      final TableCellRenderer cellRenderer = jtable.getCellRenderer(maincol, i);
      double width1 = cellRenderer.
              getTableCellRendererComponent(jtable, value, true, true, maincol, i).
              getPreferredSize().getWidth();
      TableColumn tablecolumn = jtable.getColumnModel().getColumn(i);

      TableCellRenderer rendererHeader = tablecolumn.getHeaderRenderer();
      if (rendererHeader == null) {
        rendererHeader = jtable.getTableHeader().getDefaultRenderer();
      }
      // force column to widen enough for the header also
      double width2 = rendererHeader.
              getTableCellRendererComponent(jtable, tablecolumn.getHeaderValue(), false, true, maincol, i).
              getPreferredSize().getWidth();

      // The 30-pixel floor keeps narrow columns usable, and the 15 pixels add padding beyond the
      // measured content.
      int width = Math.max(30, 15 + (int) Math.ceil(Math.max(width1, width2)));
      if (i == dominantColumn) {
        tablecolumn.setPreferredWidth(99999);  // take all space left
        tablecolumn.setWidth(99999);  // take all space left
      }
      else {
        if (checkHeader) {
          tablecolumn.setMinWidth(width);
        }
        tablecolumn.setPreferredWidth(width);
      }
    }
  }

  ////////////////////////////////////// inner table-model class //////////////////////////////////////////////

  private class MyContentModel extends AbstractContentModel {

    /**
     * One mapping per object column of the template; getObjectColumnCount returns its length.
     */
    private TableTemplate.Mapping[] _mappings;
    /**
     * Language abbreviation, resolved on first use and reused afterwards.
     */
    private String _currentLanguage;
    private GomEditorProvider _gomProvider;

    /**
     * Table model in which each row is one entity. The object columns come from the template
     * mappings, with column classes taken from each mapping's database attribute in the current
     * language; a mapping without an attribute gets Object.class.
     */
    MyContentModel(List<Entity> data, EntityType entityType)
    {
      super(data, entityType);
      TableTemplate template = _content.getTemplate();
      _gomProvider = template.getGomProvider();
      _mappings = template.getMappings(true);
      Class<?>[] columnClasses = new Class[_mappings.length];
      for (int i = 0; i < _mappings.length; i++)
      {
        TableTemplate.Mapping mapping = _mappings[i];
        Attribute<?> attribute = mapping.getDBAttribute(getCurrentLanguage());
        columnClasses[i] = attribute == null ? Object.class : attribute.getType();
      }
      setColumnClasses(columnClasses);
    }

    protected String getAttributeName(int index)
    {
      return _mappings[index].getDisplayName(getCurrentLanguage());
    }

    /**
     * Uses the language of the host's resource-bundle locale when the project has a language with
     * that abbreviation, and the project master language otherwise. For locale "de" in a project
     * with only en and fr, the result is the master language; any exception falls back to the
     * locale language.
     */
    public final String getCurrentLanguage() {
      if (_currentLanguage == null) {
        final String atLang = getHost().getResourceBundle().getLocale().getLanguage();
        try {
          List<Language> langs = getGuiStoreElement().getProject().getLanguages();
          for (Language language : langs) {
            if (language.getAbbreviation().equals(atLang)) {
              _currentLanguage = atLang;
              break;
            }
          }
          if (_currentLanguage == null) {
            // macht es evtl. für Multi-language-storages Sinn, statt der
            // Sprache des aktuellen Gui-Stores die Master-Language zu nehmen??
            _currentLanguage = getGuiStoreElement().getProject().getMasterLanguage().getAbbreviation();
          }
        }
        catch (Exception e) {
          _currentLanguage = atLang;
        }
      }
      return _currentLanguage;

    }
    /**
     * Temporal schemas get four extra columns after the base ones: change date, editor, comment,
     * and technical id or release editor.
     */
    @Override
    public int getAdditionalColumnCount()
    {
      /* change date, editor, comment and id/release columns */
      if (getSession().getSchema().isTemporal())
      {
        return super.getAdditionalColumnCount() + 4;
      }
      return super.getAdditionalColumnCount();
    }

    /**
     * Adds each entity-type attribute except the two workflow columns and attributes holding
     * entities, entity lists, XML or JSON. The names are then sorted, and a class is taken for
     * each name; a name without an attribute, such as one already in the list, gets String.
     */
    @Override
    protected Class<?>[] initDisplayedAttributes(List<String> attributeNames)
    {
      final EntityType entityType = getEntityType();
      for (final String name : entityType.getAttributeNames())
      {
      	// skip CONTENTSTORE's TABLESTORE WF columns!
      	if (!"wf col".equals(name) && !"wf id".equals(name)) {
      		final Attribute<?> attribute = entityType.getAttribute(name);
      		final Class<?> clazz = attribute.getType();
      		if (!(Entity.class.isAssignableFrom(clazz) || EntityList.class.isAssignableFrom(clazz) || XMLValue.class.isAssignableFrom(clazz) || JsonValue.class.isAssignableFrom(clazz)))
      		{
      			attributeNames.add(name);
      		}
      	}
      }
      Collections.sort(attributeNames);
      final Class<?>[] classes = new Class[attributeNames.size()];
      for (int i = 0; i < attributeNames.size(); i++)
      {
        final Attribute<?> attribute = entityType.getAttribute(attributeNames.get(i));
        if (attribute == null)
        {
          classes[i] = String.class;
        }
        else
        {
          classes[i] = attribute.getType();
        }
      }
      return classes;
    }

    @Override
    protected String getAdditionalColumnName(int columnIndex)
    {
      final LocalizationAgent localizationAgent = getBroker().requireSpecialist( LocalizationAgent.TYPE );
      // Indices are shifted past the base additional columns: with one base column, index 0 gives
      // -1, the revision column; 1 gives the change date; and 4 gives the id or release column.
      final int columnIndex2 = columnIndex - super.getAdditionalColumnCount();
      if (columnIndex2 < 0)
      {
        return localizationAgent.getMessage("restoreRevision.revision");
      }
      else
      {
        switch (columnIndex2)
        {
          case 0:
            return localizationAgent.getMessage("restoreRevision.change_date");
          case 1:
            return localizationAgent.getMessage("fs-resource.fs.client_Editor");
          case 2:
            return localizationAgent.getMessage("restoreRevision.comment");
          case 3:
            if (!useComparisonMode()){
              return localizationAgent.getMessage("global_Id");
            } else {
              return localizationAgent.getMessage("de.galbevo.firstspirit.client_ReleaseMsg");
            }
          default:
            return "???";
        }
      }
    }

    @Override
    protected Class<?> getAdditionalColumnClass(int columnIndex)
    {
      // Classes match the renderer registration: Long for the revision, Date for the change date,
      // String or Long for the last column and String for the rest.
      final int columnIndex2 = columnIndex - super.getAdditionalColumnCount();
      if (columnIndex2 < 0)
      {
        return Long.class;
      }
      else
      {
        switch (columnIndex2)
        {
          case 0:
            return Date.class;
          case 3:
            return useComparisonMode() ? String.class : Long.class;
          default:
            return String.class;
        }
      }
    }

    /**
     * Reads the mapping value from the entity in the current language and labels it through
     * mapObject; a null entity gives null.
     */
    Object getColumnObject(Entity po, int idx) {
      return po == null ? null : mapObject( _mappings[idx].getValueFromEntity( po, getCurrentLanguage() ), _mappings[idx].getName());
    }

    /**
     * Entity values are labelled by the factory of the editor named by the mapping, and lists by
     * that editor's label factory. Other values, or values with no matching factory, fall back to
     * AbstractContentModel.mapObject.
     */
    @SuppressWarnings("unchecked")
    protected Object mapObject(Object o, String mappingName)
    {
      if (o instanceof Entity)
      {
        // OptionFactory wird entsprechend des mappingName (Editor) ermittelt
        final GomFormElement editor = _gomProvider.findEditor(mappingName);
        Object factory = null;
        if (editor instanceof OptionFactoryProvider)
        {
          factory = ((OptionFactoryProvider) editor).getOptionFactory();
        }
        else if (editor instanceof LabelFactoryProvider)
        {
          factory = ((LabelFactoryProvider) editor).getLabelFactory();
        }
        if (factory != null)
        {
          return ((LabelFactory)factory).create(o).getLabel(getCurrentLanguage());
        }
      }
      // Listen werden über die LabelFactory des Editors beschriftet
      else if (o instanceof List)
      {
        final GomFormElement editor = _gomProvider.findEditor(mappingName);
        if (editor instanceof LabelFactoryProvider)
        {
          final LabelFactory<? extends Label> lf = ((LabelFactoryProvider) editor).getLabelFactory();
          return ((LabelFactory<Label>)lf).create(o).getLabel(getCurrentLanguage());
        }
      }
      return AbstractContentModel.mapObject(o);
    }

    @Override
    protected Object getValue( Object o, int columnIndex )
    {
      return getColumnObject( (Entity) o, columnIndex );
    }

    @Override
    protected int getObjectColumnCount() {
      return _mappings.length;
    }

    /**
     * Looks up the entity's dataset, caching it if it is missing. The revision column is answered
     * before the null-entity check: it shows null without a revision, "-" for a virtual revision
     * and the revision id otherwise.
     */
    @Override
    protected Object getAdditionalValue(Entity entity, int columnIndex)
    {
      final int columnIndex2 = columnIndex - super.getAdditionalColumnCount();
      Dataset dataset = _entity2Dataset.get(entity);
      if (dataset == null)
      {
        dataset = _content.getDataset(entity);
        _entity2Dataset.put(entity, dataset);
      }
      Revision revision = dataset.getRevision();
      if (columnIndex2 < 0)
      {
        if (revision == null)
        {
          return null;
        }
        else
        {
          if (revision instanceof VirtualRevision)
          {
            return "-";
          }
          else
          {
            return revision.getId();
          }
        }
      }
      else if (entity == null)
      {
        return "";
      }
      // The user storage is fetched on each call for the date, editor, comment and id/release
      // columns.
      final UserStorage userStorage = getHost().getConnection().getService(AdminService.class).getUserStorage();
      switch (columnIndex2)
      {
        case 0:
          if (revision == null)
          {
            return null;
          }
          else
          {
            return new java.util.Date(revision.getCreationTime());
          }
        case 1:
          return getEditor( userStorage, revision.getEditorId());
        case 2:
          if (revision == null)
          {
            return null;
          }
          else
          {
            final LocalizationAgent localizationAgent = getBroker().requireSpecialist( LocalizationAgent.TYPE );
            return localizationAgent.getRevisionComment( revision.getComment() );
          }
        case 3:
        {
          // Outside comparison mode the last column shows the entity's technical id. In comparison
          // mode it shows the editor name for release revisions and an empty string for all
          // others.
          if (!useComparisonMode())
          {
            return ContentUtil.getTechnicalId(entity);
          }
          if (isReleaseRevision(dataset))
          {
            return getEditor(userStorage, revision.getEditorId());
          }
          else
          {
            return "";
          }
        }
        default:
          return "???";
      }
    }

    private boolean isReleaseRevision(Dataset dataset)
    {
      // A revision counts as a release when the dataset is released, when its comment is "cs
      // release", or when its content-operation metadata lists released entities; an IOException
      // while reading metadata is rethrown as IoError.
      if (dataset.getReleaseStatus() == IDProvider.RELEASED ||
              "cs release".equals(dataset.getRevision().getComment()))
      {
        return true;
      }
      try
      {
        final Revision revision = dataset.getRevision();
        final RevisionMetaData metaData = revision.getMetaData();
        final ContentOperation operation = (ContentOperation) metaData.getOperation();
        return operation != null && !operation.getReleasedEntities().isEmpty();
      }
      catch (IOException e)
      {
        throw new IoError(e);
      }
    }

    /**
     * An editor id of -1, or an id that the user storage does not know, yields the localized
     * "unknown" text.
     */
    private Object getEditor(final UserStorage userStorage, final long editorId)
    {
      if (editorId != -1L)
      {
        final User releaseUser= userStorage.getUserByID(editorId);
        if (releaseUser != null)
        {
          return releaseUser.getName();
        }
      }
      return getHost().getResourceBundle().getString("fs-resource.global_Unknown");
    }

    /**
     * Every column is computed from the row's entity, so the row object is always requested.
     */
    @Override
    protected boolean needRowObjectForIndex(int columnIndex)
    {
      return true;
    }
  }

  ///////////////////////////////////////////////// factory /////////////////////////////////////////////////

  public static class Builder {

    /**
     * The Content2 constructor sets restoreDeleted to true with the content itself as element; the
     * Dataset constructor sets it to false and takes the dataset's parent content. The parent must
     * be set before build.
     */
    private final IDProvider _element;
    private final Content2 _content;
    private final boolean _restoreDeleted;
    private Window _parent;
    private GuiHost _host;
    private UnaryProcedure<List<Entity>> _refreshCallback;
    private List<Entity> _data;

    public Builder(Content2 content)
    {
      _element = content;
      _content = content;
      _restoreDeleted = true;
    }

    public Builder(Dataset dataset)
    {
      _element = dataset;
      _content = dataset.getParent();
      _restoreDeleted = false;
    }

    public Builder parent(Window parent)
    {
      _parent = parent;
      return this;
    }

    public Builder host(GuiHost host)
    {
      _host = host;
      return this;
    }

    public Builder refreshCallback(UnaryProcedure<List<Entity>> callback)
    {
      _refreshCallback = callback;
      return this;
    }

    public Builder data(List<Entity> data)
    {
      _data = data;
      return this;
    }

    public RestoreDeletedContentDialog build()
    {
      // A Dialog owner and a Frame owner each select their constructor; a null parent or any other
      // window type throws IllegalStateException.
      if (_parent instanceof Dialog)
      {
        return new RestoreDeletedContentDialog(_restoreDeleted, (Dialog) _parent, _host, _element, _content, _refreshCallback, _data);
      }
      else if (_parent instanceof Frame)
      {
        return new RestoreDeletedContentDialog(_restoreDeleted, (Frame) _parent, _host, _element, _content, _refreshCallback, _data);
      }
      else if (_parent == null)
      {
        throw new IllegalStateException("Parent is null!");
      }
      throw new IllegalStateException("Parent must be of type Frame or Dialog: " + _parent.getClass());
    }
  }

  /**
   * Detail window that shows the selected dataset in a form view that cannot be edited, with one
   * tab per visible language. Its toolbar navigates through the outer dialog, so the buttons move
   * the outer selection, which updateTable then loads here.
   */
  private class FormDialog extends SelfDisposingDialog
  {
    private final SwingMultiFormView _formView;

    public FormDialog(Window owner)
    {
      super(owner, true);
      SpecialistsBroker broker = getBroker();
      final GomEditorProvider gomTemplate = _content.getTemplate().getGomProvider();
      _formView = SwingMultiFormView.Builder.on(broker, gomTemplate, Store.Type.CONTENTSTORE).languages(broker.requireSpecialist(LanguageAgent.TYPE).getVisibleLanguages()).modifiable(false).editable(false).metaMode(false).defaultMode(false).toView();

      // navigation buttons: first, previous, next, last
      final int toolbarFlags = 1920;
      final JPanel panel = new JPanel(new BorderLayout(5, 5));
      NavigationXmlToolbar toolbar;
      toolbar = new NavigationXmlToolbar(getHost(), RestoreDeletedContentDialog.this, toolbarFlags);
      panel.add(toolbar, BorderLayout.NORTH);

      UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
      final JTabbedPane tabbedPane = new JTabbedPane();
      for (final Language language : _formView.getLanguages())
      {
        tabbedPane.add(uiAgent.getDisplayName(language), _formView.getComponent(language));
      }
      panel.add(tabbedPane, BorderLayout.CENTER);
      panel.setPreferredSize(new Dimension(640, 400));
      panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
      setContentPane(panel);
    }

    /**
     * A null dataset loads empty form data built from the template, which clears the form instead
     * of keeping the previous values.
     */
    void set(final Dataset ds)
    {
      final FormData formData = ds != null ? ds.getFormData() : createEmptyFormData();
      _formView.load(formData, false);
    }

    private FormData createEmptyFormData()
    {
      final DataImpl data = new DataBuilder(getBroker()).basedOn(_content.getTemplate()).toData();
      return new FormDataImpl(data, _content.getTemplate());
    }
  }
}
