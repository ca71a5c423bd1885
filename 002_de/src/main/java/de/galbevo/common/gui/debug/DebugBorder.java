/*
 * Wraps a component's border so that, while its DebugEventListener reports enabled, a translucent
 * outline is painted around the component, and components with a GUI test name get a small round
 * Marker in the root pane's popup layer at the border origin. Hovering a marker opens an
 * undecorated info dialog showing the test name and component class, and releasing the mouse on it
 * copies the name to the system clipboard. paintBorder drives everything: it restores the source
 * border once debugging is disabled, wraps borders of renderer, tab and JXLayer glass-pane
 * components, and builds the marker with its four listeners. Those listener fields are shared with
 * the inner DebugAncestorListener, which detaches and clears them when the component loses its
 * ancestor, so the next paint builds a new marker.
 */
package de.galbevo.common.gui.debug;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.painter.GradientPainter;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellRenderer;

/**
 * Instances are nested: the delegate may be any border, and the wrapping helpers never wrap a
 * border that is already a DebugBorder.
 */
public class DebugBorder implements Border {

  private final static Color COLOR = new Color(85, 12, 255);
  private final static Color NO_IDENT_COLOR = new Color(255, 216, 222);
  /**
   * Serves two roles: components named with it are debugger-owned and skipped by paintBorder, and
   * it is the client-property key under which a component's Marker is stored.
   */
  private final static String LAYOUT_DEBUG_LABEL = "LayoutDebugLabel";
  /**
   * One shared owner for every clipboard write; its lostOwnership does nothing.
   */
  private final static DebugClipboardOwner DEBUG_CLIPBOARD_OWNER = new DebugClipboardOwner();
  private final static Color FONT_COLOR = new Color(186, 168, 255);

  /**
   * Delegate that is painted first and supplies insets and opacity; it may be null.
   */
  private final Border _border;
  private final DebugEventListener _debugEventListener;
  /**
   * Border put back on the component when debugging is switched off; callers pass the component's
   * original border, which may be null.
   */
  private final Border _sourceBorder;

  /**
   * These four fields are assigned together when a marker is built and cleared together by
   * DebugAncestorListener.ancestorRemoved; a null _ancestorListener makes paintBorder build a new
   * marker.
   */
  private DebugComponentAdapter _componentListener;
  private DebugHierarchyListener _hierarchyListener;
  private DebugAncestorListener _ancestorListener;
  private DebugMouseAdapter _mouseAdapter;

