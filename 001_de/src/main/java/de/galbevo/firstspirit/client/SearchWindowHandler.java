/*
 * Opens two attribute search dialogs in response to two action event types, creating each dialog
 * once and reusing it, keyed by event type, until the project changes. When a project model change
 * arrives, visible dialogs are hidden and disposed and the cache is emptied, so the next request
 * builds a fresh dialog for the new project. A second receiver copies the store elements of the
 * current selection into a list. getModelTypes creates the dispatcher that onModelChange forwards
 * to, so it has to be called before any model change is delivered.
 */
package de.galbevo.firstspirit.client;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.DefaultActionEvent;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.control.ProjectHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.dialog.AttributeSearchDialog;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchWindowHandler implements ActionHandler, ModelChangeListener {


  /**
   * Event types are compared by identity in getHandle, so only these instances, as produced by
   * openId and openReferenceName, are acted on.
   */
  public static final ActionEventType SEARCH_ID = new ActionEventType("searchId");
  public static final ActionEventType SEARCH_REFERENCE_NAME = new ActionEventType("searchReferenceName");

  /**
   * Set in getModelTypes; until then it is null and onModelChange would fail.
   */
  private ModelChangeDispatcher _modelChangeDispacher;


  public static ActionEvent openId() {
    return new DefaultActionEvent(SEARCH_ID);
  }


  public static ActionEvent openReferenceName() {
    return new DefaultActionEvent(SEARCH_REFERENCE_NAME);
  }


  private static final List<Store.Type> STORE_TYPES = new ArrayList<Store.Type>();


  static {
    STORE_TYPES.add(Store.Type.PAGESTORE);
    STORE_TYPES.add(Store.Type.CONTENTSTORE);
    STORE_TYPES.add(Store.Type.MEDIASTORE);
    STORE_TYPES.add(Store.Type.SITESTORE);
    STORE_TYPES.add(Store.Type.TEMPLATESTORE);
    STORE_TYPES.add(Store.Type.GLOBALSTORE);
    // sort the list by the natural (declaration) order of the store types
    Collections.sort(STORE_TYPES, new Comparator<Store.Type>() {
      @Override
      public int compare(final Store.Type o1, final Store.Type o2) {
        return o1.compareTo(o2);
      }
    });
  }


  private final GuiHost _host;
  private final Map<ActionEventType, Window> _registeredWindows;
  /**
   * Replaced on each selection change with the GUI elements of the current store-element
   * selection.
   */
  private final List<GuiStoreElement> _selection;


  public SearchWindowHandler(GuiHost host) {
    _host = host;
    _registeredWindows = new HashMap<ActionEventType, Window>();
    _selection = new ArrayList<GuiStoreElement>();
  }


  @Override
  @RunsInEDT
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {

    // The two branches differ only in the integer passed to the dialog, the title resource key and
    // the cache key.
    if (event.getType() == SEARCH_ID) {
      if (!isWindowRegistered(SEARCH_ID)) {
        AttributeSearchDialog dialog = new AttributeSearchDialog(_host, 0);
        dialog.setTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_Search.windowtitle.id"));
        registerWindow(SEARCH_ID, dialog);
      }
      // Showing a cached dialog again brings back the same instance with whatever state it still
      // holds.
      getRegisteredWindow(SEARCH_ID).setVisible(true);
    } else if (event.getType() == SEARCH_REFERENCE_NAME) {
      if (!isWindowRegistered(SEARCH_REFERENCE_NAME)) {
        AttributeSearchDialog dialog = new AttributeSearchDialog(_host, 1);
        dialog.setTitle(_host.getResourceBundle().getString("de.galbevo.firstspirit.client_Search.windowtitle.ref"));
        registerWindow(SEARCH_REFERENCE_NAME, dialog);
      }
      getRegisteredWindow(SEARCH_REFERENCE_NAME).setVisible(true);
    }

    // Done is returned for every event, including types this handler does not recognise.
    return Handle.done();
  }


  @Override
  public Collection<ActionEventType> getHandleTypes() {
    // Must stay in line with the two branches in getHandle.
    return Arrays.asList(SEARCH_ID, SEARCH_REFERENCE_NAME);
  }


  @Override
  public Collection<ModelType> getModelTypes() {
    _modelChangeDispacher = new ModelChangeDispatcher();

    ProjectHandler.enrolForDispatch(_modelChangeDispacher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(ActionProcess process, ProjectHandler.Model model) {
        // Only visible windows are hidden and disposed; clearing the map afterwards drops the
        // hidden ones as well, so both dialogs are rebuilt on their next request.
        for (Window w : _registeredWindows.values()) {
          if (w != null && w.isVisible()) {
            w.setVisible(false);
            w.dispose();
          }
        }
        _registeredWindows.clear();
      }
    });
    SelectionHandler.enrolForDispatch(_modelChangeDispacher, new ModelChangeReceiver<SelectionModel>() {

      @Override
      public void onModelChange(ActionProcess process, SelectionModel model) {
        if (model != null) {

          // Nothing changes unless a store is selected and its selection is a store-element
          // selection; otherwise the previous list is kept.
          final SelectionStore<?> contextStore = model.getSelectedStore(GuiStoreElementSelection.STORES);
          if (contextStore != null) {
            final Selection<?> selection = model.getSelection(contextStore);
            if (selection instanceof GuiStoreElementSelection) {
              final GuiStoreElementSelection.MultiGuiStoreElementSelection elementSelection = ((GuiStoreElementSelection) selection).getElement();
              // The list is cleared before copying, so a selection without elements leaves it
              // empty rather than stale.
              _selection.clear();
              if (elementSelection != null) {
                _selection.addAll(elementSelection.getGuiElements());
              }
            }
          }

        }
      }
    });

    // The returned types are those enrolled by the two calls above, which tells the caller which
    // model changes to deliver.
    return _modelChangeDispacher.getModelTypes();
  }


  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event) {
    _modelChangeDispacher.onModelChange(process, event);
  }


  private void registerWindow(ActionEventType id, Window window) {
    _registeredWindows.put(id, window);
  }


  private Window getRegisteredWindow(ActionEventType id) {
    return _registeredWindows.get(id);
  }


  private boolean isWindowRegistered(ActionEventType id) {
    return _registeredWindows.containsKey(id);
  }
}
