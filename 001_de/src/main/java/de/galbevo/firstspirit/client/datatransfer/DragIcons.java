/*
 * Builds translucent drag images from whatever Swing component a drag starts on, by painting the
 * component's selected parts into the Graphics handed to Icon.paintIcon. A registry maps component
 * classes to DragIcon implementations. newIcon resolves the class, walking up the superclass chain
 * if needed, and then builds the implementation reflectively through a one-argument constructor.
 * The stacked implementations collect selection rectangles in their constructors and report sizes
 * from those rectangles. At paint time they draw each rectangle slightly offset from the previous
 * one. When more items are selected than can be shown, they first draw a star badge with the count
 * through drawInfo. Each DragIconSettings carries the scale and alpha that the consumer applies to
 * the painted icon.
 */
package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.datatransfer.ui.DropZone;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.ClipboardTree;
import de.galbevo.firstspirit.client.datatransfer.ui.geom.StarShape;
import de.galbevo.firstspirit.client.dialog.search.ThumbnailResultView;
import de.galbevo.firstspirit.client.gui.tabbing.TabButton;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.JGrid;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.SimpleThumbNail;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.FSTree;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.EnhancedJTable;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RenderableField;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetTable;
import de.galbevo.firstspirit.ui.common.swing.snippet.SnippetTableDragIcon;

import jalnevia.EditorPane;
import jalnevia.editor.Editor;
import jalnevia.view.Position;
import jalnevia.view.Selection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import static java.awt.Color.BLACK;
import static java.awt.Color.WHITE;
import static java.awt.RenderingHints.KEY_ANTIALIASING;
import static java.awt.RenderingHints.KEY_RENDERING;
import static java.awt.RenderingHints.KEY_TEXT_ANTIALIASING;
import static java.awt.RenderingHints.VALUE_ANTIALIAS_ON;
import static java.awt.RenderingHints.VALUE_RENDER_QUALITY;
import static java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON;

/**
 * <p>Utility class to easily create DragImages. Algorithm takes any known Swing Component and creates
 * matching DragImage.
 * </p>
 *
 */
public final class DragIcons {
  /**
   * Not a logger object but the class itself, passed as the source argument to Logging.logError.
   */
  private static final Class<DragIcons> LOGGER = DragIcons.class;

  /**
   * Component class to icon class; lookups use exact keys, so insertion order only matters in that
   * a repeated key replaces the earlier entry.
   */
  private static final Map<Class<? extends Component>, Class<? extends DragIcon>> REGISTRY = new LinkedHashMap<Class<? extends Component>, Class<? extends DragIcon>>();

  static {
    // Only exact classes and their subclasses are matched; interfaces a component implements are
    // never consulted by newIcon.
    register(SimpleThumbNail.class, SimpleThumbnailSelectionIcon.class);
    register(ThumbNail.class, SimpleThumbnailSelectionIcon.class);
    register(ThumbnailResultView.SearchThumbNail.class, SimpleThumbnailSelectionIcon.class);
    register(JTree.class, TreeSelectionIcon.class);
    register(FSTree.class, TreeSelectionIcon.class);
    register(SnippetTable.class, SnippetTableDragIcon.class);
    register(JTable.class, TableSelectionIcon.class);
    register(DropZone.DropZoneTable.class, DropZoneSelectionIcon.class);
    register(EnhancedJTable.class, TableSelectionIcon.class);
    register(JList.class, ListSelectionIcon.class);
    register(RenderableField.class, RenderableFieldSelectionIcon.class);
    register(JTextComponent.class, TextSelectionIcon.class);
    register(FsTextField.class, TextSelectionIcon.class);
    register(JTextField.class, TextSelectionIcon.class);
    // Because Component is a key and the superclass walk in newIcon includes Component itself, any
    // Component type resolves to at least this entry; whether an icon is built then depends on the
    // constructor check.
    register(Component.class, DefaultSelectionIcon.class);
    register(TabButton.class, DefaultSelectionIcon.class);
    register(JGrid.class, GridSelectionIcon.class);
    register(ClipboardTree.class, TreeSelectionIcon.class);
    register(EditorPane.class, EditorPaneSelectionIcon.class);
  }

  private DragIcons() {
    // no constructor
  }

  /**
   * Puts the mapping, overwriting any previous icon class for the same component type.
   */
  private static void register(final Class<? extends Component> type, final Class<? extends DragIcon> imageProvider) {
    REGISTRY.put(type, imageProvider);
  }

  /**
   * Creates an {@link de.galbevo.firstspirit.client.datatransfer.DragIcons.DragIcon} for the given <code>type</code>
   * and the passed <code>component</code> as argument.
   *
   * @param type      type of the component provided by <code>component</code>.
   * @param component to be as argument for the found {@link de.galbevo.firstspirit.client.datatransfer.DragIcons.DragIcon}.
   * @return instance of <code>DragIcon</code> if the given <code>type</code> was found in the registry and
   * completely matches the given <code>component</code>.
   */
  public static DragIcon newIcon(final Class<? extends Component> type, final Component component) {
    Class<? extends DragIcon> clazz;
    // Exact-class lookup first; a registered subclass such as FSTree wins over its registered
    // parent JTree.
    clazz = REGISTRY.get(type);
    if (clazz == null) {
      // Walks superclasses while they are still Components, so an unregistered JTable subclass
      // finds the JTable entry. A plain AWT component reaches the Component entry, and
      // DefaultSelectionIcon only accepts JComponent, so it ends with null below.
      Class<?> superType = type.getSuperclass();
      while (superType != null && Component.class.isAssignableFrom(superType)) {
        clazz = REGISTRY.get(superType);
        if (clazz != null) {
          break;
        }
        superType = superType.getSuperclass();
      }
      if (clazz == null) {
        // Reached only when no class in the chain is registered, which cannot happen for a
        // Component subtype while Component itself is registered.
        return null;
      }
    }
    // search for constructor that takes the component as argument
    for (Constructor<?> constructor : clazz.getConstructors()) {
      final Class<?>[] paramTypes = constructor.getParameterTypes();
      // A constructor qualifies when its single parameter type accepts the requested type, not the
      // runtime class of component. getConstructors has no defined order, so when several
      // overloads match, whichever comes first is used; the overloads shown all delegate to the
      // same constructor.
      if (paramTypes.length == 1 && paramTypes[0].isAssignableFrom(type)) {
        try {
          // The component is passed as the only argument; only public constructors are visible
          // through getConstructors.
          return (DragIcon) constructor.newInstance(component);
        } catch (final InvocationTargetException e) {
          // Reflection failures are logged and the loop goes on to the next constructor, so one
          // failing overload does not stop a later match.
          Logging.logError("DragImages.getImage() - " + component.getClass().getSimpleName() + " ' type=" + type + '\n' +
              e.getTargetException(), e, LOGGER);
        } catch (final IllegalAccessException e) {
          Logging.logError("DragImages.getImage() - " + component.getClass().getSimpleName() + " ' type=" + type, e, LOGGER);
        } catch (final InstantiationException e) {
          Logging.logError("DragImages.getImage() - " + component.getClass().getSimpleName() + " ' type=" + type, e, LOGGER);
        }
      }
    }
    // No matching constructor, or every matching one failed.
    return null;
  }

