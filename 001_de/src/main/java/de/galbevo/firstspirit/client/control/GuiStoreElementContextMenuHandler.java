/*
 * Shows a Swing popup menu for the store elements held in the context-menu selection.
 * getModelTypes builds a dispatcher whose callback keeps the latest context-menu selection in
 * _contextSelection. The grant step admits an OPEN event only when that selection has a focus
 * element and the event carries a component. The handle step copies the elements' store objects
 * into the action context, builds a popup from the action group and shows it at the event's
 * coordinates. When the popup closes, or no popup can be built, a clear event for the context-menu
 * selection is processed. getModelTypes must run before onModelChange, because it creates the
 * dispatcher.
 */
package de.galbevo.firstspirit.client.control;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.AbstractEvent;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionGrantor;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Grant;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.gui.RunsInEDT;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.swing.Menus;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class GuiStoreElementContextMenuHandler implements ActionHandler, ActionGrantor, ModelChangeListener {

  /**
   * getGrant and getHandle compare event types with ==, so an event is only matched when it
   * carries this exact instance, as the events built by open do.
   */
  public static ActionEventType OPEN = new ActionEventType("OpenGuiStoreElementContextMenu");

  /**
   * Context in CONTEXT scope whose models createPopup replaces with the current selection's store
   * elements each time a popup is built.
   */
  private final DefaultActionContext _actionContext;
  private final ActionGroup _actionGroup;
  /**
   * Set by the selection callback in getModelTypes and read by getGrant and createPopup; it is
   * only overwritten when a GuiStoreElementSelection arrives, so it keeps its last value
   * otherwise.
   */
  private GuiStoreElementSelection.MultiGuiStoreElementSelection _contextSelection;
  private ModelChangeDispatcher _dispatcher;

  public GuiStoreElementContextMenuHandler(final SpecialistsBroker broker) {
    _actionContext = new DefaultActionContext(broker, Scope.CONTEXT);
    final ActionAgent actionAgent = broker.requireSpecialist(ActionAgent.TYPE);
    _actionGroup = actionAgent.createActionGroup("contextMenu", _actionContext, true);
  }

  @Override
  public Collection<ActionEventType> getGrantTypes() {
    return Collections.singleton(OPEN);
  }

  @Override
  public Grant<?> getGrant(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == OPEN) {
      // All three conditions must hold: the event carries a component, a context selection has
      // been recorded, and that selection has a focus element; any missing one rejects the event.
      return event.getData() != null && _contextSelection != null && _contextSelection.getFocusGuiElement() != null ? Grant.grant() : Grant.reject();
    } else {
      // getGrantTypes announces only OPEN, so any other type reaching this method is treated as an
      // illegal state.
      throw new IllegalStateException("invalid grant event type '" + event.getType() + '\'');
    }
  }

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Collections.singleton(OPEN);
  }

  @RunsInEDT
  @Override
  public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
    if (event.getType() == OPEN) {
      // The cast relies on OPEN events being built as Open instances, which carry the coordinates
      // used below.
      final GuiStoreElementContextMenuHandler.Open open = (GuiStoreElementContextMenuHandler.Open) event;
      final Object objData = open.getData();
      // If the data is not a Component, nothing is shown, no selection is cleared, and the event
      // still counts as done.
      if (objData instanceof Component) {
        final Component data = (Component) objData;
        final JPopupMenu popUp = createPopup();
        if (popUp != null) {
          popUp.show(data, open.getX(), open.getY());

          final PopupMenuListener popupListener = new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
              // Hiding is routed through popupMenuCanceled, so a normal close and a cancel both
              // clear the context-menu selection and detach the listener.
              popupMenuCanceled(e);
            }

            @Override
            public void popupMenuCanceled(final PopupMenuEvent e) {
              final ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
              actionProcessor.process(SelectionEvents.clear(GuiStoreElementSelection.CONTEXT_MENU));
              // The listener removes itself so that it fires for this popup's closing only.
              popUp.removePopupMenuListener(this);
            }
          };

          popUp.addPopupMenuListener(popupListener);
        } else {
          // Without a popup, the context-menu selection is cleared at once, so it does not linger
          // with no menu open.
          final ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
          actionProcessor.process(SelectionEvents.clear(GuiStoreElementSelection.CONTEXT_MENU));
        }
      }
      return Handle.done();
    } else {
      throw new IllegalStateException("unknown type '" + event.getType() + '\'');
    }
  }

  @Override
  public Collection<ModelType> getModelTypes() {
    // A new dispatcher is created on every call; onModelChange always forwards to the one created
    // last.
    _dispatcher = new ModelChangeDispatcher();

    SelectionHandler.enrolForDispatch(_dispatcher, (process, selectionModel) -> {
      if (selectionModel != null) {
        final SelectionStore<?> contextStore = selectionModel.getSelectedStore(GuiStoreElementSelection.CONTEXT_MENU);
        if (contextStore != null) {
          final Selection<?> selection = selectionModel.getSelection(contextStore);
          if (selection instanceof GuiStoreElementSelection) {
            _contextSelection = ((GuiStoreElementSelection) selection).getElement();
          }
        }
      }
    });

    return _dispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    _dispatcher.onModelChange(process, event);
  }

  public static ActionEvent open(final Component comp, final int x, final int y, final boolean isKeyEvent) {
    return new Open(comp, x, y, isKeyEvent);
  }

  private JPopupMenu createPopup() {
    // The field is read once into a local, so the null check and the loop see the same selection.
    final GuiStoreElementSelection.MultiGuiStoreElementSelection contextSelection = _contextSelection;
    if (contextSelection == null) {
      return null;
    }

    final List<IDProvider> elements = new ArrayList<>();
    for (final GuiStoreElement guiStoreElement : contextSelection.getGuiElements()) {
      final IDProvider element = guiStoreElement.getStoreElement();
      // Elements without a store object are skipped; for example, three GUI elements of which one
      // has none give two models.
      if (element != null) {
        elements.add(element);
      }
    }
    _actionContext.setModels(elements);
    // A null result is handled by getHandle the same way as a missing selection.
    return Menus.createPopup(_actionContext, _actionGroup, true);
  }

  /**
   * Event carrying the invoking component as its data, plus the popup coordinates relative to that
   * component.
   */
  public static class Open extends AbstractEvent {
    private final Component _component;
    private final int _x;
    private final int _y;
    /**
     * Stored and exposed through isKeyEvent, but not read anywhere in this class.
     */
    private final boolean _isKeyEvent;

    public Open(final Component comp, final int x, final int y, final boolean keyEvent) {
      super(OPEN);
      _component = comp;
      _x = x;
      _y = y;
      _isKeyEvent = keyEvent;
    }

    @Override
    public Object getData() {
      return _component;
    }

    public int getX() {
      return _x;
    }

    public int getY() {
      return _y;
    }

    public boolean isKeyEvent() {
      return _isKeyEvent;
    }
  }
}
