package de.galbevo.firstspirit.client.gui.util;

import de.galbevo.common.base.Logging;
import de.galbevo.common.text.diff.Diff;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.OsUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.client.EditorIdentifier;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.report.ClientReportingAgentImpl;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Gui helpers of the clients; adds to the common {@link de.galbevo.common.gui.GuiUtil} the client's executors,
 * window handling, highlighting and element presentation.
 */
public class GuiUtil extends de.galbevo.common.gui.GuiUtil {

  private static final Class<?> LOGGER = GuiUtil.class;

  /**
   * The same color as #ffec8b in HIGHLIGHT_SPAN (255, 236, 139). Change both together.
   */
  public static final Color HIGHLIGHT_COLOR = new Color(255, 236, 139);

  /** Opens a highlighted part of an html text; the part is closed by {@code </span>}. */
  public static final String HIGHLIGHT_SPAN = "<span style=\"background-color: #ffec8b;\">";

  private static final int PREFERRED_EDITOR_WIDTH = 800;
  /**
   * In milliseconds; used when the toolkit reports no multi-click interval.
   */
  private static final int DEFAULT_MULTI_CLICK_INTERVAL = 500;
  /**
   * Key of a host attribute, prefixed by the class name so other attributes do not clash with it.
   */
  private static final String FILE_ICON_CACHE = GuiUtil.class.getName() + ".fileIconCache";
  private static final Highlighter.HighlightPainter HIGHLIGHT_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(HIGHLIGHT_COLOR);

