/*
 * A media-import wizard page where the user picks how file names are composed and how project
 * language abbreviations and resolution uids map to names used in the files. Each time the page is
 * entered, updateBeforeInsert rebuilds the language and resolution tables, then the ordered list
 * of filename parts, then a preview tree of sample names or folders and a tree of the chosen
 * export folder on disk. Settings travel through the wizard data holder: the tables, list, popup
 * and drop target write properties such as the mapping hashtables, import-language,
 * import-resolution, fileNameFormat and exportFolder. updateAfterRemove writes the table edits
 * back when the page is left. The inner classes reach back into the panel's fields, so an edit in
 * one component refreshes the trees directly.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.Resolution;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.wizard.DefaultWizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;
import de.galbevo.firstspirit.client.wizard.WizardProperty;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel that will be added to the {@link MediaImportWizard}.
 */
public class FilenameFormatPanel extends WizardComponent
{
  /**
   * Ordered filename parts; its model is a ListDataModel whose vector the up and down buttons
   * reorder in place.
   */
  private javax.swing.JList list;
  /**
   * Part codes; each is written as one character of the fileNameFormat string and read back digit
   * by digit, so every code must stay a single non-zero digit (zero digits are skipped when
   * parsing).
   */
  public static int F_NAME = 1;
  public static int F_LANGUAGE = 2;
  public static int F_RESOLUTION = 3;
  public static int F_TYP = 4;
  /**
   * One editor instance serves the mapping column of both tables and edits through cb.
   */
  private ComboTableCellEditor comboTableCellEditor;
  private JPanel languageP;
  private JPanel resP;
  private JPanel tableLanP;
  private JPanel listP;
  private JPanel treeP;
  private JTable langTable;
  private JTable resTable;
  private FormatTableModel langModel;
  private FormatTableModel resModel;
  /**
   * These write the selected row's column 0 value into import-resolution and import-language;
   * their property and model are bound in the update methods, not here.
   */
  private TableSelectionListener resUpdater;
  protected TableSelectionListener langUpdater;
  private TitledBorder languageBorder;
  private TitledBorder resolutionBorder;
  private ExampleTree exampleTree;
  private FileStructureTree fileStructureTree;
  /**
   * Editable combo box behind the shared cell editor; updateBeforeInsert refills it from
   * mapping-values-cache and FormatTableModel.setValueAt appends newly typed values.
   */
  private JComboBox cb = null;
  private GuiHost _host;

  /**
   * Constructor, for the registered GuiHost
   */
  public FilenameFormatPanel()
  {
    // Takes the GuiHost registered with LookUp and passes no data holder to the two-argument
    // constructor.
    this( LookUp.get( GuiHost.class ) );
  }

  /**
   * Constructor
   *
   * @param guiHost the GuiHost implementation
   */
  public FilenameFormatPanel(GuiHost guiHost)
  {
    this( null, guiHost );
  }

  /**
   * Constructor
   *
   * @param dh      the WizardDataHolder implementation
   * @param guiHost the GuiHost implementation
   */
  public FilenameFormatPanel(WizardDataHolder dh, GuiHost guiHost)
  {
    // Only the layout is assembled here; everything that depends on wizard data is filled in later
    // by updateBeforeInsert.
    super( dh );
    this._host = guiHost;
    setOpaque( false );
    setLayout( new BorderLayout() );

    //Left panel with dynamic elements: choice of mapping language known values to user defined names
    //Left panel with dynamic elements: filename format selection
    JPanel leftPanel = new JPanel( true );
    leftPanel.setOpaque( false );
    leftPanel.setLayout( new javax.swing.BoxLayout( leftPanel, javax.swing.BoxLayout.Y_AXIS ) );

    // panel for table with language mapping
    this.cb = new JComboBox();
    // The editor replaces cb's model with an empty DefaultComboBoxModel, which updateBeforeInsert
    // and setValueAt later cast to and fill.
    this.comboTableCellEditor = new ComboTableCellEditor( this.cb );

    this.languageP = new JPanel( true );
    this.languageP.setOpaque( false );
    this.languageP.setLayout( new GridLayout( 1, 2 ) ); //left = table

    this.languageP.setBorder(
      this.languageBorder = new TitledBorder( _host
                                                .getResourceBundle()
                                                .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameLangBorderTitle" ) ) );
    // panel showing the language table
    this.tableLanP = new JPanel( true );
    this.tableLanP.setLayout( new BorderLayout() );
    this.tableLanP.setOpaque( false );
    JScrollPane langScroller = new JScrollPane( this.langTable = new JTable() );
    langScroller.setOpaque( false );
    this.tableLanP.add( "Center", langScroller );
    this.languageP.add( this.tableLanP );
    // With the header removed only cells show; the model's column names are still used to look up
    // the mapping column when the editor is attached.
    this.langTable.setTableHeader( null ); //hide tablehead

    // panel for table with resolution mapping
    this.resP = new JPanel( true );
    this.resP.setOpaque( false );
    this.resP.setLayout( new GridLayout( 1, 2 ) ); //left = table

    this.resP.setBorder(
      this.resolutionBorder = new TitledBorder( _host
                                                  .getResourceBundle()
                                                  .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameResBorderTitle" ) ) );

    // resolution table
    this.resTable = new JTable();
    JScrollPane resScroller = new JScrollPane( resTable );
    resScroller.setOpaque( false );
    this.resP.add( new JScrollPane( this.resTable ) );

    this.resTable.setTableHeader( null ); //hide tablehead

    leftPanel.add( this.languageP );
    leftPanel.add( this.resP );
    // Listeners start with no property and no model; updateLanguagePanel and updateResolutionPanel
    // bind both before the tables get rows.
    this.langUpdater = new TableSelectionListener( null );
    this.langTable.getSelectionModel().addListSelectionListener( this.langUpdater );

    this.resUpdater = new TableSelectionListener( null );
    this.resTable.getSelectionModel().addListSelectionListener( this.resUpdater );

    // Single selection lets each listener treat the lead index as the one chosen row.
    this.langTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    this.resTable.getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

    //panel for listbox with filename format
    this.listP = new JPanel( true );
    this.listP.setLayout( new GridLayout( 1, 2 ) );

    this.listP.setOpaque( false );

    this.listP.setBorder( new TitledBorder( _host
                                              .getResourceBundle()
                                              .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameFormatBorderTitle" ) ) );

    JPanel btnP = new JPanel( true );
    btnP.setOpaque( false );
    btnP.setLayout( new BoxLayout( btnP, BoxLayout.Y_AXIS ) );

    // Up swaps the selected entry with the one above. Index 0 cannot move up, and the last entry,
    // the extension part that updateListPanel always puts at the end, is never moved.
    JButton upBtn = new StoreHoverButton( Store.Type.MEDIASTORE, IconLibrary.UP );
    upBtn.setContentAreaFilled( false );
    upBtn.setMargin( new Insets( 0, 0, 0, 0 ) );
    upBtn.addActionListener( new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent ev)
      {
        int idx = FilenameFormatPanel.this.list.getSelectedIndex();
        if ( idx != FilenameFormatPanel.this.list.getModel().getSize() - 1 &&
             idx > 0 )
        {
          // ListDataModel fires no change events, so the vector is edited directly and the list is
          // revalidated and repainted by hand. Example: [name, lang, ext] with idx 1: removing
          // lang leaves tmp = name at 0, and the two inserts give [lang, name, ext].
          Vector entries = ( (ListDataModel) FilenameFormatPanel.this.list.getModel() ).get();
          Object sel_obj = entries.get( idx );
          entries.remove( sel_obj );
          Object tmp_obj = entries.get( idx - 1 );
          entries.remove( tmp_obj );
          entries.insertElementAt( sel_obj, idx - 1 );
          entries.insertElementAt( tmp_obj, idx );
          FilenameFormatPanel.this.list.setSelectedIndex( idx - 1 );
          FilenameFormatPanel.this.list.revalidate();
          FilenameFormatPanel.this.list.repaint();
          // The new order is saved to fileNameFormat before the preview is rebuilt, because
          // initFolder reads that property.
          FilenameFormatPanel.this.saveFilenameFormat( FilenameFormatPanel.this.list.getModel() );
          FilenameFormatPanel.this.exampleTree.updateTree();

        }
      }
    } );

    JButton downBtn = new StoreHoverButton( Store.Type.MEDIASTORE, IconLibrary.DOWN );
    downBtn.setContentAreaFilled( false );
    downBtn.setMargin( new Insets( 0, 0, 0, 0 ) );
    downBtn.addActionListener( new java.awt.event.ActionListener()
    {
      @Override
      public void actionPerformed(java.awt.event.ActionEvent ev)
      {
        // Down accepts only indices below the second-to-last, so nothing is ever swapped with the
        // trailing extension entry; -1, meaning no selection, is rejected as well.
        int idx = FilenameFormatPanel.this.list.getSelectedIndex();
        if ( idx != FilenameFormatPanel.this.list.getModel().getSize() - 1 &&
             idx != FilenameFormatPanel.this.list.getModel().getSize() - 2 &&
             idx >= 0 )
        {
          // After removing the selection, the entry that followed sits at idx; inserting the
          // selection and then that entry, both at idx, leaves them swapped. Example: [name, lang,
          // res, ext] with idx 0 becomes [lang, name, res, ext].
          Vector entries = ( (ListDataModel) FilenameFormatPanel.this.list.getModel() ).get();
          Object sel_obj = entries.get( idx );
          entries.remove( sel_obj );
          Object tmp_obj = entries.get( idx );
          entries.remove( tmp_obj );
          entries.insertElementAt( sel_obj, idx );
          entries.insertElementAt( tmp_obj, idx );
          FilenameFormatPanel.this.list.setSelectedIndex( idx + 1 );
          FilenameFormatPanel.this.list.revalidate();
          FilenameFormatPanel.this.list.repaint();
          FilenameFormatPanel.this.saveFilenameFormat( FilenameFormatPanel.this.list.getModel() );
          FilenameFormatPanel.this.exampleTree.updateTree();

        }
      }
    } );

    btnP.add( upBtn );
    btnP.add( downBtn );

    JPanel panel = new JPanel( true );
    panel.setOpaque( false );
    panel.setLayout( new BorderLayout() );
    JScrollPane listScroller = new JScrollPane( this.list = new JList() );
    this.list.setOpaque( false );
    listScroller.setOpaque( false );
    panel.add( "Center", listScroller );
    panel.add( "East", btnP );
    this.listP.add( panel );

    // Index 0 puts the format list above the language and resolution panels.
    leftPanel.add( this.listP, 0 );
    this.list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

    //Right panel shows an example tree view / file structure
    // tree for example
    Dimension totalSize = MediaImportWizard.getDialog().getSize();
    this.treeP = new JPanel( new BorderLayout(), true );
    this.exampleTree = new ExampleTree();
    JScrollPane treeScroller = new JScrollPane( this.exampleTree );

    // file structure tree
    this.fileStructureTree = new FileStructureTree();
    JScrollPane fileStructScroll = new JScrollPane( this.fileStructureTree );

    // Dropping a single directory makes it the export folder shown in the lower tree.
    this.fileStructureTree.setDropTarget( new DropTarget( fileStructScroll, new FileStructTreeDropTarget( fileStructScroll ) ) );
    // F5 anywhere in the focused window rereads the export folder from disk while keeping the
    // expanded rows.
    this.fileStructureTree.registerKeyboardAction( new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        fileStructureTree.updateTree( true, true );
      }
    }, KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ), JComponent.WHEN_IN_FOCUSED_WINDOW );

    final JSplitPane treeSplit = new JSplitPane( JSplitPane.VERTICAL_SPLIT, true, treeScroller, fileStructScroll );
    treeSplit.setOneTouchExpandable( true );
    treeSplit.setDividerLocation( (int) ( totalSize.getHeight() * 0.35 ) );
    treeSplit.setDividerSize( 7 );
    this.treeP.add( "Center", treeSplit );

    final JSplitPane split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, true, leftPanel, this.treeP );
    split.setOpaque( false );
    split.setOneTouchExpandable( true );
    split.setDividerLocation( (int) ( totalSize.getWidth() * 0.55 ) );
    split.setDividerSize( 7 );
    add( "Center", split );

    ( (JComponent) this.list.getParent() ).setOpaque( false );
    ( (JComponent) this.langTable.getParent() ).setOpaque( false );
    ( (JComponent) this.resTable.getParent() ).setOpaque( false );
  }

