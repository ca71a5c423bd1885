/*
 * Renders each cell of a snippet table by reusing one panel, which each call clears first. For a
 * non-null element it holds the component built by the SnippetRenderer. For an element that is not
 * there but still maps to a model index, it shows a shared loading indicator whose animation
 * repaints the table. With a SnippetTable, every highlighter fills one shared Highlights object
 * before rendering.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.ui.common.swing.snippet.renderer.SnippetRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders table cells of a Snippet Table in a classic rubber stamp manner.
 *
 */
public class SnippetTableCellRenderer<T> implements TableCellRenderer {
  private final JPanel _component;
  private final HighlightsImpl _highlights;
  /**
   * One image observer per table, held weakly so a discarded table does not stay reachable through
   * this cache.
   */
  private final WeakHashMap<JTable, ImageObserver> _observers;

  private SnippetRenderer<T> _renderer;
  private final SnippetTableModel<T> _model;
  private LoadingIndicator _loadingIndicator;

  /**
   * Constructor
   * @param renderer
   * @param model
   */
  public SnippetTableCellRenderer(SnippetRenderer<T> renderer, SnippetTableModel<T> model) {
    _renderer = renderer;
    _model = model;

    _component = new JPanel(new BorderLayout(0, 0));

    _highlights = new HighlightsImpl();
    _observers = new WeakHashMap<>();
  }

  /**
   * Get the Renderer
   * @return renderer
   */
  public SnippetRenderer<T> getRenderer() {
    return _renderer;
  }

  /**
   * Set the renderer
   * @param renderer
   */
  public void setRenderer(SnippetRenderer<T> renderer) {
    _renderer = renderer;
  }

  /**
   * Get the row height
   * @return the height of the renderer
   */
  public int getRowHeight() {
    return _renderer.getHeight();
  }

  /**
   * Returns whether the drop indication is done by the renderer or not
   *
   * @return <code>true</code> if the renderer performs the drop indication, <code>false</code> if the drop indication is done by the drop indicator in the table
   * @see #setRenderer(SnippetRenderer)
   */
  public boolean isDropIndicatorRendering() {
    return _renderer.isDropIndicatorRendering();
  }

  /**
   * Configurate the renderer
   *
   * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object, boolean, boolean, int, int)
   */
  @Override
  public Component getTableCellRendererComponent(JTable table, Object element, boolean selected, boolean focused, int row, int col) {
    // Only the color is cleared here, so a pattern set for an earlier row stays in place unless a
    // highlighter sets it again.
    _highlights.reset();

    _component.removeAll();

    // Drops the observer set during an earlier call before this cell decides whether to show the
    // indicator.
    if (_loadingIndicator != null) {
      _loadingIndicator.setImageObserver(null);
    }

    if (element != null) {
      boolean hovered = false;
      DropIndicator dropIndicator = DropIndicator.NONE;

      if (table instanceof SnippetTable) {
        SnippetTable<?> snippetTable = (SnippetTable<?>) table;
        // For a SnippetTable, the table's own focus and hover state replaces the focused flag that
        // Swing passed in.
        focused = snippetTable.isCellFocused(row, col);
        hovered = snippetTable.isCellHovered(row, col);
        // Drop feedback is only fetched when the renderer draws it itself; otherwise it stays
        // NONE.
        if (_renderer.isDropIndicatorRendering()) {
          dropIndicator = snippetTable.getDropIndicator(row, col);
        }

        for (Highlighter highlighter : snippetTable.getHighlighters()) {
          // Highlighters receive the model index mapped from this row and column, not the view
          // row.
          highlighter.apply(_highlights, snippetTable.getModel().getModelIndex(row, col));
        }
      }

      _component.setOpaque(true);
      _component.setBackground(table.getBackground());
      @SuppressWarnings("unchecked") T formData = (T) element;

      JComponent rendered = _renderer.render(formData, selected, focused, hovered, table.getDragEnabled(), dropIndicator, _highlights);
      Rectangle rect = table.getCellRect(row, col, true);
      _component.add(rendered, BorderLayout.CENTER);
      _component.setBounds(rect);
    } else {
      // A cell that maps to -1 is left empty and transparent, while a mapped cell without an
      // element gets the loading indicator.
      if (_model.getModelIndex(row, col) != -1) {
        if (_loadingIndicator == null) {
          _loadingIndicator = new LoadingIndicator();
        }

        // The indicator is shared by all cells, but its observer is chosen per table, so frame
        // updates repaint the table being drawn now.
        ImageObserver imageObserver = _observers.get(table);
        if (imageObserver == null) {
          imageObserver = new TableObserver(table);
          _observers.put(table, imageObserver);
        }

        _loadingIndicator.setImageObserver(imageObserver);
        _component.add(_loadingIndicator);
      }

      _component.setOpaque(false);
    }

    return _component;
  }

  private static class HighlightsImpl implements Highlights {
    private Color _color;
    private Pattern _pattern;

    void reset() {
      _color = null;
    }

    @Override
    public Color getColor() {
      return _color;
    }

    @Override
    public void setColor(final Color color) {
      _color = color;
    }

    @Override
    public Pattern getPattern() {
      return _pattern;
    }

    @Override
    public void setPattern(final Pattern pattern) {
      _pattern = pattern;
    }
  }

  private static class TableObserver implements ImageObserver {
    private final JTable _table;

    TableObserver(JTable table) {
      _table = table;
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
      // Repaints the visible part of the table once a new frame or the complete image has arrived.
      if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
        _table.repaint(_table.getVisibleRect());
      }
      // Returning false stops further updates, which happens once the image is complete or
      // aborted.
      return (infoflags & (ALLBITS | ABORT)) == 0;
    }
  }
}
