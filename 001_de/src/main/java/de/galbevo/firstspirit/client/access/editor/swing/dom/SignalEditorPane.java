package de.galbevo.firstspirit.client.access.editor.swing.dom;

import jalnevia.EditorPane;
import jalnevia.editor.Editor;
import jalnevia.view.Highlight;
import jalnevia.view.Highlighter;
import jalnevia.view.Position;

import java.awt.Component;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * This class uses the rendering of a <code>jalnevia.view.Highlighter</code> to set
 * signals in a <code>jalnevia.EditorPane</code>. The signal is set for complete nodes
 * and not only for text changes.
 * <p/>
 *  @see jalnevia.view.Highlighter
 */
public class SignalEditorPane
{
  final Editor _editor;
  private final EditorPane _editorPane;
  private Highlighter _highlighter;

  public SignalEditorPane(EditorPane editorPane)
  {
    _editorPane = editorPane;
    _editor = _editorPane.getEditor();
  }

  public Component getComponent()
  {
    return _editorPane;
  }

  /**
   * Sets the given <code>signal</code> for the given <code>node</code>.
   * <p/>
   * After the signal is set, the result becomes visible in the editor
   * as a highlight in the color of the signal.
   *
   * @param node The node to highlight.
   * @param signal The signal to set.
   * @see Signal
   */
  public void addSignal(final Node node, final Signal signal)
  {
    _addSignal(node, signal);
    // A repaint is needed for the new highlight to show.
    getComponent().repaint();
  }

  private void _addSignal(Node node, Signal signal)
  {
    // Offsets 0 and 1 mark the start and end of the node, aligned with 5 to visible positions, so
    // the whole node is highlighted.
    final Position startPos = getPosition(node, 0, 5);
    final Position endPos = getPosition(node, 1, 5);
    getHighlighter().addHighlight(new Highlight(startPos, endPos, signal.getColor()));
  }

  /**
   * Sets the given <code>signal</code> for all given <code>nodes</code>.
   *
   * @param nodes The nodes to highlight.
   * @param signal The signal to set.
   * @see #addSignal(Node, Signal)
   */
  public void addSignal(final Collection<Node> nodes, final Signal signal)
  {
    // The highlights are added first and then repainted once for the whole collection.
    for ( final Node node : nodes )
    {
      _addSignal(node, signal);
    }
    getComponent().repaint();
  }

  public void resetSignals()
  {
    // This does not repaint here, so cleared highlights may stay visible until the next repaint.
    getHighlighter().reset();
  }

  private Highlighter getHighlighter()
  {
    // The highlighter is created on first use, and its painter is added to the editor as a layer
    // only once.
    if ( _highlighter == null )
    {
      _highlighter = new Highlighter();
      _editor.addLayer(_highlighter.getPainter());
    }
    return _highlighter;
  }

  private Position getPosition(Node node, int offset, int align)
  {
    Position position = new Position(node, offset);
    // -1 keeps the position unaligned
    return align == -1 ? position : _editor.alignVisiblePosition(position, align);
  }
}