  /**
   * @return whether the ListPanel should be shown
   */
  private boolean shouldShowListPanel()
  {
    // The part list applies only when asFileNames is set and some part besides name and extension
    // can vary: language for plain files, language or resolution when alsMedien is set. Example:
    // alsMedien false and doLanguage false give false whatever doResolution says. All four
    // properties must hold Booleans, since a null fails when unboxed.
    boolean file = !(Boolean) getDataHolder().getProperty( "alsMedien" );
    boolean doLanguage = (Boolean) getDataHolder().getProperty( "doLanguage" );
    boolean doResolution = (Boolean) getDataHolder().getProperty( "doResolution" );
    boolean asFilenames = (Boolean)getDataHolder().getProperty( "asFileNames" );
    if ( ( file && !doLanguage ) || ( !file && !doResolution && !doLanguage ) || !asFilenames )
    {// will not show panel
      return false;
    }
    return true;
  }

  public String[] getUniqueLanguages()
  {
    // Collects column 1, the mapped names, dropping repeats but keeping first-seen order: the
    // Hashtable only tests membership while the Vector keeps order. Column 1 is read from the row
    // arrays even when the table shows one column. Example: rows {DE, de} and {EN, de} give [de].
    // Before updateLanguagePanel installs its model the table has no rows and the result is empty.
    Hashtable h = new Hashtable();
    Vector v = new Vector();
    int count = this.langTable.getModel().getRowCount();
    for ( int i = 0; i < count; i++ )
    {
      String val = (String)this.langTable.getModel().getValueAt( i, 1 );
      if ( h.get( val ) == null )
      {
        h.put( val, val );
        v.add( val );
      }
    }
    String[] _s = new String[v.size()];
    return (String[]) v.toArray( _s );
  }

  /**
   * Same scheme for the resolution table; e.g. mappings orig, thumb, orig give [orig, thumb].
   */
  public String[] getUniqueResolutions()
  {
    Hashtable h = new Hashtable();
    Vector v = new Vector();
    int count = this.resTable.getModel().getRowCount();
    for ( int i = 0; i < count; i++ )
    {
      String val = (String)this.resTable.getModel().getValueAt( i, 1 );
      if ( h.get( val ) == null )
      {
        h.put( val, val );
        v.add( val );
      }
    }
    String[] _s = new String[v.size()];
    return (String[]) v.toArray( _s );
  }

