/*
 * Bridges store listener callbacks into action events. When the current project changes, the
 * handler moves one listener adapter from the old project's stores to the new project's stores.
 * The adapter turns element changes and scope removals of IDProvider elements into
 * StoreElementEvents, which it hands to the action processor. All other store callbacks are
 * ignored.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreListener;

import java.util.Collection;

public class StoreEventHandler implements ModelChangeListener {
  
  private final ActionProcessor _actionProcessor;
  private UserService _userService;
  private StoreListenerAdapt _adapter;
  /**
   * Assigned only in getModelTypes(), so that method must run before onModelChange() can forward
   * any event.
   */
  private ModelChangeDispatcher _dispatcher;

  public StoreEventHandler(final ActionProcessor actionProcessor) {
    _actionProcessor = actionProcessor;
    _adapter = new StoreListenerAdapt();
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call builds a fresh dispatcher and enrols a new receiver. Only the most recent
    // dispatcher receives the events forwarded by onModelChange().
    _dispatcher = new ModelChangeDispatcher();
    
    ProjectHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<ProjectHandler.Model>() {
      @Override
      public void onModelChange(ActionProcess process, ProjectHandler.Model model) {
        // First detaches the single shared adapter from every store type of the previous user
        // service. This keeps one project's stores from posting events after the switch.
        if (_userService != null) {
          for(Store.Type type : Store.Type.values()) {
            _userService.getStore(type, false).removeStoreListener(_adapter);
          }
        }
        if (model != null && model.getCurrentProject() != null) {
          final Project selectedProject = model.getCurrentProject();
          

          if (selectedProject != null) {
            _userService = selectedProject.getUserService();
            if (_userService != null) {
              // The adapter is attached to every Store.Type. Events therefore come from all stores
              // of the selected project.
              for(Store.Type type : Store.Type.values()) {
                _userService.getStore(type, false).addStoreListener(_adapter);
              }
            }
          }
        }
      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(ActionProcess process, ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }
  
  private class StoreListenerAdapt implements StoreListener {

    @Override
    public void addedToScope(final StoreElement element) {
      //do nothing
    }

    @Override
    public void elementChanged(final StoreElement element) {
      // Elements that are not IDProvider produce no event, because the event factories require an
      // IDProvider.
      if (element instanceof IDProvider) {
        _actionProcessor.process(StoreElementEvents.elementChanged((IDProvider) element));
      }
    }

    @Override
    public void elementMoved(final StoreElement element, final StoreElement oldParent) {
      //do nothing
    }

    @Override
    public void removedFromScope(final StoreElement element, final StoreElement parent) {
      // An event is sent only when both the element and its parent are IDProviders. The removal is
      // reported as a deletion event that carries the parent.
      if (element instanceof IDProvider && parent instanceof IDProvider) {
        _actionProcessor.process(StoreElementEvents.deleted((IDProvider) element, (IDProvider) parent));
      }
    }

    @Override
    public void structureChanged(final StoreElement element) {
      //do nothing
    }
  }
  
}
