/*
 * Packs the selected tree elements and a focus element into a Selection addressed to one of
 * fourteen named selection stores: two scopes (store trees and context menu) times seven store
 * types. A static table, filled once in the static initializer, maps scope and then store type to
 * the store, with a null store type meaning the project store. The constructors pick the target
 * store from the focus element's store type and the given scope. Each selection also carries a
 * mutable select-only flag and a fixed forced flag. Static helpers map a store type to its
 * STORES-scope store and turn any of the fourteen stores back into a store type.
 */
package de.galbevo.firstspirit.client.tree;

import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionScope;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuiStoreElementSelection extends Selection<GuiStoreElementSelection.MultiGuiStoreElementSelection> {

  /**
   * Separate scopes keep tree selections apart from context-menu selections, and each scope has
   * its own set of seven stores.
   */
  public static final SelectionScope STORES = new SelectionScope("STORES");
  public static final SelectionScope CONTEXT_MENU = new SelectionScope("CONTEXT_MENU");

  public static final SelectionStore<MultiGuiStoreElementSelection> PROJECT_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "ProjectStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> PAGE_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "PageStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTENT_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "ContentStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> MEDIA_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES,  "MediaStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> SITE_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "SiteStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> TEMPLATE_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "TemplateStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> GLOBAL_SELECTION_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(STORES, "GlobalStore");

  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_PROJECT_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextProjectStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_PAGE_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextPageStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_CONTENT_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextContentStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_MEDIA_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextMediaStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_SITE_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextSiteStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_TEMPLATE_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU,  "ContextTemplateStore");
  public static final SelectionStore<MultiGuiStoreElementSelection> CONTEXT_SELECTION_GLOBAL_STORE =
      new SelectionStore<MultiGuiStoreElementSelection>(CONTEXT_MENU, "ContextGlobalStore");

  /**
   * Scope-to-type-to-store table. It is written only in the static initializer and afterwards only
   * read, by the private getSelectionStore and by getStoreType.
   */
  private static final Map<SelectionScope, Map<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>> SCOPE_MAPPINGS =
      new HashMap<SelectionScope, Map<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>>();


  static {
    // Stores
    Map<Store.Type, SelectionStore<MultiGuiStoreElementSelection>> map =
        new HashMap<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>();
    // HashMap accepts a null key. An element whose getStoreType() returns null is routed to the
    // project store, in this scope and likewise in the context-menu map below.
    map.put(null, PROJECT_SELECTION_STORE);
    map.put(Store.Type.PAGESTORE, PAGE_SELECTION_STORE);
    map.put(Store.Type.CONTENTSTORE, CONTENT_SELECTION_STORE);
    map.put(Store.Type.MEDIASTORE, MEDIA_SELECTION_STORE);
    map.put(Store.Type.SITESTORE, SITE_SELECTION_STORE);
    map.put(Store.Type.TEMPLATESTORE, TEMPLATE_SELECTION_STORE);
    map.put(Store.Type.GLOBALSTORE, GLOBAL_SELECTION_STORE);
    SCOPE_MAPPINGS.put(STORES, map);

    // Context Menu
    map = new HashMap<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>();
    map.put(null, CONTEXT_SELECTION_PROJECT_STORE);
    map.put(Store.Type.PAGESTORE, CONTEXT_SELECTION_PAGE_STORE);
    map.put(Store.Type.CONTENTSTORE, CONTEXT_SELECTION_CONTENT_STORE);
    map.put(Store.Type.MEDIASTORE, CONTEXT_SELECTION_MEDIA_STORE);
    map.put(Store.Type.SITESTORE, CONTEXT_SELECTION_SITE_STORE);
    map.put(Store.Type.TEMPLATESTORE, CONTEXT_SELECTION_TEMPLATE_STORE);
    map.put(Store.Type.GLOBALSTORE, CONTEXT_SELECTION_GLOBAL_STORE);
    SCOPE_MAPPINGS.put(CONTEXT_MENU, map);
  }

  /**
   * String representation for debug purposes
   */
  private String _debugString;

  /**
   * indicates whether selection should only cause a focus change, but no change in selected elements
   */
  private boolean _selectOnly;

  /**
   * indicates whether this selection is a forced update selection
   */
  private boolean _forced;

  /**
   * Shorthand for a normal selection, with both selectOnly and forced set to false.
   */
  public GuiStoreElementSelection(final SelectionScope scope, final Collection<GuiStoreElement> elements, final GuiStoreElement focusElement) {
    this(scope, elements, focusElement, false);
  }

  public GuiStoreElementSelection(final SelectionScope scope,
                                  final Collection<GuiStoreElement> elements,
                                  final GuiStoreElement focusElement,
                                  final boolean selectOnly) {
    this(scope, elements, focusElement, selectOnly, false);
  }

  public GuiStoreElementSelection(final SelectionScope scope,
                                  final Collection<GuiStoreElement> elements,
                                  final GuiStoreElement focusElement,
                                  final boolean selectOnly,
                                  final boolean force) {
    // The target store is resolved before anything else, so focusElement and scope must be
    // non-null. A scope other than STORES or CONTEXT_MENU has no mapping and fails with a
    // NullPointerException in getSelectionStore.
    super(getSelectionStore(focusElement, scope), new MultiGuiStoreElementSelection(elements, focusElement));
    // Builds the debug text as "[<scope name>]<focus label>", which toString returns unchanged.
    _debugString = '[' + scope.getName() + ']' + focusElement.getLabel();
    _selectOnly = selectOnly;
    _forced = force;
  }

  /**
   * Unlike the public overload, this respects the scope and can return null for a store type that
   * has no entry in that scope's map.
   */
  private static SelectionStore<MultiGuiStoreElementSelection> getSelectionStore(final GuiStoreElement element,
                                                                                 final SelectionScope scope) {
    final Store.Type storeType = element.getStoreType();

    final Map<Store.Type, SelectionStore<MultiGuiStoreElementSelection>> typeMapping = SCOPE_MAPPINGS.get(scope);

    return typeMapping.get(storeType);
  }

  /**
   * Always answers for the STORES scope and never returns null. A null type, or any type not
   * listed in the switch, falls through the empty default to the project store. For example,
   * MEDIASTORE gives MEDIA_SELECTION_STORE and null gives PROJECT_SELECTION_STORE.
   */
  public static SelectionStore<MultiGuiStoreElementSelection> getSelectionStore(final Store.Type storeType) {
    if (storeType != null) {
      switch (storeType) {
        case CONTENTSTORE:
          return CONTENT_SELECTION_STORE;
        case GLOBALSTORE:
          return GLOBAL_SELECTION_STORE;
        case MEDIASTORE:
          return MEDIA_SELECTION_STORE;
        case PAGESTORE:
          return PAGE_SELECTION_STORE;
        case SITESTORE:
          return SITE_SELECTION_STORE;
        case TEMPLATESTORE:
          return TEMPLATE_SELECTION_STORE;
        default:
      }
    }
    return PROJECT_SELECTION_STORE;
  }


  /**
   * Reverse lookup by equals, searching the STORES map first and then CONTEXT_MENU, so both
   * PAGE_SELECTION_STORE and CONTEXT_SELECTION_PAGE_STORE yield PAGESTORE. A null result is
   * ambiguous: it is returned for either project store, which is mapped under the null key, for a
   * null argument and for any unknown store.
   */
  public static Store.Type getStoreType(final SelectionStore<?> selectionStore) {
    if (selectionStore != null) {
      for (Map.Entry<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>
          entry : SCOPE_MAPPINGS.get(STORES).entrySet()) {
        if (entry.getValue().equals(selectionStore))
          return entry.getKey();
      }
      for (Map.Entry<Store.Type, SelectionStore<MultiGuiStoreElementSelection>>
          entry : SCOPE_MAPPINGS.get(CONTEXT_MENU).entrySet()) {
        if (entry.getValue().equals(selectionStore))
          return entry.getKey();
      }
    }
    return null;
  }

  /**
   * Returns whether a selection represents a forced update selection.
   *
   * @param selection a selection
   */
  public static boolean isForced(final Selection<?> selection) {
    // Returns false for null and for any Selection that is not a GuiStoreElementSelection, since
    // instanceof fails in both cases.
    return (selection instanceof GuiStoreElementSelection) ? ((GuiStoreElementSelection)selection)._forced : false;
  }

  /**
   * Returns whether this selection should only mark focus changes, but no further selection changes
   *
   * @return do not change the currently selected elements
   */
  public boolean isSelectOnly() {
    return this._selectOnly;
  }

  /**
   * Sets whether this selection should only mark focus changes, but no further selection changes
   *
   * @param selectOnly do not change the currently selected elements
   */
  public void setSelectOnly(final boolean selectOnly) {
    // The select-only flag can change after construction, whereas the forced flag is fixed by the
    // constructor.
    this._selectOnly = selectOnly;
  }


  @Override
  public String toString() {
    return _debugString;
  }

  /**
   * Value object carried by the selection: the selected elements plus the element that holds
   * focus.
   */
  public static class MultiGuiStoreElementSelection {

    private List<GuiStoreElement> _guiElements;
    private GuiStoreElement _focusGuiElement;

    MultiGuiStoreElementSelection(final Collection<GuiStoreElement> guiElements, final GuiStoreElement focusElement) {
      this._focusGuiElement = focusElement;
      // The caller's collection is copied, so later changes to it are not seen here; a null
      // collection makes the ArrayList constructor throw. getGuiElements hands out this internal
      // list itself, not a copy.
      this._guiElements = new ArrayList<>(guiElements);
    }

    public List<GuiStoreElement> getGuiElements() {
      return _guiElements;
    }

    public GuiStoreElement getFocusGuiElement() {
      return _focusGuiElement;
    }

    /**
     * Matches by getId() rather than equals, so a different instance with the same id counts as
     * contained. It is a linear scan over the list only, so the focus element counts only if it is
     * also in that list.
     */
    public boolean contains(GuiStoreElement element) {
      final long id = element.getId();
      for (GuiStoreElement e : _guiElements) {
        if (e.getId() == id) {
          return true;
        }
      }
      return false;
    }
  }

}