  @Override
  public void updateBeforeInsert()
  {
    // set cursor
    MediaImportWizard.getInstance( this._host ).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The order matters: the tables come first because the list and trees read their mapping
    // values, then the list, which rewrites fileNameFormat, then the trees, which build sample
    // names from it.
    updateLanguagePanel();
    updateResolutionPanel();
    updateListPanel();
    updateTreePanel();

    // Refills the shared combo from mapping-values-cache, which the panel updates have just
    // extended with the lowercased language and resolution values, so the editor offers every
    // known mapping.
    Vector cache = (Vector) getDataHolder().getProperty( "mapping-values-cache" );
    javax.swing.DefaultComboBoxModel model = (javax.swing.DefaultComboBoxModel) this.cb.getModel();
    model.removeAllElements();
    for ( Object aCache : cache )
    {
      model.addElement( aCache );
    }

    MediaImportWizard.getInstance( this._host ).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  private void updateTreePanel()
  {
    if ( shouldShowListPanel() )
    {
      // File mode when names carry language or resolution parts, folder mode otherwise; switching
      // modes makes ExampleTree open to the first sample instead of restoring expansion. The file
      // tree is reloaded only when the export folder or filter changed.
      this.exampleTree.updateTree( ExampleTree.FILE_MODUS );
    }
    else
    {
      this.exampleTree.updateTree( ExampleTree.FOLDER_MODUS );
    }
    this.fileStructureTree.updateTree( false, false );
  }

  @Override
  public void updateAfterRemove()
  {
    // Writes the page's state back when it is left. In mapping mode every row's column 0 to column
    // 1 pair goes into the mapping hashtable; in selection mode only the selected row's value is
    // stored. Resolutions are handled only when alsMedien is set, and language selection only for
    // language-dependent imports.
    boolean language = (Boolean) getDataHolder().getProperty( "doLanguage" );
    boolean res = (Boolean) getDataHolder().getProperty( "doResolution" );
    boolean asFile = !(Boolean) getDataHolder().getProperty( "alsMedien" );
    boolean dependent = !(Boolean) getDataHolder().getProperty( "language-independent" );

    if ( !asFile )
    {
      if ( res )
      {
        // Keys are the project values and values the mapped names; e.g. a row {ORIGINAL, orig}
        // stores ORIGINAL → orig, replacing any earlier entry for that key.
        Hashtable resMap = (Hashtable) getDataHolder().getProperty( "resolution-mapping" );
        for ( int i = 0; i < this.resModel.getRowCount(); i++ )
        {
          String val = (String) this.resModel.getValueAt( i, 1 );
          resMap.put( this.resModel.getValueAt( i, 0 ), val );
        }
      }
      else
      {
        int idx = this.resTable.getSelectedRow();
        if ( idx >= 0 )
        {
          // Without a selected row the previous import-resolution value stays as it was.
          getDataHolder().setProperty( "import-resolution", this.resModel.getValueAt( idx, 0 ) );
        }
      }
    }
    if ( language )
    {
      Hashtable langMap = (Hashtable) getDataHolder().getProperty( "language-mapping" );
      for ( int k = 0; k < this.langModel.getRowCount(); k++ )
      {

        String val = (String) this.langModel.getValueAt( k, 1 );
        langMap.put( this.langModel.getValueAt( k, 0 ), val );
      }
    }
    else if ( dependent )
    {
      int idx = this.langTable.getSelectedRow();
      if ( idx >= 0 )
      {
        getDataHolder().setProperty( "import-language", this.langModel.getValueAt( idx, 0 ) );
      }
    }

    // fileNameFormat is saved only while the list applies; otherwise the value from an earlier
    // visit is kept.
    if ( shouldShowListPanel() )
    {
      saveFilenameFormat( this.list.getModel() );
    }
  }

  /**
   * Concatenates the part codes in list order into one digit string; e.g. name, language,
   * extension gives "124". Empty strings add nothing, so each entry contributes exactly its code.
   */
  private void saveFilenameFormat(ListModel model)
  {
    StringBuffer filenameFormat = new StringBuffer();
    for ( int i = 0; i < model.getSize(); i++ )
    {
      ListEntry entry = (ListEntry) model.getElementAt( i );
      filenameFormat.append( "" ).append( entry.typ );
    }
    getDataHolder().setProperty( "fileNameFormat", filenameFormat.toString() );
  }

  private void updateListPanel()
  {
    // When the list does not apply it is hidden and fileNameFormat is left untouched.
    if ( !shouldShowListPanel() )
    {
      this.listP.setVisible( false );
      return;
    }
    this.listP.setVisible( true );
    // size counts the parts in use: name and extension always, plus language when doLanguage is
    // set, plus resolution when doResolution is set and alsMedien is set. It sizes a fresh list
    // and is the visible row count in both branches.
    int size = 4;
    boolean res = ( (Boolean)( getDataHolder().getProperty( "doResolution" ) ) ).booleanValue();
    boolean lan = ( (Boolean)( getDataHolder().getProperty( "doLanguage" ) ) ).booleanValue();
    boolean asFile = !(Boolean) getDataHolder().getProperty( "alsMedien" );

    if ( !lan )
    {
      size--;
    }
    if ( !res || asFile )
    {
      size--;
    }
    String filenameFormat = (String) getDataHolder().getProperty( "fileNameFormat" );
    ListEntry[] items;
    if ( filenameFormat != null )
    {
      // A stored format is rebuilt: digits of parts now switched off are dropped and each drop
      // lowers itemsCount, while extension digits and zeros are skipped without lowering it, so
      // itemsCount still reserves the slot for the extension placed last. A non-digit character
      // makes the Integer constructor throw NumberFormatException.
      int[] format = new int[filenameFormat.length()];
      int itemsCount = filenameFormat.length();
      int loop = 0;
      for ( int k = 0; k < filenameFormat.length(); k++ )
      {
        char[] _d = new char[1];
        _d[0] = filenameFormat.charAt( k );
        int entry = (new Integer( new String( _d ) ) ).intValue();
        // Example: stored "1234" with doLanguage off, doResolution on and alsMedien set: 2 is
        // dropped (itemsCount 3), 3 lands in format[1], 4 is skipped, giving [1, 3, 0, 0] before
        // the extension is put at index 2.
        if ( ( entry == F_LANGUAGE ) && !lan )
        {
          itemsCount--;
        }
        else if ( ( entry == F_RESOLUTION ) && ( !res || asFile ) )
        {
          itemsCount--;
        }
        else if (entry != F_TYP )
        {
          if (entry != 0)
          {
          format[loop] = entry;
          loop++;
        }
      }
      }
      // A part newly switched on but missing from the stored string is inserted just before the
      // extension slot. Example: stored "14" with doLanguage now on gives itemsCount 2 and format
      // [1, 0]; tmp becomes [1, 0, 0], tmp[1] is set to 2, itemsCount rises to 3 and the extension
      // then takes index 2, giving [1, 2, 4].
      if ( lan )
      {
        boolean found = false;
        for ( int aFormat : format )
        {
          if ( aFormat == F_LANGUAGE )
          {
            found = true;
            break;
          }
        }
        if ( !found )
        {
          // then insert
          int tmp[] = new int[format.length + 1];
          System.arraycopy( format, 0, tmp, 0, format.length - 1 );
          tmp[itemsCount - 1] = F_LANGUAGE;
          format = tmp;
          itemsCount++;
        }
      }

      if ( res && !asFile )
      {
          boolean found = false;
        for ( int aFormat : format )
        {
          if ( aFormat == F_RESOLUTION )
          {
            found = true;
            break;
          }
        }
        if ( !found )
        {  //then insert
          int tmp[] = new int[format.length + 1];
          System.arraycopy( format, 0, tmp, 0, format.length - 1 );
          tmp[itemsCount - 1] = F_RESOLUTION;
          format = tmp;
          itemsCount++;
        }
      }

      // The extension always takes the last used slot; array cells beyond itemsCount are ignored.
      format[itemsCount - 1] = F_TYP;
      items = new ListEntry[itemsCount];
      for ( int i = 0; i < itemsCount; i++ )
      {
        items[i] = new ListEntry( format[i] );
      }
    }
    else
    {
      // Without a stored format the default order is name, language, resolution, extension,
      // leaving out parts not in use. Example: alsMedien set with only doResolution gives size 3
      // and [name, resolution, extension].
      items = new ListEntry[size];
      items[0] = new ListEntry( F_NAME );
      if ( lan )
      {// if the filenames contain the language
        items[1] = new ListEntry( F_LANGUAGE );
      }
      if ( res && !asFile )
      {// resolution follows the language if both are set
        if ( lan )
        {
          items[2] = new ListEntry( F_RESOLUTION );
        }
        else
        {
          items[1] = new ListEntry( F_RESOLUTION );
        }
      }
      items[size - 1] = new ListEntry( F_TYP );
    }

    // fill the listModel
    ListDataModel listModel = new ListDataModel();
    for ( ListEntry item : items )
    {
      listModel.addElement( item );
    }
    this.list.setModel( listModel );
    this.list.setVisibleRowCount( size );
    this.list.revalidate(); // important for resizing the list
    this.list.repaint();
    saveFilenameFormat( listModel );
  }

  private void updateLanguagePanel()
  {
    // Seeds import-language with an empty string when unset, then binds the selection listener to
    // that property, so selecting a row writes its column 0 value into it.
    if ( getDataHolder().getProperty( "import-language" ) == null )
    {
      getDataHolder().setProperty( "import-language", "" );
    }
    this.langUpdater.setProperty( ( (DefaultWizardDataHolder) getDataHolder() ).getWizardProperty( "import-language" ) );
    boolean independent = (Boolean) getDataHolder().getProperty( "language-independent" );
    Vector mappCache = (Vector) getDataHolder().getProperty( "mapping-values-cache" );
    // Language-independent imports hide the panel and skip the table, leaving any existing model
    // as it is.
    this.languageP.setVisible( !independent );
    if ( independent )
    {
      return;
    }
    Object[] objects;
    // Rows are built once from the project's languages as {abbreviation, lowercased abbreviation},
    // e.g. EN gives {EN, en}; Locale.ENGLISH keeps the lowercasing independent of the default
    // locale. Later visits reuse the same row arrays, so edited mappings survive.
    if ( this.langModel == null )
    {
      java.util.List<Language> langs = this._host.getProject().getLanguages();
      objects = new Object[langs.size()];
      for ( int i = 0; i < langs.size(); i++ )
      {
        String[] entry = new String[2];
        String lang = langs.get( i ).getAbbreviation();
        entry[0] = lang;
        entry[1] = lang.toLowerCase( Locale.ENGLISH );
        if ( mappCache != null && !mappCache.contains( entry[1] ) )
        {
          mappCache.add( entry[1] );
        }
        objects[i] = entry;
      }

      // The mapping hashtable is created on first use so setValueAt always has somewhere to store
      // edits.
      WizardProperty prop = ( (DefaultWizardDataHolder) getDataHolder() ).getWizardProperty( "language-mapping" );
      if ( prop.getObject() == null )
      {
        prop.setObject( new Hashtable() );
      }
      this.langModel = new FormatTableModel( prop );
      this.langUpdater.setModel( this.langModel );
    }
    else
    {
      objects = this.langModel.get();
    }
    this.langModel.set( objects );
    boolean doLanguage = ( (Boolean) getDataHolder().getProperty( "doLanguage" ) ).booleanValue();
    // Mapping mode shows both columns; otherwise the single value column is used to choose one
    // language.
    this.langModel.setMapping( doLanguage );
    this.langTable.setModel( this.langModel );
    // Setting the same model instance again does not make JTable rebuild its columns, and this
    // model fires no events, so the columns are recreated when toggling mapping changed their
    // count.
    if ( this.langTable.getColumnCount() != this.langModel.getColumnCount() )
    {
      this.langTable.createDefaultColumnsFromModel();
    }
    if ( doLanguage )
    {
      // The editor is attached by column name after any column rebuild, because recreating the
      // columns replaces the column objects that held the editor.
      if ( this.langTable.getColumnCount() > 1 )
      {
        this.langTable.getColumn( this.langTable.getColumnName( 1 ) ).setCellEditor( this.comboTableCellEditor );
      }
    }

    Dimension dim = this.langTable.getPreferredSize();
    Dimension dimP = this.languageP.getMaximumSize();
    // Sizes the table panel to fit every row, capped at the language panel's maximum height; e.g.
    // 3 rows of height 16 with margin 1 give 51 pixels.
    int height = this.langTable.getRowCount() * ( this.langTable.getRowHeight() + this.langTable.getRowMargin() );
    if ( height > (int) dimP.getHeight() )
    {
      height = (int) dimP.getHeight();
    }
    Dimension dimF = new Dimension( (int) dim.getWidth(), height );
    this.tableLanP.setMinimumSize( dimF );
    this.tableLanP.setPreferredSize( dimF );
    this.tableLanP.setMaximumSize( dimF );
    if ( doLanguage )
    {
      this.languageBorder.setTitle( this._host.getResourceBundle().getString( "de.galbevo.firstspirit.client.wizard.mediaimport.LangMappingMsg" ) );
    }
    else
    {
      this.languageBorder.setTitle( this._host.getResourceBundle().getString(
        "de.galbevo.firstspirit.client.wizard.mediaimport.LangSelectMsg" ) );
    }

    // In selection mode a missing selection defaults to the project's master language. When no row
    // matches, idx stays -1 and the default selection model ignores that interval.
    if ( this.langModel.getColumnCount() == 1 )
    {
      int idx = this.langTable.getSelectedRow();
      if ( idx < 0 )
      {
        String masterLang = this._host.getProject().getMasterLanguage().getAbbreviation();
        for ( int i = 0; i < this.langModel.getRowCount(); i++ )
        {
          if ( this.langModel.getValueAt( i, 0 ).equals( masterLang ) )
          {
            idx = i;
            break;
          }
        }
        this.langTable.getSelectionModel().setSelectionInterval( idx, idx );
      }
    }
  }

  /**
   * Mirrors updateLanguagePanel for resolutions: binds import-resolution, builds {uid, lowercased
   * uid} rows once from the project's resolutions, adds the lowercased values to the cache and
   * switches between mapping and selection mode.
   */
  private void updateResolutionPanel()
  {
    if ( getDataHolder().getProperty( "import-resolution" ) == null )
    {
      getDataHolder().setProperty( "import-resolution", "" );
    }
    this.resUpdater.setProperty( ( (DefaultWizardDataHolder) getDataHolder() ).getWizardProperty( "import-resolution" ) );
    boolean asFile = !(Boolean) getDataHolder().getProperty( "alsMedien" );
    // Without alsMedien there are no resolutions to choose, so the panel is hidden and nothing
    // else is updated.
    this.resP.setVisible( !asFile );
    if ( asFile )
    {
      return;
    }
    Vector mappCache = (Vector) getDataHolder().getProperty( "mapping-values-cache" );
    Object[] objects;
    if ( this.resModel == null )
    {
      java.util.List<Resolution> res = this._host.getProject().getResolutions();
      objects = new Object[res.size()];
      for ( int i = 0; i < res.size(); i++ )
      {
        Resolution resolution = res.get( i );

        String[] entry = new String[2];
        String resol = resolution.getUid();
        entry[0] = resol;
        entry[1] = resol.toLowerCase( Locale.ENGLISH );
        if ( mappCache != null && !mappCache.contains( entry[1] ) )
        {
          mappCache.add( entry[1] );
        }
        objects[i] = entry;
      }

      WizardProperty prop = ( (DefaultWizardDataHolder) getDataHolder() ).getWizardProperty( "resolution-mapping" );
      if ( prop.getObject() == null )
      {
        prop.setObject( new Hashtable() );
      }
      this.resModel = new FormatTableModel( prop );
      this.resUpdater.setModel( this.resModel );
    }
    else
    {
      objects = this.resModel.get();
    }
    this.resModel.set( objects );
    boolean doResolution = ( (Boolean) getDataHolder().getProperty( "doResolution" ) ).booleanValue();
    this.resModel.setMapping( doResolution );
    this.resTable.setModel( this.resModel );
    if ( this.resTable.getColumnCount() != this.resModel.getColumnCount() )
    {
      this.resTable.createDefaultColumnsFromModel();
    }
    if ( doResolution )
    {
      if ( this.resTable.getColumnCount() > 1 )
      {
        this.resTable.getColumn( this.resTable.getColumnName( 1 ) ).setCellEditor( this.comboTableCellEditor );
      }
    }

    if ( doResolution )
    {
      this.resolutionBorder.setTitle( this._host.getResourceBundle().getString(
        "de.galbevo.firstspirit.client.wizard.mediaimport.ResMappingMsg" ) );
    }
    else
    {
      this.resolutionBorder.setTitle( this._host.getResourceBundle()
                                                .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.ResSelectMsg" ) );
    }

    // In selection mode with nothing selected, the row whose uid is ORIGINAL is preselected if
    // there is one; otherwise the selection stays empty.
    if ( this.resModel.getColumnCount() == 1 )
    {
      int idx = this.resTable.getSelectedRow();
      if ( idx < 0 )
      {
        String origRes = "ORIGINAL";
        for ( int i = 0; i < this.resModel.getRowCount(); i++ )
        {
          if ( this.resModel.getValueAt( i, 0 ).equals( origRes ) )
          {
            idx = i;
            break;
          }
        }
        this.resTable.getSelectionModel().setSelectionInterval( idx, idx );
      }
    }
  }

  /**
   * One entry of the part list: typ is the code written to fileNameFormat and name the localized
   * label that toString hands to the JList renderer. Codes outside 1 to 4 get an empty label.
   */
  class ListEntry
  {
    String name;
    int typ;

    ListEntry(int _typ)
    {
      switch (_typ)
      {
        case 1:
          name = FilenameFormatPanel.this._host
            .getResourceBundle()
            .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameFormatName" );
          break;
        case 2:
          name = FilenameFormatPanel.this._host
            .getResourceBundle()
            .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameFormatLang" );
          break;
        case 3:
          name = FilenameFormatPanel.this._host
            .getResourceBundle()
            .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameFormatRes" );
          break;
        case 4:
          name = FilenameFormatPanel.this._host
            .getResourceBundle()
            .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.filenameFormatExt" );
          break;
        default:
          name = "";
      }
      typ = _typ;
    }

    public String toString()
    {
      return name;
    }
  }

  /**
   * Vector-backed ListModel that ignores listener registration, so the JList never hears of
   * changes; callers either mutate the vector from get and then revalidate and repaint, or install
   * a new model.
   */
  class ListDataModel implements ListModel
  {
    Vector<Object> objects = new Vector();

    public ListDataModel()
    {
    }

    public Vector<Object> get()
    {
      return this.objects;
    }

    public boolean contains(Object item)
    {
      return this.objects.contains( item );
    }

    public void removeAll()
    {
      this.objects.clear();
    }

    public void addElement(Object obj)
    {
      this.objects.add( obj );
    }

    public void addListDataListener(javax.swing.event.ListDataListener l)
    {
    }

    public Object getElementAt(int index)
    {
      return this.objects.get( index );
    }

    public int getSize()
    {
      return this.objects.size();
    }

    public void removeListDataListener(javax.swing.event.ListDataListener l)
    {
    }
  }
    
  /**
   * Cell editor over the shared editable combo box, so a mapping can be picked from known values
   * or typed freely.
   */
  class ComboTableCellEditor extends DefaultCellEditor
  {
    ComboTableCellEditor(JComboBox cb)
    {
      super( cb );
      // Replacing the model here gives updateBeforeInsert and setValueAt a DefaultComboBoxModel to
      // cast to.
      cb.setModel( new DefaultComboBoxModel() );
      cb.setEditable( true );
    }

    public Component getTableCellEditorComponent(javax.swing.JTable t, Object value, boolean isSelected, int r, int c)
    {
      Component comp = super.getTableCellEditorComponent( t, value, isSelected, r, c );
      // Puts the cell's current text into the combo's editor and selects all of it, so typing
      // replaces the old mapping instead of appending to it.
      ComboBoxEditor boxEditor = ( (JComboBox) comp ).getEditor();
      boxEditor.setItem( value );
      boxEditor.selectAll();
      return comp;
    }
  }

  /**
   * Table model over String[2] rows {value, mapping}. mapp decides whether one or both columns
   * show; the rows keep both values either way. Listeners are ignored, so callers reinstall the
   * model or recreate columns themselves. Column 1 edits are mirrored into the hashtable held by
   * property.
   */
  class FormatTableModel implements TableModel
  {
    Object[] objects;
    boolean mapp;
    String[] cols = {"Value", "Mapping"};
    WizardProperty property;

    FormatTableModel(WizardProperty prop)
    {
      this.property = prop;
    }

    public void setMapping(boolean _mapp)
    {
      this.mapp = _mapp;
    }

    public Object[] get()
    {
      return this.objects;
    }

    public void set(Object[] _objects)
    {
      this.objects = _objects;
    }

    public void addTableModelListener(TableModelListener l)
    {
    }

    public Class getColumnClass(int columnIndex)
    {
      // Derived from row 0, so the table must have at least one row when it asks.
      return getValueAt( 0, columnIndex ).getClass();
    }

    public int getColumnCount()
    {
      if ( this.mapp )
      {
        return this.cols.length;
      }
      return 1;
    }

    public String getColumnName(int columnIndex)
    {
      return this.cols[columnIndex];
    }

    public int getRowCount()
    {
      // objects must be set before the table asks for rows; both update methods call set before
      // setModel.
      return this.objects.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
      return ( (String[]) this.objects[rowIndex] )[columnIndex];
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      // Only the mapping column is editable; the project value in column 0 stays fixed.
      return columnIndex == 1;
    }

    public void removeTableModelListener(TableModelListener l)
    {
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      // null is stored as an empty string; the value always lands in column 1 of the row array.
      if (aValue == null)
      {
        aValue = "";
      }
      ( (String[]) this.objects[rowIndex] )[1] = (String) aValue;
      String aVal = (String) aValue;
      // A mapping edit goes into the hashtable, and into the value cache and the combo list only
      // if the cache lacks it; then both trees are rebuilt so the preview and the folder sort
      // order use the new name.
      if (columnIndex == 1)
      {
        Hashtable hash = (Hashtable) this.property.getObject();
        String key = (String) getValueAt( rowIndex, 0 );
        hash.put( key, aVal );
        Vector cache = (Vector) FilenameFormatPanel.this.getDataHolder().getProperty( "mapping-values-cache" );
        if ( cache != null )
        {
          if ( !cache.contains( aValue ) )
          {
            cache.add( aValue );
            ( (javax.swing.DefaultComboBoxModel) ( FilenameFormatPanel.this.cb.getModel() ) ).addElement( aValue );
          }
        }
        FilenameFormatPanel.this.exampleTree.updateTree();
        FilenameFormatPanel.this.fileStructureTree.updateTree( true, true );
      }
    }
  }

  /**
   * Copies the selected row's column 0 value into a wizard property. Adjusting events are skipped
   * so a drag selection writes once, and the property is written only when the value differs.
   */
  class TableSelectionListener implements ListSelectionListener
  {
    WizardProperty property;
    TableModel model;

    TableSelectionListener(WizardProperty prop)
    {
      setProperty( prop );
    }

    public void setProperty(WizardProperty prop)
    {
      this.property = prop;
    }

    public void setModel(TableModel m)
    {
      this.model = m;
    }

    public void valueChanged(ListSelectionEvent e)
    {
      if ( !e.getValueIsAdjusting() )
      {
        ListSelectionModel m = (ListSelectionModel) e.getSource();
        String propVal = (String) this.property.getObject();
        // -1 means no selection and leaves the property as it was.
        int rowIdx = m.getLeadSelectionIndex();
        if ( rowIdx < 0 )
        {
          return;
        }
        String val = (String) this.model.getValueAt( rowIdx, 0 );
        if ( val != null && !val.equals( propVal ) )
        {
          this.property.setObject( val );
        }
      }
    }
  }

  /**
   * Preview tree of sample names or folders built from the current settings. modus remembers the
   * last mode given to updateTree(int); it starts at -1, so the first call always counts as a mode
   * change.
   */
  class ExampleTree extends JTree
  {
    public static final int FOLDER_MODUS = 0;
    public static final int FILE_MODUS = 1;

    int modus = -1;

    public ExampleTree()
    {
      setCellRenderer( new ExampleTreeCellRenderer() );
      getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
    }

    public void updateTree(int flag)
    {
      // With the mode unchanged, expanded rows are recorded and restored after the rebuild; after
      // a mode change the tree instead opens down to its first sample.
      boolean changed = flag != this.modus;
      // remember which rows were expanded
      Vector<Integer> expandedRows = null;

      if ( !changed )
      {
        int rowCount = FilenameFormatPanel.this.exampleTree.getRowCount();
        expandedRows = new Vector<Integer>();
        for ( int i = 0; i < rowCount; i++ )
        {
          if ( FilenameFormatPanel.this.exampleTree.isExpanded( i ) )
          {
            expandedRows.add( Integer.valueOf( i ) );
          }
        }
      }

      // reset the tree
      initTree();

      // expand the saved rows
      if ( !changed )
      {
        for (Object expandedRow : expandedRows)
        {
          FilenameFormatPanel.this.exampleTree.expandRow( (Integer) expandedRow );
        }
      }
      else
      {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) getModel().getRoot();
        // Follows first children down to the deepest node, then expands its parent path so the
        // first sample names are visible.
        while ( node.getChildCount() > 0 )
        {
          node = (DefaultMutableTreeNode) node.getChildAt( 0 );
        }
        TreePath path = new TreePath( node.getPath() );
        if ( path != null )
        {
          FilenameFormatPanel.this.exampleTree.expandPath( path.getParentPath() );
        }
        FilenameFormatPanel.this.exampleTree.expandPath( path );
      }

      this.modus = flag;
    }

    /**
     * Rebuilds with the current settings and keeps the expansion, for changes that do not switch
     * the mode, such as reordering parts or editing a mapping. Saved rows are restored top-down:
     * they were recorded from the expanded layout, so each expansion brings the next saved row
     * back to the same index when the tree shape is unchanged.
     */
    public void updateTree()
    {
      // remember wich rows were expanded
      int rowCount = FilenameFormatPanel.this.exampleTree.getRowCount();
      Vector<Integer> expandedRows = new Vector<Integer>();
      for ( int i = 0; i < rowCount; i++ )
      {
        if ( FilenameFormatPanel.this.exampleTree.isExpanded( i ) )
        {
          expandedRows.add( Integer.valueOf( i ) );
        }
      }

      // reset the tree
      initTree();

      // expand the saved rows
      for (Object expandedRow : expandedRows)
      {
        FilenameFormatPanel.this.exampleTree.expandRow( (Integer) expandedRow );
      }
    }

    /**
     * The root gets the sample content; with recursive set it also gets a child folder named
     * folder, filled the same way and placed after the root's own entries.
     */
    private void initTree()
    {
      boolean recursive = ( (Boolean) ( getDataHolder().getProperty( "recursive" ) ) ).booleanValue();
      ExampleFolderNode root = new ExampleFolderNode( FilenameFormatPanel.this._host.getResourceBundle()
                                                                                    .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.ExampleTreeRoot" ),
                                                      ExampleFolderNode.OTHER_NODE );

      // initializes tree with folders example
      if ( recursive )
      {
        ExampleFolderNode folder = new ExampleFolderNode( "folder", ExampleFolderNode.OTHER_NODE );
        folder = initFolder( folder );
        root = initFolder( root );
        root.add( folder );
      }
      else
      {
        root = initFolder( root );
      }
      FilenameFormatPanel.this.exampleTree.setModel( new DefaultTreeModel( root ) );
    }

    /**
     * Adds sample entries to parent and returns it. With alsMedien set the samples are .jpg
     * pictures, otherwise .mpg media, each with two sample names. When the part list applies,
     * names are composed from fileNameFormat; otherwise language and resolution become nested
     * folders.
     */
    private ExampleFolderNode initFolder(ExampleFolderNode parent)
    {
      boolean language = ( (Boolean) getDataHolder().getProperty( "doLanguage" ) ).booleanValue();
      boolean res = ( (Boolean) getDataHolder().getProperty( "doResolution" ) ).booleanValue();
      boolean asFile = !(Boolean) getDataHolder().getProperty( "alsMedien" );
      String extension;
      String[] names;

      if ( !asFile )
      {
        extension = ".jpg";
        names = new String[]{"picture", "picture-1"};

      }
      else
      {
        extension = ".mpg";
        names = new String[]{"medium", "medium-1"};
      }

      String name1;
      String[] uniqueLanguages = FilenameFormatPanel.this.getUniqueLanguages();
      String[] uniqueResolutions = FilenameFormatPanel.this.getUniqueResolutions();
      int count = 0;
      if ( FilenameFormatPanel.this.shouldShowListPanel() )
      {
        //when asFile(..) -> show only the extension
        if ( asFile )
        {
          // Resolution is never iterated without alsMedien; updateListPanel has already dropped
          // its code from the format.
          res = false;
        }
        String filenameFormat = (String) getDataHolder().getProperty( "fileNameFormat" );
        // Unlike updateListPanel this keeps every digit, including zeros, which match no part and
        // add nothing to a name.
        int[] format = new int[filenameFormat.length()];
        for ( int k = 0; k < filenameFormat.length(); k++ )
        {
          char[] _d = new char[1];
          _d[0] = filenameFormat.charAt( k );
          int entry = ( new Integer( new String( _d ) ) );
          format[k] = entry;
        }

        for ( String name11 : names )
        {
          name1 = name11;
          int lanIdx = 0;
          int resIdx = 0;
          boolean languages = true;
          // Enumerates every combination, resolution varying fastest. Example: languages [de, en],
          // resolutions [orig, thumb] and format "1234" give picturedeorig.jpg,
          // picturedethumb.jpg, pictureenorig.jpg, pictureenthumb.jpg for the first name; parts
          // are joined with no separator.
          while ( true )
          {
            StringBuffer _name = new StringBuffer();
            for (int k = 0; k < format.length; k++)
            {
              if (format[k] == F_TYP)
              {
                _name.append( extension );
              }
              else if (format[k] == F_NAME)
              {
                _name.append( name1 );
              }
              else if (format[k] == F_LANGUAGE)
              {
                _name.append( uniqueLanguages[lanIdx] );
              }
              else if (format[k] == F_RESOLUTION)
              {
                _name.append( uniqueResolutions[resIdx] );
              }

            }
            DefaultMutableTreeNode _node = new DefaultMutableTreeNode( _name.toString() );
            parent.add( _node );

            // exit loop conditions
            if ( ( language && lanIdx >= uniqueLanguages.length - 1 || !language ) &&
                 ( res && resIdx >= uniqueResolutions.length - 1 || !res ) )
            {
              break;
            }
            if ( res && resIdx < uniqueResolutions.length - 1 )
            {
              resIdx++;
            }
            else
            {
              lanIdx++;
              resIdx = 0;
            }
          }
        }
      }
      // otherwise language and resolution are shown as folders
      else
      {
        //descr.: if it is asFile then only language folders are used
        Vector<ExampleFolderNode> langNodes = new Vector<ExampleFolderNode>();
        Vector<ExampleFolderNode> resNodes = new Vector<ExampleFolderNode>();
        // Language folders are made only for non-empty mapped names.
        if ( language )
        {
          // create nodes with proper language names
          count = uniqueLanguages.length;
          for ( int i = 0; i < count; i++ )
          {
            if ( uniqueLanguages[i].length() > 0 )
            {
              ExampleFolderNode langNode = new ExampleFolderNode( uniqueLanguages[i], ExampleFolderNode.LANGUAGE_NODE );
              langNodes.add( langNode );
              parent.add( langNode );
            }
          }
        }
        // Resolution folders go under each language folder, or directly under parent when language
        // is off; with language on but no language folder made, none are created.
        if ( ( res && !asFile ) )
        {
          count = uniqueResolutions.length;
          for ( int i = 0; i < count; i++ )
          {
            if ( langNodes.size() > 0 )
            {
              for ( Object langNode : langNodes )
              {
                if ( uniqueResolutions[i].length() > 0 )
                {
                  ExampleFolderNode resNode = new ExampleFolderNode( uniqueResolutions[i],
                                                                     ExampleFolderNode.RESOLUTION_NODE );
                  resNodes.add( resNode );
                  ( (DefaultMutableTreeNode) langNode ).add( resNode );
                }
              }
            }
            else if ( !language && uniqueResolutions[i].length() > 0 )
            {
              ExampleFolderNode resNode = new ExampleFolderNode( uniqueResolutions[i],
                                                                 ExampleFolderNode.RESOLUTION_NODE );
              resNodes.add( resNode );
              parent.add( resNode );
            }
          }
        }
        // leaf nodes for language or/and resolution nodes
        if ( resNodes.size() > 0 )
        {
          // Sample files go into the deepest folders made: resolution folders if any, else
          // language folders, else parent when language is off and resolution does not apply.
          for ( Object resNode : resNodes )
          {
            for ( String name11 : names )
            {
              name1 = name11;
              ( (DefaultMutableTreeNode) resNode ).add( new DefaultMutableTreeNode( name1 + extension ) );
            }
          }
        }
        else if ( langNodes.size() > 0 )
        {// are there language nodes?
          if ( !res || asFile )
          {     // create the files to every language node
            for ( Object langNode : langNodes )
            {
              for ( String name11 : names )
              {
                name1 = name11;
                ( (DefaultMutableTreeNode) langNode ).add( new DefaultMutableTreeNode( name1 + extension ) );
              }
            }
          }
        }
        else if ( ( asFile || ( !asFile && !res ) ) && !language )
        {// create the files to the root folder without language and resolution nodes
          for ( String name11 : names )
          {
            name1 = name11;
            parent.add( new DefaultMutableTreeNode( name1 + extension ) );
          }
        }
      }
      return parent;
    }
  }

  /**
   * Gives folder icons to ExampleFolderNode rows and to the root even when they have no children
   * and would otherwise be drawn as leaves.
   */
  class ExampleTreeCellRenderer extends DefaultTreeCellRenderer
  {
    public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      Component comp = super.getTreeCellRendererComponent( tree, node, sel, expanded, leaf, row, hasFocus );
      if ( ( node instanceof ExampleFolderNode ) ||
           ( node == tree.getModel().getRoot() ) )
      {
        if ( expanded )
        {
          setIcon( getOpenIcon() );
        }
        else
        {
          setIcon( getClosedIcon() );
        }
      }
      return comp;
    }
  }

