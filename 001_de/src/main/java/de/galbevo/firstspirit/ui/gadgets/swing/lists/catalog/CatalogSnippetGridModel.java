/*
 * Adapts a catalog list to a snippet grid. The inherited list model loads cards through getItems,
 * writes them back through store and matches them by id. Header, extract and thumbnail come from a
 * per-card CardSnippetProvider evaluated in one fixed language and store type. Providers are
 * cached in a weak map and dropped whenever the model signals a load, so reloaded cards get fresh
 * snippet data. Icon, foreground and border colour depend only on the store type, not on the card.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists.catalog;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.agency.IconAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGridModel;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.Snippets;
import de.galbevo.firstspirit.ui.gadgets.swing.lists.AbstractListsSnippetGridModel;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.WeakHashMap;

import javax.swing.Icon;

/**
 * A snippet grid model connected to a catalog list.
 */
public class CatalogSnippetGridModel extends AbstractListsSnippetGridModel<Catalog, CatalogImpl.IdentifiedCard> {
  private final SpecialistsBroker _broker;
  private final Language _language;
  private final Store.Type _storeType;

  /**
   * Keyed weakly by card, so a cached provider can be collected once its card is no longer
   * referenced elsewhere.
   */
  private final WeakHashMap<CatalogImpl.IdentifiedCard, SnippetProvider> _snippetProviders;
  private final SnippetGridModel.Listener.Adapter _listener;

  /**
   * Instantiates a new catalog snippet grid model.
   *
   * @param broker The specialist broker to be used to create contexts.
   * @param language The persistency language to be used to query snippet thumbnail images and display names.
   * @param storeType The store type where the elements are located in.
   */
  public CatalogSnippetGridModel(final SpecialistsBroker broker, final Language language, final Store.Type storeType) {
        _broker = broker;
    _language = language;
    _storeType = storeType;
    _snippetProviders = new WeakHashMap<CatalogImpl.IdentifiedCard, SnippetProvider>();
    // Clearing on load discards providers built from the previous list contents, since each
    // provider reads its template and builds its snippet evaluator only once, when constructed.
    _listener = new SnippetGridModel.Listener.Adapter() {
      public void onLoad() {
        _snippetProviders.clear();
      }
    };
      addListener(_listener);
    }

  @Override
    public Icon getIcon(final CatalogImpl.IdentifiedCard item) {
    // Each of the five named store types has its own entry icon, and any other store type falls
    // through to the global store icon.
    switch (_storeType) {
      case PAGESTORE: return IconLibrary.listsGadgetsEntryPageStore;
      case CONTENTSTORE: return IconLibrary.listsGadgetsEntryContentStore;
      case MEDIASTORE: return IconLibrary.listsGadgetsEntryMediaStore;
      case SITESTORE: return IconLibrary.listsGadgetsEntrySiteStore;
      case TEMPLATESTORE: return IconLibrary.listsGadgetsEntryTemplateStore;
    }
    return IconLibrary.listsGadgetsEntryGlobalStore;
    }

  @Override
  public Icon getThumbnail(final CatalogImpl.IdentifiedCard item) {
    final Image<?> thumb = getSnippetProvider(item).getThumbnail(_language);
    if (thumb != null) {
      // The thumbnail may be an icon, a media element or a URL string. Media is turned into an
      // icon by the IconAgent in this model's language, and a string is loaded as an icon from
      // that URL.
      return thumb.supply(new Image.Consumer<Icon>() {
        @Override
        public Icon consume(final Icon item) {
          return item;
        }

        @Override
        public Icon consume(final Media item) {
          return _broker.requireSpecialist(IconAgent.TYPE).getIcon(item, _language);
        }

        @Override
        public Icon consume(final String item) {
          return Images.createIconFromUrl(item);
        }
      });
    }
    return null;
  }

  @Override
  public String getHeader(final CatalogImpl.IdentifiedCard item) {
    return getSnippetProvider(item).getHeader(_language);
  }

  @Override
  public String getExtract(final CatalogImpl.IdentifiedCard item) {
    return getSnippetProvider(item).getExtract(_language);
  }

  @Override
  public int getFontStyle(final CatalogImpl.IdentifiedCard item) {
    return Font.PLAIN;
  }

  @Override
  public Color getForeground(final CatalogImpl.IdentifiedCard item) {
    return GUIResources.getColor(_storeType, "font");
  }

  @Override
  public Color getBorderColor(final CatalogImpl.IdentifiedCard item) {
    return Snippets.getBarColor(_storeType);
  }

  @Override
  protected Collection<CatalogImpl.IdentifiedCard> getItems(final Catalog list) {
    final ArrayList<CatalogImpl.IdentifiedCard> result = new ArrayList<CatalogImpl.IdentifiedCard>();
    // Cards that are not IdentifiedCard instances are skipped, because getIdentifier and find rely
    // on the id that IdentifiedCard provides.
    for (final Catalog.Card card : list) {
      if (card instanceof CatalogImpl.IdentifiedCard) {
        result.add((CatalogImpl.IdentifiedCard) card);
      }
    }
    return result;
  }

  @Override
  protected void store(final Iterable<CatalogImpl.IdentifiedCard> items, final Catalog list) {
    // Replaces the whole list: it is cleared first and the items are re-added in iteration order,
    // so the list ends up matching the grid order.
    list.clear();
    for (final CatalogImpl.IdentifiedCard item : items) {
      list.add(item);
    }
  }

  @Override
  protected Serializable getIdentifier(final CatalogImpl.IdentifiedCard item) {
        return item.getId();
      }

  @Override
  protected CatalogImpl.IdentifiedCard find(final Iterable<CatalogImpl.IdentifiedCard> items, final Serializable id) {
    // Linear search comparing each card's id with equals, returning null when no card has the
    // given id.
    for (final CatalogImpl.IdentifiedCard item : items) {
      if (item.getId().equals(id)) {
        return item;
    }
      }
    return null;
    }

  /**
   * Creates a provider lazily on first use and reuses it until the next load clears the cache.
   */
  private SnippetProvider getSnippetProvider(final CatalogImpl.IdentifiedCard item) {
    SnippetProvider provider = _snippetProviders.get(item);
    if (provider == null) {
      provider = new CardSnippetProvider(_broker, item, _storeType);
      _snippetProviders.put(item, provider);
    }
    return provider;
  }
}
