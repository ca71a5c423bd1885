/*
 * Creates child form views over a shared model, delegating identifier lookup, permission to open
 * child forms and toolbar setup back to this factory's abstract methods. Each call to create
 * returns a new view bound to the given context.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormContext;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsView;
import de.galbevo.firstspirit.ui.gadgets.aspects.childforms.ChildFormsViewAware;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Toolbar;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.ToolbarImpl;

import java.io.Serializable;

public abstract class ListsChildFormsViewAware<T> implements ChildFormsViewAware {
  private final SpecialistsBroker _broker;
  private final AbstractListsSnippetGridModel<?, T> _model;

  public ListsChildFormsViewAware(SpecialistsBroker broker, AbstractListsSnippetGridModel<?, T> model) {
    _broker = broker;
    _model = model;
  }

  @Override
  public ChildFormsView create(ChildFormContext context) {
    return new ListsChildFormsView<T>(_broker, _model, context) {

      @Override
      public void setUp(ToolbarImpl toolbar) {
        // The factory's setUp runs first with the toolbar and the view's grid, which is built here
        // if not yet created; only then does the view store the toolbar for selection updates.
        ListsChildFormsViewAware.this.setUp(toolbar, getSnippetGrid());
        super.setUp(toolbar);
      }

      @Override
      protected Serializable getIdentifier(T item) {
        return ListsChildFormsViewAware.this.getIdentifier(item);
      }

      @Override
      protected boolean isAllowedToOpenChildFormViews() {
        return ListsChildFormsViewAware.this.isAllowedToOpenChildFormViews();
      }
    };
  }

  // ----------------------------------------------------------------------------------------------
  // abstract:
  // ----------------------------------------------------------------------------------------------

  public abstract void setUp(Toolbar toolbar, SnippetGrid<T> snippetGrid);

  /**
   * Used both to match the selected item against the current context and to build the identifiers
   * passed to the context menu.
   */
  public abstract Serializable getIdentifier(T item);

  public abstract boolean isAllowedToOpenChildFormViews();
}