  /**
   * Folder node tagged as a language, resolution or other folder; the renderer only checks the
   * class to choose the folder icon.
   */
  class ExampleFolderNode extends DefaultMutableTreeNode
  {
    static final int RESOLUTION_NODE = 1;
    static final int LANGUAGE_NODE = 2;
    static final int OTHER_NODE = 0;

    int type = OTHER_NODE; // can be OTHER_NODE, RESOLUTION_NODE or LANGUAGE_NODE

    ExampleFolderNode(String string, int folder_type)
    {
      super( string );
      this.type = folder_type;
    }

    public int getFolderType()
    {
      return this.type;
    }

  }

  /**
   * Lazily loaded tree of the export folder on disk, filtered by the selected.filter property. It
   * is also the comparator that sorts each loaded directory level.
   */
  class FileStructureTree extends JTree implements Comparator
  {
    String root = null;
    javax.swing.filechooser.FileFilter filter;
    private Vector<String> uniqueLangs = new Vector<String>( 3 );
    private Vector<String> uniqueRes = new Vector<String>( 5 );
    JPopupMenu popupM;

    /**
     * Directories come before files, and files sort by name. Among directories, names equal to a
     * mapped language come first in mapping order, then names equal to a mapped resolution in
     * their order, then the rest alphabetically. Example: languages [de, en] and resolutions
     * [orig] sort en, misc, orig, de as de, en, orig, misc. Entries that are neither file nor
     * directory compare equal.
     */
    public int compare(Object o1, Object o2)
    {
      FileNode f1 = (FileNode) o1;
      FileNode f2 = (FileNode) o2;
      if ( f1.getFile().isDirectory() && f2.getFile().isFile() )
      {
        return -1;
      }
      else if ( f1.getFile().isFile() && f2.getFile().isDirectory() )
      {
        return 1;
      }
      else if ( f1.getFile().isFile() && f2.getFile().isFile() )
      {
        return f1.getFile().getName().compareTo( f2.getFile().getName() );
      }
      else if ( f1.getFile().isDirectory() && f2.getFile().isDirectory() )
      {
        String _f1_name = f1.getFile().getName();
        String _f2_name = f2.getFile().getName();
        if ( this.uniqueLangs.contains( _f1_name ) )
        {
          if ( this.uniqueLangs.contains( _f2_name ) )
          {
            return this.uniqueLangs.indexOf( _f1_name ) - this.uniqueLangs.indexOf( _f2_name );
          }
          return -1;
        }
        else if ( this.uniqueLangs.contains( _f2_name ) )
        {
          return 1;
        }
        else if ( this.uniqueRes.contains( _f1_name ) )
        {
          if ( this.uniqueRes.contains( _f2_name ) )
          {
            return this.uniqueRes.indexOf( _f1_name ) - this.uniqueRes.indexOf( _f2_name );
          }
          return -1;
        }
        else if ( this.uniqueRes.contains( _f2_name ) )
        {
          return 1;
        }
        return _f1_name.compareTo( _f2_name );
      }
      else
      {
        return 0;
      }
    }

