/*
 * Highlights a search pattern in every grid row through one highlighter that is created on first
 * use, updated for later searches and removed when the search is cleared.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.lists;

import de.galbevo.firstspirit.ui.common.swing.snippet.Highlighter;
import de.galbevo.firstspirit.ui.common.swing.snippet.Highlights;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetGrid;
import de.galbevo.firstspirit.ui.gadgets.aspects.highlight.SequencesHighlightable;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public abstract class ListsSequencesHighlightable implements SequencesHighlightable {
  private PatternHighlighter _highlighter;

  protected abstract SnippetGrid<?> getSnippetGrid();


  @Override
  public boolean highlightSequences(String searchString) {
    Pattern searchPattern = null;
    if (searchString != null && !searchString.isEmpty()) {
      try {
        searchPattern = Pattern.compile(searchString);
      } catch (PatternSyntaxException e) {
        // Text that is not a valid regular expression, such as "a(b", is searched literally
        // instead.
        searchPattern = Pattern.compile(Pattern.quote(searchString));
      }
    }

    PatternHighlighter highlighter = _highlighter;
    // Null or empty search text removes any existing highlighter and reports false.
    if (searchPattern == null) {
      if (highlighter != null) {
        getSnippetGrid().removeHighlighter(highlighter);
      }
      _highlighter = null;
      return false;
    }

    if (highlighter != null) {
      // Updating the existing highlighter keeps just one registered on the grid.
      highlighter.setPattern(searchPattern);
    } else {
      highlighter = new PatternHighlighter(searchPattern);
      getSnippetGrid().addHighlighter(highlighter);
      _highlighter = highlighter;
    }
    return true;
  }

  private static class PatternHighlighter implements Highlighter {

    private Pattern _pattern;

    PatternHighlighter(Pattern pattern) {
      setPattern(pattern);
    }

    public void setPattern(Pattern pattern) {
      _pattern = pattern;
    }

    @Override
    public void apply(Highlights highlights, final int index) {
      // Every row gets the same pattern; the index is not used.
      highlights.setPattern(_pattern);
    }
  }
}
