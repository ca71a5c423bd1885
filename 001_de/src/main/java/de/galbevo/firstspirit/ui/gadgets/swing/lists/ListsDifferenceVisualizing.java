/*
 * Shows differences in the grid by first inserting the contrast items of INSERTED differences into
 * the model, then adding a highlighter that colors each row by the modification of its difference.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlighter;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.DifferenceVisualizing;

import java.util.List;
import java.util.Objects;

public abstract class ListsDifferenceVisualizing<T> implements DifferenceVisualizing {
  private final AbstractListsSnippetGridModel<?, T> _model;

  public ListsDifferenceVisualizing(AbstractListsSnippetGridModel<?, T> model) {
    _model = model;
  }

  protected abstract SnippetGrid<T> getSnippetGrid();

  @Override
  public void visualizeDifferences(List<Difference> differences) {
    //first visualize INSERTS
    for (int i = 0; i < differences.size(); ++i) {
      final Difference difference = differences.get(i);
      if (difference.getModification() == Modification.INSERTED) {
        @SuppressWarnings("unchecked") final T item = (T) Objects.requireNonNull(difference.getContrast(), "Insert modification contrast must not be <null>");
        // Walking upward and inserting at the difference's own index lines model rows up with the
        // differences list: with differences [unchanged, inserted, unchanged] and two model items,
        // the contrast goes in at 1, and row i then matches difference i.
        _model.add(i, item);
      }
    }
    //highlight differences
    getSnippetGrid().addHighlighter(new DifferencesHighlighter(differences));
  }

  private static class DifferencesHighlighter implements Highlighter {
    private final List<Difference> _differences;

    DifferencesHighlighter(final List<Difference> differences) {
      _differences = differences;
    }

    @Override
    public void apply(final Highlights highlights, int index) {
      // The grid row index is used directly as an index into the differences list.
      final Difference difference = _differences.get(index);
      final Modification modification = difference.getModification();
      highlights.setColor(modification.getColor());
    }

  }
}
