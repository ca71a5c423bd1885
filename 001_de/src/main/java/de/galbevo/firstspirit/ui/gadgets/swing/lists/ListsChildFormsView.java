/*
 * Shows the model's items in a single-selection details grid inside a scroll pane and ties its
 * selection to a child form context. Selecting an item with a new identifier records it and opens
 * its child form when the component is showing and the subclass allows it; setContext works the
 * other way by selecting the item found for an identifier. Grid and component are built lazily on
 * first request, and a context set before that is applied when the grid is built. Lock status
 * events repaint the grid.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.Handle;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.control.ControlEvents;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetViewMode;
import de.galbevo.firstspirit.ui.common.swing.snippet.ViewListener;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsView;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ContextMenuAssembling;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

abstract class ListsChildFormsView<T> implements ChildFormsView, ActionHandler {
  private final SpecialistsBroker _broker;
  private final AbstractListsSnippetGridModel<?, T> _model;
  private final ChildFormContext _context;
  private SnippetGrid<T> _snippetGrid;
  private WheelingScrollPane _component;
  private Serializable _contextIdentifier;
  private ViewListener.Adapter<T> _viewListener;
  private Toolbar _toolbar;

  ListsChildFormsView(SpecialistsBroker broker,
                      AbstractListsSnippetGridModel<?, T> model,
                      ChildFormContext context) {
    _broker = broker;
    _model = model;
    _context = context;
    final ActionEventsAgent agent = _broker.requireSpecialist(ActionEventsAgent.TYPE);
    // Registration happens in the constructor, so lock status events reach getHandle even before
    // any grid exists; getHandle then only reports done.
    agent.register(WeakActionProcessingComponentProxy.create(this), null);
  }

  @Override
  public JComponent getComponent() {
    if (_component == null) {
      SnippetGrid<T> snippetGrid = getSnippetGrid();
      _component = new WheelingScrollPane(snippetGrid.getComponent());
      _component.setBorder(BorderFactory.createEmptyBorder());
    }
    return _component;
  }

  public SnippetGrid<T> getSnippetGrid() {
    if (_snippetGrid == null) {
      _snippetGrid = new SnippetGrid<>(_broker, _model, SnippetViewMode.DETAILS);
      // With multi-selection off, the first item passed to onSelectionChanged is the only selected
      // one.
      _snippetGrid.setMultiSelectionEnabled(false);
      if (_contextIdentifier != null) {
        // Applies an identifier set through setContext before the grid existed; this runs before
        // the view listener is added below.
        setContext(_contextIdentifier);
      }
      _viewListener = new ViewListener.Adapter<T>() {
        @Override
        public void onSelectionChanged(List<T> items) {
          if (!items.isEmpty()) {
            T item = items.get(0);
            Serializable identifier = getIdentifier(item);
            // Comparing with the stored identifier means re-selecting the current item neither
            // updates the context nor reopens its child form.
            if (!identifier.equals(_contextIdentifier)) {
              _contextIdentifier = identifier;
              if (_component.isShowing() && isAllowedToOpenChildFormViews()) {
                _context.open(_contextIdentifier);
              }
            }
          }
          // The toolbar is refreshed on every selection change, including an empty selection.
          if (_toolbar != null) {
            _toolbar.update();
          }
        }

        @Override
        public void onContextMenuRequested(ExecutionContext executionContext, List<T> items) {
          final ContextMenuAssembling contextMenuAssembling = _context.getGadget().getAspect(ContextMenuAssembling.TYPE);
          if (contextMenuAssembling != null) {
            // Identifiers go into a set, so items sharing an identifier reach the context menu
            // assembler once.
            final Set<Serializable> selectedIdentifiers = new HashSet<>();
            for (T item : items) {
              final Serializable identifier = getIdentifier(item);
              selectedIdentifiers.add(identifier);
            }
            Popup popup = executionContext.createPopup();
            contextMenuAssembling.assemble(popup, selectedIdentifiers);
            if (!popup.isEmpty()) {
              popup.show();
            }
          }
        }
      };
      _snippetGrid.addViewListener(_viewListener);
    }
    return _snippetGrid;
  }

  @Override
  public void setContext(Serializable identifier) {
    // Stored even while no grid exists, so getSnippetGrid can apply it on creation.
    _contextIdentifier = identifier;
    if (_snippetGrid != null) {
      if (identifier != null) {
        T item = _model.find(identifier);
        if (item != null) {
          _snippetGrid.setSelection(Collections.singletonList(item));
          return;
        }
      }
      // A null identifier, or one with no matching item, clears the selection.
      _snippetGrid.setSelection(Collections.<T>emptyList());
    }
  }

  @Override
  public void setUp(ToolbarImpl toolbar) {
    _toolbar = toolbar;
  }

  // ----------------------------------------------------------------------------------------------
  // abstract:
  // ----------------------------------------------------------------------------------------------

  protected abstract Serializable getIdentifier(T item);

  /**
   * Checked together with component visibility before a selection opens a child form.
   */
  protected abstract boolean isAllowedToOpenChildFormViews();

  // ----------------------------------------------------------------------------------------------
  // ActionHandler methods:
  // ----------------------------------------------------------------------------------------------

  @Override
  public Collection<ActionEventType> getHandleTypes() {
    return Collections.<ActionEventType>singleton(ControlEvents.CONTROL_LOCK_STATUS_CHANGED);
  }

  @Override
  public Handle<?> getHandle(ActionProcess actionProcess, ActionEvent actionEvent) {
    if (_snippetGrid != null) {
      // Repaints only once the grid has been built; the event is reported as done either way.
      _snippetGrid.getComponent().repaint();
    }
    return Handle.done();
  }
}
