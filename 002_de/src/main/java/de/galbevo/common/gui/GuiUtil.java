/*
 * Static helpers for Swing and AWT windows and components, used without any instance: debug
 * printing, rendering hints, GUI test identifiers, window centering, screen-bound clamping,
 * coordinate conversion and layout orientation. Test identifiers are client properties that are
 * written only in dev mode; determineGuiTestIdentifier derives them from a button's action, name,
 * text or class. Window centering runs centerWindow, then _centerWindow, then
 * getFullyVisibleBounds, which combines getDeviceRetangles (screen viewports widened by a margin)
 * with getValidBounds to keep the window on screen. The only mutable shared state is the static
 * overlap flag, which changes how centering picks its reference point.
 */
package de.galbevo.common.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.SystemSettings;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.CellRendererPane;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * UI-Hilfsmethoden.
 */
public class GuiUtil {
    public static final String DESKTOP_PROPERTY_AWT_FONT_DESKTOP_HINTS = "awt.font.desktophints";
    public static final Object GUI_TEST_NAME = "gui.test.ident";
    public static final Object GUI_TEST_NAME_PREFIX = "gui.test.ident.prefix";
    private static final String EMPTY_STRING = "";
    private static final String DO_NOT_CANCEL_POPUP_PROPERTY = "doNotCancelPopup";
    /**
     * Holds the value a freshly built JComboBox carries for the doNotCancelPopup client property,
     * so doNotCancelPopupOnClick can copy that same value onto other components; it is read once
     * when the class loads and needs a combo box to be constructible then.
     */
    private static final Object DO_NOT_CANCEL_POPUP_OBJECT = new JComboBox().getClientProperty(DO_NOT_CANCEL_POPUP_PROPERTY);

    /**
     * Gibt die komplette Component-Hierarchie zur Component auf System.err aus.
     *
     * @param component zu analysierende Component
     * @throws java.awt.HeadlessException falls {@link java.awt.GraphicsEnvironment GraphicsEnvironment.isHeadless()} true liefert.
     * @see java.awt.GraphicsEnvironment#isHeadless()
     */
    public static void printComponentHierarchy(Component component) {
        // Checked first because the method is meant to inspect a live component tree on a display.
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException("...very headless.");
        }