    FileStructureTree()
    {
      // Starts with an empty root until updateTree finds an export folder.
      setModel( new DefaultTreeModel( new FileNode( null ) ) );
      setCellRenderer( new FileStructureTreeCellRenderer() );
      addTreeWillExpandListener( new FileStructureTreeExpansionListener() );
      getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
      this.popupM = new JPopupMenu();
      final JMenuItem applyDir = new JMenuItem( FilenameFormatPanel.this._host.getResourceBundle()
                                                                              .getString( "de.galbevo.firstspirit.client.wizard.mediaimport.applyExportDir" ) );

      // The popup makes the selected directory the export folder and reloads without restoring
      // expansion, since the old rows belong to the previous folder.
      applyDir.addActionListener( new ActionListener()
      {
        public void actionPerformed(ActionEvent ev)
        {
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          TreePath path = FileStructureTree.this.getSelectionPath();
          FileNode node = (FileNode) path.getLastPathComponent();
          getDataHolder().setProperty( "exportFolder", node.getFile().getAbsolutePath() );
          FileStructureTree.this.updateTree( true, false );
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      } );
      this.popupM.add( applyDir );
      addMouseListener( new MouseAdapter()
      {
        public void mouseReleased(java.awt.event.MouseEvent rEv)
        {
          // Popup triggers arrive on press on some platforms and on release on others, so both
          // events go through the same check.
          mousePressed( rEv );
        }

        public void mousePressed(java.awt.event.MouseEvent e)
        {
          if ( e.isPopupTrigger() )
          {
            int x = e.getX();
            int y = e.getY();
            TreePath path = FileStructureTree.this.getPathForLocation( x, y );
            if ( path == null )
            {
              return;
            }
            // Selecting the node first lets the menu action read it from the selection.
            FileStructureTree.this.setSelectionPath( path );
            FileNode node = (FileNode) path.getLastPathComponent();
            if ( !node.getFile().isDirectory() )
            {
              return; // popup only for directories
            }
            FileStructureTree.this.popupM.show( FileStructureTree.this, x, y );
          }
        }
      } );
    }

    public TreeFileFilter getFileFilter()
    {
      return new TreeFileFilter( this.filter );
    }

    /**
     * Reloads only when forced or when the export folder or the filter changed; the filter is
     * compared by identity. With no folder set the tree shows the empty root.
     */
    public void updateTree(boolean forceUpdate, boolean saveExpansion)
    {
      if ( getDataHolder() == null && !forceUpdate )
      {
        return;
      }
      String exportFolder = (String)getDataHolder().getProperty( "exportFolder" );
      if ( exportFolder == null && !forceUpdate )
      {
        setModel( new DefaultTreeModel( new FileNode( null ) ) );
        return;
      }
      javax.swing.filechooser.FileFilter newFilter = (javax.swing.filechooser.FileFilter) getDataHolder().getProperty( "selected.filter" );
      if ( this.root == null || !this.root.equals( exportFolder ) || this.filter != newFilter || forceUpdate )
      {
        Vector expandedRows = null;
        // Expanded rows are recorded before the model is replaced and reapplied afterwards;
        // expanding a lazy directory runs FileStructureTreeExpansionListener, which loads its
        // children.
        if ( saveExpansion )
        {
          int rowCount = getRowCount();

          expandedRows = new Vector();
          for ( int i = 0; i < rowCount; i++ )
          {
            if ( isExpanded( i ) )
            {
              expandedRows.add( Integer.valueOf( i ) );
            }
          }
        }

        this.filter = newFilter;
        this.root = exportFolder;
        if ( this.root == null )
        {
          setModel( new DefaultTreeModel( new FileNode( null ) ) );
        }
        else
        {
          File f = new File( this.root );
          // Only the first level is loaded; each subdirectory gets a placeholder child so it shows
          // as expandable.
          setModel( new DefaultTreeModel( recurse( new FileNode( f ), new TreeFileFilter( this.filter ), false ) ) );
          if ( saveExpansion )
          {
            for ( Object expandedRow : expandedRows )
            {
              expandRow( (Integer) expandedRow );
            }
          }
        }
      }
    }

    /**
     * Fills root with one directory level. With dummy true it adds only one empty placeholder when
     * the directory has entries and marks the node, so its expansion triggers a real load.
     * listFiles returns null when root is not a readable directory, and root then comes back
     * unchanged.
     */
    public FileNode recurse(FileNode root, FileFilter filter, boolean dummy)
    {
      File[] files = root.getFile().listFiles( filter );
      if ( files == null )
      {
        return root;
      }
      if ( dummy )
      {
        if ( files.length > 0 )
        {
          root.add( new FileNode( null ) );
        }
      }
      else
      {
        Vector<FileNode> _nodes = new Vector<FileNode>();
        for ( File file : files )
        {
          if ( file.isFile() )
          {
            _nodes.add( new FileNode( file ) );
          }
          else
          {
            _nodes.add( recurse( new FileNode( file ), filter, true ) );
          }
        }
        // The mapped names are reread before each sort so compare orders folders by the current
        // mappings.
        this.uniqueLangs.clear();
        String[] langs = FilenameFormatPanel.this.getUniqueLanguages();
        this.uniqueLangs.addAll( Arrays.asList( langs ) );
        this.uniqueRes.clear();
        String[] res = FilenameFormatPanel.this.getUniqueResolutions();
        this.uniqueRes.addAll( Arrays.asList( res ) );
        FileNode[] nodes = new FileNode[_nodes.size()];
        // toArray fills nodes because it has exactly the right size, so sorting the returned array
        // sorts nodes.
        Arrays.sort( _nodes.toArray( nodes ), this );
        for ( FileNode node : nodes )
        {
          root.add( node );
        }
      }
      // A real load sets dummy back to false, so the node is not reloaded on later expansions.
      root.setDummy( dummy );
      return root;
    }
  } 

