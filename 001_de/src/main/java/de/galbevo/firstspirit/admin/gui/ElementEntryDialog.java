/*
 * Shows archived element entries, and optionally entity and revision entries, in a modal,
 * resizable dialog, reading each list from a serialized object stream. Each stream gets its own
 * table model. The model reads a leading long count in its constructor. On its own thread it then
 * reads objects until it meets a null one, appending each to a synchronized list and posting
 * row-inserted events and progress updates to the event dispatch thread. Element and revision
 * records become display rows on the loader thread, which looks up their archive through a
 * per-dialog cache shared by all models. Entity records are stored as read and resolve their
 * archive when a cell is drawn. When a stream ends, its progress bar is replaced by a label giving
 * the row count.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.gui.TableSorter;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.gui.DateRenderer;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ArchiveManager;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.firstspirit.manager.RevisionEntryDTO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

public class ElementEntryDialog extends SelfDisposingDialog
{

  private final ArchiveManager _archiveManager;
  /**
   * Archives by id, filled lazily by getArchive and guarded by the dialog's monitor, because
   * loader threads and the event dispatch thread both reach it.
   */
  private final Map<Long, ArchiveDTO> _archiveCache;
  private final long _projectId;
  private final GuiHost _host;
  /**
   * Always set during construction, since the element tab is built in both layouts; the entity and
   * revision models stay null when their streams are null.
   */
  private EntriesTableModel _entryModel;
  private EntityTableModel _entitiyTableModel;
  private RevisionTableModel _revisionTableModel;

  /**
   * The entry stream is required. Every stream must begin with a long row count, which is read
   * here on the calling thread. When both optional streams are null, the element table fills the
   * dialog alone; otherwise each present stream gets a tab, with the element tab first.
   */
  public ElementEntryDialog(final GuiHost host, final long projectId, final String title, final InputStream entryInputStream, final InputStream entityInputStream, final InputStream revisionInputStream) throws IOException
  {
    super(host.getMasterFrame());
    _host = host;
    setModal(true);
    setResizable(true);
    this.setTitle(title);
    _projectId = projectId;
    _archiveCache = new HashMap<>();
    _archiveManager = ((ServerConnection) host.getConnection()).getManager(ArchiveManager.class);

    if (entityInputStream == null && revisionInputStream == null)
    {
      setContentPane(constructElementEntryTab(entryInputStream));
    }
    else
    {
      final JTabbedPane tabbedPane = new JTabbedPane();
      tabbedPane.setOpaque(false);
      tabbedPane.add(host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.StoreElements"), constructElementEntryTab(entryInputStream));
      if (entityInputStream != null)
        tabbedPane.add(host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.Entities"), constructContentEntryTab(entityInputStream));
      if (revisionInputStream != null)
        tabbedPane.add(host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.Entries"), constructRevisionEntryTab(revisionInputStream));
      setContentPane(tabbedPane);
    }
    // The preferred size of 800 by 480 is set before pack, so pack lays the window out at that
    // size rather than around the still-empty tables.
    getContentPane().setPreferredSize(new Dimension(800, 480));
    pack();
    // Loading starts only after pack, once every model and its table exist; each start spawns one
    // reader thread, so up to three streams are read at the same time.
    _entryModel.startLoading();
    if (_entitiyTableModel != null)
    {
      _entitiyTableModel.startLoading();
    }
    if (_revisionTableModel != null)
    {
      _revisionTableModel.startLoading();
    }

    GuiUtil.centerWindow(this, null);
  }


  /**
   * Builds the entity tab: a table over a sorter that wraps the entity model, with the progress
   * bar below it. The width settings address columns 0 to 7, so they rely on the model's eight
   * columns.
   */
  private Component constructContentEntryTab(final InputStream entityInputStream) throws IOException
  {
    final JPanel entityPanel = new BgrdPanel();
    entityPanel.setLayout(new BorderLayout(3, 3));
    final JProgressBar progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    progressBar.setOpaque(false);
    progressBar.setMinimum(0);
    progressBar.setMaximum(100);
    // The model constructor reads the stream's count header here, so an IOException from a short
    // or broken header aborts the dialog constructor.
    _entitiyTableModel = new EntityTableModel(entityInputStream, entityPanel, progressBar);
    final JTable entriesTbl = new JTable();
    // Columns 4 to 6 of the entity model report Date, so this renderer draws them.
    entriesTbl.setDefaultRenderer(Date.class, new DateRenderer());
    final JTableHeader header = entriesTbl.getTableHeader();
    header.setReorderingAllowed(false);
    TableSorter sorter = new TableSorter(_entitiyTableModel, header);
    entriesTbl.setModel(sorter);
    entriesTbl.getColumnModel().getColumn(0).setPreferredWidth(70);
    entriesTbl.getColumnModel().getColumn(1).setPreferredWidth(60);
    entriesTbl.getColumnModel().getColumn(2).setPreferredWidth(70);
    entriesTbl.getColumnModel().getColumn(3).setPreferredWidth(60);
    entriesTbl.getColumnModel().getColumn(4).setPreferredWidth(95);
    entriesTbl.getColumnModel().getColumn(5).setPreferredWidth(95);
    entriesTbl.getColumnModel().getColumn(6).setPreferredWidth(95);
    entriesTbl.getColumnModel().getColumn(7).setPreferredWidth(130);
    final JScrollPane scroller = new JScrollPane(entriesTbl);
    scroller.setOpaque(false);
    entityPanel.add(scroller, BorderLayout.CENTER);
    entityPanel.add(progressBar, BorderLayout.SOUTH);
    return entityPanel;
  }

  /**
   * Builds the revision tab in the same way as the entity tab, over six columns; the Date renderer
   * covers the creation time column.
   */
  private Component constructRevisionEntryTab(final InputStream revisionInputStream) throws IOException
  {
    final JPanel revisionPanel = new BgrdPanel();
    revisionPanel.setLayout(new BorderLayout(3, 3));
    final JProgressBar progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    progressBar.setOpaque(false);
    progressBar.setMinimum(0);
    progressBar.setMaximum(100);
    _revisionTableModel = new RevisionTableModel(revisionInputStream, revisionPanel, progressBar);
    final JTable revisionTbl = new JTable();
    revisionTbl.setDefaultRenderer(Date.class, new DateRenderer());
    final JTableHeader header = revisionTbl.getTableHeader();
    header.setReorderingAllowed(false);
    TableSorter sorter = new TableSorter(_revisionTableModel, header);
    revisionTbl.setModel(sorter);
    revisionTbl.getColumnModel().getColumn(0).setPreferredWidth(50);
    revisionTbl.getColumnModel().getColumn(1).setPreferredWidth(70);
    revisionTbl.getColumnModel().getColumn(2).setPreferredWidth(95);
    revisionTbl.getColumnModel().getColumn(3).setPreferredWidth(110);
    revisionTbl.getColumnModel().getColumn(4).setPreferredWidth(60);
    revisionTbl.getColumnModel().getColumn(5).setPreferredWidth(130);
    final JScrollPane scroller = new JScrollPane(revisionTbl);
    scroller.setOpaque(false);
    revisionPanel.add(scroller, BorderLayout.CENTER);
    revisionPanel.add(progressBar, BorderLayout.SOUTH);
    return revisionPanel;
  }

  /**
   * Builds the element tab; unlike the other tabs it registers no Date renderer.
   */
  private JPanel constructElementEntryTab(final InputStream entryInputStream) throws IOException
  {
    final JPanel elementEntryPanel = new BgrdPanel();
    elementEntryPanel.setLayout(new BorderLayout(3, 3));

    final JProgressBar progressBar = new JProgressBar();
    progressBar.setStringPainted(true);
    progressBar.setOpaque(false);
    progressBar.setMinimum(0);
    progressBar.setMaximum(100);
    _entryModel = new EntriesTableModel(entryInputStream, elementEntryPanel, progressBar);
    final JTable entriesTbl = new JTable();
    entriesTbl.getTableHeader().setReorderingAllowed(false);
    TableSorter sorter = new TableSorter(_entryModel, entriesTbl.getTableHeader());
    entriesTbl.setModel(sorter);
    entriesTbl.getColumnModel().getColumn(0).setPreferredWidth(150);
    entriesTbl.getColumnModel().getColumn(1).setPreferredWidth(40);
    // Column 2 keeps the default width.
    entriesTbl.getColumnModel().getColumn(3).setPreferredWidth(50);
    entriesTbl.getColumnModel().getColumn(4).setPreferredWidth(40);
    entriesTbl.getColumnModel().getColumn(5).setPreferredWidth(110);
    entriesTbl.getColumnModel().getColumn(6).setPreferredWidth(60);
    final JScrollPane scroller = new JScrollPane(entriesTbl);
    scroller.setOpaque(false);
    elementEntryPanel.add(scroller, BorderLayout.CENTER);
    elementEntryPanel.add(progressBar, BorderLayout.SOUTH);
    return elementEntryPanel;
  }

  // called from several loader threads at once, so the cache access is synchronized
  private synchronized ArchiveDTO getArchive(final long archiveId)
  {
    // A cache hit returns without asking the archive manager; a miss fetches the archive for this
    // dialog's project. Only non-null results are stored, so an archive that is not found is
    // requested again on every lookup and throws each time.
    ArchiveDTO result = _archiveCache.get(archiveId);
    if (result == null)
    {

      try
      {
        result = _archiveManager.getArchive(_projectId, archiveId);
        if (result == null)
          throw new IllegalStateException("Archive " + archiveId + " not found!");
        _archiveCache.put(archiveId, result);
      }
      catch (IOException e)
      {
        // Wrapped unchecked because the callers, addEntry and getValueAt, declare no checked
        // exceptions.
        throw new IllegalStateException("Error loading archive " + archiveId + " - " + e, e);
      }

    }
    return result;
  }

  /**
   * Base model that fills itself from an object stream on a background thread. Only the reader
   * thread appends to _entries, while the event dispatch thread reads it through getRowCount and
   * getEntry; both sides lock on the list itself.
   */
  private abstract class LoaderTableModel<T> extends AbstractTableModel implements Runnable
  {
    private final List<T> _entries;
    private final JPanel _entryPanel;
    private final JProgressBar _progressBar;
    private ObjectInputStream _oin;
    /**
     * Starts as the header count and serves as the progress maximum; it is replaced by the number
     * actually read only when a null object ends the stream.
     */
    private long _count;

    public LoaderTableModel(final JPanel entryPanel, final JProgressBar progressBar, final InputStream entryInputStream) throws IOException
    {
      _entryPanel = entryPanel;
      _progressBar = progressBar;
      // Creating the ObjectInputStream reads the stream header, and readLong then reads eight more
      // bytes, so construction blocks until both arrive.
      _oin = new ObjectInputStream(entryInputStream);
      _count = _oin.readLong();
      _entries = new ArrayList<>((int) _count);
    }


    /**
     * Runs on the thread started by startLoading; each object read is stored through addEntry
     * before its insert event is queued.
     */
    public void run()
    {
      setProgress(false, _count, 0);
      int i = 0;
      try
      {
        Object entry;
        while ((entry = _oin.readObject()) != null)
        {
          addEntry(entry);
          // A final copy is needed because the anonymous Runnable cannot capture i, which keeps
          // changing.
          final int row = i;
          // Events run later and in order on the event dispatch thread. Because the list has
          // already grown by then, getRowCount can report more rows than have been announced.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              LoaderTableModel.this.fireTableRowsInserted(row, row);
              // Progress uses the zero-based row index, so with 200 rows the last intermediate
              // display reads "199 / 200" before the finishing label replaces it.
              setProgress(false, _count, row);
            }
          });
          i++;
        }
        // Reached only when a null object ends the stream; on an exception, _count keeps the
        // header value.
        _count = i;
      }
      catch (Exception e)
      {
        // Any failure ends the reader thread here. That includes an EOFException from a stream
        // without a null terminator, a ClassNotFoundException, and exceptions from a subclass's
        // addEntry such as getArchive's IllegalStateException.
        throw new IOError("Error reading objects - " + e, e);
      }
      finally
      {
        // This runs even after a failure: the stream is closed and the label shows the rows
        // actually stored.
        IoUtil.saveClose(_oin);
        final long count = getRowCount();
        setProgress(true, count, count);
      }
    }

    /**
     * The method will add a loaded entry to the list.
     * The default implementation will just add all objects to the list.
     * Override to do data conversion.
     *
     * @param entry entry object to work on
     */
    protected void addEntry(final Object entry)
    {
      //noinspection unchecked
      synchronized (_entries)
      {
        // The cast to T is erased and checks nothing here; a wrong object type fails later, where
        // a caller of getEntry receives it as the concrete type.
        _entries.add((T) entry);
      }
    }

    /**
     * Callable from any thread: off the event dispatch thread, it reposts itself there with the
     * same arguments.
     */
    private void setProgress(final boolean finished, final long max, final long pos)
    {
      if (SwingUtilities.isEventDispatchThread())
      {
        if (finished)
        {
          // The label shows the stored row count followed by a localized suffix; all three tabs
          // use the same resource key.
          final JLabel label = new JLabel(max + " " + _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntries"));
          label.setBorder(BorderFactory.createEmptyBorder(1, 3, 3, 3));
          // The bar is swapped for the label in the SOUTH slot, and validate lays the panel out
          // again so the change appears.
          _entryPanel.remove(_progressBar);
          _entryPanel.add(label, BorderLayout.SOUTH);
          _entryPanel.validate();
        }
        else
        {
          // For example, pos 25 and max 200 give 12.5, which rounds to 13 percent; a max of 0
          // gives NaN, which Math.round turns into 0.
          _progressBar.setValue((int) Math.round(pos / (double) max * 100));
          _progressBar.setString(pos + " / " + max);
        }
      }
      else
      {
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            setProgress(finished, max, pos);
          }
        });
      }
    }

    /**
     * Counts stored rows under the list lock, which is the same figure the finished label shows.
     */
    public final int getRowCount()
    {
      synchronized (_entries)
      {
        return _entries.size();
      }
    }

    /**
     * Each call starts another thread on the same stream; the entity and revision models override
     * this to start at most once.
     */
    public void startLoading()
    {
      if (_oin == null)
        throw new IllegalStateException("entry stream not initialized");
      new Thread(this).start();
    }

    /**
     * Returns null for a row past the end instead of throwing; each getValueAt turns that null
     * into a placeholder value.
     */
    public T getEntry(final int row)
    {
      synchronized (_entries)
      {
        if (row < _entries.size())
          return _entries.get(row);
        return null;
      }
    }
  }

  /**
   * Turns each ElementEntryDTO into an ElementEntryInfo on the loader thread. Its startLoading is
   * the unguarded base version, which the dialog constructor calls once.
   */
  private class EntriesTableModel extends LoaderTableModel<ElementEntryInfo>
  {
    private EntriesTableModel(final InputStream entryInputStream, final JPanel elementEntryPanel, final JProgressBar progressBar) throws IOException
    {
      super(elementEntryPanel, progressBar, entryInputStream);
    }

    @Override
    protected void addEntry(final Object entry)
    {
      final ElementEntryDTO ee = (ElementEntryDTO) entry;
      // On a cache miss, the archive lookup asks the archive manager from the loader thread; an
      // unknown archive throws, and run's catch then ends loading.
      super.addEntry(new ElementEntryInfo(getArchive(ee.getArchiveId()), ee));
    }

    public int getColumnCount()
    {
      return 7;
    }

    public String getColumnName(final int column)
    {
      switch (column)
      {
        case 0:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Path");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Id");
        case 2:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Uid");
        case 3:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Tag");
        case 4:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Revision");
        case 5:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Archive");
        case 6:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Type");
      }
      return "?";
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
      return columnIndex == 1 || columnIndex == 4 ? Long.class : String.class;
    }

    public Object getValueAt(final int row, final int column)
    {
      final ElementEntryInfo entry = getEntry(row);
      // The sorter or table can ask for a row that getEntry cannot supply; a placeholder is
      // returned instead.
      if (entry == null)
      {
        return column == 1 || column == 4 ? 0L : "";
      }

      switch (column)
      {
        case 0:
          return entry.getUidPath();
        case 1:
          return entry.getElementId();
        case 2:
          return entry.getElementUid();
        case 3:
          return entry.getNodeTag();
        case 4:
          return entry.getRevisionIds();
        case 5:
          return entry.getArchiveName();
        case 6:
          return entry.getType();
      }
      return "?";
    }
  }

  /**
   * Keeps entity DTOs as they were read; the archive file name is looked up for each cell in
   * column 7 when that cell is drawn.
   */
  private class EntityTableModel extends LoaderTableModel<EntityEntryDTO>
  {
    /**
     * Set after the first start, so any later call does not start a second reader on the stream.
     */
    boolean loaded = false;

    public EntityTableModel(final InputStream entityInputStream, final JPanel entityPanel, final JProgressBar progressBar) throws IOException
    {
      super(entityPanel, progressBar, entityInputStream);
    }

    public void startLoading()
    {
      if (!loaded)
      {
        super.startLoading();
        loaded = true;
      }
    }

    public int getColumnCount()
    {
      return 8;
    }

    public String getColumnName(final int column)
    {
      switch (column)
      {
        case 0:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.SchemaUid");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.SchemaId");
        case 2:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.EntityTypeName");
        case 3:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.EntityId");
        case 4:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.ValidFrom");
        case 5:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.ValidTo");
        case 6:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.EntityEntry.ReleaseTo");
        case 7:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.ElementEntry.Archive");
      }
      return "?";
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
      switch (columnIndex)
      {
        case 1: // schema id
          return Long.class;
        case 3: // entity id
          return Long.class;
        case 4: // valid from
          return Date.class;
        case 5: // valid to
          return Date.class;
        case 6: // release to
          return Date.class;
        default:
          return String.class;
      }
    }

    public Object getValueAt(final int row, final int column)
    {
      final EntityEntryDTO entry = getEntry(row);
      if (entry == null)
      {
        // Placeholders are 0L for the id columns 1 and 3, null for the date columns 4 to 6, and an
        // empty string otherwise.
        return column == 1 || column == 3 ? 0L : (column == 4 || column == 5 || column == 6 ? null : "");
      }

      switch (column)
      {
        case 0:
          return entry.getEntityInfo().getSchemaUid();
        case 1:
          return entry.getSchemaId();
        case 2:
          return entry.getEntityTypeName();
        case 3:
          return entry.getEntityId();
        case 4:
          // Valid-from and valid-to are always wrapped as a Date, so a zero shows as the epoch;
          // only a non-positive release-to is shown as empty.
          return new Date(entry.getEntityInfo().getValidFrom());
        case 5:
          return new Date(entry.getEntityInfo().getValidTo());
        case 6:
          final long releaseTo = entry.getEntityInfo().getReleaseTo();
          return releaseTo > 0 ? new Date(releaseTo) : null;
        case 7:
          // Runs on the thread drawing the cell, so a cache miss reaches the archive manager from
          // there.
          return getArchive(entry.getArchiveId()).getFilename();
      }
      return "?";
    }
  }

  /**
   * Turns each RevisionEntryDTO into a RevisionEntryInfo on the loader thread, resolving its
   * archive name as it goes.
   */
  private class RevisionTableModel extends LoaderTableModel<RevisionEntryInfo>
  {
    /**
     * Same one-start guard as the entity model.
     */
    boolean loaded = false;

    public RevisionTableModel(final InputStream revisionInputStream, final JPanel entityPanel, final JProgressBar progressBar) throws IOException
    {
      super(entityPanel, progressBar, revisionInputStream);
    }

    @Override
    public void startLoading()
    {
      if (!loaded)
      {
        super.startLoading();
        loaded = true;
      }
    }

    @Override
    public int getColumnCount()
    {
      return 6;
    }

    @Override
    protected void addEntry(final Object entry)
    {
      final RevisionEntryDTO re = (RevisionEntryDTO) entry;
      super.addEntry(new RevisionEntryInfo(re, getArchive(re.getArchiveId())));
    }

    @Override
    public String getColumnName(final int column)
    {
      switch (column)
      {
        case 0:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.Revision");
        case 1:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.CreationTime");
        case 2:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.Editor");
        case 3:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.Comment");
        case 4:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.State");
        case 5:
          return _host.getResourceBundle().getString("fs-resource.fs.admin.archive.RevisionEntry.Archive");
      }
      return "?";
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex)
    {
      switch (columnIndex)
      {
        case 0:
          return Long.class;
        case 1: // creation time
          return Date.class;
        default:
          return String.class;
      }
    }

    @Override
    public Object getValueAt(final int row, final int column)
    {
      final RevisionEntryInfo entry = getEntry(row);
      if (entry == null)
      {
        // Placeholders are 0L for the revision id, null for the creation date, and an empty string
        // otherwise.
        switch (column)
        {
          case 0:
            return 0L;
          case 1:
            return null;
          default:
            return "";
        }
      }

      switch (column)
      {
        case 0:
          return entry.getRevisionId();
        case 1:
          return entry.getCreationDate();
        case 2:
          return entry.getEditor();
        case 3:
          return entry.getComment();
        case 4:
          return entry.getState();
        case 5:
          return entry.getArchive();
      }
      return "?";
    }
  }

  /**
   * Display values for one revision, computed once at load time so drawing a cell only reads
   * fields.
   */
  private static class RevisionEntryInfo
  {
    private final long _revisionId;
    private final Date _creationDate;
    private final String _editor;
    private final String _comment;
    private final String _state;
    private final String _archive;

    private RevisionEntryInfo(final RevisionEntryDTO entry, final ArchiveDTO archive)
    {
      _revisionId = entry.getRevisionId();
      _creationDate = new Date(entry.getCreationTime());
      // An editor of "Editor" with id 42 becomes "Editor, id=42"; an empty editor becomes "id=42";
      // an id of -1 leaves the editor text as it is.
      final StringBuilder sb = new StringBuilder(entry.getEditor());
      if (entry.getEditorId() != -1)
      {
        if (sb.length() > 0)
          sb.append(", ");
        sb.append("id=").append(entry.getEditorId());
      }
      _editor = sb.toString();
      _comment = entry.getComment();
      _state = entry.getState().toString();
      _archive = archive.getFilename();
    }

    public long getRevisionId()
    {
      return _revisionId;
    }

    public Date getCreationDate()
    {
      return _creationDate;
    }

    public String getEditor()
    {
      return _editor;
    }

    public String getComment()
    {
      return _comment;
    }

    public String getState()
    {
      return _state;
    }

    public String getArchive()
    {
      return _archive;
    }
  }

  /**
   * Display values for one element entry, computed once at load time, including a condensed text
   * form of its revision ids.
   */
  private static class ElementEntryInfo
  {
    private final String _uidPath;
    private final Long _elementId;
    private final String _elementUid;
    private final String _nodeTag;
    private final String _revisionIds;
    private final String _archive;
    private final String _type;

    private ElementEntryInfo(final ArchiveDTO archive, final ElementEntryDTO entry)
    {
      _uidPath = entry.getUidPath();
      _elementId = entry.getElementId();
      _elementUid = entry.getElementUid();
      _nodeTag = entry.getNodeTag();
      _archive = archive.getFilename();
      _type = entry.getType().toString();

      // Summarizes the revision ids in sorted order. For example, 7, 3, 9 and 1 sort to 1, 3, 7, 9
      // and, being more than three, become "1 ... 9 (4)". Two ids, 5 and 2, become "2, 5", and no
      // ids give an empty string.
      final StringBuilder sb = new StringBuilder();
      final long[] revisionIds = entry.getRevisionIds();
      // Sorts the array returned by getRevisionIds in place.
      Arrays.sort(revisionIds);
      if (revisionIds.length > 3)
      {
        sb.append(revisionIds[0]);
        sb.append(" ... ");
        sb.append(revisionIds[revisionIds.length - 1]);
        sb.append(" (").append(revisionIds.length).append(')');
      }
      else
      {
        for (long id : revisionIds)
        {
          if (sb.length() > 0)
            sb.append(", ");
          sb.append(id);
        }
      }
      _revisionIds = sb.toString();
    }

    public String getUidPath()
    {
      return _uidPath;
    }

    public Long getElementId()
    {
      return _elementId;
    }

    public String getElementUid()
    {
      return _elementUid;
    }

    public String getNodeTag()
    {
      return _nodeTag;
    }

    public String getRevisionIds()
    {
      return _revisionIds;
    }

    public String getArchiveName()
    {
      return _archive;
    }

    public String getType()
    {
      return _type;
    }
  }

}