  public DebugBorder(Border border, DebugEventListener debugEventListener, Border sourceBorder) {
    _border = border;
    _debugEventListener = debugEventListener;
    _sourceBorder = sourceBorder;
  }

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void paintBorder(final Component c, Graphics g, int x, int y, int width, int height) {
    //wenn das Debugging nicht eingeschaltet ist, wird der ursprüngliche SourceBorder gesetzt und
    //die Komponente wird neu gezeichnet
    if (!_debugEventListener.isEnabled()) {
      ((JComponent) c).setBorder(_sourceBorder);
      c.invalidate();
      c.repaint();
      return;
    }
    //Komponenten des Debuggers selbst (z.B. Marker) werden nicht dekoriert
    if (LAYOUT_DEBUG_LABEL.equalsIgnoreCase(c.getName())) {
      return;
    }
    // The delegate is painted before the outline so the debug rectangle lies on top of it.
    if (_border != null) {
      _border.paintBorder(c, g, x, y, width, height);
    }
    // A copy of the Graphics is used so the composite, colour and hints set below stay off the
    // caller's context.
    final Graphics2D graphics2D = (Graphics2D) g.create();
    Toolkit tk = Toolkit.getDefaultToolkit();
    // The desktop font hints property may be absent, in which case no hints are added.
    Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
    if (map != null) {
      graphics2D.addRenderingHints(map);
    }
    // At 0.7 alpha the outline tints rather than hides what lies beneath; width - 1 and height - 1
    // keep it inside the bounds, because drawRect covers width + 1 pixels.
    graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
    graphics2D.setColor(COLOR);
    graphics2D.drawRect(x, y, width - 1, height - 1);
    if (c instanceof JComponent) {
      JComponent component = (JComponent) c;
      decorateRenderable(component);
      //hier wird der GUI-Testname geholt, der im Info-Fenster angezeigt wird
      Object clientProperty = component.getClientProperty(GuiUtil.GUI_TEST_NAME);
      if (clientProperty == null && component instanceof AbstractButton) {
        clientProperty = GuiUtil.determineGuiTestIdentifier((AbstractButton) component);
      }
      if (clientProperty != null) {
        final JRootPane rootPane = SwingUtilities.getRootPane(c);
        // Components not yet inside a root pane have no layered pane to host a marker, so they get
        // the outline only.
        if (rootPane == null) {
          return;
        }
        JLayeredPane layeredPane = rootPane.getLayeredPane();
        //Marker sind kleine Punkte, die die Positionen der jeweiligen dazugehörigen Swing-Elemente
        //markieren.
        Marker marker = (Marker) component.getClientProperty(LAYOUT_DEBUG_LABEL);
        // A marker is built when the component has none stored, or when this border instance has
        // no attached ancestor listener, either because it never built one or because
        // ancestorRemoved cleared it.
        if (component.getClientProperty(LAYOUT_DEBUG_LABEL) == null || _ancestorListener == null) {
          //der String für den Labeltext wird umgewandelt und es wird ein Marker-Objekt
          //erzeugt, der im Popup-Layer über der Komponente liegt.
          String guiString = String.valueOf(clientProperty);
          marker = new Marker();
          marker.setName(LAYOUT_DEBUG_LABEL);
          // The marker is sized explicitly to its preferred size, since it is added to the layered
          // pane with no size of its own.
          marker.setSize(marker.getPreferredSize());
          marker.setOpaque(false);
          // POPUP_LAYER places the marker above the normal content of the window.
          layeredPane.add(marker, JLayeredPane.POPUP_LAYER);
          marker.setVisible(true);
          final Marker finalMarker = marker;
          // The component, hierarchy and ancestor listeners keep the marker's visibility in step
          // with the component between paints.
          _componentListener = new DebugComponentAdapter(finalMarker);
          component.addComponentListener(_componentListener);
          //wenn die Komponente verschwindet muss der Marker weg.
          _hierarchyListener = new DebugHierarchyListener(finalMarker);
          component.addHierarchyListener(_hierarchyListener);
          _ancestorListener = new DebugAncestorListener(finalMarker, component);
          component.addAncestorListener(_ancestorListener);
          // The mouse adapter listens on the marker, not the component, so hovering the dot rather
          // than the component opens the info dialog.
          _mouseAdapter = new DebugMouseAdapter(c, guiString, finalMarker);
          marker.addMouseListener(_mouseAdapter);
        }
        // Merke den Marker an der Komponente
        component.putClientProperty(marker.getName(), marker);

        // The border origin is converted into layered-pane coordinates, the space in which the
        // marker is positioned.
        Point p = SwingUtilities.convertPoint(component, x, y, layeredPane);
        //liegt an dieser Stelle bereits ein anderer Marker, wird der neue versetzt
        Component deepestComponentAt = SwingUtilities.getDeepestComponentAt(layeredPane, p.x, p.y);
        if (deepestComponentAt != marker) {
          if (deepestComponentAt instanceof Marker) {
            p.x += deepestComponentAt.getWidth() / 2;
            p.y += deepestComponentAt.getHeight() / 2;
          }
        }
        marker.setLocation(p);

        // Inside a scrolling scroll pane the marker is hidden when its top-left lies outside a
        // rectangle of the viewport's visible size anchored at p1; without visible scroll bars it
        // is shown.
        Container ancestorOfClass = SwingUtilities.getAncestorOfClass(JScrollPane.class, component);
        if (ancestorOfClass != null) {
          JScrollPane ancestorOfClass1 = (JScrollPane) ancestorOfClass;
          JViewport viewport = ancestorOfClass1.getViewport();
          Point p1 = SwingUtilities.convertPoint(viewport, viewport.getLocation(), layeredPane);
          if (ancestorOfClass1.getVerticalScrollBar().isVisible()
              || ancestorOfClass1.getHorizontalScrollBar().isVisible()) {
            Rectangle rv = new Rectangle(p1.x, p1.y, viewport.getViewRect().width, viewport.getViewRect().height);
            if (!rv.contains(marker.getLocation())) {
              marker.setVisible(false);
              layeredPane.invalidate();
            } else {
              marker.setVisible(true);
            }
          } else {
            marker.setVisible(true);
          }
        } else {
          // Outside any scroll pane the marker simply follows the component's own visible flag.
          marker.setVisible(c.isVisible());
        }
        //hier wird nochmal geklärt, ob die Komponente noch sichtbar ist oder nicht...
        boolean visible = c.isVisible() && marker.isVisible();
        marker.setVisible(visible);
        layeredPane.invalidate();
      }
    }
  }

