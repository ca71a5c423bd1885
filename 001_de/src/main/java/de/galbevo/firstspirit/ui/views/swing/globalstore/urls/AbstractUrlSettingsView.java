/*
 * Backs the SEO URL and short URL settings views, which list page and folder URL entries in a tree
 * table and let the user add or remove them. createComponent builds a button bar above an empty
 * scroll pane. A subclass's loadView then fills that pane with a UrlTreeTable built from its
 * loadEntries, so createComponent has to run first. Every edit, addition and store goes through
 * the ValidationEnvironment, always tagged with the _seoView flag. Before storing, an open cell
 * editor is closed, and an invalid environment vetoes the store with an error message. storeView
 * hands the changed entries to the subclass and then resets the environment for this view's kind.
 */
package de.galbevo.firstspirit.ui.views.swing.globalstore.urls;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.agency.UrlRegistryAgentImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.FolderTableEntries;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.PageRefTableEntries;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.PageRefTableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.TableEntries;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.TableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.URLDialog;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.UrlTreeTable;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.ValidationEnvironment;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.ui.common.swing.ButtonBar;
import de.galbevo.firstspirit.ui.common.swing.ButtonBarImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.common.swing.transfer.TransferHost;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.ProjectOptions;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ViewContext;
import de.galbevo.firstspirit.ui.views.aspects.StoringAware;
import de.galbevo.firstspirit.ui.views.aspects.Veto;
import de.galbevo.firstspirit.ui.views.swing.AbstractSettingsView;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Common superclass for SEO- and ShortUrl-View classes.
 */
abstract class AbstractUrlSettingsView extends AbstractSettingsView<URLProperties> {

  /**
   * True for the SEO view and false for the short URL view; it tags every ValidationEnvironment
   * call and changes how addElement fills new entries.
   */
  private final boolean _seoView;
  private final ValidationEnvironment _validationEnvironment;
  /**
   * Stays null until loadView runs; onBeforeStore and updateViewStates check for that, but the
   * button actions and entryChanged assume it is set.
   */
  private UrlTreeTable _urlTreeTable;
  private WheelingScrollPane _scrollPane;
  private ButtonBarImpl _buttonBar;

  /**
   * Subclasses use this agent after storing to bring its URL caches in line with the saved values.
   */
  protected UrlRegistryAgentImpl _urlRegistryAgent;

  AbstractUrlSettingsView( final URLProperties element, final ViewContext context, final boolean isSeoView, final ValidationEnvironment validationEnvironment ) {
    super( element, context );
    _seoView = isSeoView;
    _validationEnvironment = validationEnvironment;
    // The cast throws ClassCastException if the registered specialist is not this implementation.
    _urlRegistryAgent = (UrlRegistryAgentImpl) context.requireSpecialist( UrlRegistryAgentImpl.TYPE );

    _aspects.put( StoringAware.TYPE, new StoringAware.Adapter() {
      @Override
      public void onBeforeStore() throws Veto {
        // if a table-cell is in edit-mode, then we might not get notified of
        // all entry-changes and might therefore store not the validation state
        // that is showing in the UI.
        // that's why we stop editing before any storing.
        if( _urlTreeTable != null ) {
          TableCellEditor cellEditor = _urlTreeTable.getComponent().getCellEditor();
          if( cellEditor != null ) {
            cellEditor.stopCellEditing();
          }
        }

        if( !_validationEnvironment.isValid() ) {
          // Inform user manually after the veto has taken place
          throw new Veto( AbstractUrlSettingsView.this, new Runnable() {
            @Override
            public void run() {
              informAboutInvalidPaths();
            }
          } );
        }
      }
    } );
  }

  private void informAboutInvalidPaths() {
    // Shows a modal-style error request with a single OK button and the path-conflict text;
    // requireNonNull fails fast if no RequestOperation is available.
    RequestOperation operation = Objects.requireNonNull( _context.requireSpecialist( OperationAgent.TYPE ).getOperation( RequestOperation.TYPE ) );
    operation.setKind( RequestOperation.Kind.ERROR );
    operation.addOk();
    operation.perform( _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.PathConflictMsg" ) );
  }

  @Override
  protected JComponent createComponent( TransferHost transferHost ) {
    JPanel component = GridBag.panel( _context );

    // Both buttons re-evaluate isEnabled on every update call, so updateViewStates can turn
    // editing on or off for the whole view.
    _buttonBar = ButtonBarImpl.create( Store.Type.GLOBALSTORE );
    _buttonBar.addButton( new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool( ButtonBar.Button button ) {
        button.setIcon( IconLibrary.NEW );
        button.setToolTipText( getAddToolTipText() );
        button.setGuiTestIdentifier( "UrlSettings.addUrl" );
      }

      @Override
      public void update( ButtonBar.Button button ) {
        button.setEnabled( isEnabled() );
      }

      @Override
      public void onActivation( ExecutionContext executionContext ) {
        addElement();
      }
    } );
    _buttonBar.addButton( new ButtonBar.Button.UpdatableModel() {
      @Override
      public void setTool( ButtonBar.Button button ) {
        button.setIcon( IconLibrary.TRASH );
        button.setToolTipText( getRemoveToolTipText() );
        button.setGuiTestIdentifier( "UrlSettings.removeUrl" );
      }

      @Override
      public void update( ButtonBar.Button button ) {
        button.setEnabled( isEnabled() );
      }

      @Override
      public void onActivation( ExecutionContext executionContext ) {
        removeElement();
      }
    } );

    // The button bar keeps its natural size at the end of the first row, while the scroll pane
    // below takes all the vertical weight and fills the rest.
    component.add( _buttonBar.getComponent(), GridBag.forRemainingCells().fillNone().anchorToFirstLineEnd().getConstraints() );

    _scrollPane = new WheelingScrollPane();
    component.add( _scrollPane, GridBag.forRemainingCells().vertical( 1.0 ).fillBoth().getConstraints() );

    return wrapInScrollpane( component );
  }