  /**
   * Changes and repaints only when the state actually differs, and returns the opacity after the
   * call. That means a non-null component reports the requested value, and null yields false.
   */
  public static boolean setOpaque(final JComponent comp, final boolean opaque) {
    if (comp != null && comp.isOpaque() != opaque) {
      comp.setOpaque(opaque);
      comp.repaint();
    }
    return comp != null && comp.isOpaque();
  }

  /**
   * Shows up to six selected table rows as full-width strips, each shifted right and down from the
   * previous one like a fanned stack.
   */
  static final class TableSelectionIcon implements DragIcon {
    /**
     * Each further row is drawn 50 pixels to the right and overlaps the previous one by 25 pixels
     * vertically.
     */
    private static final int X_STACK_OVERLAP = 50;
    private static final int Y_STACK_OVERLAP = 25;

    private final JTable _table;
    private final List<Rectangle> _rectangles;

    public TableSelectionIcon(final EnhancedJTable table) {
      this((JTable) table);
    }

    /**
     * Selection is tested on column 0 only, and collection stops at the cap, so the list holds the
     * first six rows whose column 0 is selected, top to bottom.
     */
    public TableSelectionIcon(final JTable table) {
      _table = table;
      _rectangles = new ArrayList<Rectangle>(getMaxVisibleRects());
      for (int row = 0; row < table.getRowCount() && _rectangles.size() < getMaxVisibleRects(); row++) {
        if (table.isCellSelected(row, 0)) {
          final Rectangle cellRect = table.getCellRect(row, 0, true);
          final int rowHeight = table.getRowHeight(row);
          // Uses the table's full width rather than the cell width so the strip covers the whole
          // row, and the row's own height so variable row heights are kept.
          _rectangles.add(new Rectangle(cellRect.x, cellRect.y, table.getWidth(), rowHeight));
        }
      }
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      Graphics2D g2d = null;

      // The previous buffering state is saved so the finally block can put it back after the
      // temporary change.
      final boolean wasDoubleBuffered = _table.isDoubleBuffered();
      try {
        _table.setDoubleBuffered(true);
        g2d = (Graphics2D) g;
        g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        double xx = 0;
        double yy = 0;
        // Only when the selection exceeds what is shown is the count badge drawn. The translate
        // after it cancels drawInfo's net move to the top right, so the rows are laid out from the
        // original origin.
        if (_table.getSelectedRowCount() > getMaxVisibleRects()) {
          final StarShape star = drawInfo(g2d, yy, 22d, getIconWidth(), _table.getSelectedRowCount());
          g2d.translate(-(getIconWidth() - star.getOuterRadius() * 2d), -yy);
        }

        xx = 0;
        yy = 0;

        // Each pass first applies the negation of the previous pass's translation, bringing the
        // origin back to where it was before the loop, then applies this row's translation.
        for (int i = 0; i < _rectangles.size(); i++) {
          final Rectangle rectangle = _rectangles.get(i);

          g2d.translate(xx, yy);

          // Maps the row's table coordinates so its top-left lands at (x + i*50, y + i*rowHeight -
          // i*25). With rowHeight 40, rows start at y, y+15 and y+30.
          final double translateX = x - rectangle.getX() + i * X_STACK_OVERLAP;
          final double translateY = y + i * _table.getRowHeight() - rectangle.getY() - i * Y_STACK_OVERLAP;

          g2d.translate(translateX, translateY);

          xx = -translateX;
          yy = -translateY;

          // The clip is given in table coordinates, which the translation has moved onto the
          // target, so paintAll below paints the whole table but only this row shows.
          g2d.setClip((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(), (int) rectangle.getHeight());

          // Also replaces the star clip left by drawInfo, since setClip overwrites rather than
          // intersects.
          _table.paintAll(g2d);
        }
      } finally {
        if (g2d != null) {
          g2d.dispose();
        }
        // Runs even if painting throws, so the table's buffering state is always restored.
        _table.setDoubleBuffered(wasDoubleBuffered);
      }
    }

    @Override
    public int getIconWidth() {
      // The last row starts (n-1)*50 pixels to the right; three rows of a 300-pixel table give 300
      // + 2*50 = 400.
      return _table.getWidth() + (getVisibleRects() - 1) * X_STACK_OVERLAP;
    }

    @Override
    public int getIconHeight() {
      // n rows minus the overlaps: three 40-pixel rows give 120 - 2*25 = 70, matching the bottom
      // of the last row at y+30+40.
      return _table.getRowHeight() * getVisibleRects() - ((getVisibleRects() - 1) * Y_STACK_OVERLAP);
    }

    @Override
    public DragIconSettings getSettings() {
      // First value is the scale-down factor, second the alpha level applied to the drag image.
      return new DragIconSettings(0.85f, 0.7f);
    }

    public int getVisibleRects() {
      // The smaller of the cap and the selected row count, used for both width and height.
      return getMaxVisibleRects() > _table.getSelectedRowCount() ? _table.getSelectedRowCount() : getMaxVisibleRects();
    }

    private int getMaxVisibleRects() {
      return 6;
    }

    @Override
    public String toString() {
      return "TableSelectionIcon{" +
          "_table=" + _table +
          ", _rectangles=" + _rectangles +
          '}';
    }
  }