  /**
   * Tree node for one file; file is null for the empty root and for placeholder children, and
   * dummy marks a directory whose children are not loaded yet.
   */
  class FileNode extends DefaultMutableTreeNode
  {
    File file;
    boolean dummy;

    FileNode(File f)
    {
      this.file = f;
    }

    public File getFile()
    {
      return this.file;
    }

    public void setDummy(boolean d)
    {
      this.dummy = d;
    }

    public boolean isDummy()
    {
      return this.dummy;
    }

    public String toString()
    {
      if ( this.file == null )
      {
        return "";
      }
      // File-system roots have an empty name, so their absolute path is shown instead.
      return this.file.getName().length() == 0 ? this.file.getAbsolutePath() : this.file.getName();
    }
  } 

  /**
   * Adapts the file chooser's filter to the java.io.FileFilter that listFiles takes.
   */
  class TreeFileFilter implements FileFilter
  {
    javax.swing.filechooser.FileFilter customFilter;

    TreeFileFilter(javax.swing.filechooser.FileFilter f)
    {
      this.customFilter = f;
    }

    public String toString()
    {
      return this.customFilter.getDescription();
    }

    public boolean accept(File pathname)
    {
      return this.customFilter.accept( pathname );
    }
  }

  class FileStructureTreeExpansionListener implements TreeWillExpandListener
  {
    /**
     * Collapsing keeps the loaded children, so reopening needs no reload.
     */
    public void treeWillCollapse(TreeExpansionEvent event)
    {
      // be lazy
    }