  /**
   * Cell renderers, tree renderers, tab contents and JXLayer glass panes get their borders wrapped
   * here, so the debug outline also appears on those components when they are painted.
   */
  private void decorateRenderable(JComponent component) {
    if (component instanceof JList) {
      JList list = (JList) component;
      Object selectedValue = list.getSelectedValue();
      if (selectedValue != null) {
        ListCellRenderer cellRenderer = list.getCellRenderer();
        // isSelected is always true here because a selected value exists, and the same flag is
        // passed as the cell-has-focus argument.
        boolean isSelected = list.getSelectedIndex() > -1;
        JComponent rendererComponent = (JComponent) cellRenderer.getListCellRendererComponent(list, selectedValue, list.getSelectedIndex(), isSelected, isSelected);
        _injectBorder(rendererComponent);
      }
    } else if (component instanceof JTable || component.getClass().isAssignableFrom(JTable.class)) {
      JTable table = (JTable) component;
      int selectedRow = table.getSelectedRow();
      if (selectedRow > -1) {
        int selectedColumn = table.getSelectedColumn();
        if (selectedColumn > -1) {
          Object valueAt = table.getValueAt(selectedRow, selectedColumn);
          TableCellRenderer cellRenderer = table.getCellRenderer(selectedRow, selectedColumn);
          Component tableCellRendererComponent = cellRenderer.getTableCellRendererComponent(table, valueAt, true, true, selectedRow, selectedColumn);
          decorateChilds((JComponent) tableCellRendererComponent);
        }
      }
    } else if (component instanceof JTree || component.getClass().isAssignableFrom(JTree.class)) {
      JTree tree = (JTree) component;
      // Only the renderer's children are wrapped, and only when the renderer is a JComponent.
      Object renderer = tree.getCellRenderer();
      if (renderer instanceof JComponent) {
        decorateChilds((JComponent) renderer);
      }
    } else if (component instanceof JTabbedPane || component.getClass().isAssignableFrom(JTabbedPane.class)) {
      JTabbedPane tabbedPane = (JTabbedPane) component;
      // Each tab's content component is wrapped, skipping tabs whose content is null.
      for (int i = 0; i < tabbedPane.getTabCount(); i++) {
        Component tabComponentAt = tabbedPane.getComponentAt(i);
        if (tabComponentAt != null) {
          _injectBorder((JComponent) tabComponentAt);
        }
      }

    } else if ("org.jdesktop.jxlayer.JXLayer".equals(component.getClass().getName())) {
      try {
        Method getGlassPaneMethod = component.getClass().getMethod("getGlassPane");
        Object glassPaneObject = getGlassPaneMethod.invoke(component);

        JComponent glassPane = (JComponent) glassPaneObject;
        // Every descendant of the glass pane is visited, not just its direct children.
        List<Component> componentList = getAllComponents(glassPane);
        for (Component child : componentList) {
          if (child instanceof JComponent) {
            JComponent childComponent = (JComponent) child;
            Border border = childComponent.getBorder();
            if (border != null && !(border instanceof DebugBorder)) {
              try {
                // Components whose setBorder rejects borders with IllegalArgumentException, such
                // as JViewport, are left as they are.
                childComponent.setBorder(new DebugBorder(border, _debugEventListener, border));
              } catch (IllegalArgumentException e) {
                //ignore this
              }
            } else if (border == null) {
              try {
                // A null border gets an empty delegate, and null is kept as the source border, so
                // disabling debugging restores no border at all.
                childComponent.setBorder(new DebugBorder(BorderFactory.createEmptyBorder(), _debugEventListener, border));
              } catch (IllegalArgumentException e) {
                //ignore this
              }
            }
          }
        }
      } catch (NoSuchMethodException e) {
        // Reflection failures are printed and the glass pane stays undecorated; painting
        // continues.
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns descendants in depth-first pre-order, each component before its children: a panel A
   * holding B, which holds C, yields [A, B, C]. Every Swing component is a Container, so the
   * recursion enters all of them, and an empty container yields an empty list.
   */
  public static List<Component> getAllComponents(final Container c) {
    Component[] comps = c.getComponents();
    List<Component> compList = new ArrayList<Component>();
    for (Component comp : comps) {
      compList.add(comp);
      if (comp instanceof Container) {
        compList.addAll(getAllComponents((Container) comp));
      }
    }
    return compList;
  }

  /**
   * Only direct children are handled here; deeper levels are reached through _injectBorder, which
   * recurses only into components whose border it wrapped, so a child with a null border stops the
   * descent.
   */
  private void decorateChilds(JComponent rendererComponent) {
    final Component[] components = rendererComponent.getComponents();
    for (final Component comp : components) {
      if (comp instanceof JComponent) {
        final JComponent jcomp = (JComponent) comp;
        _injectBorder(jcomp);
      }
    }
  }

  /**
   * Only non-null borders that are not already debug borders are wrapped, which prevents double
   * wrapping. The new border is set on jcomp, and recursion continues into jcomp's
   * children.
   */
  private void _injectBorder(JComponent jcomp) {
    final Border border = jcomp.getBorder();
    if (border != null && !(border instanceof DebugBorder)) {
      // The border's own value is used both as delegate and as source, so disabling restores
      // exactly that border.
      final Border debugBorder = new DebugBorder(border, _debugEventListener, jcomp.getBorder());
      jcomp.setBorder(debugBorder);
      decorateChilds(jcomp);
    }
  }

  @Override
  public Insets getBorderInsets(Component c) {
    // Insets come from the delegate, so wrapping does not change the component's layout; with a
    // null delegate the result is null.
    return _border != null ? _border.getBorderInsets(c) : null;
  }

  @Override
  public boolean isBorderOpaque() {
    // Opaque only if the delegate is present and itself opaque, since the outline is drawn
    // translucently.
    return _border != null && _border.isBorderOpaque();
  }

  /**
   * DebugEventListener uses this on mouse exit to put the wrapped border back.
   */
  public Border getDelegate() {
    return _border;
  }

  /**
   * Translucent dot placed in the popup layer to mark a component that carries a GUI test name.
   */
  private static class Marker extends JPanel {

    private double _centerX;
    private double _centerY;
    private double _radius;

    private Marker() {
      // Default centre (5, 5) with radius 10.
      this(5, 5, 10);
    }

    private Marker(double x, double y, double r) {
      _centerX = x;
      _centerY = y;
      _radius = r;
    }

    @Override
    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      Toolkit tk = Toolkit.getDefaultToolkit();
      Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
      if (map != null) {
        g2.addRenderingHints(map);
      }
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
      Ellipse2D circle = new Ellipse2D.Double();
      // With the defaults, the frame runs from (-5, -5) to (15, 15), a 20-pixel circle centred at
      // (5, 5), of which only the part inside the marker's bounds is visible.
      circle.setFrameFromCenter(_centerX, _centerY, _centerX + _radius, _centerY + _radius);
      // Opacity is cleared on every paint so no rectangular background shows around the circle.
      setOpaque(false);
      g2.setColor(COLOR.darker());
      g2.draw(circle);
      g2.setColor(COLOR);
      g2.fill(circle);
      // The clip limits the superclass painting to the circle.
      g2.setClip(circle);
      super.paintComponent(g);
    }

    public void setCenterX(double x) {
      _centerX = x;
    }

    public void setCenterY(double y) {
      _centerY = y;
    }

    public void setRadius(double r) {
      _radius = r;
    }

    public double getCenterX() {
      return _centerX;
    }

    public double getCenterY() {
      return _centerY;
    }

    public double getRadius() {
      return _radius;
    }
  }

  /**
   * Handed to setContents because an owner argument is required; the clipboard contents need no
   * clean-up when ownership is lost.
   */
  private static class DebugClipboardOwner implements ClipboardOwner {
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
  }

  /**
   * Content pane of the info dialog: a header row with a hint label and an "x" close label,
   * painted with a gradient from the inspected component's background.
   */
  private static class GradientPanel extends JPanel {
    private static final String STRING = "Debug (click to copy contents to clipboard)";
    private final Component _c;
    public GradientPainter<JComponent> _painter;

    public GradientPanel(Component c) {
      _c = c;
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      // Every part is named LAYOUT_DEBUG_LABEL so paintBorder skips it if it ever carries a
      // DebugBorder.
      panel.setName(LAYOUT_DEBUG_LABEL);
      JLabel label = new JLabel(STRING);
      label.setForeground(COLOR);
      label.setFont(label.getFont().deriveFont(Font.BOLD, 10f));
      label.setName(LAYOUT_DEBUG_LABEL);
      panel.add(label, BorderLayout.WEST);
      JLabel x = new JLabel("x");
      x.setForeground(COLOR);
      x.setFont(x.getFont().deriveFont(Font.BOLD, 10f));
      // Releasing the mouse on "x" closes the active window.
      x.addMouseListener(new DebugWindowMouseAdapter());
      x.setName(LAYOUT_DEBUG_LABEL);
      panel.add(x, BorderLayout.EAST);
      add(panel);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g2 = (Graphics2D) g.create();
      Toolkit tk = Toolkit.getDefaultToolkit();
      Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");
      if (map != null) {
        g2.addRenderingHints(map);
      }
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));

      // The painter is built lazily on the first paint from the inspected component's background,
      // falling back to light grey, and is then reused.
      if (_painter == null) {
        Color background = _c.getBackground() == null ? Color.LIGHT_GRAY : _c.getBackground();
        _painter = new GradientPainter<JComponent>(background, background.darker());
      }
      // The inspected component _c is passed to the painter rather than this panel.
      _painter.paint(g2, (JComponent) _c, getY(), getWidth(), getHeight());
    }

    private static class DebugWindowMouseAdapter extends MouseAdapter {

      @Override
      public void mouseReleased(MouseEvent e) {
        // Whatever window GuiUtil reports as active is disposed; nothing happens if there is none.
        Window activeWindow = GuiUtil.getActiveWindow(null);
        if (activeWindow != null) {
          activeWindow.dispose();
        }
      }
    }
  }

