/*
 * Shows every revision of one store element in a paged table and lets the user preview, compare
 * and restore them. The static factory picks a constructor, setup and init build the change-type
 * columns and the filter, and setVisible loads the first page under a progress bar before the
 * dialog appears. refresh and loadData fill the shared revision cache from the revision iterator,
 * passing each revision through the visibility filter. updateTable cuts the current page out of
 * that cache and adds revisions of child elements and referenced elements, which are held in
 * _pageChildCache and _referenceCache. doRestore opens an options dialog that starts a server-side
 * revert, and a polling thread then reports its progress and results.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.DateTimeCellRenderer;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.AccessUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.ReferenceNotFoundException;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Previewable;
import de.galbevo.firstspirit.access.store.RevertProgress;
import de.galbevo.firstspirit.access.store.RevertTypes;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.WorkflowLockException;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OSAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UserAgent;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.VisualComparisonHelper;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.IndeterminateProgressBarDialog;
import de.galbevo.firstspirit.common.gui.MediaDownloader;
import de.galbevo.firstspirit.common.gui.PictureDownloader;
import de.galbevo.firstspirit.common.gui.RevisionDiffDialog;
import de.galbevo.firstspirit.common.gui.ServerActionProgressDialog;
import de.galbevo.firstspirit.common.gui.ServerActionResultPanel;
import de.galbevo.firstspirit.common.gui.ServerActionResultTableModel;
import de.galbevo.firstspirit.common.gui.VerticalTableHeaderCellRenderer;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.storemanagement.RevertFailedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;
import de.galbevo.firstspirit.store.access.StoreElementDTO;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Dialog with all available {@link Revision}s of a
 * {@link StoreElement}.
 *
 * <p>User can do several actions, like compare two {@link Revision}s,
 * preview {@link Page Pages} and {@link Media Media} files of old {@link Revision}s and
 * finally restore an old {@link Revision}.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class RestoreRevisionDialog extends AbstractRestoreDialog
{
  /**
   * Each id is the class name plus a suffix and is attached to one component through
   * GuiUtil.setGuiTestName, so each table or checkbox can be found by its own stable name.
   */
  public static final String GUI_ID_RESTORE_REVISION_TABLE = RestoreRevisionDialog.class.getName() + "$Table";
  public static final String GUI_ID_SHOW_PAGES_CHECKBOX = RestoreRevisionDialog.class.getName() + "$ShowPagesCheckbox";
  public static final String GUI_ID_SHOW_MEDIA_CHECKBOX = RestoreRevisionDialog.class.getName() + "$ShowMediaCheckbox";
  public static final String GUI_ID_SHOW_TEMPLATES_CHECKBOX = RestoreRevisionDialog.class.getName() + "$ShowTemplatesCheckbox";
  public static final String GUI_ID_SHOW_HIDDEN_REVISIONS_CHECKBOX = RestoreRevisionDialog.class.getName() + "$ShowHiddenRevisionsCheckbox";
  public static final String GUI_ID_SHOW_PARTIALLY_ARCHIVED_REVISIONS_CHECKBOX = RestoreRevisionDialog.class.getName() + "$ShowPartiallyArchivedRevisionsCheckbox";
  /**
   * Passed as the log category to every Logging call in this class and its inner classes.
   */
  private static final Class<?> LOGGER = RestoreRevisionDialog.class;
  /**
   * Revisions of Body and Section children that updateTable has already fetched. Later pages take
   * matching entries from here instead of querying the children's histories again.
   */
  private List<RevisionWrapper> _pageChildCache;
  private RevisionTableModel _tableModel;
  /**
   * Id of the element's current revision, set by setup and refreshed by updateActualRevision.
   * refresh compares it with the newest cached entry to decide whether newer revisions must be
   * added at the top.
   */
  private long _actualRevision;
  private JButton _btnPreview;
  private RestoreTable _table;
  /**
   * These flags mirror the option checkboxes and are read by updateTable on every rebuild. Only
   * page changes start switched on.
   */
  private boolean _showPageChanges;
  private boolean _showChildChanges;
  private boolean _showMediaChanges;
  private boolean _showTemplateChanges;
  private boolean _showHiddenRevisions;
  private MnemonicCheckBox _btnShowMediaRevisions;
  private MnemonicCheckBox _btnShowTemplateRevisions;
  private UserService _userService;
  /**
   * Maps each revision row to the revisions of elements it references (the page behind a PageRef,
   * or media and templates used by a page). An entry is written once per wrapper and then marked
   * with setCalculatedReferences so it is not computed twice.
   */
  private Map<RevisionWrapper, List<RevisionWrapper>> _referenceCache;
  /**
   * Oldest creation time for which child histories have been fetched. Long.MAX_VALUE means nothing
   * has been fetched yet, and updateTable treats that case as an open upper bound.
   */
  private Date _lastDateLoaded = new Date(Long.MAX_VALUE);
  /**
   * Decides which revisions appear. The hidden and incomplete checkboxes change its flags, and
   * each change must be followed by an iterator reset and a cache clear.
   */
  private AccessImplUtil.VisibleRevisionsFilter _filter;
  private MnemonicCheckBox _btnShowHiddenRevisions;
  /**
   * Set to true the first time the table has rows, so setDefaultColumnWidths runs only once per
   * dialog.
   */
  private boolean _calculatedColumnWidths = false;
  /**
   * _types and _typeNames are parallel lists. Entry i of each describes the same change column,
   * which the table models place after their fixed leading columns.
   */
  private List<de.galbevo.storage.Type> _types;
  private List<String> _typeNames;
  /**
   * Walks the element's revisions. It is reset whenever the filter flags change, so the next load
   * starts again from the beginning of the history.
   */
  private StoreElementRevisionIterator _revisionIterator;

  /**
   * This constructor generates a new dialog object for a store element.
   *
   * @param host    the GuiHost instance to opened from
   * @param element the available revisions will be listed for this element
   */
  private RestoreRevisionDialog(final Frame frame, final GuiHost host, final AbstractRevertable element, long actualRevision)
  {
    // The superclass receives the store element of the revertable. setup runs afterwards because
    // it uses the host and the GUI element that the superclass stores.
    super(frame, host, element.getStoreElement(), true);
    setup(actualRevision);
  }

  private RestoreRevisionDialog(final Dialog dialog, final GuiHost host, final AbstractRevertable element, long actualRevision)
  {
    super(dialog, host, element.getStoreElement(), true);
    setup(actualRevision);
  }

  /**
   * This is the public constructor for RestoreRevisionDialog.
   *
   * @param parent The parent Window of the dialog.
   * @param host The GuiHost object of the opening plugin.
   * @param element The element for which old revisions can be restored.
   * @param actualRevision The current revision of the element.
   * @return a newly created object
   */
  public static RestoreRevisionDialog with(final Window parent, final GuiHost host, final AbstractRevertable element, long actualRevision)
  {
    // Only Dialog and Frame owners are handled. Any other Window goes to the Frame branch and
    // fails the cast with ClassCastException, so callers must pass one of those two types.
    if (parent instanceof Dialog)
    {
      return new RestoreRevisionDialog((Dialog) parent, host, element, actualRevision);
    }
    else
    {
      return new RestoreRevisionDialog((Frame) parent, host, element, actualRevision);
    }
  }

  private void setup(long actualRevision)
  {
    _actualRevision = actualRevision;

    // The GUI node is refreshed and selected in the host tree before any data is loaded, so the
    // dialog starts from the element's latest state.
    getGuiStoreElement().refresh();
    getHost().gotoNode(getGuiStoreElement());

    // When the dialog is resized, the comment column is widened to fill the viewport. The work is
    // deferred with invokeLater so that it reads the widths after the new layout has been applied.
    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(final ComponentEvent e)
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          @Override
          public void run()
          {
            adjustCommentColWidth();
          }
        });
      }
    });
    // init prepares the filter, the iterator and the type lists that the table model and the
    // loading methods read.
    init();
    initGui();

  }

  private RepositoryManager getRepositoryManager()
  {
    Project project = getStoreElement().getProject();
    // The project's connection is cast to ManagerProvider so that it can hand out the
    // RepositoryManager used for diffs and media downloads.
    ManagerProvider connection = (ManagerProvider) project.getUserService().getConnection();
    return connection.getManager(RepositoryManager.class);
  }

  private LocalizationAgent getLocalizationAgent()
  {
    return getBroker().requireSpecialist(LocalizationAgent.TYPE);
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#getGuiStoreElement()
   */
  @Override
  public AbstractRevertable getGuiStoreElement()
  {
    // Callers depend on the GUI element being an AbstractRevertable; a different type would fail
    // this cast.
    return (AbstractRevertable) super.getGuiStoreElement();
  }

  /**
   * @see Window#setVisible(boolean)
   */
  @Override
  public void setVisible(boolean b)
  {
    // Showing the dialog is split into two runnables handed to showProgressBar. The first loads
    // the initial revisions through refresh(true); the second builds the view from that data and
    // only then calls the superclass setVisible. Hiding the dialog skips all of this.
    if (b)
    {
      Runnable action = new Runnable()
      {
        @Override
        public void run()
        {
          refresh(true);
        }
      };

      Runnable runnable = new Runnable()
      {
        @Override
        public void run()
        {
          // The column count comes from _typeNames, so the structure is rebuilt before the rows
          // are shown.
          _tableModel.fireTableStructureChanged();
          updateView();

          //----- Adjust table header height to biggest column:

          JTableHeader tableHeader = _table.getTableHeader();
          TableCellRenderer headerRenderer = tableHeader.getDefaultRenderer();
          // The vertical header renderer makes a column's header height depend on the length of
          // its label. Each column's preferred height is measured and the largest is kept; for
          // example, labels measuring 40, 95 and 120 pixels give a 120-pixel header.
          int maxHeight = 0;

          for (int i = 0; i < _table.getColumnCount(); i++)
          {
            final int height = (int) (headerRenderer.getTableCellRendererComponent
              (_table, _table.getColumnName(i), false, false, 0, i).getPreferredSize().getHeight());

            if (height > maxHeight)
              maxHeight = height;
          }
          tableHeader.setPreferredSize(new Dimension(1, maxHeight));
          tableHeader.revalidate();
          tableHeader.repaint();

          //----- Set default selection:

          if (_table.getRowCount() > 0)
          {
            // Column -1 of the model returns the wrapper itself rather than a cell value. That
            // wrapper becomes the first selection so that the buttons have a revision to act on.
            _table.getSelectionModel().setSelectionInterval(0, 0);
            final RevisionWrapper revisionWrapper = (RevisionWrapper) _table.getValueAt(0, -1);
            RestoreRevisionDialog.this.setFirstSelection(revisionWrapper);
            updateSelection();
          }

          pack();
          // pack is followed by a fixed size, so the dialog always opens at SIZE no matter how
          // large the packed layout is.
          setSize(SIZE);
          GuiUtil.centerWindow(RestoreRevisionDialog.this, RestoreRevisionDialog.this.getOwner());

          // The call goes through super so that it does not re-enter this override and start
          // another load.
          RestoreRevisionDialog.super.setVisible(b);
        }
      };

      showProgressBar(action, runnable);
    }
    else
    {
      super.setVisible(b);
    }
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#doRefresh()
   */
  @Override
  public void doRefresh()
  {
    // Re-reads the element and reselects it in the tree, then runs a non-initial refresh that only
    // adds newer revisions or loads missing rows.
    getGuiStoreElement().refresh();
    getHost().gotoNode(getGuiStoreElement());

    refresh();
  }

  /**
   * Initializes the dialog.
   */
  @Override
  public void init()
  {
    _showPageChanges = true;
    _showChildChanges = false;
    _showMediaChanges = false;
    _showTemplateChanges = false;
    _showHiddenRevisions = false;

    // The user service is replaced later by a time-bounded one in updateTable and by historical
    // ones in getOutgoingReferences.
    _userService = getStoreElement().getProject().getUserService();
    _pageChildCache = new ArrayList<RevisionWrapper>();
    _referenceCache = new HashMap<RevisionWrapper, List<RevisionWrapper>>();

    _filter = AccessImplUtil.getVisibleRevisionsFilter(getStoreElement());

    // The title shows the display name, the uid (or the name when the element has no uid), and the
    // numeric id.
    final String uidString = getStoreElement().hasUid() ? getStoreElement().getUid() : getStoreElement().getName();
    final UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
    final String title = getLocalizationAgent().getMessage(
      "fs-resource.fs.client.action.RestoreRevisionAction_Title",
      uiAgent.getDisplayName(getStoreElement()), uidString, String.valueOf(getStoreElement().getId()));
    setTitle(title);

    _revisionIterator = new StoreElementRevisionIterator(getStoreElement());

    _types = new ArrayList<de.galbevo.storage.Type>();
    _typeNames = new ArrayList<String>();

    if (getGuiStoreElement() instanceof AbstractRevertable)
    {
      AbstractRevertable revertable = getGuiStoreElement();

      // Each entry of the revertable's type map becomes one change column, in the map's iteration
      // order.
      for (Map.Entry<de.galbevo.storage.Type, String> entry : revertable.getTypeMap().entrySet())
      {
        _types.add(entry.getKey());
        _typeNames.add(entry.getValue());
      }

      // For a Body, the types of its first section are added too, but only those whose name is not
      // already present. For example, if the body has "html" and the section has "html" and "pdf",
      // only "pdf" is added.
      if (getStoreElement() instanceof Body)
      {
        // Only first section.
        final Section<?> section = getStoreElement().getChildren(Section.class).getFirst();

        if (section != null)
        {
          for (Map.Entry<de.galbevo.storage.Type, String> entry : ((AbstractRevertable) getGuiStoreElement().getGuiStoreElement(section)).getTypeMap().entrySet())
          {
            // TemplateSet of section may be different than that from body.
            if (!_typeNames.contains(entry.getValue()))
            {
              _types.add(entry.getKey());
              _typeNames.add(entry.getValue());
            }
          }
        }
      }

      // Creating an additional "virtual" column for every templateset.
      if (revertable.getSourceType() != null)
      {
        ProjectAgent projectAgent = getBroker().requireSpecialist(ProjectAgent.TYPE);
        for (TemplateSet templateSet : projectAgent.getTemplateSets())
        {
          _types.add(de.galbevo.storage.Type.createType(revertable.getSourceType(), templateSet.getId()));
          _typeNames.add(templateSet.getUid());
        }
      }
    }
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#createTable()
   */
  @Override
  public RestoreTable createTable()
  {
    _table = super.createTable();
    // Fixed row height for all rows.
    _table.setRowHeight(23);
    _table.setDefaultRenderer(Date.class, DateTimeCellRenderer.INSTANCE);

    // Pages, PageRefs and Bodies get the model with an extra "changes on" column, because their
    // rows can come from other elements.
    if (isPreviewable() || getStoreElement() instanceof Body)
      _tableModel = new PreviewableRevisionTableModel();
    else
      _tableModel = new RevisionTableModel();

    _table.setModel(_tableModel);
    // Multiple selection is allowed so that two rows can be picked for doCompare.
    _table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    GuiUtil.setGuiTestName(_table, GUI_ID_RESTORE_REVISION_TABLE);
    _table.setDefaultRenderer(DefaultRevisionWrapper.Change.class, new ChangeRenderer());

    // One renderer serves Long, Date and String cells. It right-aligns numbers, formats dates with
    // the dialog's date format, shows a tooltip when the text is cut off, and greys out rows.
    final DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                     final boolean isSelected, final boolean hasFocus,
                                                     final int row, final int column)
      {
        Component result = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // right align numbers
        setHorizontalAlignment((value instanceof Long) ? JLabel.RIGHT : JLabel.LEFT);

        if (value instanceof Date)
        {
          setValue(getDateFormat().format((Date) value));
        }

        // The tooltip is set only when the text's preferred width exceeds the cell, so full text
        // appears only for truncated cells.
        final Rectangle cellRect = table.getCellRect(row, column, true);
        setToolTipText(getPreferredSize().width > cellRect.width ? getText() : null);

        // gray out entries of other elements and entries that cannot be restored
        final RevisionWrapper wrapper = _tableModel.getRevision(row);
        // Rows added from child or referenced elements carry a different element, so this check is
        // false for them.
        final boolean isMyElement = wrapper.getElement() == getStoreElement();

        // A row keeps the normal colour only when it is selected, or when it belongs to this
        // element, passes canRestore and is not older than the first complete revision. For
        // example, revision 30 is greyed if the first complete revision is 45.
        setForeground((isMyElement && canRestore(wrapper) && wrapper.getRevision().getId() >= getFirstCompleteRevision().getId()) || isSelected ? _table.getForeground() : Color.LIGHT_GRAY.darker());

        return result;
      }
    };
    // After a single left click the preview button is enabled only if the first selected row can
    // be restored.
    _table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(final MouseEvent e)
      {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1)
        {
          if (_btnPreview != null)
          {
            _btnPreview.setEnabled(canRestore(getFirstSelection()));
          }
        }
      }
    });
    _table.setDefaultRenderer(Long.class, cellRenderer);
    _table.setDefaultRenderer(Date.class, cellRenderer);
    _table.setDefaultRenderer(String.class, cellRenderer);

    final JTableHeader tableHeader = _table.getTableHeader();
    // Change columns use a renderer that draws header labels vertically, which is why setVisible
    // measures header heights.
    final DefaultTableCellRenderer headerRenderer = new VerticalTableHeaderCellRenderer(DefaultRevisionWrapper.Change.class);
    tableHeader.setDefaultRenderer(headerRenderer);

    return _table;
  }

  @Override
  boolean canRestore(final RevisionWrapper wrapper)
  {
    // A row can be restored only if it is this element's own revision, the filter accepts it, and
    // its comment does not start with "@ ". For example, a revision commented "@ file upload"
    // cannot be restored.
    return wrapper != null && wrapper.getElement().equals(getStoreElement()) && _filter.accept(wrapper.getRevision()) && !wrapper.getRevision().getComment().startsWith("@ ");
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#getAdditionalButtons()
   */
  @Override
  public List<JButton> getAdditionalButtons()
  {
    // The preview button is only created for a previewable page outside the global store, or for a
    // Media element. It starts disabled until a row click enables it.
    final List<JButton> list = super.getAdditionalButtons();
    _btnPreview = null;
    ActionListener action = null;

    if (isPreviewablePage())
      action = getPagePreviewAction();
    else if (getStoreElement() instanceof Media)
      action = getMediaPreviewAction();

    if (action != null)
    {
      // preview button
      _btnPreview = new FsButton(getLocalizationAgent().getMessage(
        "fs-resource.fs.client.action.RestoreRevisionAction_Preview"));
      _btnPreview.addActionListener(action);
      _btnPreview.setEnabled(false);
      list.add(_btnPreview);
    }
    return list;
  }

  /**
   * Opens the preview URL for the master language and the first template set. The revision
   * parameter is the previewable revision id, not necessarily the selected one.
   */
  private ActionListener getPagePreviewAction()
  {
    return new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent ae)
      {
        if (confirmPreview())
        {
          final Previewable node = (Previewable) getStoreElement();
          final LanguageAgent languageAgent = getBroker().requireSpecialist(LanguageAgent.TYPE);
          final ProjectAgent projectAgent = getBroker().requireSpecialist(ProjectAgent.TYPE);
          final String url = node.getPreviewUrl(
            languageAgent.getMasterLanguage(),
            projectAgent.getTemplateSets().get(0),
            false,
            Previewable.PREVIEWMODE_DEFAULT,
            Collections.singletonMap("revision", Long.toString(getPreviewableRevisionId()))
          );

          final OSAgent osAgent = getBroker().requireSpecialist(OSAgent.TYPE);
          osAgent.openUrl(url);
        }
      }
    };
  }

  private ActionListener getMediaPreviewAction()
  {
    return new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent ae)
      {
        if (confirmPreview())
        {
          final Media media = (Media) getStoreElement();
          // The language stays null for language-independent media. The storage type is then
          // chosen: the "ORIGINAL" picture type for pictures, the plain file type for everything
          // else.
          String language = null;
          if (media.isLanguageDependent())
          {
            language = getBroker().requireSpecialist(LanguageAgent.TYPE).getMasterLanguage().getAbbreviation();
          }
          final de.galbevo.storage.Type type;
          if (media.getType() == Media.PICTURE)
          {
            type = Types.createMediaStorePictureType("ORIGINAL", language);
          }
          else
          {
            type = Types.createMediaStoreFileType(language);
          }

          try
          {
            final RepositoryManager repoManager = getRepositoryManager();
            // Asks the repository for the file of this media nearest to the previewable revision;
            // a null result leads to the not-found error dialog.
            final File file = repoManager.getNearestFile(getBroker().requireSpecialist(ProjectAgent.TYPE).getId(), getPreviewableRevisionId(), type, media.getId());
            if (file != null)
            {
              MediaDownloader downloader;
              if (media.getType() == Media.PICTURE)
              {
                downloader = new PictureDownloader(repoManager, getBroker(), file, getPreviewableRevision());
              }
              else
              {
                downloader = new MediaDownloader(repoManager, getBroker(), file, getPreviewableRevision());
              }
              // The downloader is started on its own thread instead of running inside the action
              // listener. An IOException while locating the file is only logged.
              new Thread(downloader).start();
            }
            else
            {
              CMSDialog.showErrorDialog(getLocalizationAgent().getMessage(
                "fs-resource.fs.client.gui.tree.store." +
                  "RestoreRevisionDialog_NotFound"));
            }
          }
          catch (IOException e)
          {
            Logging.logError("RestoreRevisionDialog.actionPerformed() - " + e, e, LOGGER);
          }
        }
      }
    };
  }

  /**
   * Reuses the selected revision when its id is the previewable id, and otherwise loads that
   * revision from the project.
   */
  private Revision getPreviewableRevision()
  {
    if (getFirstSelection().getRevision().getId() == getPreviewableRevisionId())
    {
      return getFirstSelection().getRevision();
    }
    return getStoreElement().getProject().getRevision(getPreviewableRevisionId());
  }

  /**
   * If the selected revision is older than the first complete revision, the preview would show a
   * different state. The user is asked to confirm and is shown both ids and dates; choosing no
   * cancels the preview.
   */
  private boolean confirmPreview()
  {
    final long previewableRevisionId = getPreviewableRevisionId();
    if (previewableRevisionId != getFirstSelection().getRevision().getId())
    {
      final int result = CMSDialog.showYesNoDialog(getLocalizationAgent().getMessage("global_Attention"), getLocalizationAgent().getMessage("fs-resource.fs.client.gui.tree.store." + "RestoreRevisionDialog_PotentiallyIncorrectPreviewMsg",
        String.valueOf(getFirstSelection().getRevision().getId()),
        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(getFirstSelection().getRevision().getCommitOrCreationTime()),
        String.valueOf(previewableRevisionId),
        SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(getPreviewableRevision().getCommitOrCreationTime())));
      return result == CMSDialog.YES;
    }
    return true;
  }

  /**
   * Returns the larger of the selected id and the first complete revision id. For example,
   * selected 40 and first complete 55 give 55, while selected 70 gives 70.
   */
  private long getPreviewableRevisionId()
  {
    final RevisionWrapper revisionWrapper = getFirstSelection();
    final long selectedRevisionId = revisionWrapper.getRevision().getId();
    final long firstCompleteRevision = getFirstCompleteRevision().getId();
    return selectedRevisionId > firstCompleteRevision ? selectedRevisionId : firstCompleteRevision;
  }

  private boolean isPreviewablePage()
  {
    // Pages and PageRefs count as previewable, except elements in the global store.
    return isPreviewable() && getStoreElement().getStore().getType() != Store.Type.GLOBALSTORE;
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#createOptionPanel()
   */
  @Override
  protected JPanel createOptionPanel()
  {
    //check box 'show page changes'
    final MnemonicCheckBox btnShowPageRevisions = new MnemonicCheckBox(getLocalizationAgent().
      getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowPageRevisions"));
    GuiUtil.setGuiTestName(btnShowPageRevisions, GUI_ID_SHOW_PAGES_CHECKBOX);
    btnShowPageRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Unchecking removes page, media and template rows directly, without reloading. Checking
        // rebuilds the view. The media and template boxes are enabled only while page changes are
        // shown.
        _showPageChanges = ((AbstractButton) e.getSource()).isSelected();

        if (_showPageChanges)
        {
          updateView();
        }
        else
        {
          _tableModel.removeRevisions(RevisionWrapper.Type.PAGE);
          _tableModel.removeRevisions(RevisionWrapper.Type.MEDIA);
          _tableModel.removeRevisions(RevisionWrapper.Type.TEMPLATE);
        }

        _btnShowMediaRevisions.setEnabled(_showPageChanges);
        _btnShowTemplateRevisions.setEnabled(_showPageChanges);
      }
    });
    btnShowPageRevisions.setSelected(_showPageChanges);

    //check box 'show page content change'
    final MnemonicCheckBox btnShowChildRevisions = new MnemonicCheckBox(getLocalizationAgent().
      getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowChildRevisions"));
    btnShowChildRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Unchecking removes Body and Section rows for a Page, but only Section rows for a Body,
        // because a Body has no Body children.
        _showChildChanges = ((AbstractButton) e.getSource()).isSelected();

        if (_showChildChanges)
        {
          updateView();
        }
        else
        {
          if (getStoreElement() instanceof Page)
          {
            _tableModel.removeRevisions(RevisionWrapper.Type.BODY);
            _tableModel.removeRevisions(RevisionWrapper.Type.SECTION);
          }
          else if (getStoreElement() instanceof Body)
            _tableModel.removeRevisions(RevisionWrapper.Type.SECTION);
        }
      }
    });
    btnShowChildRevisions.setSelected(_showChildChanges);

    //check box 'show media changes'
    _btnShowMediaRevisions = new MnemonicCheckBox(getLocalizationAgent().
      getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowMediaRevisions"));
    GuiUtil.setGuiTestName(_btnShowMediaRevisions, GUI_ID_SHOW_MEDIA_CHECKBOX);
    _btnShowMediaRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        _showMediaChanges = ((AbstractButton) e.getSource()).isSelected();

        if (_showMediaChanges)
          updateView();
        else
          _tableModel.removeRevisions(RevisionWrapper.Type.MEDIA);
      }
    });
    _btnShowMediaRevisions.setEnabled(btnShowPageRevisions.isSelected());

    _btnShowTemplateRevisions = new MnemonicCheckBox(getLocalizationAgent().
            getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowTemplateRevisions"));
    GuiUtil.setGuiTestName(_btnShowTemplateRevisions, GUI_ID_SHOW_TEMPLATES_CHECKBOX);
    _btnShowTemplateRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        _showTemplateChanges = ((AbstractButton) e.getSource()).isSelected();

        if (_showTemplateChanges)
          updateView();
        else
          _tableModel.removeRevisions(RevisionWrapper.Type.TEMPLATE);
      }
    });
    _btnShowTemplateRevisions.setEnabled(btnShowPageRevisions.isSelected());

    _btnShowTemplateRevisions.setEnabled(btnShowPageRevisions.isSelected());

    _btnShowHiddenRevisions = new MnemonicCheckBox(getLocalizationAgent().
      getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowHiddenRevisions"));
    GuiUtil.setGuiTestName(_btnShowHiddenRevisions, GUI_ID_SHOW_HIDDEN_REVISIONS_CHECKBOX);
    _btnShowHiddenRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Rows already cached were filtered under the old setting, so the cache is cleared and the
        // view returns to the first page.
        setShowHiddenRevisions(((AbstractButton) e.getSource()).isSelected());
        getCache().clear();
        gotoFirstPage();
      }
    });

    final MnemonicCheckBox btnShowIncompleteRevisions = new MnemonicCheckBox(getLocalizationAgent().
      getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ShowIncompleteRevisions"));
    GuiUtil.setGuiTestName(btnShowIncompleteRevisions, GUI_ID_SHOW_PARTIALLY_ARCHIVED_REVISIONS_CHECKBOX);
    btnShowIncompleteRevisions.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(final ActionEvent e)
      {
        // Same reload sequence as the hidden-revisions box: change the filter, reset the iterator,
        // clear the cache and go back to the first page.
        _filter.acceptIncompleteRevisions(btnShowIncompleteRevisions.isSelected());
        _revisionIterator.reset();
        getCache().clear();
        gotoFirstPage();
      }
    });

    //build view
    int row = 0;
    GridBagConstraints constraints = new GridBagConstraints();
    final GBCFactory gbcFactory = new GBCFactory(constraints);
    Insets insets = new Insets(3, 3, 3, 3);

    // All boxes go into one column, and the row counter moves down for each box that is actually
    // added.
    constraints = gbcFactory.create(2, 0, insets);
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weightx = 1;

    final JPanel settingsPanel = new JPanel(new GridBagLayout());
    settingsPanel.setOpaque(false);
    settingsPanel.setBorder(new TitledBorder(getLocalizationAgent().
      getMessage("fs-resource.global_Options")));
    row = 0;

    // The page-revisions box applies only to PageRefs, whose rows can include the referenced page.
    if (getStoreElement() instanceof PageRef)
    {
      constraints = gbcFactory.create(0, row);
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      settingsPanel.add(btnShowPageRevisions, constraints);
      row++;
    }

    if (getStoreElement() instanceof Page || getStoreElement() instanceof Body)
    {
      constraints = gbcFactory.create(0, row);
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      settingsPanel.add(btnShowChildRevisions, constraints);
      row++;
    }

    // The media and template boxes depend on _btnPreview, which only exists after
    // getAdditionalButtons has run, so that method must run before this one.
    if (isPreviewablePage() && _btnPreview != null)
    {
      constraints = gbcFactory.create(0, row);
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.WEST;
      settingsPanel.add(_btnShowMediaRevisions, constraints);
      row++;

      constraints = gbcFactory.create(0, row);
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      settingsPanel.add(_btnShowTemplateRevisions, constraints);
      row++;
    }

    constraints = gbcFactory.create(0, row);
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    settingsPanel.add(_btnShowHiddenRevisions, constraints);
    row++;

    constraints = gbcFactory.create(0, row);
    constraints.weightx = 1;
    // Only the last box gets vertical weight, which keeps all boxes packed at the top of the
    // panel.
    constraints.weighty = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    settingsPanel.add(btnShowIncompleteRevisions, constraints);

    return settingsPanel;
  }

  private void refresh()
  {
    refresh(false);
  }

  private void refresh(boolean initialRefresh)
  {
    // The current revision id is read first because the check below compares the newest cached row
    // against it.
    updateActualRevision();

    if (!getCache().isEmpty())
    {
      // in case our tree contains not the newest revisions, adjust it!
      if (getCache().get(0).getRevision().getId() != _actualRevision)
      {
        // Revisions newer than the cached top are fetched, and each one the filter accepts is
        // inserted at index 0.
        Iterable<Revision> newRevisions = _revisionIterator.refresh();
        for (Revision newRevision : newRevisions)
        {
          if (_filter.accept(newRevision))
          {
            final DefaultRevisionWrapper revisionWrapper = DefaultRevisionWrapper.wrap(getStoreElement(), newRevision);
            getCache().add(0, revisionWrapper);
          }
        }
      }

      // in case our current tree is not long enough to fill the whole page ...
      final int cacheSize = getCache().size();
      // The cache must hold every row up to the current page plus one. For example, page 2 with a
      // page size of 20 needs 41 entries; a cache of 30 triggers loadData(11).
      final int neededCacheSize = getPage() * getPageSize() + 1;

      if (cacheSize < neededCacheSize)
      {
        loadData(neededCacheSize - cacheSize);
      }
    }
    else
    {
      // With an empty cache, the first page plus one entry is loaded.
      loadData(getPageSize() + 1);

      // This runs only on the first refresh. Selecting the hidden-revisions checkbox in code does
      // not fire its action listener, so the filter and the iterator are adjusted here before the
      // second load.
      if (initialRefresh && getCache().isEmpty())
      {
        // default filter could hide all revisions - override filter
        _btnShowHiddenRevisions.setSelected(true);
        setShowHiddenRevisions(true);
        loadData(getPageSize() + 1);
      }
    }
  }

  /**
   * Switches the hidden-revisions filter and restarts the revision iterator.
   */
  private void setShowHiddenRevisions(final boolean show)
  {
    // _showHiddenRevisions is also read by addRevisions and by the change columns, so it must stay
    // in step with the filter flag.
    _showHiddenRevisions = show;
    _filter.acceptHiddenRevisions(show);
    _revisionIterator.reset();
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#loadData(int)
   */
  @Override
  public void loadData(final int resultCount)
  {
    //get data
    for (int i = 0; i < resultCount && _revisionIterator.hasNext(); )
    {
      final Revision revision = _revisionIterator.next();
      if (_filter.accept(revision))
      {
        final DefaultRevisionWrapper revisionWrapper = DefaultRevisionWrapper.wrap(getStoreElement(), revision);
        getCache().add(revisionWrapper);
        i++;
      }
    }
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#updateTable()
   */
  @Override
  public void updateTable()
  {
    // The first runnable rebuilds the page's rows; runAfter then sizes columns and restores the
    // selection. Both go through showProgressBar.
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        // The user service is refreshed with a time slightly in the future. Its revision is the
        // upper bound that the reference calculations below use.
        RestoreRevisionDialog.this._userService = getStoreElement().getProject().getUserService(new Date(System.currentTimeMillis() + 1000L));
        // The page slice is cut from the cache. For example, page 3 with size 20 gives indices 40
        // to 60, and a cache of 45 entries shrinks the end to 45. The cache must already hold the
        // page's start, which refresh ensures.
        final int from = getPageSize() * (getPage() - 1);
        int to = from + getPageSize();

        final List<RevisionWrapper> cache = getCache();

        if (to > cache.size() - 1)
        {
          to = cache.size();
        }

        final List<RevisionWrapper> revisions = new ArrayList<RevisionWrapper>(cache.subList(from, to));
        IDProvider element = getStoreElement();

        if (!revisions.isEmpty())
        {
          // Child revisions are fetched for a time window between the page's newest and oldest
          // rows. First call: the window is open above and ends at the oldest row, and
          // _lastDateLoaded moves down to that time. Example: rows 81 to 100 on page 1 load
          // everything back to revision 81's time. Page 2 (rows 61 to 80) then loads from the
          // earlier of revision 80's time and the stored bound down to revision 61.
          if (_showChildChanges && (element instanceof Page || element instanceof Body))
          {
            long maxRevisionId;
            Date dateBefore;

            if (_lastDateLoaded.getTime() == Long.MAX_VALUE)
            {
              maxRevisionId = Long.MAX_VALUE;
              dateBefore = _lastDateLoaded;
            }
            else
            {
              final Revision maxRevision = revisions.get(0).getRevision();
              dateBefore = new Date(maxRevision.getCreationTime());
              if (dateBefore.after(_lastDateLoaded))
                dateBefore = _lastDateLoaded;

              maxRevisionId = maxRevision.getId();
            }

            final Revision minRevision = revisions.get(revisions.size() - 1).getRevision();
            final Date dateAfter = new Date(minRevision.getCreationTime());

            // If the window reaches below what was already loaded, the children's histories are
            // fetched, stored in _pageChildCache and added to the rows. Otherwise, for example
            // when returning to page 1, cached child revisions whose ids lie in the page's id
            // range are reused, and page 1 has no upper id limit.
            if (dateAfter.before(dateBefore))
            {
              final Filter.TypedFilter<IDProvider> pageChildFilter = StoreElementFilter.createIncludeFilter(IDProvider.class, Body.class, Section.class);
              Listable<IDProvider> children = element.getChildren(pageChildFilter, true);

              for (IDProvider child : children)
              {
                List<Revision> history = child.getHistory(dateBefore, dateAfter, Integer.MAX_VALUE, null);
                final List<RevisionWrapper> result = createRevisionWrapperList(child, history);
                _pageChildCache.addAll(result);

                revisions.addAll(result);
              }

              _lastDateLoaded = dateAfter;
            }
            else
            {
              if (getPage() == 1)
                maxRevisionId = Long.MAX_VALUE;

              List<RevisionWrapper> toAdd = new ArrayList<RevisionWrapper>();

              for (RevisionWrapper wrapper : _pageChildCache)
              {
                if (wrapper.getRevision().getId() >= minRevision.getId() &&
                  wrapper.getRevision().getId() <= maxRevisionId)
                {
                  toAdd.add(wrapper);
                }
              }

              revisions.addAll(toAdd);
            }

          }

          // For a PageRef, the referenced page's revisions are attached to each row. The element
          // is then switched to that page, so the next block computes media and template
          // references of the page rather than of the PageRef.
          if (element instanceof PageRef && _showPageChanges)
          {
            calculateReferences(element, revisions, Objects.requireNonNull(_userService.getRevision()));

            List<RevisionWrapper> toAdd = new ArrayList<RevisionWrapper>();
            for (RevisionWrapper entry : revisions)
            {
              toAdd.addAll(_referenceCache.get(entry));
            }

            revisions.addAll(toAdd);
            element = ((PageRef) element).getPage();
          }

          if ((_showPageChanges) &&
            (_showMediaChanges || _showTemplateChanges))
          {
            // Referenced revisions are filtered by type: media only when media changes are shown,
            // templates only when template changes are shown, and page rows always.
            calculateReferences(element, revisions, Objects.requireNonNull(_userService.getRevision()));

            List<RevisionWrapper> toAdd = new ArrayList<RevisionWrapper>();
            for (RevisionWrapper revisionWrapper : revisions)
            {
              final List<RevisionWrapper> wrappers = _referenceCache.get(revisionWrapper);

              if (wrappers != null)
              {
                for (RevisionWrapper refEntry : wrappers)
                {
                  if ((_showMediaChanges && refEntry.getType() == RevisionWrapper.Type.MEDIA)
                  || (_showTemplateChanges && refEntry.getType() == RevisionWrapper.Type.TEMPLATE)
                  || (refEntry.getType() == RevisionWrapper.Type.PAGE))
                    toAdd.add(refEntry);
                }
              }
            }

            revisions.addAll(toAdd);
          }

        }

        // The model is cleared and refilled. addRevisions removes duplicates and sorts, so rows
        // added twice above appear once.
        _tableModel.clear();
        _tableModel.addRevisions(revisions);
      }
    };

    Runnable runAfter = new Runnable()
    {
      @Override
      public void run()
      {
        // Widths are measured from the first row, so this waits until a page with rows has been
        // shown.
        if (!_calculatedColumnWidths && _table.getRowCount() > 0)
        {
          _calculatedColumnWidths = true;
          setDefaultColumnWidths(_table);
        }

        adjustCommentColWidth();
        updateSelection();
      }
    };

    showProgressBar(runnable, runAfter);
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#doCompare()
   */
  @Override
  public void doCompare()
  {
    RevisionWrapper firstSelection = getFirstSelection();
    RevisionWrapper secondSelection = getSecondSelection();

    // Both a first and a second selection are required; otherwise nothing happens.
    if (firstSelection == null || secondSelection == null)
    {
      return;
    }

    // Non-folder DataProviders are compared in a forms view. Everything else gets a diff dialog
    // with one tab per change type.
    if (firstSelection.getElement() instanceof DataProvider && !firstSelection.getElement().isFolder())
    {
      final DataProvider dataProvider = (DataProvider) firstSelection.getElement();
      final Revision leftRevision = firstSelection.getRevision();
      final Revision rightRevision = secondSelection.getRevision();
      VisualComparisonHelper.showFormsDialog(getHost(), getBroker(), this, dataProvider, leftRevision, rightRevision, true, false, _filter);
    }
    else
    {
      final RevisionDiffDialog revisionDiffDialog =
        new RevisionDiffDialog(this, getBroker(), firstSelection.getElement(), getRepositoryManager());

      int i = 0;
      for (final de.galbevo.storage.Type type : _types)
      {
        final List<Revision> revisions = new ArrayList<Revision>();
        int changedCount = 0;

        // For each type, every cached revision that changed that type is listed, and the changes
        // lying between the two selections are counted. The first selection is treated as the
        // newer one. For example, selections 50 and 40 with changes at 48 and 42 count 2.
        for (RevisionWrapper revisionWrapper : getCache())
        {
          final Revision revision = revisionWrapper.getRevision();

          if (((DefaultRevisionWrapper) revisionWrapper).getChange(type) != DefaultRevisionWrapper.Change.NONE)
          {
            if ((firstSelection.getRevision().getId() >= revision.getId()) &&
              (revision.getId() >= secondSelection.getRevision().getId()))
            {
              changedCount++;
            }
            revisions.add(revision);
          }
        }

        // If there are less than two changes, show no differences
        final boolean selected = changedCount > 1 &&
                ((type.getType() != Types.MEDIA_STORE_NODE_XML.getType()) && (type.getType() != Types.TEMPLATE_STORE_NODE_XML.getType()));
        revisionDiffDialog.addTab(_typeNames.get(i), revisions, type,
          secondSelection.getRevision(), firstSelection.getRevision(),
          selected);
        i++;
      }

      revisionDiffDialog.getResult();
    }
  }

  /**
   * @see de.galbevo.firstspirit.client.gui.tree.store.AbstractRestoreDialog#doRestore()
   */
  @Override
  public void doRestore()
  {
    // A locked element cannot be restored; the user is told to unlock it instead of seeing the
    // options dialog.
    if (getStoreElement().isLocked())
    {
      CMSDialog.showInfoDialog(this, getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_UnlockBeforeRestore"));
    }
    else
    {
      new RestoreOptionsDialog().setVisible(true);
    }
  }

  private StoreElementCache getStoreElementCache()
  {
    // The store element cache comes from the concrete UserServiceImpl, so the host's user service
    // must be of that class.
    return ((UserServiceImpl) getHost().getUserService()).getStoreElementCache(false);
  }

  /**
   * Dialog for restore settings
   */
  private class RestoreOptionsDialog extends SelfDisposingDialog
  {

    /**
     * Options collected here are read by the OK action when it calls AccessUtil.revert.
     */
    private JCheckBox _cbCheckOnlyMode;
    private JRadioButton _rbDefault;
    private JRadioButton _rbSpecific;
    private JCheckBox _cbRecursive;
    private JCheckBox _cbRevertChildList;
    private JCheckBox _cbIgnoreMissingReferencedObjects;
    private JCheckBox _cbRevertPermissions;
    private JCheckBox _cbRevertMeta;

    /**
     * Constructs new Dialog with revert options
     */
    RestoreOptionsDialog()
    {
      // Modal child of the revision dialog, titled with the restore action text.
      super(RestoreRevisionDialog.this, getLocalizationAgent().getMessage(
        "fs-resource.fs.client.action.RestoreRevisionAction_Restore"), true);

      setSize(500, 400);
      init();
    }

    private void init()
    {
      // The revision is captured when the dialog is built, so later selection changes in the table
      // do not affect the restore.
      final Revision revision = getFirstSelection().getRevision();

      setContentPane(new BgrdPanel(new BorderLayout()));

      // Eight rows in one column, one per control: check-only, two radio buttons and five detail
      // boxes.
      final JPanel optionPanel = new JPanel(new GridLayout(8, 1, 2, 3));
      optionPanel.setOpaque(false);
      optionPanel.setBorder(new TitledBorder(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreOptions")));

      // Check-only is passed to revert as useCheckOnlyMode. In that mode the progress thread skips
      // refreshing elements and shows no success prompt.
      _cbCheckOnlyMode = new JCheckBox(getLocalizationAgent().getMessage(
        "fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_CheckOnly"), false);
      _cbCheckOnlyMode.setOpaque(false);
      _cbCheckOnlyMode.setEnabled(true);
      optionPanel.add(_cbCheckOnlyMode);

      // Radio button group to determine which revert type is chosen by the user.
      final ButtonGroup buttonGroup = new ButtonGroup();
      _rbDefault = new JRadioButton(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreDefault"), true);
      _rbDefault.setOpaque(false);
      buttonGroup.add(_rbDefault);
      optionPanel.add(_rbDefault);

      _rbSpecific = new JRadioButton(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreSpecific"), false);
      _rbSpecific.setOpaque(false);
      buttonGroup.add(_rbSpecific);
      optionPanel.add(_rbSpecific);

      _cbRevertChildList = new JCheckBox(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreChildList"));
      _cbRevertChildList.setMargin(new Insets(0, 20, 0, 0));
      _cbRevertChildList.setOpaque(false);
      _cbRevertChildList.setEnabled(_rbSpecific.isSelected());
      // Selecting child list forces recursive on, and clearing recursive clears child list, so
      // child list is never selected without recursive.
      _cbRevertChildList.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          if (e.getStateChange() == ItemEvent.SELECTED)
            _cbRecursive.setSelected(true);
        }
      });
      optionPanel.add(_cbRevertChildList);

      _cbRecursive = new JCheckBox(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RestoreRecursive"));
      _cbRecursive.setMargin(new Insets(0, 20, 0, 0));
      _cbRecursive.setOpaque(false);
      _cbRecursive.setEnabled(_rbSpecific.isSelected());

      _cbRecursive.addItemListener(new ItemListener()
      {
        @Override
        public void itemStateChanged(final ItemEvent e)
        {
          if (e.getStateChange() != ItemEvent.SELECTED)
            _cbRevertChildList.setSelected(false);
        }
      });
      optionPanel.add(_cbRecursive);

      _cbIgnoreMissingReferencedObjects = new JCheckBox(getLocalizationAgent().
        getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_IgnoreMissingReferences"));
      _cbIgnoreMissingReferencedObjects.setToolTipText
        (getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog.RestoreOptionsDialog_ProjectAdminsOnly"));
      _cbIgnoreMissingReferencedObjects.setMargin(new Insets(0, 20, 0, 0));
      _cbIgnoreMissingReferencedObjects.setOpaque(false);
      // Ignore-missing is editable only under Specific, and only when it is not always on for the
      // selected revision.
      _cbIgnoreMissingReferencedObjects.setEnabled(!ignoreMissingAlwaysEnabled() && _rbSpecific.isSelected());
      optionPanel.add(_cbIgnoreMissingReferencedObjects);

      _cbRevertPermissions = new JCheckBox(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RevertPermissions"));
      _cbRevertPermissions.setMargin(new Insets(0, 20, 0, 0));
      _cbRevertPermissions.setOpaque(false);
      _cbRevertPermissions.setEnabled(_rbSpecific.isSelected());
      optionPanel.add(_cbRevertPermissions);

      _cbRevertMeta = new JCheckBox(getLocalizationAgent().
        getMessage("fs-resource.fs.client.gui.tree.store.RestoreRevisionDialog_RevertMetadata"));
      _cbRevertMeta.setMargin(new Insets(0, 20, 0, 0));
      _cbRevertMeta.setOpaque(false);
      _cbRevertMeta.setEnabled(_rbSpecific.isSelected());
      optionPanel.add(_cbRevertMeta);

      add(optionPanel, BorderLayout.CENTER);

      final JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      btnPanel.setOpaque(false);

      final JButton btnOk = new FsButton(getLocalizationAgent().getMessage("global_OK"));
      btnOk.setOpaque(false);
      btnOk.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          // The options dialog is closed before the revert starts. A failed start shows an error
          // with the revision id, and a workflow lock shows the host's localized message.
          RestoreOptionsDialog.this.dispose();
          setVisible(false);
          try
          {
            final ServerActionHandle<? extends RevertProgress, Boolean> revertHandle =
              AccessUtil.revert(getStoreElement(), revision, getRevertRecursive(), getIgnoreTypes(),
                getIgnoreMissingReferencedObjects(), useCheckOnlyMode());

            // The revert runs on the server; this thread only polls its handle and updates the
            // progress dialog.
            final RevertProgressThread pt = new RevertProgressThread(revertHandle);
            pt.start();
          }
          catch (IllegalStateException ise)
          {
            Logging.logError("error reverting element - " + ise, ise, LOGGER);

            CMSDialog.showErrorDialog(getLocalizationAgent().getMessage(
              "fs-resource.fs.client.action.RestoreRevisionAction_RestoreRevisionFailed", Long.toString(revision.getId())));
          }
          catch (WorkflowLockException wle)
          {
            final String msg = getHost().getLocalizedMessage(wle);
            CMSDialog.showInfoDialog(msg);
          }
        }
      });
      btnPanel.add(btnOk);

      final JButton btnCancel = new FsButton(getLocalizationAgent().getMessage("global_Cancel"));
      btnCancel.setOpaque(false);
      btnCancel.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          RestoreOptionsDialog.this.dispose();
          setVisible(false);
        }
      });
      btnPanel.add(btnCancel);

      add(btnPanel, BorderLayout.SOUTH);

      // Choosing Default resets every detail box to its defaults, then both radio buttons enable
      // or disable the boxes together.
      final ActionListener action = new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          boolean enabled = e.getSource() == _rbSpecific;

          if (!enabled)
          {
            restoreDefaults();
          }

          _cbRevertChildList.setEnabled(enabled);
          _cbRecursive.setEnabled(enabled);
          _cbIgnoreMissingReferencedObjects.setEnabled(!ignoreMissingAlwaysEnabled() && enabled);
          _cbRevertPermissions.setEnabled(enabled);
          _cbRevertMeta.setEnabled(enabled);
        }
      };

      _rbDefault.addActionListener(action);
      _rbSpecific.addActionListener(action);

      // Sets the initial box states while Default is still selected.
      restoreDefaults();

      pack();
      GuiUtil.centerWindow(this, getOwner());
    }

    private void restoreDefaults()
    {
      // A box is checked when its revert type is not in the default ignore set. Recursive comes
      // from getRevertRecursiveDefault, which at this point is true only for Pages and Bodies
      // because the recursive box is still unchecked.
      _cbRevertChildList.setSelected(!getDefaultIgnoreTypes().contains(IDProvider.RevertType.CHILD_LIST));
      _cbRecursive.setSelected(getRevertRecursiveDefault());
      _cbIgnoreMissingReferencedObjects.setSelected(ignoreMissingAlwaysEnabled());
      _cbRevertPermissions.setSelected(!getDefaultIgnoreTypes().contains(IDProvider.RevertType.PERMISSIONS));
      _cbRevertMeta.setSelected(!getDefaultIgnoreTypes().contains(IDProvider.RevertType.META_DATA));
    }

    /**
     * True when the selected revision is the element's current or release revision. Ignore-missing
     * is then checked and cannot be edited.
     */
    private boolean ignoreMissingAlwaysEnabled()
    {
      Revision revision = getFirstSelection().getRevision();
      final Revision currentRevision = getStoreElement().getRevision();
      final Revision releaseRevision = getStoreElement().getReleaseRevision();

      return revision.equals(currentRevision) || revision.equals(releaseRevision);
    }

    /**
     * Default returns the element's default ignore set. Specific adds one type for each unchecked
     * box; for example, only permissions unchecked gives PERMISSIONS alone.
     */
    private EnumSet<IDProvider.RevertType> getIgnoreTypes()
    {
      if (_rbDefault.isSelected())
      {
        return getDefaultIgnoreTypes();
      }
      else
      {
        EnumSet<IDProvider.RevertType> types = EnumSet.noneOf(IDProvider.RevertType.class);

        if (_rbSpecific.isSelected())
        {
          if (!_cbRevertChildList.isSelected())
          {
            types.add(IDProvider.RevertType.CHILD_LIST);
          }

          if (!_cbRevertPermissions.isSelected())
          {
            types.add(IDProvider.RevertType.PERMISSIONS);
          }

          if (!_cbRevertMeta.isSelected())
          {
            types.add(IDProvider.RevertType.META_DATA);
          }
        }

        return types;
      }
    }

    /**
     * Only true under Default, and then only for Pages and Bodies or when the recursive box
     * happens to be checked.
     */
    private boolean getRevertRecursiveDefault()
    {
      return _rbDefault.isSelected() && ((getStoreElement() instanceof Page) || (getStoreElement() instanceof Body) ||
        (_cbRecursive != null && _cbRecursive.isSelected()));
    }

    private boolean getRevertRecursive()
    {
      if (_rbDefault.isSelected())
      {
        return getRevertRecursiveDefault();
      }
      return (_cbRecursive != null && _cbRecursive.isSelected());
    }

    private EnumSet<IDProvider.RevertType> getDefaultIgnoreTypes()
    {
      return RevertTypes.getDefaultIgnoreTypes(getStoreElement());
    }

    /**
     * Even when the box is checked, missing references are ignored only under Specific and only
     * for a project admin.
     */
    public boolean getIgnoreMissingReferencedObjects()
    {
      return _rbSpecific.isSelected() &&
        _cbIgnoreMissingReferencedObjects.isSelected() &&
        getStoreElement().getProject().isAdmin(getBroker().requireSpecialist(UserAgent.TYPE).getUser());
    }

    public boolean useCheckOnlyMode()
    {
      return _cbCheckOnlyMode.isSelected();
    }

  }

  /**
   * Class for managing the progress dialog, for asynchronous
   * evaluation and revert.
   */
  private class RevertProgressThread extends Thread
  {
    /**
     * _revertInfoElements is rebuilt from the progress on every poll and shared with the table
     * model.
     */
    private final ServerActionHandle<? extends RevertProgress, Boolean> _handle;
    private final String _elementMsg;
    private List<RevertInfo> _revertInfoElements;
    private RevertTableModel _tableModel;
    private IDProvider _element;

    private RevertProgressThread(final ServerActionHandle<? extends RevertProgress, Boolean> handle)
    {
      // The thread name includes the action name so that the thread can be identified.
      super("revert progress: " + handle.getActionName());
      _handle = handle;
      _element = RestoreRevisionDialog.this.getStoreElement();
      _elementMsg = AccessImplUtil.getElementLogString(_element);
      _revertInfoElements = new ArrayList<RevertInfo>();
    }

    /**
     * Searches the stores in a fixed order and returns the first element found with this id, or
     * null when no store has it.
     */
    public IDProvider getStoreElement(final long id)
    {
      final Store.Type[] storeTypes = new Store.Type[]{Store.Type.SITESTORE, Store.Type.PAGESTORE, Store.Type.MEDIASTORE, Store.Type.TEMPLATESTORE, Store.Type.GLOBALSTORE};

      for (Store.Type storeType : storeTypes)
      {
        IDProvider element = getStoreElement(storeType, id);
        if (element != null)
        {
          return element;
        }
      }

      return null;
    }

    public IDProvider getStoreElement(final Store.Type storeType, final long id)
    {
      // The store root must be a DefaultStoreRoot, because lookup by id goes through that class.
      final DefaultStoreRoot storeRoot = (DefaultStoreRoot) getUserService().getStore(storeType, false);
      return storeRoot.getStoreElement(id);
    }

    private UserService getUserService()
    {
      return _element.getProject().getUserService();
    }

    @Override
    public void run()
    {
      // The table model wraps the shared info list, so each poll's rebuild appears in the result
      // panel.
      _tableModel = new RevertTableModel(_revertInfoElements);
      final String title = getLocalizationAgent().getMessage("fs-resource.fs.client.action.ServerAction_ObjectsHandledMsg");
      final ServerActionResultPanel<ServerActionResultTableModel> panel = new ServerActionResultPanel<>(getHost(), title, _tableModel, true);
      final ServerActionProgressDialog<RevertProgress, Boolean> progressDialog = new ServerActionProgressDialog<>(RestoreRevisionDialog.this,
        getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreMsg", _elementMsg), (ServerActionHandle<RevertProgress, Boolean>) _handle, panel);
      try
      {
        // poll the server action until it is finished
        while (true)
        {
          try
          {
            // Polls once per second. An interrupt is ignored and does not stop the loop.
            sleep(1000);
          }
          catch (InterruptedException ignore)
          {
          }
          final RevertProgress progress = _handle.getProgress(false);
          // Progress reaches the dialog on the event thread, while the info list is rebuilt on
          // this thread.
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              progressDialog.updateProgress(progress);
            }
          });
          updateTable(progress);
          try
          {
            // A server-side failure ends the thread. A RevertFailedException shows the
            // restore-failed text, and any other exception shows the unexpected-error text
            // together with the exception.
            _handle.checkAndThrow();
          }
          catch (RevertFailedException e)
          {
            progressDialog.setProgressFinished(true);
            CMSDialog.showErrorDialog(
              progressDialog,
              getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreFailed"));
            return;
          }
          catch (Exception e)
          {
            progressDialog.setProgressFinished(true);
            CMSDialog.showErrorDialog(
              progressDialog,
              getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_UnexpectedError"),
              e);
            return;
          }
          if (progress.isFinished())
          {
            // When the revert has been executed (not in check-only mode), refresh the cached
            // parents of the reverted elements.
            if (!progress.isCheckOnlyMode())
            {
              // Reverted elements are loaded into the cache so that their cached parents can be
              // refreshed.
              final Set<Long> revertedElements = progress.getRevertedElements();
              int size = revertedElements.size();
              int i = 1;

              if (size > 0)
              {
                progressDialog.updateProgress("refreshing reverted elements", 0);
              }

              final StoreElementCache cache = getStoreElementCache();
              final List<Long> revertedElementsList = new ArrayList<Long>(revertedElements);

              final StoreAgent storeAgent = getBroker().requireSpecialist(StoreAgent.TYPE);
              final DefaultStoreRoot sr = (DefaultStoreRoot) storeAgent.getStore(_element.getStore().getType(), false);

              final List<StoreElementDTO> elements = cache.loadElements(sr, revertedElementsList);
              for (StoreElementDTO element : elements)
              {
                // Percent complete is computed before i advances. For example, with 4 elements the
                // values are 25, 50, 75 and 100.
                final int value = (100 * i) / size;
                SwingUtilities.invokeLater(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // The parent is refreshed only if it is already cached, on the event thread,
                    // together with the progress update.
                    final DefaultStoreElement cached = cache.getStoreElementIfCached(element.getParent());
                    if (cached != null)
                    {
                      cached.refresh();
                    }
                    progressDialog.updateOperationProgress(value);
                  }
                });
                i++;
              }

              final Runnable refresh = new Runnable()
              {
                @Override
                public void run()
                {
                  RestoreRevisionDialog.this.refresh();
                }
              };

              // The revision list is reloaded after the parents so that it includes the new
              // revision.
              SwingUtilities.invokeLater(refresh);
            }

            if (!progress.isCheckOnlyMode())
            {
              // Waits for the final result. On success, OK hides the progress dialog and the other
              // button leaves it open as finished; either way the dialog is refreshed.
              final Boolean success = _handle.getResult(true);
              if (success)
              {
                final int res = CMSDialog.showDialog(progressDialog,
                  getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreSucceeded"),
                  getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreSucceededMsg"),
                  new String[]{
                    getLocalizationAgent().getMessage("global_OK"),
                    getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_ShowDetails")
                  }
                );
                if (res == CMSDialog.OK)
                {
                  progressDialog.setVisible(false);
                }
                else
                {
                  progressDialog.setProgressFinished(true);
                }
                doRefresh();
              }
              else
              {
                CMSDialog.showErrorDialog(progressDialog, getLocalizationAgent().getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_UnexpectedErrorMsg"));
                progressDialog.setProgressFinished(true);
              }
            }
            else
            {
              // A check-only run is the only path that calls setProgressFinished(false).
              progressDialog.setProgressFinished(false);
            }
            return;
          }
        }
      }
      catch (Exception e)
      {
        // Exceptions not handled inside the loop, such as from getResult or the refresh steps, end
        // the thread with only a log entry.
        Logging.logError("RevertAction$RevertProgressThread.run() - " + e, e, LOGGER);
      }
    }

    /**
     * Add revert info for a set of IDs.
     *
     * @param ids  set of element IDs
     * @param type comment type for table
     */
    private void addRevertInfoElements(final Set<Long> ids, final RevertInfo.RevertCommentType type)
    {
      // Each id is resolved from the cache first, then by searching every store. If neither finds
      // it, an entry holding only the id is created.
      final StoreElementCache cache = getStoreElementCache();
      RevertInfo revertInfo;
      for (Long id : ids)
      {
        IDProvider element = cache.getStoreElementIfCached(id);

        if (element != null)
        {
          revertInfo = new RevertInfo(element, type);
        }
        else
        {
          element = getStoreElement(id);
          if (element != null)
          {
            revertInfo = new RevertInfo(element, type);
          }
          else
          {
            revertInfo = new RevertInfo(id, type);
          }
        }

        _revertInfoElements.add(revertInfo);
      }
    }

    /**
     * Add revert info for a set of IDs.
     *
     * @param missingReferences map of missing reference IDs and store types
     * @param type comment type for table
     */
    private void addRevertInfoElements(final Map<Object, Store.Type> missingReferences, final RevertInfo.RevertCommentType type)
    {
      // Keys may be ids or other objects. Ids other than -1 are looked up in the given store; -1,
      // unknown ids and entries without a store type keep just the id; non-Long keys are stored as
      // objects.
      for (Map.Entry<Object, Store.Type> entry : missingReferences.entrySet())
      {
        Store.Type storeType = entry.getValue();

        if (storeType != null)
        {
          if (entry.getKey() instanceof Long)
          {
            IDProvider element = ((Long) entry.getKey()) == -1L ? null :
              (getUserService()).getStore(storeType, false)
                .getStoreElement((Long) entry.getKey());

            if (element != null)
            {
              _revertInfoElements.add(new RevertInfo(element, type));
            }
            else
            {
              _revertInfoElements.add(new RevertInfo((Long) entry.getKey(), type));
            }
          }
          else
          {
            // Calls with an Object argument choose the Object constructor, which sets the id to
            // -1; the table then shows no id and adds the object's text to the comment.
            _revertInfoElements.add(new RevertInfo(entry.getKey(), type));
          }
        }
        else
        {
          if (entry.getKey() instanceof Long)
          {
            _revertInfoElements.add(new RevertInfo((Long) entry.getKey(), type));
          }
          else
          {
            _revertInfoElements.add(new RevertInfo(entry.getKey(), type));
          }
        }

      }
    }

    private void updateTable(final RevertProgress progress)
    {
      // The list is cleared and refilled in a fixed order: reverted, lock failed, missing
      // references, missing permissions, then each problem type.
      int oldSize = _revertInfoElements.size();
      _revertInfoElements.clear();

      addRevertInfoElements(progress.getRevertedElements(), RevertInfo.RevertCommentType.REVERTED);
      addRevertInfoElements(progress.getNotLockableElements(), RevertInfo.RevertCommentType.LOCK_FAILED);
      addRevertInfoElements(progress.getMissingOutgoingReferences(), RevertInfo.RevertCommentType.MISSING_REFERENCE);
      addRevertInfoElements(progress.getMissingPermissionElements(), RevertInfo.RevertCommentType.MISSING_PERMISSION);

      for (Map.Entry<RevertProgress.ProblemType, Set<Long>> problem : progress.getProblematicElements().entrySet())
      {
        RevertInfo.RevertCommentType type = null;

        // Each problem type maps to the comment type of the same name; any key not listed leaves
        // type null and its ids are skipped.
        switch (problem.getKey())
        {
          case REVERT_FAILED:
            type = RevertInfo.RevertCommentType.REVERT_FAILED;
            break;
          case WRITE_LOCK:
            type = RevertInfo.RevertCommentType.WRITE_LOCK;
            break;
          case ARCHIVED:
            type = RevertInfo.RevertCommentType.ARCHIVED;
            break;
          case NOT_FOUND:
            type = RevertInfo.RevertCommentType.NOT_FOUND;
            break;
          case CHILD_MOVED:
            type = RevertInfo.RevertCommentType.CHILD_MOVED;
            break;
        }

        if (type != null)
          addRevertInfoElements(problem.getValue(), type);
      }

      //update table
      if (oldSize < _revertInfoElements.size())
      {
        _tableModel.setCheckOnly(progress.isCheckOnlyMode());
        _tableModel.setValues(_revertInfoElements);
      }
    }

  }

  /**
   * Immutable representation of the revert result for an element.
   *
   * @see de.galbevo.firstspirit.client.gui.tree.store.RestoreRevisionDialog.RevertProgressThread
   */
  private static class RevertInfo
  {
    /**
     * Selects the text of the comment column, and the check-only flag changes the wording for
     * REVERTED and REVERT_FAILED.
     */
    private enum RevertCommentType
    {
      MISSING_PERMISSION,
      MISSING_REFERENCE,
      REVERT_FAILED,
      REVERTED,
      LOCK_FAILED,
      WRITE_LOCK,
      ARCHIVED,
      NOT_FOUND,
      CHILD_MOVED
    }

    private final Object _object;
    private final RevertCommentType _type;
    /**
     * -1 marks an entry backed by a non-id object.
     */
    private final Long _id;

    /**
     * Constructor for elements w/o existing corresponding element
     *
     * @param id   element ID
     * @param type comment type for table
     */
    private RevertInfo(final Long id, final RevertCommentType type)
    {
      _id = id;
      _object = null;
      _type = type;
    }

    /**
     * Constructor for elements w/o existing corresponding element
     *
     * @param object element object
     * @param type   comment type for table
     */
    private RevertInfo(final Object object, final RevertCommentType type)
    {
      _id = -1L;
      _object = object;
      _type = type;
    }

    /**
     * Constructor for elements w/ existing corresponding element
     *
     * @param idProvider element object
     * @param type       comment type for table
     */
    private RevertInfo(final IDProvider idProvider, final RevertCommentType type)
    {
      _object = idProvider;
      _type = type;
      _id = idProvider.getId();
    }

    public Object getObject()
    {
      return _object;
    }

    public IDProvider getIdProvider()
    {
      // Returns null for id-only and object-only entries, which makes the table look the element
      // up by id.
      if (getObject() instanceof IDProvider)
      {
        return (IDProvider) getObject();
      }
      return null;
    }

    public Long getID()
    {
      return _id;
    }

    public RevertCommentType getType()
    {
      return _type;
    }
  }

  private class RevertTableModel extends AbstractTableModel implements ServerActionResultTableModel
  {

    private List<RevertInfo> _elements;
    private boolean _checkOnly;

    RevertTableModel(List<RevertInfo> elements)
    {
      _elements = elements;
    }

    @Override
    public int getColumnCount()
    {
      return 3;
    }

    @Override
    public int getRowCount()
    {
      return _elements.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return StoreElement.class;
        case 1:
          return Long.class;
        default:
          return String.class;
      }
    }

    @Override
    public String getColumnName(int column)
    {
      switch (column)
      {
        case 0:
          return getLocalizationAgent().getMessage("fs.client.dialog.StoreElementListDialog_Element");
        case 1:
          return getLocalizationAgent().getMessage("fs.client.dialog.StoreElementListDialog_ID");
        case 2:
          return getLocalizationAgent().
            getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreComment");
        default:
          return "";
      }
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }

    @Override
    public Object getValueAt(int row, int column)
    {

      final RevertInfo revertInfo = _elements.get(row);

      // Get the correspondent value for each column
      if (column == 0)
      {
        // The element is resolved from the entry, then the cache, then the host. The cell stays
        // empty if all three fail.
        IDProvider element = revertInfo.getIdProvider();

        if (element == null)
        {
          final StoreElementCache cache = getStoreElementCache();
          // Look for element in cache
          element = cache.getStoreElementIfCached(revertInfo.getID());

          if (element == null)
          {
            // Look for element in store
            element = getHost().getStoreElement(revertInfo.getID());
          }
        }

        return element != null ? element : null;
      }
      else if (column == 1)
      {
        // ID not available for missing outgoing reference other than StoreElement
        return revertInfo.getID() == -1L ? null : revertInfo.getID();
      }
      else if (column == 2)
      {
        switch (revertInfo.getType())
        {
          case MISSING_REFERENCE:
            // A missing reference without an id appends the referenced object's text in quotes,
            // since there is no element to show.
            if (revertInfo.getID() != -1L)
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_MissingReference");
            }
            else
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_MissingReference") + " '" +
                revertInfo.getObject().toString() + "'";
            }

          case MISSING_PERMISSION:
            return getLocalizationAgent().
              getMessage("fs-resource.fs.common.gui.MissingPermission");

          case REVERT_FAILED:
            if (_checkOnly)
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_CannotRestoreTitle");
            }
            else
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreError");
            }
          case REVERTED:
            if (_checkOnly)
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestorePossible");
            }
            else
            {
              return getLocalizationAgent().
                getMessage("fs-resource.fs.common.gui.RestoreDeletedDialog_RestoreOK");
            }
          case LOCK_FAILED:
            return getLocalizationAgent().getMessage("fs-resource.fs.client.action.DeleteAction_LockFailedMsg");
          case WRITE_LOCK:
            return getLocalizationAgent().
              getMessage("fs-resource.fs.client.gui.tree.store." +
                "RestoreRevisionDialog_ReadOnly");
          case ARCHIVED:
            return getLocalizationAgent().
              getMessage("fs-resource.fs.client.gui.tree.store." +
                "RestoreRevisionDialog_Archived");
          case NOT_FOUND:
            return getLocalizationAgent().
              getMessage("fs-resource.fs.client.gui.tree.store." +
                "RestoreRevisionDialog_NotFound");

          case CHILD_MOVED:
            return getLocalizationAgent().
              getMessage("fs-resource.fs.client.gui.tree.store." +
                "RestoreRevisionDialog_ChildMoved");
        }
        return "unknown";
      }

      return "?";
    }

    @Override
    public long getId(final int modelIndex)
    {
      // Unboxes the stored id, which is -1 for object-only entries.
      return _elements.get(modelIndex).getID();
    }

    /**
     * Sets the values of the table model and reinits the table.
     *
     * @param values the values.
     */
    public void setValues(final List<RevertInfo> values)
    {
      // The list is replaced here, but the change event is fired on the event thread because this
      // method is called from the polling thread.
      _elements = values;

      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          RevertTableModel.this.fireTableDataChanged();
        }
      });
    }

    /**
     * Sets whether the shown results stem from a check-only run.
     */
    public void setCheckOnly(final boolean checkOnlyMode)
    {
      // Changes the wording of REVERTED and REVERT_FAILED rows.
      _checkOnly = checkOnlyMode;
    }

  }

  private void calculateReferences(final StoreElement element, final List<RevisionWrapper> revisionWrappers, final Revision lastRevision)
  {
    if (element instanceof Page)
    {
      try
      {
        calculateReferencesForPage((Page) element, revisionWrappers, lastRevision);
      }
      catch (ReferenceNotFoundException e)
      {
        // When CORE_12449 reports disabled the exception propagates unchanged. Otherwise it is
        // logged at debug level and turned into an ActionFailedException carrying the localized
        // unavailable-data text.
        if (TsFeatures.CORE_12449.isDisabled())
          throw e;
        Logging.logDebug(e.getMessage(), LOGGER);
        // abort the running action with a message about unavailable data
        throw new IndeterminateProgressBarDialog.ActionFailedException(getLocalizationAgent().
          getMessage("fs-resource.fs.client.gui.tree.store." + "RestoreRevisionDialog_UnavailableData"));
      }
    }
    else if (element instanceof PageRef)
    {

      // For a PageRef, each new row gets the page revisions made between the previous row's time
      // and its own. Example: a bound at time 1000 and rows at 900 and 700 give the windows 1000
      // to 900 and 900 to 700. The 0 to Long.MAX_VALUE id range keeps every revision found.
      Revision mLastRevision = lastRevision;
      final Page page = ((PageRef) element).getPage();

      for (RevisionWrapper wrapper : revisionWrappers)
      {
        DefaultRevisionWrapper revisionWrapper = (DefaultRevisionWrapper) wrapper;

        if (!revisionWrapper.calculatedReferences())
        {
          Revision revision = revisionWrapper.getRevision();
          List<RevisionWrapper> references = _referenceCache.get(revisionWrapper);

          // A missing cache entry starts empty, so rows whose references are computed always get
          // an entry, possibly an empty one.
          if (references == null)
            references = new ArrayList<RevisionWrapper>();

          if (page != null)
          {
            references.addAll(createRevisionWrapperList(page,
              page.getHistory(
                new Date(mLastRevision.getCommitOrCreationTime()),
                new Date(revision.getCommitOrCreationTime()),
                Integer.MAX_VALUE,
                null), 0, Long.MAX_VALUE));
          }

          // The window bound moves only past rows computed here; rows computed earlier leave it
          // where it was.
          mLastRevision = revision;
          revisionWrapper.setCalculatedReferences();

          _referenceCache.put(revisionWrapper, references);
        }
      }
    }
  }

  private void calculateReferencesForPage(final Page page, final List<RevisionWrapper> revisionWrappers, Revision lastRevision) throws ReferenceNotFoundException
  {
    // maxTime stays fixed at the initial bound's time, while lastRevision moves down one row per
    // iteration and limits the accepted ids.
    final long maxTime = lastRevision.getCommitOrCreationTime();

    for (RevisionWrapper wrapper : revisionWrappers)
    {
      DefaultRevisionWrapper revisionWrapper = (DefaultRevisionWrapper) wrapper;
      Revision revision = revisionWrapper.getRevision();

      if (!revisionWrapper.calculatedReferences())
      {
        List<RevisionWrapper> references = _referenceCache.get(revisionWrapper);

        if (references == null)
          references = new ArrayList<RevisionWrapper>();

        // Only media and template references of the page at that revision contribute. Their
        // revisions are limited to ids between this row and the previous one; for example, rows 90
        // and 80 below a bound of 100 accept ids 90 to 100, then 80 to 90.
        for (ReferenceEntry ref : getOutgoingReferences(page, revision))
        {

          if (ref.getType() == ReferenceEntry.MEDIA_STORE_REFERENCE ||
            ref.getType() == ReferenceEntry.TEMPLATE_STORE_REFERENCE)
          {

            references.addAll(getRevisions(ref,
              revision,
              maxTime,
              revision.getId(), lastRevision.getId()));
          }
        }
        revisionWrapper.setCalculatedReferences();
        _referenceCache.put(revisionWrapper, references);
      }

      lastRevision = revision;
    }
  }

  private List<DefaultRevisionWrapper> getRevisions(final ReferenceEntry ref, final Revision revision, final long maxTime, long minRevision, long maxRevision)
  {
    Object object = ref.getReferencedObject();
    if (object instanceof IDProvider)
    {
      IDProvider element = (IDProvider) object;
      // The history runs from maxTime back to this revision's creation time. Referenced objects
      // that are not IDProviders contribute nothing.
      List<Revision> history = element.getHistory(new Date(maxTime), new Date(revision.getCreationTime()), Integer.MAX_VALUE, null);
      return createRevisionWrapperList(element, history, minRevision, maxRevision);
    }
    return Collections.emptyList();
  }

  private static List<DefaultRevisionWrapper> createRevisionWrapperList(IDProvider element, List<Revision> history, final long minRevision, final long maxRevision)
  {
    final List<DefaultRevisionWrapper> result = new ArrayList<DefaultRevisionWrapper>(history.size());
    for (Revision revision : history)
    {
      // Both bounds are inclusive, so a revision equal to either limit is kept.
      if (minRevision <= revision.getId() && revision.getId() <= maxRevision)
      {
        result.add(DefaultRevisionWrapper.wrap(element, revision, false));
      }
    }
    return result;
  }

  private static List<RevisionWrapper> createRevisionWrapperList(IDProvider element, List<Revision> history)
  {
    final List<RevisionWrapper> result = new ArrayList<RevisionWrapper>(history.size());
    for (final Revision revision : history)
    {
      // Wraps every history entry without filtering, with the same false flag as the filtered
      // version.
      final DefaultRevisionWrapper wrapper = DefaultRevisionWrapper.wrap(element, revision, false);
      result.add(wrapper);
    }
    return result;
  }

  private Set<ReferenceEntry> getOutgoingReferences(final Page element, final Revision revision)
  {
    // Replaces the shared _userService with one at the given revision. updateTable sets it again
    // at the start of each rebuild.
    _userService = element.getProject().getUserService(revision);
    Set<ReferenceEntry> result = new HashSet<ReferenceEntry>();
    final Store.Type storeType = element.getStore().getType();

    // Only pages in the page store or the global store are examined. The historical page is found
    // by uid, so a rename at that revision is not followed.
    if (storeType == Store.Type.PAGESTORE || storeType == Store.Type.GLOBALSTORE)
    {
      try
      {
        final IDProvider historicalPage =
          _userService.getStore(storeType, false).getStoreElement(element.getUid(), element.getUidType());
        if (historicalPage instanceof Page)
        {
          result.addAll(Arrays.asList(historicalPage.getOutgoingReferences()));

          final Set<Long> addedTemplateIds = new HashSet<Long>();
          // Sections are visited in order, and only the first section of each template id adds its
          // references, so sections sharing a template are read once.
          for (final Section<?> section : historicalPage.getChildren(Section.class, true))
          {
            final long templateId = section.getTemplate().getId();
            if (!addedTemplateIds.contains(templateId))
            {
              result.addAll(Arrays.asList(section.getOutgoingReferences()));
              addedTemplateIds.add(templateId);
            }
          }
        }
      }
      catch (RuntimeException e)
      {
        // A lookup failing because the element did not exist at that revision yields an empty set;
        // any other runtime failure propagates.
        if (!(e.getCause() instanceof ElementNotFoundException))
        {
          throw e;
        }
      }
    }

    return result;
  }

  private void adjustCommentColWidth()
  {
    // The comment column is index 5 in the extended models and 4 otherwise.
    TableColumn commentCol = _table.getColumnModel().getColumn(isPreviewable() || (getStoreElement() instanceof Body) ? 5 : 4);

    int rightBorder = getScrollPane().getVerticalScrollBar().isVisible() ? getScrollPane().getVerticalScrollBar().getWidth() + 3 : 3;

    // The comment column takes all space the table leaves free, minus the scroll bar and 3 pixels.
    // Example: pane 800, table 700, comment 200, visible bar 15 gives 800 - 700 + 200 - 18 = 282.
    // A result of 0 or less leaves the column unchanged.
    int newWidth = getScrollPane().getWidth() - _table.getWidth() + commentCol.getWidth() - rightBorder;

    if (newWidth > 0)
    {
      commentCol.setPreferredWidth(newWidth);
      commentCol.setWidth(newWidth);
    }
  }

  private boolean isPreviewable()
  {
    return getStoreElement() instanceof Page || getStoreElement() instanceof PageRef;
  }

  private void updateActualRevision()
  {
    // DefaultStoreElement exposes the id directly, so the revision object is only fetched for
    // other implementations.
    if (getStoreElement() instanceof DefaultStoreElement)
    {
      _actualRevision = ((DefaultStoreElement) getStoreElement()).getRevisionId();
    }
    else
    {
      _actualRevision = getStoreElement().getRevision().getId();
    }
  }

  void setDefaultColumnWidths(final JTable jTable)
  {
    final TableModel model = jTable.getModel();
    if (model.getRowCount() < 1)
    {
      return;
    }

    // list for calculation of most longest user name
    final List<RevisionWrapper> tmpList = new ArrayList<RevisionWrapper>(getCache());
    Collections.sort(tmpList, new UsernameLengthComparator());

    // hurz is 4 when isPreviewable is true and 3 otherwise; the column at that index is widened to
    // fit the editor text.
    int hurz = isPreviewable() ? 4 : 3;
    for (int i = 0; i < model.getColumnCount(); i++)
    {

      final TableColumn column = jTable.getColumnModel().getColumn(i);
      // now get the largest width
      final double w1 = jTable.getCellRenderer(0, i).getTableCellRendererComponent(jTable, model.getValueAt(0, i), true, true, 0, i).getPreferredSize().getWidth();
      final TableCellRenderer headerRenderer =
        (column.getHeaderRenderer() != null ? column.getHeaderRenderer() : jTable.getTableHeader().getDefaultRenderer());
      final double w2 =
        headerRenderer.getTableCellRendererComponent(jTable, column.getHeaderValue(), false, true, 0, i).getPreferredSize().getWidth();
      // use the width of the column or larger if header label is larger
      int width = Math.max(30, 15 + (int) Math.ceil(Math.max(w1, w2)));
      // extra fixed column to width for user name
      if (i == hurz)
      {
        final int newWidth = SwingUtilities.computeStringWidth(_table.getFontMetrics(_table.getFont()), tmpList.get(0).getRevision().getEditor());
        if (newWidth > width)
        {
          width = newWidth;
        }
      }
      column.setPreferredWidth(width);
      // Columns before hurz and all change columns get a fixed width because their minimum and
      // maximum are equal; the rest can still be resized.
      if (i < hurz || _table.getColumnClass(i) == DefaultRevisionWrapper.Change.class)
      {
        column.setMinWidth(width);
        column.setMaxWidth(width);
        column.setWidth(width);
      }
    }
  }

  /**
   * A read-only checkbox which is checked if there is a change.
   *
   */
  private class ChangeRenderer extends JCheckBox implements TableCellRenderer
  {

    /**
     * One checkbox instance is reused for every change cell; each call resets its state.
     */
    ChangeRenderer()
    {
      super();
      setHorizontalAlignment(CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected,
                                                   final boolean hasFocus,
                                                   final int row, final int col)
    {
      setName("checkBoxTableRendererReadOnly");
      final DefaultRevisionWrapper.Change change = (DefaultRevisionWrapper.Change) value;

      // Checked when the row changed this type at all. CHILD changes are disabled, and if the
      // row's element is neither a Page nor a Section they render as an empty label.
      setSelected(change != DefaultRevisionWrapper.Change.NONE);

      setOpaque(true);

      final IDProvider element = _tableModel.getRevision(row).getElement();
      final boolean pageOrSection = element instanceof Page || element instanceof Section;

      setEnabled(change != DefaultRevisionWrapper.Change.CHILD);

      if (!isEnabled() && !pageOrSection)
      {
        // show an empty cell instead of a disabled checkbox
        final JLabel label = new JLabel("");
        label.setOpaque(true);
        return label;
      }

      return this;
    }
  }

  private class RevisionTableModel extends AbstractRestoreTableModel
  {

    @Override
    public int getColumnCount()
    {
      // Type columns follow the fixed leading columns, so the count is the number of type names
      // plus those.
      return _typeNames.size() + getAdditionalColumnCount();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
      // Columns 0 to 4 are id, date, icon, editor and comment; every later column is a change
      // column.
      switch (columnIndex)
      {
        case 0:
          return Long.class;
        case 1:
          return Date.class;
        case 2:
          return Icon.class;
        case 3:
        case 4:
          return String.class;
        default:
          return DefaultRevisionWrapper.Change.class;
      }
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
      final DefaultRevisionWrapper revisionWrapper = (DefaultRevisionWrapper) getRevisionWrappers().get(rowIndex);

      switch (columnIndex)
      {
        // Column -1 returns the row's wrapper, which setVisible uses to set the first selection.
        case -1:
          return revisionWrapper;
        case 0:
          return revisionWrapper.getRevision().getId();
        case 1:
          return new Date(revisionWrapper.getRevision().getCommitOrCreationTime());
        case 2:
          return revisionWrapper.getIcon();
        case 3:
          final String editor = revisionWrapper.getRevision().getEditor();
          // An empty editor is shown as "SYSTEM".
          if ("".equals(editor))
          {
            return "SYSTEM";
          }
          return editor;
        case 4:
          return getLocalizationAgent().getRevisionComment(revisionWrapper.getRevision().getComment());
        default:
          // Change columns map to _types by subtracting the 5 fixed columns. Only the own
          // element's columns after the first can borrow the change of a neighbouring upload
          // revision.
          final de.galbevo.storage.Type fileType = _types.get(columnIndex - 5);

          // If hidden revisions are not shown and the neighbouring revision is an upload revision,
          // display the change of that upload revision instead.
          // This is applied to revisions of store element itself, and not child objects.
          if (!_showHiddenRevisions && columnIndex - 5 > 0 &&
            RestoreRevisionDialog.this.getStoreElement().equals(revisionWrapper.getElement()))
          {
            final Revision potentiallyUploadRevision =
              _revisionIterator.getNeighbour(revisionWrapper.getRevision(), true);
            if (potentiallyUploadRevision != null && isUploadRevision(potentiallyUploadRevision))
            {
              final DefaultRevisionWrapper uploadRevisionWrapper = DefaultRevisionWrapper.wrap(getStoreElement(), potentiallyUploadRevision);
              return uploadRevisionWrapper.getChange(fileType);
            }
          }

          return revisionWrapper.getChange(fileType);
      }
    }

    private boolean isUploadRevision(final Revision potentiallyUploadRevision)
    {
      // Only these two exact comments count as uploads.
      return potentiallyUploadRevision.getComment().equals("@ picture upload") || potentiallyUploadRevision.getComment().equals("@ file upload");
    }

    @Override
    public String getColumnName(final int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return getLocalizationAgent().getMessage("restoreRevision.revision");
        case 1:
          return getLocalizationAgent().getMessage("restoreRevision.change_date");
        case 2:
          return "";
        case 3:
          return getLocalizationAgent().getMessage("fs-resource.fs.client_Editor");
        case 4:
          return getLocalizationAgent().getMessage("restoreRevision.comment");
        default:
          return _typeNames.get(columnIndex - 5);
      }
    }

    /**
     * When hidden revisions are not shown, rows whose comment starts with "@ " are removed from
     * the caller's list itself. The remaining rows are merged with the current ones through a set,
     * so equal wrappers appear once, and then sorted in their natural order.
     */
    public final void addRevisions(final List<RevisionWrapper> wrappers)
    {
      final Iterator<RevisionWrapper> it = wrappers.iterator();

      while (it.hasNext())
      {
        RevisionWrapper revisionWrapper = it.next();

        if (!_showHiddenRevisions && revisionWrapper.getRevision().getComment().startsWith("@ "))
        {
          it.remove();
        }
      }

      if (wrappers.isEmpty())
      {
        return;
      }

      final Set<RevisionWrapper> set = new HashSet<RevisionWrapper>(getRevisionWrappers());
      set.addAll(wrappers);
      final List<RevisionWrapper> newWrappers = new ArrayList<RevisionWrapper>(set);
      Collections.sort(newWrappers);
      setRevisionWrappers(newWrappers);
    }

    protected int getAdditionalColumnCount()
    {
      // The number of fixed columns before the type columns.
      return 5;
    }
  }

  private class PreviewableRevisionTableModel extends RevisionTableModel
  {

    @Override
    protected int getAdditionalColumnCount()
    {
      // One more fixed column, inserted at index 3, so every type column moves right by one.
      return super.getAdditionalColumnCount() + 1;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      // Indices after the inserted column are shifted back by one. For example, column 4 gives the
      // editor and column 6 gives the first type.
      if (columnIndex < 3)
      {
        return super.getColumnClass(columnIndex);
      }
      if (columnIndex == 3)
      {
        return String.class;
      }
      return super.getColumnClass(columnIndex - 1);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      if (columnIndex < 3)
      {
        return super.getValueAt(rowIndex, columnIndex);
      }
      if (columnIndex == 3)
      {
        // Shows which element the row belongs to, since rows can come from children or referenced
        // elements.
        RevisionWrapper revision = getRevisionWrappers().get(rowIndex);
        UIAgent uiAgent = getBroker().requireSpecialist(UIAgent.TYPE);
        return uiAgent.getDisplayName(revision.getElement());
      }
      return super.getValueAt(rowIndex, columnIndex - 1);
    }

    @Override
    public String getColumnName(int columnIndex)
    {
      if (columnIndex < 3)
      {
        return super.getColumnName(columnIndex);
      }
      if (columnIndex == 3)
      {
        return getLocalizationAgent().getMessage("fs-resource.fs.client.action.RestoreRevisionAction_ChangesOn");
      }
      return super.getColumnName(columnIndex - 1);
    }

  }

  /**
   * The Comparator that determines the longest username.
   *
   */
  @findbugs.SuppressWarnings("SE_COMPARATOR_SHOULD_BE_SERIALIZABLE")
  private static class UsernameLengthComparator implements Comparator<RevisionWrapper>
  {
    @Override
    public int compare(RevisionWrapper firstWrapper, RevisionWrapper secondWrapper)
    {
      final DefaultRevisionWrapper a = (DefaultRevisionWrapper) firstWrapper;
      final DefaultRevisionWrapper b = (DefaultRevisionWrapper) secondWrapper;

      // Sorts by changed-by length in descending order, so the longest entry comes first; equal
      // lengths return 0.
      if (a.getChangedBy().length() > b.getChangedBy().length())
      {
        return -1;
      }
      if (a.getChangedBy().length() < b.getChangedBy().length())
      {
        return 1;
      }
      return 0;
    }
  }

}
