/*
 * Edits short (alternative) URLs, of which a page can have several. Only the registry's
 * alternative leaf URLs are loaded, as page entries, and duplicates are allowed in the table. On
 * store, changed entries are merged per page key into the full set of alternative URLs. Each set
 * is then written back to the URL properties and to the registry's alternative URL cache.
 */
package de.galbevo.firstspirit.ui.views.swing.globalstore.urls;

import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.agency.UIViewAgent;
import de.galbevo.firstspirit.agency.UrlRegistryAgent;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.PageRefTableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.TableEntry;
import de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.ValidationEnvironment;
import de.galbevo.firstspirit.generate.path.SSNodeKey;
import de.galbevo.firstspirit.store.access.globalstore.URLPropertiesImpl;
import de.galbevo.firstspirit.ui.gadgets.aspects.operations.SelectStoreElementOperation;
import de.galbevo.firstspirit.ui.views.View;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShortUrlSettingsView extends AbstractUrlSettingsView {

  public ShortUrlSettingsView( final URLProperties element, final ViewContext context, final ValidationEnvironment validationEnvironment ) {
    super( element, context, false, validationEnvironment );
  }

  @Override
  public View.Identifier getIdentifier() {
    return _context.requireSpecialist( UIViewAgent.TYPE ).getIdentifier( UIViewAgent.Identity.SHORT_URLS );
  }

  @Override
  protected String getAddToolTipText() {
    return _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.AddShortUrl" );
  }

  @Override
  protected String getRemoveToolTipText() {
    return _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.RemoveShortUrl" );
  }

  @Override
  protected void loadView() {
    // true lets the tree table accept duplicate entries, unlike the SEO view.
    loadView( true );
  }

  @Override
  protected List<TableEntry> loadEntries() {
    final UrlRegistryAgent urlRegistryAgent = _context.requireSpecialist( UrlRegistryAgent.TYPE );
    final ArrayList<TableEntry> result = new ArrayList<>();
    for( UrlRegistryAgent.UrlRegistryEntry<SSNodeKey> entry : urlRegistryAgent.getAlternativeLeafUrls() ) {
      result.add( new PageRefTableEntry( entry.getNodeKey(), entry.getPath() ) );
    }
    return result;
  }

  @Override
  protected void storeEntries( final Collection<TableEntry> changedEntries ) {
    if( !(_element instanceof URLPropertiesImpl) ) {
      return;
    }
    final URLPropertiesImpl urlProperties = (URLPropertiesImpl) _element;
    // Collects one set per page key, seeded from the currently stored alternatives the first time
    // that key is seen, so several changes to the same page accumulate.
    final Map<SSNodeKey, Set<String>> entries2save = new HashMap<>();

    for( final TableEntry entry : changedEntries ) {
      SSNodeKey key = (SSNodeKey) entry.getKey();
      Set<String> pathes = entries2save.get( key );
      if( pathes == null ) {
        // Example: with {a, b} stored, a change from b to c gives {a, c}, and a later added entry
        // with new path d gives {a, c, d}.
        pathes = new HashSet<>( urlProperties.getAlternativeUrls( key ) );
        entries2save.put( key, pathes );
      }
      // The old path is removed before the new one is added, so a renamed URL replaces its
      // predecessor. An entry whose complete path is null only takes its old path out.
      pathes.remove( entry.getOldPath() );

      String path = entry.getCompletePath();
      if( path != null ) {
        pathes.add( path );
      }
    }

    // Every touched key is written once with its whole merged set, and the cache gets the same
    // collection.
    for( Map.Entry<SSNodeKey, Set<String>> entry : entries2save.entrySet() ) {
      SSNodeKey key = entry.getKey();
      Collection<String> alternativeUrls = entry.getValue();
      urlProperties.setAlternativeUrls( key, alternativeUrls );
      _urlRegistryAgent.updateAlternativeUrlCache( key , alternativeUrls );
    }
  }

  @Override
  protected void configureSelectOperation( SelectStoreElementOperation operation ) {
    operation.setTitle( _localizationAgent.getMessage( "fs-resource.fs.stores.globalstore_URLSettings.Choose_PageRef" ) );
    // Only page references are selectable, matching the leaf-only entries this view loads.
    operation.addTypeToSelect( PageRef.class );
  }
}