        System.err.println("# " + component);
        Component parent = component.getParent();
        // Walks up through getParent until null; i is the depth, so each ancestor is indented by
        // two spaces per level plus two tabs, for example the grandparent gets four spaces.
        for (int i = 1; parent != null; i++) {
            for (int r = i; r > 0; r--) {
                System.err.print("  ");
            }
            System.err.println("\t\t" + parent);
            parent = parent.getParent();
        }
    }

    /**
     * Konfiguriert das Graphics-Objekt, so daß es im AA-Modus auf die gw. Desktop-Properties zugreift.
     *
     * @param graphics
     */
    public static void configureGraphics(Graphics graphics) {
        if (graphics instanceof Graphics2D) {
            final Graphics2D graphics2D = (Graphics2D) graphics;
            final Toolkit tk = Toolkit.getDefaultToolkit();
            // The desktop property holds the platform's font rendering hints as a Map; when the
            // toolkit provides none, the graphics object is left unchanged.
            Map map = (Map) tk.getDesktopProperty(DESKTOP_PROPERTY_AWT_FONT_DESKTOP_HINTS);
            if (map != null) {
                graphics2D.addRenderingHints(map);
            }
        }
    }

    /**
     * @return ist jetzt gerade ein Testmodus aktiv?
     */
    public static boolean isGuiTest() {
        // True only when the system property is exactly "1"; any other value or an absent property
        // means no test mode.
        return "1".equals(System.getProperty("fs.gui.test.environment"));
    }

    public static boolean isGuiTestFlyoutDisabled() {
        return "1".equals(System.getProperty("fs.gui.test.disable.flyout"));
    }

    /**
     * setzt das GuiTest Property von eine ClientComponent
     *
     * @param clientComponent clientComponent
     * @param name            value
     */
    public static void setGuiTestName(final JComponent clientComponent, String name) {
        // Outside dev mode nothing is stored, so getGuiTestName will later return the empty string
        // instead of a name.
        if (!SystemSettings.isDevMode()) {
            return;
        }
        clientComponent.putClientProperty(GUI_TEST_NAME, name);
    }

    /**
     * @param clientComponent clientComponent
     * @return GuiTestName
     */
    public static String getGuiTestName(JComponent clientComponent) {
        // Three outcomes: the stored name as a string, null when dev mode is on but no name was
        // set, and the empty string when dev mode is off or the component is null.
        if (SystemSettings.isDevMode() && clientComponent != null) {
            final Object result = clientComponent.getClientProperty(GUI_TEST_NAME);
            return result != null ? String.valueOf(result) : null;
        }
        return EMPTY_STRING;
    }

    /**
     * Reads the property without checking dev mode; it returns true only when a String value is
     * stored and equals name, so a null name never matches.
     */
    public static boolean hasGuiTestName(final Component clientComponent, final String name) {
        if (clientComponent instanceof JComponent) {
            final Object result = ((JComponent) clientComponent).getClientProperty(GUI_TEST_NAME);
            return result instanceof String && result.equals(name);
        }
        return false;
    }

    /**
     * Setzt das GUI-Test-Property für den übergebenen Button.
     *
     * @param abstractButton Button
     */
    public static void setGuiTestIdentifier(final AbstractButton abstractButton) {
        setGuiTestIdentifier(null, abstractButton);
    }

    /**
     * Setzt das GUI-Test-Property für den übergebenen Button.
     *
     * @param testIdentifierPrefix Prefix der ergänzend zum Button identifier hinzugefügt wird, kann auch <tt>null</tt> oder leer sein
     * @param abstractButton       Button
     */
    public static void setGuiTestIdentifier(final String testIdentifierPrefix, final AbstractButton abstractButton) {
        if (!SystemSettings.isDevMode()) {
            return;
        }

        // The prefix is stored on the button before the identifier is computed, because
        // determineGuiTestIdentifier reads it back from this client property.
        abstractButton.putClientProperty(GUI_TEST_NAME_PREFIX, testIdentifierPrefix);
        setGuiTestName(abstractButton, determineGuiTestIdentifier(abstractButton));
        final String debugLayoutBounds = System.getProperty("debugLayoutBounds", "false");
        // Accepts "true" in any letter case or "1"; the repaint lets a debug layout display pick
        // up the new identifier.
        if ("TRUE".equalsIgnoreCase(debugLayoutBounds) || "1".equals(debugLayoutBounds)) {
            abstractButton.repaint();
        }
    }

    /**
     * Ermittelt den GuiTestIdentifier für den übergebenen Button.
     *
     * @param abstractButton Button
     * @return Identifier
     */
    public static String determineGuiTestIdentifier(final AbstractButton abstractButton) {
        String prefix = EMPTY_STRING;
        final Object testIdentifierPrefix = abstractButton.getClientProperty(GUI_TEST_NAME_PREFIX);
        // A null or empty prefix adds nothing; otherwise the prefix is joined with a dot, so "dlg"
        // and "save" give "dlg.save".
        if (testIdentifierPrefix instanceof String && !((String) testIdentifierPrefix).isEmpty()) {
            prefix = (String) testIdentifierPrefix + '.';
        }

        // 1. action command key
        Object value = null;

        // 2. action
        final Action action = abstractButton.getAction();
        // Within the action the fallbacks run in order: the action command key, then the name,
        // then the short description, each taken only while the value so far is null or prints as
        // empty.
        if (action != null) {
            value = action.getValue(Action.ACTION_COMMAND_KEY);
            if (value == null || String.valueOf(value).isEmpty()) {
                value = action.getValue(Action.NAME);
            }
            if (value == null || String.valueOf(value).isEmpty()) {
                value = action.getValue(Action.SHORT_DESCRIPTION);
            }
        }

        // 3. button name
        if (value == null || String.valueOf(value).isEmpty()) {
            value = abstractButton.getName();
        }

        // 4. button text
        if (value == null || String.valueOf(value).isEmpty()) {
            value = abstractButton.getText();
        }

        // 5. action class or button class
        if (value == null || String.valueOf(value).isEmpty()) {
            // Last resort, so the result is never empty: the action's class name when an action
            // exists, otherwise the button's class name.
            value = action != null ? action.getClass().getName() : abstractButton.getClass().getName();
        }
        // removes the first anonymous class suffix such as '$1'
        return prefix + StringUtil.deAccent(String.valueOf(value).replaceFirst("\\$\\d", ""));
    }

    /**
     * Uses getBounds, so the point is in the component's parent coordinates; for a top-level
     * window these are screen coordinates. Integer division rounds down, so a window at x 10 with
     * width 101 gives 60.
     */
    private static Point getMiddlePoint(final Component relationWindow) {
        final Rectangle bounds = relationWindow.getBounds();
        return new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
    }

    public static Frame getOwnerFrame(Component comp) {
        // Climbs the parent chain until it reaches a Frame; it returns null when comp is null or
        // no ancestor is a Frame.
        while (comp != null && !(comp instanceof Frame)) {
            comp = comp.getParent();
        }
        return (Frame) comp;
    }

    /**
     * Static and shared by all centering calls; when true, _centerWindow always centers on the
     * owner's middle and skips the multi-screen overlap check.
     */
    private static boolean _allowScreenOverlappedWindowPosition = false;

    /**
     * Wenn in einem Multiscreen das Fenster über mehrere Bildschirm überstapelt wird kann man es nochmal versuchen genau in der
     * Mitte zu positionieren
     *
     * @param allow
     */
    public static void setAllowOverlappedWindowPosition(final boolean allow) {
        _allowScreenOverlappedWindowPosition = allow;
    }



    /**
     * Zentriert das gegebene Window auf den Owner des Windows.
     * Wenn der Owner null ist wird die zentier Position anhand des aktuellen Screens bestimmt.
     *
     * @param windowToAdjust Das zu zentrierende Window.
     * @param windowOwner    Das besitzende Window. Darf null sein.
     */
    public static void centerWindow(final Window windowToAdjust, final Window windowOwner) {
        centerWindow(windowToAdjust, windowOwner, new UnaryFunction<Window, Window>() {
            @Override
            public Window invoke(Window parameter) {
                // Without an explicit owner, the active window is preferred, and the frame
                // enclosing the window being centered serves as the fallback.
                final Window activeWindow = GuiUtil.getActiveWindow(getOwnerFrame(parameter));
                return activeWindow;
            }
        });
    }
    

    /**
     * The callback is consulted only when windowOwner is null, which allows another owner lookup
     * to be supplied.
     */
    protected static void centerWindow(final Window windowToAdjust, final Window windowOwner, UnaryFunction<Window, Window> ownerFrameCallback) {
        Window currentMasterFrame;
        if (windowOwner == null) {
            currentMasterFrame = ownerFrameCallback.invoke(windowToAdjust);
            _centerWindow(windowToAdjust, currentMasterFrame);

        } else {
            _centerWindow(windowToAdjust, windowOwner);
        }
    }


    private static void _centerWindow(final Window windowToAdjust, final Window windowOwner) {
        final Point relationPoint;
        // With no owner, or a window that owns itself, the center of the default screen is used,
        // whatever screen the window is on.
        if (windowOwner == null || windowOwner == windowToAdjust) {
            // Bestimme den aktuellen Screen Center für das neue GUI Element
            final Rectangle defaultBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            relationPoint = new Point(defaultBounds.x + defaultBounds.width / 2, defaultBounds.y + defaultBounds.height / 2);
        } else if (_allowScreenOverlappedWindowPosition) {
            relationPoint = getMiddlePoint(windowOwner);
        } else {
            boolean isOverlapped = false;
            final Rectangle relationWindowScreenBounds = windowOwner.getGraphicsConfiguration().getBounds();
            // If the owner is larger than its own screen in either direction it must span screens.
            // Otherwise the screens whose bounds intersect it are counted, and more than one means
            // it straddles a screen edge.
            if (relationWindowScreenBounds.width >= windowOwner.getWidth() && relationWindowScreenBounds.height >= windowOwner.getHeight()) {
                int count = 0;
                final GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
                for (final GraphicsDevice screenDevice : screenDevices) {
                    if (screenDevice.getDefaultConfiguration().getBounds().intersects(windowOwner.getBounds())) {
                        count++;
                    }
                }
                isOverlapped = count > 1;
            } else {
                isOverlapped = true;
            }

            if (isOverlapped) {
                // For a straddling owner, the center of the screen holding the focused component's
                // midpoint is used instead, falling back to the owner's midpoint when nothing has
                // focus.
                final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                if (focusOwner != null) {
                    final Point focusPoint = getMiddlePoint(focusOwner);

                    // getMiddlePoint gives parent-relative coordinates, and this call turns them
                    // into screen coordinates so they can be matched against device bounds.
                    SwingUtilities.convertPointToScreen(focusPoint, focusOwner);

                    final GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    final GraphicsDevice[] devices = gEnv.getScreenDevices();
                    GraphicsDevice screen = null;
                    for (final GraphicsDevice device : devices) {
                        final Rectangle bounds = device.getDefaultConfiguration().getBounds();
                        if (bounds.contains(focusPoint)) {
                            screen = device;
                            break;
                        }
                    }
                    // The focus midpoint may fall outside every screen, for example in a gap
                    // between monitors, so the default screen is used.
                    if (screen == null) {
                        screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
                    }
                    final Rectangle focusScreenBounds = screen.getDefaultConfiguration().getBounds();
                    relationPoint = new Point(focusScreenBounds.x + focusScreenBounds.width / 2, focusScreenBounds.y + focusScreenBounds.height / 2);
                } else {
                    relationPoint = getMiddlePoint(windowOwner);
                }
            } else {
                relationPoint = getMiddlePoint(windowOwner);
            }
        }

        // Places the window's own center on the reference point; for example, point (960, 540) and
        // size 400 by 300 give the top-left corner (760, 390).
        final Rectangle targetBounds = new Rectangle(relationPoint.x - windowToAdjust.getWidth() / 2,
                relationPoint.y - windowToAdjust.getHeight() / 2,
                windowToAdjust.getWidth(),
                windowToAdjust.getHeight()
        );

        final Rectangle bounds = getFullyVisibleBounds(targetBounds);

        // A window already on screen is moved later through EventDispatchThreadHelper.invokeLater;
        // one that is not showing is positioned at once, before it appears.
        if (windowToAdjust.isShowing()) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                public void run() {
                    windowToAdjust.setLocation(bounds.getLocation());
                }
            });
        } else {
            windowToAdjust.setLocation(bounds.getLocation());
        }
    }

    public static Rectangle getFullyVisibleBounds(Rectangle targetBounds) {
        List<Rectangle> deviceBounds = getDeviceRetangles();
        return getValidBounds(targetBounds, deviceBounds);
    }

    public static Window getActiveWindow(Window alternativeWindow) {
        // A visible active window wins. An invisible one is replaced by its nearest visible owner,
        // and if none is visible or there is no active window the alternative comes back
        // unchanged.
        final Window keyboardFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (keyboardFocus != null) {
            if (!keyboardFocus.isVisible()) {
                // search best invisible owner window.
                for (Window owner = keyboardFocus.getOwner(); owner != null; owner = owner.getOwner()) {
                    if (owner.isVisible()) {
                        alternativeWindow = owner;
                        break;
                    }
                }
            } else {
                alternativeWindow = keyboardFocus;
            }
        }
        return alternativeWindow;
    }
    
    protected static Rectangle getValidBounds(Rectangle targetBounds, List<Rectangle> deviceList) {
        // Sums the overlap area of the target with each screen and remembers the screen with the
        // largest overlap. Overlapping screens are counted twice, so a full sum does not prove
        // full coverage on overlapping layouts.
        final int targetSize = targetBounds.width * targetBounds.height;
        int totalIntersectionSize = 0;
        Pair<Integer, Rectangle> mainDevice = Pair.create(0, null);
        for (final Rectangle device : deviceList) {
            if (device.intersects(targetBounds)) {
                final Rectangle intersection = device.intersection(targetBounds);
                final int currentIntersectionSize = intersection.width * intersection.height;
                if (mainDevice.getKey() < currentIntersectionSize) {
                    mainDevice = Pair.create(currentIntersectionSize, device);
                }
                totalIntersectionSize += currentIntersectionSize;
            }
        }
        // Covered in full, so the bounds are returned as they were; otherwise the window is
        // shifted into the screen it overlaps most, if it fits there.
        if (targetSize <= totalIntersectionSize) {
            return targetBounds;
        } else if (mainDevice.getKey() > 0) {
            final Rectangle device = mainDevice.getValue();
            if (targetBounds.width <= device.width && targetBounds.height <= device.height) {
                final Rectangle movedTargetBounds = new Rectangle(targetBounds);
                // Only a move, never a resize. For example, a 100 by 100 target at (-20, 50) on a
                // screen (0, 0, 1920, 1080) moves to (0, 50); a target at x 1850 moves to x 1820.
                if (targetBounds.x < device.x) {
                    movedTargetBounds.x = device.x;
                } else if (targetBounds.getMaxX() > device.getMaxX()) {
                    movedTargetBounds.x = (int) (device.getMaxX() - targetBounds.width);
                }
                if (targetBounds.y < device.y) {
                    movedTargetBounds.y = device.y;
                } else if (targetBounds.getMaxY() > device.getMaxY()) {
                    movedTargetBounds.y = (int) (device.getMaxY() - targetBounds.height);
                }
                return movedTargetBounds;
            }
        }
        // Reached when the target overlaps no screen or is larger than its main screen: a 1 by 1
        // rectangle at the origin, whose location places the window at the top-left corner.
        return new Rectangle(1, 1);
    }

    protected static List<Rectangle> getDeviceRetangles() {
        final GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
        final GraphicsDevice[] devices = gEnv.getScreenDevices();

        final List<Rectangle> deviceBounds = new ArrayList<Rectangle>();
        for (final GraphicsDevice device : devices) {
            Rectangle bounds = getScreenViewport(device);
            // Each viewport grows by 4 pixels on every side, so bounds that overshoot a screen
            // edge by a few pixels still count as fully visible; a 1920 by 1040 viewport at (0, 0)
            // becomes (-4, -4, 1928, 1048).
            final int margin = 4;
            bounds.setBounds(bounds.x - margin, bounds.y - margin, bounds.width + margin + margin, bounds.height + margin + margin);
            deviceBounds.add(bounds);
        }
        return deviceBounds;
    }
    
    private static Rectangle getScreenViewport(final GraphicsDevice device) {
        final GraphicsConfiguration graphicsConfiguration = device.getDefaultConfiguration();

        // A device without a default configuration yields an empty rectangle at the origin, which
        // no window can intersect.
        if (graphicsConfiguration == null) {
            return new Rectangle(0, 0);
        }

        final Rectangle screenBounds = graphicsConfiguration.getDevice().getDefaultConfiguration().getBounds();

        // Subtracts the screen insets, for example taskbars or docks, so that windows are not
        // placed beneath them.
        Insets sideBar = Toolkit.getDefaultToolkit().getScreenInsets(graphicsConfiguration);

        Rectangle screenViewport = new Rectangle();
        screenViewport.setLocation(
                screenBounds.x + sideBar.left,
                screenBounds.y + sideBar.top
        );
        screenViewport.setSize(
                screenBounds.width - sideBar.left - sideBar.right,
                screenBounds.height - sideBar.top - sideBar.bottom
        );

        return screenViewport;
    }

    /**
     * Rechnet die über <code>screenX</code>/<code>screenY</code>-properties der Events übermittelten
     * Koordinaten in die Koordinaten des übergebenen Parent-Elements um.
     *
     * @param parent
     * @param screenX
     * @param screenY
     * @return
     */
    public static Point convertScreenLocationToParent(Container parent, int screenX, int screenY) {
        // Only checks that some ancestor, or parent itself, is a Window; the conversion itself is
        // always relative to parent.
        for (Container p = parent; p != null; p = p.getParent()) {
            if (p instanceof Window) {
                Point point = new Point(screenX, screenY);
                SwingUtilities.convertPointFromScreen(point, parent);
                return point;
            }
        }
        // Without a window ancestor there is no screen position to convert against, so an Error is
        // thrown.
        throw new Error("convertScreenLocationToParent: no window ancestor");
    }

    public static void configureComponentOrientation(Component component, final Locale locale) {
        final ComponentOrientation componentOrientation = getComponentOrientation(locale);
        component.setComponentOrientation(componentOrientation);
        // setComponentOrientation sets only the component itself, while applyComponentOrientation
        // also passes the orientation down to a container's children.
        component.applyComponentOrientation(componentOrientation);
    }

    public static ComponentOrientation getComponentOrientation(Locale locale) {
        String lang = locale.getLanguage();
        // Hebrew (both "he" and the older "iw" code that Locale may report), Arabic, Persian and
        // Urdu are laid out right to left; every other language left to right.
        if ("he".equals(lang) || "iw".equals(lang) || "ar".equals(lang) || "fa".equals(lang) || "ur".equals(lang)) {
            return ComponentOrientation.RIGHT_TO_LEFT;
        } else {
            return ComponentOrientation.LEFT_TO_RIGHT;
        }
    }

    public static Point convertPointToRowColumn(final JTextComponent textComponent, final Point point) {
        // Returns a point whose x holds the row and whose y holds the column within that row, both
        // counted from 0.
        int currentOffset = textComponent.viewToModel(point);
        int row = 0;
        String text = textComponent.getText();
        // A negative offset from viewToModel never enters the loop and yields (-1, -1).
        while (currentOffset >= 0) {
            // For example, text "ab\ncd" and offset 4: the break at 2 is before 4, so the offset
            // becomes 1, the row becomes 1 and the text becomes "cd"; with no further break the
            // result is (1, 1).
            final int nextBreak = text.indexOf('\n');
            // no further line break: the offset lies in the last line
            if (nextBreak < 0 || nextBreak >= currentOffset) {
                return new Point(row, currentOffset);
            } else {
                // Skips the line and its newline. An offset exactly on a newline stays in that
                // line's row, after its last character.
                currentOffset -= nextBreak + 1;
                row++;
                text = text.substring(nextBreak + 1);
            }
        }
        return new Point(-1, -1);
    }

    /**
     * Durchsucht die Frames nach einem Frame der Class und gibt diesesn zurück
     *
     * @param searchClass
     * @param <T>
     * @return
     */
    public static <T extends Window> T findWindow(final Class<T> searchClass) {
        // Only frames are searched, in Frame.getFrames order, and the first instance of
        // searchClass wins; the result is null when none matches.
        for (final Frame frame : Frame.getFrames()) {
            if (searchClass.isInstance(frame)) {
                return searchClass.cast(frame);
            }
        }
        return null;
    }

    /**
     * Setzt für eine Combo-Box die Eigenschaft, daß ein Aufklappen des Drop-Down-Buttons die
     * Combo nicht wieder schließt.
     *
     * @param comboBox ComboBox
     */
    public static void doNotCancelPopupOnClick(final JComponent comboBox) {
        // Copies the value taken from a default JComboBox so that the look and feel treats this
        // component like a combo box when a click would otherwise close an open popup.
        comboBox.putClientProperty(DO_NOT_CANCEL_POPUP_PROPERTY, DO_NOT_CANCEL_POPUP_OBJECT);
    }


    /**
     * Wie {@link javax.swing.JComponent#scrollRectToVisible(java.awt.Rectangle)} nur für beliebige
     * {@link java.awt.Component Component}s.
     *
     * @param component ein {@link javax.swing.JComponent JComponent} oder ein einfacher {@link java.awt.Component Component}.
     * @param aRect     Maus-Koordinaten-Rectangle des Components.
     */
    public static void scrollRectToVisible(Component component, Rectangle aRect) {
        if (component instanceof JComponent) {
            ((JComponent) component).scrollRectToVisible(aRect);
        } else {
            // The offsets are summed up to the first JComponent ancestor, so aRect can be
            // expressed in that ancestor's coordinates.
            int dx = component.getX();
            int dy = component.getY();

            // Spring hoch bis zum nächsten JComponent um die nötigen Korrekturen durchzuführen.
            Container parent = component.getParent();
            while (parent != null) {
                if (parent instanceof JComponent || parent instanceof CellRendererPane) {
                    break;
                }

                // Die Position des Parents wird zur Korrektur aufaddiert
                final Rectangle b = parent.getBounds();
                dx += b.x;
                dy += b.y;

                parent = parent.getParent();
            }

            // No JComponent ancestor, or a renderer pane (whose children are only painted, not
            // laid out), means there is nothing to scroll, and aRect is left unchanged.
            if (parent == null || parent instanceof CellRendererPane) {
                return;
            }

            aRect.x += dx;
            aRect.y += dy;

            ((JComponent) parent).scrollRectToVisible(aRect);

            // Undoes the shift so the caller's rectangle comes back in the component's own
            // coordinates.
            aRect.x -= dx;
            aRect.y -= dy;
        }
    }
}