  /**
   * Drives the info dialog for one marker and forwards clicks on the marker to the marked
   * component.
   */
  private static class DebugMouseAdapter extends MouseAdapter {
    private final Component _c;
    private final String _guiTestName;
    private final Marker _finalMarker;
    private JDialog _infoWindow;
    /**
     * Set by a mouse release and cleared at the end of every exit, so one release keeps the dialog
     * open through exactly one exit.
     */
    private boolean _sticky;

    public DebugMouseAdapter(Component c, String guiTestName, Marker finalMarker) {
      _c = c;
      _guiTestName = guiTestName;
      _finalMarker = finalMarker;
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
      // The dialog is created only when none is open, but its content is rebuilt on every enter.
      if (_infoWindow == null) {
        _infoWindow = new JDialog(GuiUtil.getActiveWindow(null));
        _infoWindow.setAlwaysOnTop(true);
        _infoWindow.setFocusable(false);
        _infoWindow.setFocusableWindowState(true);
        _infoWindow.setUndecorated(true);
        _infoWindow.setName(LAYOUT_DEBUG_LABEL);
        _infoWindow.setBackground(Color.DARK_GRAY);
      }
      JComponent contentPane = new GradientPanel(_c);
      _infoWindow.setContentPane(contentPane);
      contentPane.setOpaque(true);
      contentPane.setBackground(Color.DARK_GRAY);
      contentPane.setName(LAYOUT_DEBUG_LABEL);
      contentPane.setForeground(FONT_COLOR);
      // The HTML shows two lines: the test-name key in bold followed by the captured name, and
      // "type" followed by the component's class name.
      final JEditorPane editorPane = new JEditorPane("text/html", "<html><b>" + GuiUtil.GUI_TEST_NAME + "</b>=" + _guiTestName + "<br/><b>type</b>=" + _c.getClass().getName());
      editorPane.putClientProperty("Synthetica.opaque", Boolean.FALSE);
      editorPane.setFont(editorPane.getFont().deriveFont(10.0f));
      editorPane.setOpaque(false);
      editorPane.setEditable(false);
      editorPane.setBackground(new Color(0, 0, 0, 0));
      editorPane.setForeground(FONT_COLOR);
      editorPane.setName(LAYOUT_DEBUG_LABEL);
      JScrollPane pane = new JScrollPane(editorPane);
      pane.setOpaque(false);
      pane.setName(LAYOUT_DEBUG_LABEL);
      contentPane.add(pane);
      // The dialog opens 20 pixels below the current pointer position on screen.
      final Point locationOnScreen = MouseInfo.getPointerInfo().getLocation();
      locationOnScreen.y += 20;
      _infoWindow.setLocation(locationOnScreen);
      _infoWindow.pack();
      _infoWindow.setVisible(true);
    }

