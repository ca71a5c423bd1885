/*
 * Edits SEO URLs, loading the registry's stored leaf URLs as page entries followed by its stored
 * folder URLs as folder entries. The table is built without duplicates, and new entries may be
 * page references or page reference folders. On store, each changed entry's complete path is
 * written to the URL properties for its key and mirrored into the registry's SEO URL cache.
 */
package de.galbevo.firstspirit.ui.views.swing.globalstore.urls;

import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.FolderTableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.PageRefTableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.TableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.ValidationEnvironment;
import de.galbevo.firstspirit.generate.path.AbstractSSNodeKey;
import de.galbevo.firstspirit.generate.path.FolderKey;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.store.access.globalstore.URLPropertiesImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SeoUrlSettingsView extends AbstractUrlSettingsView {

  public SeoUrlSettingsView( final URLProperties element, final ViewContext context, final ValidationEnvironment validationEnvironment ) {
    super( element, context, true, validationEnvironment );
  }

  @Override
  public View.Identifier getIdentifier() {
    return _context.requireSpecialist( UIViewAgent.TYPE ).getIdentifier( UIViewAgent.Identity.SEO_URLS );
  }

  @Override
  protected String getAddToolTipText() {
    return _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.AddSeoUrl" );
  }

  @Override
  protected String getRemoveToolTipText() {
    return _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.RemoveSeoUrl" );
  }

  @Override
  protected void loadView() {
    // false tells the tree table not to allow duplicates, unlike the short URL view.
    loadView( false );
  }

  @Override
  protected List<TableEntry> loadEntries() {
    // Page entries come first, followed by folder entries, in the registry's order.
    List<TableEntry> entries = new ArrayList<>();
    UrlRegistryAgent urlRegistryAgent = _context.requireSpecialist( UrlRegistryAgent.TYPE );
    for( UrlRegistryAgent.UrlRegistryEntry<SSNodeKey> entry : urlRegistryAgent.getStoredLeafUrls() ) {
      entries.add( new PageRefTableEntry( entry.getNodeKey(), entry.getPath() ) );
    }
    for( UrlRegistryAgent.UrlRegistryEntry<FolderKey> entry : urlRegistryAgent.getStoredFolderUrls() ) {
      entries.add( new FolderTableEntry( entry.getNodeKey(), entry.getPath() ) );
    }
    return entries;
  }

  @Override
  protected void storeEntries( final Collection<TableEntry> changedEntries ) {
    // If the element is not the implementation class, nothing is written, yet storeView still
    // resets the validation environment afterwards.
    if( !(_element instanceof URLPropertiesImpl) ) {
      return;
    }
    final URLPropertiesImpl node = (URLPropertiesImpl) _element;
    for( final TableEntry entry : changedEntries ) {
      // Keys of both page and folder entries are handled through AbstractSSNodeKey. The complete
      // path replaces the node's URL as it is, and the same value goes to the cache so that the
      // stored URL and the cache agree.
      final AbstractSSNodeKey key = (AbstractSSNodeKey) entry.getKey();
      final String url = entry.getCompletePath();
      node.setUrl( key, url );
      // keep the registry cache in sync with the stored url
      _urlRegistryAgent.updateSeoUrlCache( key, url );
    }
  }

  @Override
  protected void configureSelectOperation( SelectStoreElementOperation operation ) {
    // Both page references and their folders can be picked, matching the two entry types
    // loadEntries produces.
    operation.setTitle( _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.PageRefAndFolder" ) );
    operation.addTypeToSelect( PageRefFolder.class );
    operation.addTypeToSelect( PageRef.class );
  }
}