  /**
   * List counterpart of the table icon, stacking selected cells with the same 50/25 pixel offsets.
   */
  public static class ListSelectionIcon implements DragIcon {

    private static final int X_STACK_OVERLAP = 50;
    private static final int Y_STACK_OVERLAP = 25;
    private final Area _clip;
    private final JList _list;
    private final List<Rectangle> _rectangles;
    private int _cellHeight;

    public ListSelectionIcon(final JList list) {
      _list = list;
      _rectangles = new ArrayList<Rectangle>();
      _clip = new Area();
      // Every selected index is collected here, with no cap; the painting loop then draws all of
      // them.
      final int[] selected = list.getSelectedIndices();
      for (final int idx : selected) {
        final Rectangle cellBounds = list.getCellBounds(idx, idx);
        // Overwritten on each pass, so it ends as the height of the last selected cell, and the
        // layout assumes uniform cell heights.
        _cellHeight = cellBounds.height;
        _rectangles.add(cellBounds);
        _clip.add(new Area(cellBounds));
      }
    }

    @Override
    public void paintIcon(final Component c, Graphics g, final int x, final int y) {
      // Works on a copy, so the translations and clips below do not leak into the caller's
      // Graphics, and the copy is disposed at the end.
      g = g.create();
      final Graphics2D g2d = (Graphics2D) g;
      boolean wasDoubleBuffered = false;
      try {
        wasDoubleBuffered = _list.isDoubleBuffered();
        _list.setDoubleBuffered(true);
        g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
        double xx = 0;
        double yy = 0;
        // The badge appears once more than six indices are selected; the following translate
        // cancels drawInfo's shift to the top right.
        if (_list.getSelectedIndices().length > getMaxVisibleRects()) {
          final StarShape star = drawInfo(g2d, yy, 22d, getIconWidth(), _list.getSelectedIndices().length);
          g2d.translate(-(getIconWidth() - star.getOuterRadius() * 2d), -yy);
        }
        xx = 0;
        yy = 0;

        // Same restore-then-translate scheme as the table icon: origin restored from the previous
        // pass, then shifted so cell i starts at (x + i*50, y + i*cellHeight - i*25).
        for (int i = 0; i < _rectangles.size(); i++) {
          final Rectangle rectangle = _rectangles.get(i);

          g2d.translate(xx, yy);

          final double translateX = x - rectangle.getX() + i * X_STACK_OVERLAP;
          final double translateY = y + i * _cellHeight - rectangle.getY() - i * Y_STACK_OVERLAP;

          g2d.translate(translateX, translateY);

          xx = -translateX;
          yy = -translateY;

          g2d.setClip((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(), (int) rectangle.getHeight());

          _list.paintAll(g2d);
        }
        // This translation and clip apply to the copy only after all cells are painted, and the
        // copy is disposed right after.
        g.translate(x, y);
        g.setClip(_clip);
      } finally {
        _list.setDoubleBuffered(wasDoubleBuffered);
        g.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      // Only the list's width is reported; the horizontal shift of stacked cells is not added
      // here.
      return _list.getWidth();
    }

    @Override
    public int getIconHeight() {
      // Same stacking formula as the table icon: four cells of 20 pixels give 80 - 3*25 = 5.
      return _cellHeight * getVisibleRects() - ((getVisibleRects() - 1) * Y_STACK_OVERLAP);
    }

    public int getVisibleRects() {
      return getMaxVisibleRects() > _list.getSelectedIndices().length ? _list.getSelectedIndices().length : getMaxVisibleRects();
    }

    @Override
    public DragIconSettings getSettings() {
      return new DragIconSettings(0.85f, 0.7f);
    }

    private int getMaxVisibleRects() {
      return 6;
    }

    @Override
    public String toString() {
      return "ListSelectionIcon{" +
          "_clip=" + _clip +
          ", _list=" + _list +
          ", _rectangles=" + _rectangles +
          ", _cellHeight=" + _cellHeight +
          '}';
    }
  }

  /**
   * Dragimage for a selected text component.
   *
   */
  public static class TextSelectionIcon implements DragIcon {
    private final Area _clip;
    private final JTextComponent _text;

    /**
     * Builds a clip made of one rectangle per wrapped line of the selection, so the icon shows the
     * selected text at its on-screen layout.
     */
    public TextSelectionIcon(final JTextComponent textComponent) {
      _text = textComponent;
      final FontMetrics fontMetrics = textComponent.getFontMetrics(textComponent.getFont());
      int start = textComponent.getSelectionStart();
      int end = textComponent.getSelectionEnd();

      // Selection start and end are normalized so start is the lower offset.
      if (start > end) {
        final int tmp = start;
        start = end;
        end = tmp;
      }

      _clip = new Area();

      try {
        // Yields the selection split at visual row ends with newlines, so each array element
        // corresponds to one displayed row.
        final String wrappedText = getWrappedText(textComponent);
        final String[] lines = StringUtil.splitStringToArray(wrappedText, "\n");
        if (lines.length > 0) {
          final Rectangle s = textComponent.modelToView(start);
          final Rectangle e = textComponent.modelToView(end);

          // All lines take the height of the end caret rectangle, which assumes every row has the
          // same height.
          final int lineHeight = e.height;

          final int linesLength = lines.length;
          for (int i = 0; i < linesLength; i++) {
            final int width = SwingUtilities.computeStringWidth(fontMetrics, lines[i]);
            // Only the first line begins at the selection's x; later lines start at the left edge,
            // like wrapped text does.
            final int x = (i == 0) ? s.x : 0;
            // Line i sits lineHeight*i below the start row and is as wide as its measured text, so
            // a 3-line selection yields three stacked rectangles unioned into the clip.
            _clip.add(new Area(new Rectangle(x, s.y + lineHeight * i, width, lineHeight)));
          }
        }
      } catch (final BadLocationException e) {
        // all positions are from the textcomponent, should never happen
      }

    }

    @Override
    public void paintIcon(final Component c, Graphics g, final int x, final int y) {
      // A copy with the app's standard graphics setup, disposed in the finally block.
      g = g.create();
      GuiUtil.configureGraphics(g);
      final Graphics2D graphics2D = (Graphics2D) g;

      graphics2D.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

      final boolean wasDoubleBuffered = _text.isDoubleBuffered();

      // clip at origin of text component
      graphics2D.translate(x - _clip.getBounds().x, y - _clip.getBounds().y);
      // The translation before this moves the clip's top-left corner onto (x, y), so paintAll
      // draws only the selected region at the icon origin.
      graphics2D.setClip(_clip);

      try {
        _text.setDoubleBuffered(true);
        _text.paintAll(graphics2D);
      } finally {
        _text.setDoubleBuffered(wasDoubleBuffered);
        graphics2D.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      // Width and height come from the bounding box of all line rectangles.
      return _clip.getBounds().width;
    }

    @Override
    public int getIconHeight() {
      return _clip.getBounds().height;
    }

    @Override
    public DragIconSettings getSettings() {
      // Scaled less than stacked icons (0.9), with alpha 0.7.
      return new DragIconSettings(0.9f, 0.7f);
    }

    /**
     * Returns the specified text with each line wrapped with a new {@code
     * char}. Only the selection is taken into account if one is available.
     *
     * @param c a {@link JTextComponent}
     * @return the wrapped text or {@code ""}
     */
    private static String getWrappedText(final JTextComponent c) {
      // Reads up to the selection end when text is selected, or through the whole document
      // otherwise; the buffer is sized about 10 percent above that as room for the added
      // separators.
      final int len = c.getSelectedText() == null ? c.getDocument().getLength() : c.getSelectionEnd();
      final StringBuilder buf = new StringBuilder((int) (len * 1.1));

      try {
        // Starts at the selection start, or at 0 when nothing is selected.
        int offset = c.getSelectedText() == null ? 0 : c.getSelectionStart();

        while (offset < len) {
          // Utilities.getRowEnd gives the last offset of the visual row containing offset, or -1
          // when it cannot be found, which ends the loop.
          int end = Utilities.getRowEnd(c, offset);
          if (end < 0) {
            break;
          }
          // Steps one past the row end to include its last character, but never beyond len, so the
          // final row stops at the selection end.
          end = Math.min(end + 1, len);

          final String s = c.getDocument().getText(offset, end - offset);
          buf.append(s);
          // Hard line breaks already end the row; soft-wrapped rows get a newline added so every
          // row becomes its own line after splitting.
          if (!s.endsWith("\n")) {
            buf.append('\n');
          }

          offset = end;
          // When the next row also ends before len, a space is appended after the newline, so that
          // following line starts with a space and its measured width includes it.
          if (Utilities.getRowEnd(c, offset) < len) {
            buf.append(' ');
          }
        }
      } catch (final BadLocationException e) {
        // all positions are from the textcomponent, should never happen
      }

      return buf.toString();
    }

    @Override
    public String toString() {
      return "TextSelectionIcon{" +
          "_clip=" + _clip +
          ", _text=" + _text +
          '}';
    }
  }

  /**
   * Dragimage for a selected editor pane.
   *
   */
  public static class EditorPaneSelectionIcon implements DragIcon {
    private final Area _clip;
    private final EditorPane _pane;

    /**
     * Builds a single clip rectangle from the start line's position down to the bottom of the end
     * line, across the pane's width.
     */
    public EditorPaneSelectionIcon(final EditorPane editorPane) {
      _pane = editorPane;
      _clip = new Area();

      final Editor editor = editorPane.getEditor();
      final Selection selection = editor.getSelection();
      // With no selection or no start position the clip stays empty, giving a 0 by 0 icon.
      if (selection == null)
        return;

      Position startPosition = selection.getStartPosition();
      if (startPosition == null)
        return;

      Position endPosition = selection.getEndPosition();

      Rectangle s = editor.modelToView(startPosition);
      Rectangle e = editor.modelToView(endPosition);

      // Positions are swapped when the start lies visually below the end, so the rectangle always
      // grows downward.
      if (s.y > e.y) {
        final Position tmp = startPosition;
        startPosition = endPosition;
        endPosition = tmp;
      }

      // Recomputed because the positions may have been swapped above.
      s = editor.modelToView(startPosition);
      e = editor.modelToView(endPosition);

      // A start at (40, 100) and an end line at y 140 with height 20 give the rectangle (40, 100,
      // paneWidth, 60).
      _clip.add(new Area(new Rectangle(s.x, s.y, editorPane.getWidth(), e.y + e.height - s.y)));
    }

    @Override
    public void paintIcon(final Component c, Graphics g, final int x, final int y) {
      g = g.create();
      GuiUtil.configureGraphics(g);
      ((Graphics2D) g).setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
      // Moves the clip's top-left to (x, y), as in the text icon, so only the selected band shows.
      g.translate(x - _clip.getBounds().x, y - _clip.getBounds().y);
      g.setClip(_clip);
      final boolean wasDoubleBuffered = _pane.isDoubleBuffered();
      try {
        _pane.setDoubleBuffered(true);
        _pane.paintAll(g);
      } finally {
        _pane.setDoubleBuffered(wasDoubleBuffered);
        g.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return _clip.getBounds().width;
    }

    @Override
    public int getIconHeight() {
      return _clip.getBounds().height;
    }

    @Override
    public DragIconSettings getSettings() {
      return new DragIconSettings(0.9f, 0.7f);
    }

    @Override
    public String toString() {
      return "EditorPaneSelectionIcon{" +
          "_clip=" + _clip +
          ", _pane=" + _pane +
          '}';
    }
  }

  /**
   * Stacks up to eight selected tree rows, each shifted 10 pixels right and overlapping the
   * previous one by 5 pixels vertically.
   */
  public static class TreeSelectionIcon implements DragIcon {
    private static final int X_STACK_OVERLAP = 10;
    private static final int Y_STACK_OVERLAP = 5;

    private final List<Rectangle> _rectangles;
    /**
     * Widest collected row and sum of collected row heights, filled in by the constructor.
     */
    private int _width, _height;
    private final JTree _tree;
    /**
     * The paths the icon represents; its size drives the badge count and getVisibleRects, even
     * when fewer rectangles are visible.
     */
    private final List<TreePath> _paths;

    public TreeSelectionIcon(final FSTree tree) {
      this((JTree) tree);
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    public TreeSelectionIcon(final JTree tree) {
      _tree = tree;
      TreePath[] treePaths = tree.getSelectionPaths();
      // getSelectionPaths returns null when nothing is selected, so an empty array is used
      // instead.
      if (treePaths == null) {
        treePaths = EMTPY_TREE_PATH;
      }

      // For FSTree the tree selection is used unless the model reports more selected paths, in
      // which case the model's list is used.
      if (_tree instanceof FSTree) {
        final FSTree cmsExplorerTree = (FSTree) _tree;
        _paths = treePaths.length >= cmsExplorerTree.getModelSelectionPaths().size() ? Arrays.asList(treePaths) :
            cmsExplorerTree.getModelSelectionPaths();
      } else if (_tree instanceof ClipboardTree) {
        // For ClipboardTree only the first selected path counts: its node plus each direct child
        // become the paths shown.
        final TreePath treePath = treePaths[0];
        if (treePath.getPathCount() > 2) {
          // Can't be - only 1 or 2 levels are allowed
        }
        _paths = new ArrayList<TreePath>();

        // Retrieve real clipboard nodes
        final DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        // Paths are rebuilt from the node itself through getPath rather than taken from the
        // selection.
        _paths.add(new TreePath(lastPathComponent.getPath()));
        for (int i = 0; i < lastPathComponent.getChildCount(); i++) {
          final DefaultMutableTreeNode childAt = (DefaultMutableTreeNode) lastPathComponent.getChildAt(i);
          final TreePath path = new TreePath(childAt.getPath());
          _paths.add(path);
        }
      } else {
        _paths = Arrays.asList(treePaths);
      }
      assert _paths != null;

      this._rectangles = new ArrayList<Rectangle>(_paths.size());

      _width = 0;
      _height = 0;

      // Only the first eight paths are examined, and collapsed or off-model paths (not visible or
      // with null bounds) are skipped, so fewer than eight rectangles can result.
      for (int i = 0; i < _paths.size() && i < getMaxVisibleRects(); i++) {
        final TreePath path = _paths.get(i);
        if (tree.isVisible(path)) {
          final Rectangle bounds = tree.getPathBounds(path);
          if (bounds != null) {
            if (bounds.width > _width) {
              _width = bounds.width;
            }
            // Heights are summed because the rows are laid out one below another while painting.
            _height += bounds.height;
            _rectangles.add(bounds);
          }
        }
      }
    }

    /**
     * n rows shifted 10 pixels each: a widest row of 120 and three rows give 120 + 2*10 = 140.
     */
    @Override
    public int getIconWidth() {
      // -1 for first drawn image
      return _width + (getVisibleRects() - 1) * X_STACK_OVERLAP;
    }

    @Override
    public int getIconHeight() {
      // Summed heights minus the overlaps: three 18-pixel rows give 54 - 2*5 = 44.
      return _height - (getVisibleRects() - 1) * Y_STACK_OVERLAP;
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public synchronized void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // Buffering and opacity are saved here and restored in the finally block; opacity is forced
      // on so row backgrounds are filled in the image.
      final boolean wasDoubleBuffered = _tree.isDoubleBuffered();
      _tree.setDoubleBuffered(true);

      final boolean wasOpaque = _tree.isOpaque();
      setOpaque(_tree, true);

      Graphics2D g2d = null;
      try {
        g2d = (Graphics2D) g;
        g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

        double xx = 0;
        double yy = 0;

        // The badge shows the total path count, drawn when there are more than eight paths.
        if (_paths.size() > getMaxVisibleRects()) {
          final StarShape star = drawInfo(g2d, yy, 22d, getIconWidth(), _paths.size());
          g2d.translate(-(getIconWidth() - star.getOuterRadius() * 2d), -yy);
        }

        xx = 0;
        yy = 0;

        int lastRectHeight = 0;
        for (int i = 0; i < _rectangles.size(); i++) {
          final Rectangle rectangle = _rectangles.get(i);

          g2d.translate(xx, yy);

          final double translateX = x - rectangle.getX() + i * X_STACK_OVERLAP;
          // Row i goes below the summed heights of earlier rows, less i*5: three 18-pixel rows
          // start at y, y+13 and y+26, so the last ends at y+44, the icon height.
          final double translateY = y + lastRectHeight - rectangle.getY() - i * Y_STACK_OVERLAP;
          lastRectHeight += rectangle.height;

          g2d.translate(translateX, translateY);

          xx = -translateX;
          yy = -translateY;

          g2d.setClip((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(), (int) rectangle.getHeight());

          _tree.paintAll(g2d);
        }
      } finally {
        _tree.setDoubleBuffered(wasDoubleBuffered);
        // Puts back the opacity saved before painting, repainting only if it changed.
        setOpaque(_tree, wasOpaque);
        if (g2d != null) {
          g2d.dispose();
        }
      }
    }

    @Override
    public DragIconSettings getSettings() {
      // Drawn at full size, with alpha 0.7.
      return new DragIconSettings(1f, 0.7f);
    }

    public int getVisibleRects() {
      // The smaller of eight and the path count, not the number of rectangles actually collected.
      return getMaxVisibleRects() > _paths.size() ? _paths.size() : getMaxVisibleRects();
    }

    private final int getMaxVisibleRects() {
      return 8;
    }

    @Override
    public String toString() {
      return "TreeSelectionIcon{" +
          "_rectangles=" + _rectangles +
          ", _width=" + _width +
          ", _height=" + _height +
          ", _tree=" + _tree +
          ", _paths=" + _paths +
          '}';
    }

    /**
     * Shared empty array used when the tree has no selection.
     */
    private static final TreePath[] EMTPY_TREE_PATH = new TreePath[0];
  }

  /**
   * Paints a whole thumbnail component as the drag image at its own size.
   */
  public static class SimpleThumbnailSelectionIcon implements DragIcon {
    private final SimpleThumbNail _comp;
    private final boolean _oldOpaque;

    public SimpleThumbnailSelectionIcon(final ThumbNail comp) {
      this((SimpleThumbNail) comp);
    }

    public SimpleThumbnailSelectionIcon(final ThumbnailResultView.SearchThumbNail comp) {
      this((SimpleThumbNail) comp);
    }

    public SimpleThumbnailSelectionIcon(final SimpleThumbNail comp) {
      _comp = comp;
      // setOpaque returns the state after forcing it on, so this holds true for a non-null
      // component, and paintIcon re-applies that state afterwards.
      _oldOpaque = setOpaque(_comp, true);
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public synchronized void paintIcon(final Component c, Graphics g, final int x, final int y) {
      final Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
      final boolean wasDoubleBuffered = _comp.isDoubleBuffered();
      try {
        _comp.setDoubleBuffered(true);
        // The thumbnail is drawn with its top-left at (x, y) through its own paint, not paintAll.
        g2d.translate(x, y);
        _comp.paint(g2d);
      } finally {
        g2d.dispose();
        setOpaque(_comp, _oldOpaque);
        _comp.setDoubleBuffered(wasDoubleBuffered);
      }
    }

    @Override
    public int getIconWidth() {
      return _comp.getWidth();
    }

    @Override
    public int getIconHeight() {
      return _comp.getHeight();
    }

    @Override
    public DragIconSettings getSettings() {
      // Scaled to 0.7 with alpha 0.8.
      return new DragIconSettings(0.7f, 0.8f);
    }

    @Override
    public String toString() {
      return "SimpleThumbnailSelectionIcon{" +
          "_comp=" + _comp +
          ", _oldOpaque=" + _oldOpaque +
          '}';
    }
  }

  /**
   * Shows up to four selected grid cells side by side, each overlapping the previous one by 50
   * pixels horizontally and shifted 25 pixels down.
   */
  static final class GridSelectionIcon implements DragIcon {
    private static final int X_STACK_OVERLAP = 50;
    private static final int Y_STACK_OVERLAP = 25;

    private final JGrid _grid;
    private final List<Rectangle> _rectangles;
    private int _height;
    private int _width;
    private StarShape _star;
    private final Area _visibleShape;

    public GridSelectionIcon(final JGrid grid) {
      _grid = grid;
      _visibleShape = new Area();
      _rectangles = new LinkedList<Rectangle>();
      final int rowCount = grid.getRowCount();
      final int colCount = grid.getColumnCount();
      for (int x = 0; x < rowCount; x++) {
        // The outer variable walks rows and the inner one columns. Collection stops at four cells,
        // and the largest cell width and height are kept for layout.
        for (int y = 0; y < colCount && _rectangles.size() < getMaxVisibleRects(); y++) {
          if (grid.isCellSelected(x, y)) {
            final Rectangle cellRect = grid.getCellRect(x, y, false);
            _rectangles.add(new Rectangle(cellRect.x, cellRect.y, cellRect.width, cellRect.height));
            if (cellRect.width > _width) {
              _width = cellRect.width;
            }
            if (cellRect.height > _height) {
              _height = cellRect.height;
            }
          }
        }
      }
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      Graphics2D g2d = null;

      final boolean wasDoubleBuffered = _grid.isDoubleBuffered();
      try {
        _grid.setDoubleBuffered(true);
        g2d = (Graphics2D) g;
        // A fully transparent color is set; it stays in effect until drawInfo or the black outline
        // below set their own colors.
        g2d.setColor(new Color(255, 255, 255, 0));
        g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

        double xx = 0;
        double yy = 0;

        // The count badge uses the grid's selected-data size, and its star is added to the visible
        // shape as well as kept for toString.
        if (_grid.getSelectedData().size() > getMaxVisibleRects()) {
          _star = drawInfo(g2d, yy, 22d, getIconWidth(), _grid.getSelectedData().size());
          g2d.translate(-(getIconWidth() - _star.getOuterRadius() * 2d), -yy);
          // The visible shape accumulates on each paint and is not passed on to any
          // DragIconSettings.
          _visibleShape.add(new Area(_star));
        }

        for (int i = 0; i < _rectangles.size(); i++) {
          final Rectangle rectangle = _rectangles.get(i);

          g2d.translate(xx, yy);

          // Cell i starts at x + i*(width - 50) and y + i*25; with 100-pixel cells they start at
          // x, x+50, x+100 and x+150.
          final double translateX = x + i * _width - rectangle.getX() - i * X_STACK_OVERLAP;
          final double translateY = y - rectangle.getY() + i * Y_STACK_OVERLAP;

          g2d.translate(translateX, translateY);

          xx = -translateX;
          yy = -translateY;

          g2d.setClip(rectangle.x, rectangle.y, rectangle.width, rectangle.height);

          _grid.paintAll(g2d);
          // Each cell gets a black outline in grid coordinates after it is painted, still within
          // its clip.
          g2d.setColor(BLACK);
          g2d.drawRect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
          _visibleShape.add(new Area(rectangle));
        }
      } finally {
        if (g2d != null) {
          g2d.dispose();
        }
        _grid.setDoubleBuffered(wasDoubleBuffered);
      }
    }

    @Override
    public int getIconWidth() {
      // Four 100-pixel cells give 400 - 3*50 = 250, the right edge of the last cell.
      return _width * getVisibleRects() - (getVisibleRects() - 1) * X_STACK_OVERLAP;
    }

    @Override
    public int getIconHeight() {
      // The tallest cell plus 25 pixels for each further cell.
      return _height + (getVisibleRects() - 1) * Y_STACK_OVERLAP;
    }

    @Override
    public DragIconSettings getSettings() {
      return new DragIconSettings(0.85f, 0.7f);
    }

    public int getVisibleRects() {
      // Based on the grid's selected data rather than the collected rectangles, capped at four.
      final List<Object> data = _grid.getSelectedData();
      final int size = data.size();
      return getMaxVisibleRects() > size ? size : getMaxVisibleRects();
    }

    private int getMaxVisibleRects() {
      return 4;
    }

    @Override
    public String toString() {
      return "GridSelectionIcon{" +
          "_grid=" + _grid +
          ", _rectangles=" + _rectangles +
          ", _height=" + _height +
          ", _width=" + _width +
          ", _star=" + _star +
          '}';
    }
  }

  /**
   * Same side-by-side layout as the grid icon, for selected cells in the first row of a drop zone
   * table.
   */
  static final class DropZoneSelectionIcon implements DragIcon {
    private static final int X_STACK_OVERLAP = 50;
    private static final int Y_STACK_OVERLAP = 25;
    private final JTable _table;
    private final List<Rectangle> _rectangles;
    private int _height;
    private int _width;

    public DropZoneSelectionIcon(final DropZone.DropZoneTable table) {
      _table = table;
      _rectangles = new ArrayList<Rectangle>(getMaxVisibleRects());
      // Only row 0 is examined, column by column, keeping at most four selected cells and their
      // largest width and height.
      for (int col = 0; col < table.getColumnCount() && _rectangles.size() < getMaxVisibleRects(); col++) {
        if (table.isCellSelected(0, col)) {
          final Rectangle cellRect = table.getCellRect(0, col, false);
          int width = cellRect.width;
          int height = cellRect.height;
          _rectangles.add(new Rectangle(cellRect.x, cellRect.y, width, height));
          if (width > _width) {
            _width = width;
          }
          if (height > _height) {
            _height = height;
          }
        }
      }
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      Graphics2D g2d = null;

      final boolean wasDoubleBuffered = _table.isDoubleBuffered();
      try {
        _table.setDoubleBuffered(true);
        g2d = (Graphics2D) g;
        g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

        double xx = 0;
        double yy = 0;

        if (_table.getSelectedColumnCount() > getMaxVisibleRects()) {
          final StarShape star = drawInfo(g2d, yy, 22d, getIconWidth(), _table.getSelectedColumnCount());
          g2d.translate(-(getIconWidth() - star.getOuterRadius() * 2d), -yy);
        }

        xx = 0;
        yy = 0;

        for (int i = 0; i < _rectangles.size(); i++) {
          final Rectangle rectangle = _rectangles.get(i);

          g2d.translate(xx, yy);

          // Same placement as the grid icon: cell i at x + i*(width - 50), y + i*25.
          final double translateX = x + i * _width - rectangle.getX() - i * X_STACK_OVERLAP;
          final double translateY = y - rectangle.getY() + i * Y_STACK_OVERLAP;

          g2d.translate(translateX, translateY);

          xx = -translateX;
          yy = -translateY;

          g2d.setClip((int) rectangle.getX(), (int) rectangle.getY(), (int) rectangle.getWidth(), (int) rectangle.getHeight());

          _table.paintAll(g2d);
        }
      } finally {
        if (g2d != null) {
          g2d.dispose();
        }
        _table.setDoubleBuffered(wasDoubleBuffered);
      }
    }

    @Override
    public int getIconWidth() {
      return _width * getVisibleRects() - (getVisibleRects() - 1) * X_STACK_OVERLAP;
    }

    @Override
    public int getIconHeight() {
      return _height + (getVisibleRects() - 1) * Y_STACK_OVERLAP;
    }

    @Override
    public DragIconSettings getSettings() {
      return new DragIconSettings(0.85f, 0.7f);
    }

    private int getMaxVisibleRects() {
      return 4;
    }

    public int getVisibleRects() {
      // The smaller of four and the table's selected column count.
      return getMaxVisibleRects() > _table.getSelectedColumnCount() ? _table.getSelectedColumnCount() : getMaxVisibleRects();
    }

    @Override
    public String toString() {
      return "DropZoneSelectionIcon{" +
          "_table=" + _table +
          ", _rectangles=" + _rectangles +
          ", _height=" + _height +
          ", _width=" + _width +
          '}';
    }
  }

  /**
   * Fallback icon that paints the component as a whole.
   */
  public static class DefaultSelectionIcon implements DragIcon {
    private final JComponent _component;
    private final float _alpha;

    public DefaultSelectionIcon(final JComponent component) {
      _component = component;
      // Tab buttons get alpha 0.7; every other component gets 0.8.
      _alpha = _component instanceof TabButton ? 0.7f : 0.8f;
      // Opacity is forced on at construction so the background is painted into the image.
      setOpaque(component, true);
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // create(x, y, w, h) gives a copy whose origin is shifted by (x, y) and whose clip is
      // limited to the component's visible width and height.
      final Graphics2D g2d = (Graphics2D) g.create(x, y, _component.getVisibleRect().width, _component.getVisibleRect().height);
      g2d.translate(x, y);
      g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);
      g2d.setRenderingHint(KEY_RENDERING, VALUE_RENDER_QUALITY);
      g2d.setRenderingHint(KEY_TEXT_ANTIALIASING, VALUE_TEXT_ANTIALIAS_ON);

      final boolean wasDoubleBuffered = _component.isDoubleBuffered();
      try {
        _component.setDoubleBuffered(true);
        _component.paintAll(g2d);
      } finally {
        // After each paint the component is set non-opaque, whatever its state was before
        // construction.
        setOpaque(_component, false);
        _component.setDoubleBuffered(wasDoubleBuffered);
        g2d.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return _component.getWidth();
    }

    @Override
    public int getIconHeight() {
      return _component.getHeight();
    }

    @Override
    public DragIconSettings getSettings() {
      // Components wider than 600 pixels are scaled to half size, others to 0.8; an 800-pixel
      // panel therefore gets 0.5.
      return new DragIconSettings(getIconWidth() > 600 ? 0.5f : 0.8f, _alpha);
    }

    @Override
    public String toString() {
      return "DefaultSelectionIcon{" +
          "_component=" + _component +
          ", _alpha=" + _alpha +
          '}';
    }
  }

  /**
   * Paints a renderable field but reports a width sized to its text instead of the component's
   * width.
   */
  public static class RenderableFieldSelectionIcon implements DragIcon {
    private final RenderableField<?> _component;
    private final float _alpha;
    private final int _width;

    public RenderableFieldSelectionIcon(final RenderableField<?> component) {
      _component = component;
      _alpha = 0.8f;
      final String text = _component.getText();
      final int textWidth = SwingUtilities.computeStringWidth(_component.getFontMetrics(_component.getFont()), text);
      // Text width plus 30 pixels; text measuring 120 pixels gives an icon 150 wide.
      _width = 30 + textWidth;
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      final Graphics2D g2d = (Graphics2D) g.create();
      g2d.translate(x, y);
      g2d.setRenderingHint(KEY_ANTIALIASING, VALUE_ANTIALIAS_ON);

      final boolean wasDoubleBuffered = _component.isDoubleBuffered();
      try {
        _component.setDoubleBuffered(true);
        // The whole component is painted; parts beyond the reported width fall outside the icon's
        // declared area.
        _component.paintAll(g2d);
      } finally {
        setOpaque(_component, false);
        _component.setDoubleBuffered(wasDoubleBuffered);
        g2d.dispose();
      }
    }

    @Override
    public int getIconWidth() {
      return _width;
    }

    @Override
    public int getIconHeight() {
      return _component.getHeight();
    }

    @Override
    public DragIconSettings getSettings() {
      return new DragIconSettings(0.9f, _alpha);
    }

    @Override
    public String toString() {
      return "RenderableFieldSelectionIcon{" +
          "_component=" + _component +
          ", _alpha=" + _alpha +
          ", _width=" + _width +
          '}';
    }
  }

  /**
   * A Swing Icon that also tells the drag code how to scale and fade it.
   */
  public interface DragIcon extends Icon {
    DragIconSettings getSettings();
  }

  /**
   * Holds the scale-down factor and alpha level for a drag image, plus optional bounds and visible
   * shape that stay null unless the package-level constructors set them.
   */
  public static class DragIconSettings {
    private final float _scaleDownFactor;
    private final float _alphaLevel;
    private final Rectangle _bounds;
    /**
     * Set only by the four-argument constructor; the other constructors leave it null.
     */
    private Shape _visibleShape;

    public DragIconSettings(final float scaleDownFactor, final float alphaLevel) {
      // The null argument picks the Rectangle overload, because Rectangle implements Shape and is
      // the more specific type.
      this(scaleDownFactor, alphaLevel, null);
    }

    DragIconSettings(final float scaleDownFactor, final float alphaLevel, final Rectangle bounds) {
      _scaleDownFactor = scaleDownFactor;
      _alphaLevel = alphaLevel;
      _bounds = bounds;
    }

    DragIconSettings(final float scaleDownFactor, final float alphaLevel, final Shape visibleShape) {
      this(scaleDownFactor, alphaLevel, null, visibleShape);
    }

    DragIconSettings(final float scaleDownFactor, final float alphaLevel, final Rectangle bounds, final Shape visibleShape) {
      _scaleDownFactor = scaleDownFactor;
      _alphaLevel = alphaLevel;
      _bounds = bounds;
      _visibleShape = visibleShape;
    }

    public float getScaleDownFactor() {
      return _scaleDownFactor;
    }

    public float getAlphaLevel() {
      return _alphaLevel;
    }

    /**
     * Null for settings built with the public constructor, so callers must handle a missing value.
     */
    public Rectangle getBounds() {
      return _bounds;
    }

    public Shape getVisibleShape() {
      return _visibleShape;
    }

    @Override
    public String toString() {
      return "DragIconSettings{" +
          "_scaleDownFactor=" + _scaleDownFactor +
          ", _alphaLevel=" + _alphaLevel +
          ", _bounds=" + _bounds +
          ", _visibleShape=" + _visibleShape +
          '}';
    }
  }

  /**
   * Draws a red star badge holding totalCount at the top right of an icon of width iconWidth. It
   * leaves g2d translated by (iconWidth - 2*outerRadius, yy) and clipped to the star. Callers undo
   * the translation themselves; yy is 0 at every call site.
   */
  private static StarShape drawInfo(final Graphics2D g2d, double yy, final double starWidth, final int iconWidth, final int totalCount) {
    // The radius grows 5 pixels per digit with a floor of 8: a count of 7 gives 8 (outer 11), and
    // 1234 gives 20 (outer 23).
    int innerRadius = String.valueOf(totalCount).length() * 5;
    if (innerRadius < 8) {
      innerRadius = 8;
    }
    final double outerRadius = innerRadius + 3d;
    // Moves the origin so the star's 2*outerRadius box ends at the icon's right edge.
    g2d.translate(iconWidth - (outerRadius * 2), yy);
    g2d.setColor(new Color(0f, 0f, 0f, 0.25f));

    final StarShape star = new StarShape(0, 0, innerRadius, outerRadius, 22);
    // Four fills at 25 percent black, offset one pixel up, down, left and right, form a soft
    // outline; the steps net to zero translation.
    g2d.translate(0, -1);
    g2d.fill(star);
    g2d.translate(0, 2);
    g2d.fill(star);
    g2d.translate(0, -1);
    g2d.translate(-1, 0);
    g2d.fill(star);
    g2d.translate(2, 0);
    g2d.fill(star);
    g2d.translate(-1, 0);

    final Paint paint = g2d.getPaint();
    // Gradient between two red shades, starting at x = 2*outerRadius - starWidth; with outer
    // radius 11 and width 22 that is 0.
    g2d.setPaint(new GradientPaint(new Point2D.Double((outerRadius * 2d) - starWidth, 0d), new Color(244, 90, 90),
        new Point2D.Double(18d, 18d), new Color(200, 45, 45)));
    g2d.fill(star);
    g2d.setPaint(paint);

    final String text = String.valueOf(totalCount);
    g2d.setColor(WHITE);
    g2d.setFont(new Font(null, Font.BOLD, 14));
    final Rectangle2D bounds = g2d.getFontMetrics().getStringBounds(text, g2d);
    final double textWidth = bounds.getWidth();
    final double textHeight = bounds.getHeight();
    // Centers the bold 14-point count in the 2*outerRadius box; the ascent moves the baseline down
    // so the glyphs sit centered, and the translation is undone after drawing.
    final double tx = ((outerRadius * 2d) - textWidth) / 2d;
    final double ty = ((outerRadius * 2d) - textHeight) / 2d + g2d.getFontMetrics().getAscent();
    g2d.translate(tx, ty);
    g2d.drawString(text, 0f, 0f);
    g2d.translate(-tx, -ty);

    // Leaves the clip as the star; later setClip calls in the callers replace it.
    g2d.setClip(star);
    return star;
  }
}