    @Override
    public void mouseExited(MouseEvent e) {
      Point locationOnScreen = e.getLocationOnScreen();
      // The exit point is converted into marker coordinates, so an exit reported while the pointer
      // is still over the marker does not close the dialog.
      SwingUtilities.convertPointFromScreen(locationOnScreen, _finalMarker);
      // The dialog is disposed and set to null only when it exists, the pointer has left the
      // marker and no release preceded this exit; the next enter then builds a new one.
      if (_infoWindow != null && !_finalMarker.contains(locationOnScreen) && !_sticky) {
        _infoWindow.setVisible(false);
        _infoWindow.dispose();
        _infoWindow = null;
      }
      _sticky = false;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      _sticky = true;
      // The test name is copied as plain text to the system clipboard.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(_guiTestName), DEBUG_CLIPBOARD_OWNER);

      // Coordinates relative to the marker are reused as coordinates inside _c, so a release at
      // (3, 4) on the marker reaches the deepest component of _c at (3, 4); the two line up when
      // the marker sits at the component's origin.
      Component deepestComponentAt = SwingUtilities.getDeepestComponentAt(_c, e.getX(), e.getY());
      if (deepestComponentAt != null) {
        deepestComponentAt.dispatchEvent(
            new MouseEvent(deepestComponentAt, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      Component deepestComponentAt = SwingUtilities.getDeepestComponentAt(_c, e.getX(), e.getY());
      if (deepestComponentAt != null) {
        deepestComponentAt.dispatchEvent(
            new MouseEvent(deepestComponentAt, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      }
    }

    @Override
    public void mousePressed(MouseEvent e) {
      Component deepestComponentAt = SwingUtilities.getDeepestComponentAt(_c, e.getX(), e.getY());
      if (deepestComponentAt != null) {
        deepestComponentAt.dispatchEvent(
            new MouseEvent(deepestComponentAt, e.getID(), e.getWhen(), e.getModifiers(),
                e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      }
    }
  }

  /**
   * Follows the marked component's showing state.
   */
  private static class DebugHierarchyListener implements HierarchyListener {
    private final Marker _finalMarker;

    public DebugHierarchyListener(Marker finalMarker) {
      _finalMarker = finalMarker;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
      //reagiere nur auf Änderungen der Sichtbarkeit (showing) der Komponente
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
        _finalMarker.setVisible(e.getChanged().isShowing());
      }
    }
  }

  /**
   * Shows the marker when the component is shown or resized, and hides it when the component is
   * hidden.
   */
  private static class DebugComponentAdapter extends ComponentAdapter {
    private final Marker _finalMarker;

    public DebugComponentAdapter(Marker finalMarker) {
      _finalMarker = finalMarker;
    }

    @Override
    public void componentShown(ComponentEvent e) {
      _finalMarker.setVisible(true);
    }

    @Override
    public void componentResized(ComponentEvent e) {
      _finalMarker.setVisible(true);
    }

    @Override
    public void componentHidden(ComponentEvent e) {
      _finalMarker.setVisible(false);
    }
  }

  /**
   * An inner, non-static class so ancestorRemoved can clear the outer border's listener fields.
   */
  private class DebugAncestorListener implements AncestorListener {

    private final Marker _finalMarker;
    private final JComponent _component;

    public DebugAncestorListener(Marker finalMarker, JComponent component) {
      _finalMarker = finalMarker;
      _component = component;
    }

    @Override
    public void ancestorAdded(AncestorEvent event) {
      _finalMarker.setVisible(true);
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
      _finalMarker.setVisible(false);
      // All four listeners are removed from the component and marker, so the marker no longer
      // reacts; the hidden marker stays in the layered pane.
      _component.removeComponentListener(_componentListener);
      _component.removeHierarchyListener(_hierarchyListener);
      _component.removeAncestorListener(_ancestorListener);
      _finalMarker.removeMouseListener(_mouseAdapter);
      _componentListener = null;
      _hierarchyListener = null;
      _mouseAdapter = null;
      // Nulling this field makes the next paintBorder on this border build a new marker.
      _ancestorListener = null;
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
      // Hidden while ancestors move; the next paintBorder positions the marker again and decides
      // its visibility.
      _finalMarker.setVisible(false);
    }
  }
}
