/*
 * Tracks which store element the editor currently has selected and reports it as a SelectionModel.
 * Two sources feed one shared field: a model-change receiver that watches the editorial tabs, and
 * an action receiver that handles focus requests from editors. Both are registered with the action
 * processor in the constructor and unregistered in close(). Both pass through selectionChanged,
 * which suppresses repeats.
 */
package de.galbevo.firstspirit.client.gui.model.selection;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionHandleDispatcher;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.ActionReceiver;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.FocusUtil;
import de.galbevo.firstspirit.client.control.EditorialTabsHandler;
import de.galbevo.firstspirit.client.gui.applications.FocusEvents;
import de.galbevo.firstspirit.client.gui.model.ModelListener;
import de.galbevo.firstspirit.client.gui.model.ModelProvider;
import de.galbevo.firstspirit.client.gui.model.ModelType;
import de.galbevo.firstspirit.client.gui.tabbing.ElementTabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabConfiguration;
import de.galbevo.firstspirit.client.gui.tabbing.TabContext;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

public class SelectionModelProvider implements ModelProvider<SelectionModel> {
  private final ActionProcessor _processor;
  private final ActionHandleDispatcher _actionDispatcher;
  private final ModelChangeDispatcher _modelDispatcher;
  private ModelListener<SelectionModel> _notification;
  private IDProvider _selection;

  public SelectionModelProvider(final ActionProcessor processor) {
    _processor = processor;
    _modelDispatcher = new ModelChangeDispatcher();
    // Tab changes reach EditorialTabsModelDispatcher only through this dispatcher, once it is
    // registered with the processor.
    EditorialTabsHandler.enrolForDispatch(_modelDispatcher, new EditorialTabsModelDispatcher());
    processor.register(_modelDispatcher);

    _actionDispatcher = new ActionHandleDispatcher();
    FocusEvents.enrolForRequest(_actionDispatcher, new FocusRequestDispatcher());
    processor.register(_actionDispatcher);
  }

  @Override
  public ModelType<SelectionModel> getModelType() {
    return SelectionModel.EDITORIAL;
  }

  @Override
  public void init(final ModelListener<SelectionModel> notification) {
    _notification = notification;
  }

  @Override
  public void close() {
    // Clearing the listener first means events arriving before the dispatchers are unregistered
    // change nothing.
    _notification = null;
    _processor.unregister(_actionDispatcher);
    _processor.unregister(_modelDispatcher);
  }

  private void selectionChanged(final IDProvider selection) {
    final ModelListener<SelectionModel> notification = _notification;
    // Without a listener the selection is not recorded, so getModel keeps the last value seen
    // while one was set; equal elements are skipped.
    if(notification != null && !Objects.equal(selection, _selection)) {
      _selection = selection;
      notification.modelChanged(new SelectionModelImpl(selection));
    }
  }

  @Override
  public SelectionModel getModel() {
    // Returns a fresh wrapper on each call; it holds null until a selection is recorded.
    return new SelectionModelImpl(_selection);
  }

  private class EditorialTabsModelDispatcher implements ModelChangeReceiver<EditorialTabsHandler.EditorialTabsModel> {
    @Override
    public void onModelChange(final ActionProcess process, final EditorialTabsHandler.EditorialTabsModel model) {
      // Only a selected tab whose config is an ElementTabConfiguration yields an element; every
      // other case falls through and reports null.
      if(model != null) {
        final TabContext context = model.getSelectedTab();
        final TabConfiguration config = context != null ? context.getConfig() : null;
        if(config instanceof ElementTabConfiguration) {
          final GuiStoreElement guiElement = ((ElementTabConfiguration) config).getGuiStoreElement();
          selectionChanged(guiElement.getStoreElement());
          return;
        }
      }
      selectionChanged(null);
    }
  }

  private class FocusRequestDispatcher implements ActionReceiver<Handle<?>, FocusEvents.Request> {
    @Override
    public Handle<?> onAction(final ActionProcess process, final FocusEvents.Request data) {
      // Only focus requests whose source is EDITOR are handled; all others are ignored.
      if(data != null && data.getSource() == FocusEvents.Source.EDITOR) {
        final UserService userService = LookUp.getNotNull(GuiHost.class).getUserService();
        final EditorIdentifier editorId = data.getEditorId();
        // The selection is updated only when both the user service and the editor id exist;
        // whatever retrieveNode returns, null included, goes through the same repeat check.
        if(userService!=null && editorId != null) {
          final IDProvider element = FocusUtil.retrieveNode(userService, editorId);
          selectionChanged(element);
        }
      }
      // Every request is answered with Handle.done(), whether or not it changed the selection.
      return Handle.done();
    }
  }
}