  /**
   * Cached pool: idle threads are reused, and another thread is started whenever all are busy. The
   * threads are daemons, so pending work never keeps the JVM alive.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new GuiThreadFactory("GuiUtil-executor"));
  /**
   * At most two delayed tasks run at once; a long task holds back others that fall due.
   */
  private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, new GuiThreadFactory("GuiUtil-scheduler"));

  protected GuiUtil() {
  }

  // --- executors

  public static ExecutorService getExecutor() {
    return EXECUTOR;
  }

  public static Future<?> execute(final Runnable runnable) {
    return EXECUTOR.submit(runnable);
  }

  public static <T> Future<T> execute(final Callable<T> callable) {
    return EXECUTOR.submit(callable);
  }

  /**
   * Runs the runnable in a thread carrying the given name while it runs.
   */
  public static Future<?> execute(final Runnable runnable, final String name) {
    return EXECUTOR.submit(new Runnable() {
      @Override
      public void run() {
        final Thread thread = Thread.currentThread();
        final String oldName = thread.getName();
        // The name is restored in finally, even when the task throws, because pool threads are
        // reused. Otherwise later tasks would run under this name.
        thread.setName(name);
        try {
          runnable.run();
        } finally {
          thread.setName(oldName);
        }
      }
    });
  }

  /**
   * Runs the runnable after the given delay in milliseconds.
   */
  public static ScheduledFuture<?> execute(final Runnable runnable, final long delay) {
    return SCHEDULER.schedule(runnable, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs the callable after the given delay in milliseconds.
   */
  public static <T> ScheduledFuture<T> execute(final Callable<T> callable, final long delay) {
    return SCHEDULER.schedule(callable, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs the runnable after the given delay in milliseconds.
   */
  public static ScheduledFuture<?> schedule(final Runnable runnable, final long delay) {
    return SCHEDULER.schedule(runnable, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs the runnable repeatedly; both times in milliseconds.
   */
  public static ScheduledFuture<?> scheduleWithFixedDelay(final Runnable runnable, final long initialDelay, final long delay) {
    // The delay counts from the end of one run to the start of the next. A run that throws stops
    // all further runs.
    return SCHEDULER.scheduleWithFixedDelay(runnable, initialDelay, delay, TimeUnit.MILLISECONDS);
  }

  // --- windows

  public static Window getWindow(final Component component) {
    // A null component gives null; a window is its own window.
    if (component == null || component instanceof Window) {
      return (Window) component;
    }
    return SwingUtilities.getWindowAncestor(component);
  }

  /**
   * Returns the frame of the active window, else the last visible frame.
   */
  public static Frame getActiveFrame() {
    Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    // Climbs the owners, so an active dialog yields the frame that owns it.
    while (window != null && !(window instanceof Frame)) {
      window = window.getOwner();
    }
    if (window != null) {
      return (Frame) window;
    }
    Frame result = null;
    // Of the visible frames, the last in Frame.getFrames() order wins; null if none is visible.
    for (final Frame frame : Frame.getFrames()) {
      if (frame.isVisible()) {
        result = frame;
      }
    }
    return result;
  }

  public static void centerWindowOnScreen(final Window window) {
    // A window not yet on a screen is centered on the default screen.
    final GraphicsConfiguration configuration = window.getGraphicsConfiguration() != null
        ? window.getGraphicsConfiguration()
        : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    centerIn(window, getScreenViewport(configuration));
  }

  public static void centerComponent(final Component component) {
    centerComponent(component, null);
  }

  /**
   * Centers the component on the given parent, or on the screen if there is no visible parent.
   */
  public static void centerComponent(final Component component, final Component parent) {
    // A parent that is not showing has no location on screen; asking for it would throw.
    if (parent == null || !parent.isShowing()) {
      final GraphicsConfiguration configuration = component.getGraphicsConfiguration() != null
          ? component.getGraphicsConfiguration()
          : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
      centerIn(component, getScreenViewport(configuration));
    } else {
      // Centered on the parent only; a large component may reach beyond the screen.
      centerIn(component, new Rectangle(parent.getLocationOnScreen(), parent.getSize()));
    }
  }

  /**
   * Centers the component on the parent and keeps it within the parent's screen.
   */
  public static void centerComponentOnScreenFromParentComponent(final Component component, final Component parent) {
    centerComponent(component, parent);
    // Clamps into the usable screen area. Example: screen 0,0,1920 x 1040, width 600 at x 1500
    // moves to x 1320; width 2000 shrinks to 1920 at x 0.
    final Rectangle screen = getScreenViewport(parent != null && parent.isShowing() ? parent : component);
    final Rectangle bounds = component.getBounds();
    bounds.width = Math.min(bounds.width, screen.width);
    bounds.height = Math.min(bounds.height, screen.height);
    bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
    bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
    component.setBounds(bounds);
  }

  private static void centerIn(final Component component, final Rectangle area) {
    // Integer division. A component larger than the area gets a negative offset and overhangs both
    // sides equally. Example: area x 0, width 1000, component width 400 gives x 300.
    component.setLocation(area.x + (area.width - component.getWidth()) / 2, area.y + (area.height - component.getHeight()) / 2);
  }

  /**
   * Returns the usable screen area (without task bars) of the screen the component is shown on.
   */
  public static Rectangle getScreenViewport(final Component component) {
    GraphicsConfiguration configuration = component != null ? component.getGraphicsConfiguration() : null;
    if (configuration == null) {
      configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }
    return getScreenViewport(configuration);
  }

  private static Rectangle getScreenViewport(final GraphicsConfiguration configuration) {
    final Rectangle bounds = configuration.getBounds();
    final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    // Example: a 1920 x 1080 screen with a 40 high task bar at the bottom gives 0,0,1920 x 1040.
    return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                         bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
  }

  /**
   * Shrinks and moves the window so that it lies fully on the given screen.
   */
  public static void fitToDevice(final Window window, final GraphicsDevice device) {
    final Rectangle screen = getScreenViewport(device.getDefaultConfiguration());
    final Rectangle bounds = window.getBounds();
    bounds.width = Math.min(bounds.width, screen.width);
    bounds.height = Math.min(bounds.height, screen.height);
    // Same clamping as in centerComponentOnScreenFromParentComponent.
    bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
    bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
    window.setBounds(bounds);
  }

  /**
   * Returns the bounds ({@code x,y,width,height} of the normal state) and whether the frame is maximized ({@code yes}/{@code no}).
   */
  public static Pair<String, String> getFrameUserSettings(final Frame frame) {
    // Both bits must be set; a frame maximized only horizontally or only vertically counts as not
    // maximized.
    final boolean maximized = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH;
    final Rectangle bounds = frame.getBounds();
    // Example: ("10,20,800,600", "no").
    return Pair.create(bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height, maximized ? "yes" : "no");
  }

  /**
   * Restores bounds saved by {@link #getFrameUserSettings(Frame)}, as far as they are visible on the screens.
   */
  public static void reuseFrameBounds(final boolean maximized, final String boundsString, final Frame frame) {
    // The string must not be null. Without exactly four parts the bounds are ignored silently; bad
    // numbers are logged. The maximized state is applied in every case.
    final String[] parts = boundsString.split(",");
    if (parts.length == 4) {
      try {
        final Rectangle bounds = new Rectangle(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                                               Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim()));
        frame.setBounds(getFullyVisibleBounds(bounds));
      } catch (final NumberFormatException e) {
        Logging.logWarning("Invalid frame bounds '" + boundsString + "'", LOGGER);
      }
    }
    if (maximized) {
      // ORed in, so the other state bits stay.
      frame.setExtendedState(frame.getExtendedState() | Frame.MAXIMIZED_BOTH);
    }
  }

  /**
   * On Mac OS X the screen menu bar goes with a closed dialog; bringing the frame to front shows it again.
   */
  public static void restoreMacOsXScreenMenuBar() {
    if (OsUtil.isMacOSX()) {
      final Frame frame = getActiveFrame();
      if (frame != null) {
        frame.toFront();
      }
    }
  }

  // --- components

  public static boolean contains(final Component component, final Container container) {
    return component != null && container != null && SwingUtilities.isDescendingFrom(component, container);
  }

  public static JTabbedPane getTabbedPaneForTab(final Component tab) {
    return (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, tab);
  }

  /**
   * Gives the focus back to the component after its tabbed pane was laid out anew.
   */
  public static void tabbedPaneChangeFocusTo(final Component component) {
    // Only a showing component can take the focus; otherwise nothing happens.
    if (component != null && component.isShowing()) {
      component.requestFocusInWindow();
    }
  }

  /**
   * Selects the tabs holding the component and scrolls it into view.
   */
  public static void makeVisible(final Component component) {
    if (component == null) {
      return;
    }
    Component child = component;
    // child is always the direct child of parent, so indexOfComponent finds the tab holding the
    // component. Nested tabbed panes are all selected, innermost first.
    for (Container parent = component.getParent(); parent != null; child = parent, parent = parent.getParent()) {
      if (parent instanceof JTabbedPane) {
        final JTabbedPane tabbedPane = (JTabbedPane) parent;
        final int index = tabbedPane.indexOfComponent(child);
        // -1 when child is not a tab page of the pane.
        if (index >= 0 && tabbedPane.getSelectedIndex() != index) {
          tabbedPane.setSelectedIndex(index);
        }
      }
    }
    if (component instanceof JComponent) {
      final JComponent jComponent = (JComponent) component;
      // In the component's own coordinates, so 0,0 is its top left corner.
      jComponent.scrollRectToVisible(new Rectangle(0, 0, jComponent.getWidth(), jComponent.getHeight()));
    }
  }

  public static void setPreferredHeight(final JComponent component, final int height) {
    // Keeps the current preferred width. From now on the preferred size is fixed and no longer
    // follows the content.
    final int width = component.getPreferredSize().width;
    component.setPreferredSize(new java.awt.Dimension(width, height));
  }

  public static void setPreferredWidth(final JComponent component, final int width) {
    final int height = component.getPreferredSize().height;
    component.setPreferredSize(new java.awt.Dimension(width, height));
  }

  public static int getPreferredEditorWidth() {
    return PREFERRED_EDITOR_WIDTH;
  }

  /**
   * Enables or disables all components within the container, not the container itself.
   */
  public static void setChildsEnabled(final Container container, final boolean enabled) {
    for (final Component child : container.getComponents()) {
      // Enabling also enables children that were disabled on their own before.
      setEnabled(child, enabled);
    }
  }

  /**
   * Enables or disables the component and all components within it.
   */
  public static void setEnabled(final Component component, final boolean enabled) {
    component.setEnabled(enabled);
    if (component instanceof Container) {
      setChildsEnabled((Container) component, enabled);
    }
  }

  /**
   * Sets the tool tip; an empty text removes it, a text of several lines is shown as html.
   */
  public static void setToolTipText(final JComponent component, final String text) {
    // Null, empty or blank text removes the tool tip.
    if (text == null || text.trim().isEmpty()) {
      component.setToolTipText(null);
    } else if (text.indexOf('\n') >= 0 && !text.startsWith("<html>")) {
      // & is escaped before <, so the &lt; produced here is not escaped again. Example: "a<b\nc"
      // becomes "<html>a&lt;b<br>c</html>". Single lines and text that is already html pass
      // unchanged.
      component.setToolTipText("<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
    } else {
      component.setToolTipText(text);
    }
  }

  /**
   * Colors the selection of the table or list in the color of the store.
   */
  public static void setStoreType(final Store.Type storeType, final JComponent component) {
    final Color color = GUIResources.getColor(storeType, "basic");
    // A store without a color leaves the selection color as it is. Components other than tables
    // and lists are ignored too.
    if (color == null) {
      return;
    }
    if (component instanceof JTable) {
      ((JTable) component).setSelectionBackground(color);
    } else if (component instanceof JList) {
      ((JList<?>) component).setSelectionBackground(color);
    }
  }

  /**
   * Paints a shadow into the right and bottom insets of the given bounds, the rest of the insets in the background color.
   */
  public static void paintShadowBorder(final Graphics g, final Rectangle bounds, final Insets insets, final Color background) {
    final Color old = g.getColor();
    g.setColor(background);
    g.fillRect(0, 0, bounds.width, insets.top);
    g.fillRect(0, 0, insets.left, bounds.height);
    g.fillRect(bounds.width - insets.right, 0, insets.right, bounds.height);
    g.fillRect(0, bounds.height - insets.bottom, bounds.width, insets.bottom);
    // The shadow fades out over the wider of the right and bottom insets. Example: 4 steps give
    // alpha 60, 45, 30, 15.
    final int steps = Math.max(insets.right, insets.bottom);
    for (int i = 0; i < steps; i++) {
      g.setColor(new Color(0, 0, 0, Math.max(0, 60 - i * 60 / Math.max(1, steps))));
      if (i < insets.right) {
        // Each line is shifted by i, so the shadow is offset diagonally below and right of the
        // content.
        g.drawLine(bounds.width - insets.right + i, insets.top + i, bounds.width - insets.right + i, bounds.height - insets.bottom + i);
      }
      if (i < insets.bottom) {
        g.drawLine(insets.left + i, bounds.height - insets.bottom + i, bounds.width - insets.right + i, bounds.height - insets.bottom + i);
      }
    }
    // The caller's Graphics gets its color back.
    g.setColor(old);
  }

  /**
   * Hands the mouse event on to the target component, in its coordinates.
   */
  public static void redispatch(final MouseEvent e, final Component target) {
    if (target != null) {
      // The converted event has the target as source and coordinates relative to it. A null target
      // drops the event.
      target.dispatchEvent(SwingUtilities.convertMouseEvent(e.getComponent(), e, target));
    }
  }

  // --- mouse

  public static int getMultiClickInterval() {
    final Object value = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    // The desktop property may be missing or of another type; then 500 ms is used.
    return value instanceof Integer ? (Integer) value : DEFAULT_MULTI_CLICK_INTERVAL;
  }

  /**
   * The right button; on Mac OS also the left button pressed with control.
   */
  public static boolean isRightMouseButton(final MouseEvent e) {
    // On Mac, control with the left button counts as right, and isLeftMouseButton excludes it, so
    // one click is never both.
    return SwingUtilities.isRightMouseButton(e) || (OsUtil.isAnyMac() && SwingUtilities.isLeftMouseButton(e) && e.isControlDown());
  }

  public static boolean isLeftMouseButton(final MouseEvent e) {
    return SwingUtilities.isLeftMouseButton(e) && !(OsUtil.isAnyMac() && e.isControlDown());
  }

  public static boolean isMiddleMouseButton(final MouseEvent e) {
    return SwingUtilities.isMiddleMouseButton(e);
  }

  /**
   * Whether the action was fired by a mouse click.
   */
  public static boolean isMouseEvent(final ActionEvent e) {
    // Looks at the event the queue is dispatching, not at e. Off the event dispatch thread that is
    // null, so the result is false.
    return EventQueue.getCurrentEvent() instanceof MouseEvent;
  }

  public static boolean isLeftMouseButton(final ActionEvent e) {
    return isMouseEvent(e) && isLeftMouseButton((MouseEvent) EventQueue.getCurrentEvent());
  }

  public static boolean isRightMouseButton(final ActionEvent e) {
    return isMouseEvent(e) && isRightMouseButton((MouseEvent) EventQueue.getCurrentEvent());
  }

  public static boolean isMiddleMouseButton(final ActionEvent e) {
    return isMouseEvent(e) && isMiddleMouseButton((MouseEvent) EventQueue.getCurrentEvent());
  }

  // --- highlighting

  /**
   * Highlights all matches of the regular expression in the text component; returns whether there were any.
   */
  public static boolean highlightMatches(final JTextComponent component, final String regExp) {
    // A null or empty expression only clears the highlights. Matching ignores case; an invalid
    // expression throws PatternSyntaxException.
    return highlightMatches(component, regExp == null || regExp.isEmpty() ? null : Pattern.compile(regExp, Pattern.CASE_INSENSITIVE));
  }

  public static boolean highlightMatches(final JTextComponent component, final Pattern pattern) {
    final Highlighter highlighter = component.getHighlighter();
    if (highlighter == null) {
      return false;
    }
    // Old highlights go first, also when there is nothing to highlight.
    highlighter.removeAllHighlights();
    if (pattern == null) {
      return false;
    }
    boolean found = false;
    final Matcher matcher = pattern.matcher(component.getText());
    while (matcher.find()) {
      // Empty matches are skipped, since they would highlight nothing.
      if (matcher.end() > matcher.start()) {
        try {
          highlighter.addHighlight(matcher.start(), matcher.end(), HIGHLIGHT_PAINTER);
          found = true;
        } catch (final BadLocationException e) {
          Logging.logDebug("Could not highlight match", e, LOGGER);
        }
      }
    }
    return found;
  }

  public static String getHighlightedString(final String text, final String regExp) {
    return getHighlightedString(text, regExp, true);
  }

  /**
   * Encloses each match of the regular expression in {@link #HIGHLIGHT_SPAN}; the text is returned unchanged if nothing matches.
   *
   * @param html whether a changed text gets the leading {@code <html>}
   */
  public static String getHighlightedString(final String text, final String regExp, final boolean html) {
    if (text == null || regExp == null || regExp.isEmpty()) {
      return text;
    }
    final Matcher matcher = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE).matcher(text);
    final StringBuffer result = new StringBuffer();
    boolean found = false;
    while (matcher.find()) {
      if (matcher.end() > matcher.start()) {
        // quoteReplacement keeps $ and \ in the matched text from being read as group references.
        // Example: "Abc" with "b" gives "<html>A<span …>b</span>c".
        matcher.appendReplacement(result, Matcher.quoteReplacement(HIGHLIGHT_SPAN + matcher.group() + "</span>"));
        found = true;
      }
    }
    // With no match the text comes back as given, without <html> even if html is asked for.
    if (!found) {
      return text;
    }
    matcher.appendTail(result);
    return html ? "<html>" + result : result.toString();
  }

  /**
   * Highlights the inserted parts of the diffs in the text component.
   */
  public static void markup(final JTextComponent component, final List<Diff> diffs) {
    // Earlier markup is removed first, also when there are no diffs.
    demarkup(component);
    final Highlighter highlighter = component.getHighlighter();
    if (highlighter == null || diffs == null) {
      return;
    }
    // Offset in the shown text: inserted and equal parts move it on, deleted parts are not in the
    // text. Example: EQUAL "ab", DELETE "x", INSERT "cd" highlights 2 to 4.
    int position = 0;
    for (final Diff diff : diffs) {
      final int length = diff.getText() != null ? diff.getText().length() : 0;
      if (diff.getOperation() == Diff.Operation.INSERT) {
        try {
          highlighter.addHighlight(position, position + length, HIGHLIGHT_PAINTER);
        } catch (final BadLocationException e) {
          Logging.logDebug("Could not mark up difference", e, LOGGER);
        }
      }
      if (diff.getOperation() != Diff.Operation.DELETE) {
        position += length;
      }
    }
  }

  public static void demarkup(final JTextComponent component) {
    final Highlighter highlighter = component.getHighlighter();
    if (highlighter != null) {
      highlighter.removeAllHighlights();
    }
  }

  // --- elements

  /**
   * Removes the elements that lie below another of the given elements.
   */
  public static GuiStoreElement[] trim(final GuiStoreElement[] elements) {
    final Collection<GuiStoreElement> trimmed = trim(Arrays.asList(elements));
    return trimmed.toArray(new GuiStoreElement[trimmed.size()]);
  }

  public static Collection<GuiStoreElement> trim(final Collection<GuiStoreElement> elements) {
    // Set for quick ancestor lookup; the input order is kept. An element given twice stays twice,
    // as only ancestors remove it.
    final Set<GuiStoreElement> all = new HashSet<GuiStoreElement>(elements);
    final List<GuiStoreElement> result = new ArrayList<GuiStoreElement>(elements.size());
    for (final GuiStoreElement element : elements) {
      boolean below = false;
      // Walks up all ancestors and stops at the first given one. Example: /a, /a/b, /c gives /a,
      // /c.
      for (GuiStoreElement parent = element.getParent(); parent != null && !below; parent = parent.getParent()) {
        below = all.contains(parent);
      }
      if (!below) {
        result.add(element);
      }
    }
    return result;
  }

  public static ImageIcon getIcon(final GuiHost host, final IDProvider element, final Language language) {
    return getIcon(host, element, language, false);
  }

  /**
   * Returns the icon shown for the element: the file type icon of a medium, else the icon of its kind.
   */
  public static ImageIcon getIcon(final GuiHost host, final IDProvider element, final Language language, final boolean delayed) {
    if (element instanceof Media) {
      return StoreElementIcons.getExtensionBasedIcon((Media) element, language, false);
    }
    return StoreElementIcons.getIcon(element);
  }

  public static Image getImage(final GuiHost host, final IDProvider element, final Language language) {
    // A null element gives a null image.
    final ImageIcon icon = element != null ? getIcon(host, element, language) : null;
    return icon != null ? icon.getImage() : null;
  }

  /**
   * Returns the cache of the file type icons, one per host.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> Cache<K, V> getFileIconCache(final GuiHost host) {
    // Synchronized on the host so two threads cannot each create a cache for the same host.
    synchronized (host) {
      Cache<K, V> cache = (Cache<K, V>) host.getAttribute(FILE_ICON_CACHE);
      if (cache == null) {
        cache = Cache.Factory.create(false);
        host.setAttribute(FILE_ICON_CACHE, cache);
      }
      return cache;
    }
  }

  /**
   * Shows the element's state on its label: locked elements bold, write-locked italic, in the element's color or the
   * color of changed elements.
   */
  public static void updateElementLabel(final IDProvider element, final JLabel label, final boolean html) {
    if (element == null) {
      return;
    }
    // Bold and italic combine when an element is both locked and write-locked.
    int style = Font.PLAIN;
    if (element.isLocked()) {
      style |= Font.BOLD;
    }
    if (element.getWriteLock()) {
      style |= Font.ITALIC;
    }
    // The style replaces the previous one, so a reused label loses bold or italic from before.
    label.setFont(label.getFont().deriveFont(style));
    // The element's own color wins. Otherwise only unreleased elements of release-supporting
    // stores are colored; any other label keeps its current foreground, also one set for an
    // earlier element.
    if (element.getColor() != null) {
      label.setForeground(element.getColor());
    } else if (element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED) {
      label.setForeground(GUIResources.getColor("changed"));
    }
    // Only the opening <html> is added, and only once.
    if (html && label.getText() != null && !label.getText().startsWith("<html>")) {
      label.setText("<html>" + label.getText());
    }
  }

  /**
   * Returns the label of the element an editor id points at, with the id if asked for.
   */
  public static String getEditorIdLabel(final GuiHost host, final EditorIdentifier editorId, final boolean withId) {
    final Long elementId = editorId.getElementId();
    final Store.Type storeType = editorId.getStoreType();
    IDProvider element = null;
    // Both id and store type are needed; otherwise the raw editor id is the label. With the id:
    // "Name (id)".
    if (elementId != null && storeType != null) {
      element = host.getStoreElement(storeType, elementId);
    }
    final String label = element != null ? element.getDisplayName(host.getGuiLanguage()) : editorId.getId();
    return withId ? label + " (" + editorId.getId() + ")" : label;
  }

  /**
   * Sends the client's error report to the server; a failing report is logged only, as this runs on the way out.
   */
  public static void sendFsErrorReport(final Connection connection, final ThreadInfo[] deadlockedThreads, final boolean forceServerReport) {
    try {
      ClientReportingAgentImpl.INSTANCE.sendErrorReport(connection, deadlockedThreads, forceServerReport);
    } catch (final RuntimeException e) {
      Logging.logWarning("Could not send error report: " + e, LOGGER);
    }
  }

  private static final class GuiThreadFactory implements ThreadFactory {
    private final String _name;
    private final AtomicInteger _count = new AtomicInteger();

    GuiThreadFactory(final String name) {
      _name = name;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
      // Names like "GuiUtil-executor-1"; the count starts at 1 for each factory.
      final Thread thread = new Thread(runnable, _name + "-" + _count.incrementAndGet());
      // Daemon threads do not keep the JVM alive; pending tasks are dropped at exit.
      thread.setDaemon(true);
      return thread;
    }
  }
}