    public void treeWillExpand(TreeExpansionEvent event)
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Object o = event.getPath().getLastPathComponent();
        if (o instanceof FileNode)
        {
            FileNode n = (FileNode) o;
            // A placeholder directory gets its real children before the tree shows them; nodes
            // already loaded expand as they are.
            if (n.isDummy())
            {
                n.removeAllChildren();
                FilenameFormatPanel.this.fileStructureTree.recurse(n, FilenameFormatPanel.this.fileStructureTree.getFileFilter(), false);
            }
        }
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  /**
   * Gives folder icons to directories, including empty ones that would draw as leaves. Placeholder
   * nodes and nodes whose parent is still marked dummy keep the default look; the root is checked
   * first because it has no parent.
   */
  class FileStructureTreeCellRenderer extends DefaultTreeCellRenderer
  {

    public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      Component comp = super.getTreeCellRendererComponent( tree, node, sel, expanded, leaf, row, hasFocus );
      if ( node instanceof FileNode )
      {
        // check parent for dummy
        FileNode n = (FileNode) node;
        if ( n.getFile() == null )
        {
          return comp;
        }
        if ( tree.getModel().getRoot() == n || !( (FileNode) n.getParent() ).isDummy() )
        {
          if ( n.getFile().isDirectory() )
          {
            if ( expanded )
            {
              setIcon( getOpenIcon() );
            }
            else
            {
              setIcon( getClosedIcon() );
            }
          }
        }
      }
      return comp;
    }
  }