  /**
   * Each loaded entry is flagged with loadedFromDatabase before the table sees it. Table edits are
   * routed through the callback to entryChanged. The SEO view passes allowDuplicates false and the
   * short URL view passes true.
   */
  protected void loadView( boolean allowDuplicates ) {
    List<TableEntry> entries = loadEntries();
    for( TableEntry entry : entries ) {
      entry.loadedFromDatabase();
    }
    final NodeInfoProviderImpl nodeInfoProvider = new NodeInfoProviderImpl( _context, _validationEnvironment );
    _urlTreeTable = new UrlTreeTable( _context, entries, nodeInfoProvider, new UnaryProcedure<TableEntry>() {
      @Override
      public void invoke( TableEntry tableEntry ) {
        entryChanged( tableEntry );
      }
    }, allowDuplicates );
    _urlTreeTable.getComponent().setEditable( isEnabled() );

    // Replaces whatever the scroll pane showed, so calling loadView again rebuilds the table from
    // freshly loaded entries.
    _scrollPane.setViewportView( _urlTreeTable.getComponent() );
  }

  protected abstract String getAddToolTipText();

  protected abstract String getRemoveToolTipText();

  protected abstract List<TableEntry> loadEntries();

  protected abstract void storeEntries( Collection<TableEntry> changedEntries );

  protected abstract void configureSelectOperation( final SelectStoreElementOperation operation );

  @Override
  protected void storeView() {
    // Only the entries the environment reports as changed for this view's kind are stored.
    // Resetting afterwards clears that kind, so the next store starts from an empty change set.
    Collection<TableEntry> changedEntries = getChangedEntries();
    storeEntries( changedEntries );
    _validationEnvironment.reset( _seoView );
  }

  @Override
  protected void updateViewStates() {
    // This throws if createComponent has not yet built the button bar.
    _buttonBar.update();

    if( _urlTreeTable != null ) {
      _urlTreeTable.getComponent().setEditable( isEnabled() );
    }
  }

  /**
   * Records the edit in the environment and reports the view as modified exactly when the
   * environment still has changes. It then repaints the whole table rather than one row, so every
   * row's validity marker from NodeInfoProvider is drawn again.
   */
  private void entryChanged( final TableEntry entry ) {
    _validationEnvironment.entryChanged( entry, _seoView );
    notifyModification( getClass().getSimpleName(), _validationEnvironment.hasChanges(), false );

    _urlTreeTable.getComponent().repaint();
  }

  private void addElement() {
    // Opens a single-selection chooser limited to the site store, which the subclass then narrows
    // by title and selectable types. Only the first selection is used. A PageRef yields page
    // entries, a SiteStoreFolder yields folder entries, and any other element is ignored.
    final SelectStoreElementOperation operation = Objects.requireNonNull( _context.requireSpecialist( OperationAgent.TYPE ).getOperation( SelectStoreElementOperation.TYPE ) );
    operation.setMultiSelect( false );
    final ProjectOptions projectOptions = operation.addProject( null );
    projectOptions.addStoreType( Store.Type.SITESTORE );
    configureSelectOperation( operation );

    final List<SelectStoreElementOperation.Selection> selectionList = operation.perform();
    if( !selectionList.isEmpty() ) {
      final IDProvider selection = selectionList.get( 0 ).getElement();
      TableEntries<?> entries = null;
      if( selection instanceof PageRef ) {
        PageRef pageRef = (PageRef) selection;
        entries = new PageRefTableEntries( _context, pageRef );
      }
      else if( selection instanceof SiteStoreFolder ) {
        SiteStoreFolder folder = (SiteStoreFolder) selection;
        entries = new FolderTableEntries( _context, folder );
      }
      if( entries != null ) {
        // Defaults are rebuilt from scratch and the entries are marked changed, so the dialog
        // starts from default values rather than the element's current ones.
        entries.clear();
        entries.initDefaults();

        if( !_seoView ) {
          // short URLs start without a complete path
          for( TableEntry entry : entries.getEntries() ) {
            entry.setCompletePath( "" );
          }
        }

        entries.setChanged( true );

        Window window = SwingUtilities.getWindowAncestor( getComponent() );
        final URLDialog dialog = new URLDialog( window, _context, entries );
        dialog.setEnabled( isEnabled() );
        // Entries are taken over only when getResult reports a confirmed dialog; otherwise nothing
        // is added.
        if( dialog.getResult() ) {
          for( TableEntry entry : entries.getEntries() ) {
            final String completePath = entry.getCompletePath();
            // Entries whose path is null or empty are skipped. For example, a short URL the user
            // left at "" is not added.
            if( completePath != null && !completePath.isEmpty() ) {
              if( !_seoView && entry instanceof PageRefTableEntry ) {
                // In the short URL view, each page entry is rebuilt from its key and the new path
                // only. null goes where loadEntries passes the registry path, so the added entry
                // has no stored path behind it.
                entry = new PageRefTableEntry( (SSNodeKey) entry.getKey(), null );
                entry.setCompletePath( completePath );
              }
              // Each accepted entry is registered and reported as a modification before it is
              // added to the table, the same steps entryChanged performs for edits.
              _validationEnvironment.entryChanged( entry, _seoView );
              notifyModification( getClass().getSimpleName(), _validationEnvironment.hasChanges(), false );
              _urlTreeTable.add( entry );
            }
          }
        }
      }
    }
  }

  private void removeElement() {
    final JXTreeTable tree = _urlTreeTable.getComponent();
    final int[] selectedRows = tree.getSelectedRows();
    // Rows are sorted and removed from the highest index down, so each removal leaves the indices
    // of the rows still to remove unchanged. For example, selected rows 5 and 2 are removed as 5,
    // then 2.
    Arrays.sort( selectedRows );
    for( int i = selectedRows.length - 1; i >= 0; --i ) {
      int row = selectedRows[i];
      _urlTreeTable.remove( tree.getPathForRow( row ) );
    }
  }

  public Collection<TableEntry> getChangedEntries() {
    // Returns the environment's changed entries for this view's kind only, either SEO or short
    // URL.
    return _validationEnvironment.getChangedEntries( _seoView );
  }

  /**
   * Supplies the tree table with display texts and validity per entry, looking up the needed
   * specialists from the broker (the view context) on every call.
   */
  private static class NodeInfoProviderImpl implements UrlTreeTable.NodeInfoProvider {

    private final SpecialistsBroker _broker;
    private final ValidationEnvironment _validationEnvironment;

    public NodeInfoProviderImpl( SpecialistsBroker broker, ValidationEnvironment validationEnvironment ) {
      _broker = broker;
      _validationEnvironment = validationEnvironment;
    }

    @Override
    public String getTemplateSetName( long templateSetId ) {
      // Id 0 yields an empty name. Any other id is searched for linearly among the project's
      // template sets, and an unknown id falls back to its number, e.g. 42 becomes "42".
      if( templateSetId == 0 ) {
        return "";
      }

      for( TemplateSet templateSet : _broker.requireSpecialist( ProjectAgent.TYPE ).getTemplateSets() ) {
        if( templateSet.getId() == templateSetId ) {
          return _broker.requireSpecialist( UIAgent.TYPE ).getDisplayName( templateSet );
        }
      }
      // fallback if no template set with this id exists
      return Long.toString( templateSetId );
    }

    @Override
    public String getDisplayName( TableEntry entry ) {
      IDProvider node = entry.getNode( _broker.requireSpecialist( StoreAgent.TYPE ) );
      if( node == null ) {
        // If the node can no longer be resolved, the raw node id is shown instead of a name.
        return Long.toString( entry.getNodeId() );
      }
      return _broker.requireSpecialist( UIAgent.TYPE ).getDisplayName( node );
    }

    @Override
    public String getTreePath( TableEntry entry ) {
      // Returns "?" when the node is missing and the localized media store name for the media
      // store root. A non-folder is replaced by its parent, so the path names the folder that
      // contains it.
      IDProvider node = entry.getNode( _broker.requireSpecialist( StoreAgent.TYPE ) );
      if( node == null ) {
        return "?";
      }
      if( node instanceof MediaStoreRoot ) {
        return _broker.requireSpecialist( LocalizationAgent.TYPE ).getMessage( "fs-resource.fs.stores_mediaStore" );
      }
      if( !node.isFolder() ) {
        node = node.getParent();
      }
      StringBuilder treePath = new StringBuilder();
      if( node != null ) {
        collectTreePath( node, treePath );
      }
      return treePath.toString();
    }

    @Override
    public boolean isValid( TableEntry entry ) {
      return _validationEnvironment.isEntryValid( entry );
    }

    /**
     * Recurses to the top first and appends names on the way back down, joined with '/'. An
     * element without a parent adds nothing, so the store root never appears; for root > A > B
     * this yields "A/B".
     */
    private void collectTreePath( IDProvider storeElement, StringBuilder treePath ) {
      IDProvider parent = storeElement.getParent();
      if( parent != null ) {
        collectTreePath( parent, treePath );
        if( treePath.length() > 0 ) {
          treePath.append( '/' );
        }
        treePath.append( _broker.requireSpecialist( UIAgent.TYPE ).getDisplayName( storeElement ) );
      }
    }
  }
}