  /**
   * Accepts any drag action and, on drop, looks for the Java file-list flavor. Exactly one dropped
   * directory becomes the export folder and the tree reloads; a single plain file is accepted but
   * ignored; several files, a missing flavor or an exception report the drop as failed.
   */
  class FileStructTreeDropTarget implements DropTargetListener
  {
    JComponent component;

    public FileStructTreeDropTarget(JComponent area)
    {
      this.component = area;
    }

    public void dragEnter(DropTargetDragEvent e)
    {
      dragOver( e );
    }

    public void dragOver(DropTargetDragEvent e)
    {
      e.acceptDrag( e.getDropAction() );
    }

    public void dragExit(DropTargetEvent e)
    {
    }

    public void drop(DropTargetDropEvent e)
    {
      DropTargetContext targetContext = e.getDropTargetContext();
      boolean outcome = true;
      e.acceptDrop( e.getDropAction() );
      DataFlavor[] dataFlavors = e.getCurrentDataFlavors();
      DataFlavor myFlavor = null;
      for ( DataFlavor dataFlavor : dataFlavors )
      {
        if ( dataFlavor.getMimeType().equals( "application/x-java-file-list; class=java.util.List" ) )
        {
          myFlavor = dataFlavor;
          break;
        }
      }
      if ( myFlavor != null )
      {
        try
        {
          Transferable t = e.getTransferable();
          java.util.List list = (java.util.List) t.getTransferData( myFlavor );
          if ( list.size() == 1 )
          {
            File file = (File) list.get( 0 );
            if (file.isDirectory())
            {
              setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
              getDataHolder().setProperty( "exportFolder", file.getAbsolutePath() );
              FilenameFormatPanel.this.fileStructureTree.updateTree( true, false );
              setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
            }
          }
          else
          {
            outcome = false;
          }
        }
        catch (Exception exc)
        {
          exc.printStackTrace();
          outcome = false;
        }
      }
      else
      {
        outcome = false;
      }
      // dropComplete ends the transfer that acceptDrop started and reports whether it succeeded.
      targetContext.dropComplete( outcome );
    }

    public void dropActionChanged(DropTargetDragEvent e)
    {
      e.acceptDrag( e.getDropAction() );
    }
  }

}
