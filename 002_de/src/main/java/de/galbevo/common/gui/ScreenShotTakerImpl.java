package de.galbevo.common.gui;

import com.google.common.base.Preconditions;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ByteNIOBufferedImage;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Erstellt Screenshots von Desktop oder einzelnen <code>Component</code>
 */
public class ScreenShotTakerImpl implements ScreenShotTaker {
    private static final Class<?> LOGGER = ScreenShotTakerImpl.class;
    /**
     * Fallback image for failed or out-of-memory captures, so callers get an image instead of
     * null. It is shared, so callers must not change it.
     */
    private static final BufferedImage EMPTY_IMAGE =
            new ByteNIOBufferedImage(new BufferedImage(10, 10, BufferedImage.TYPE_USHORT_GRAY));
    private final Robot _robot;
    private final String _baseOutputPath;

    /**
     * Konstruktor ohne Robot und ohne base output path.
     */
    public ScreenShotTakerImpl() {
        // No robot is created here, so takeScreenshotOf and takeScreenshot throw
        // NullPointerException on an instance made this way.
        this._robot = null;
        this._baseOutputPath = null;
    }

    /**
     * Konstruktor mit base output path.
     *
     * @param baseOutputPath Basis-Pfad für die Ergebnisse
     */
    public ScreenShotTakerImpl(String baseOutputPath) {
        this._baseOutputPath = baseOutputPath;
        try {
            this._robot = newRobotInPrimaryScreen();
        } catch (AWTException e) {
            throw new RuntimeException("Unable to create AWT Robot", e);
        }
    }

    /**
     * Sichert einen Screenshot vom Desktop als PNG.
     *
     * @param imageFilePath Pfad zum Sichern der Datei
     * @return Name und Pfad der PNG-Datei oder <code>null</code>, falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public String saveDesktopAsPng(String imageFilePath) {
        return saveImage(takeDesktopScreenshot(), imageFilePath);
    }

    /**
     * Sichert einen Screenshot von einem bestimmten Component als PNG.
     *
     * @param component     Component
     * @param imageFilePath Datei, unter dem der Screenshot zu speichern ist
     * @return Name und Pfad der PNG-Datei oder <code>null</code>, falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public String saveComponentAsPng(Component component, String imageFilePath) {
        return saveImage(takeScreenshotOf(component), imageFilePath);
    }

    /**
     * Erstellt einen Screenshot vom Desktop.
     *
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public BufferedImage takeDesktopScreenshot() {
        // Covers only the primary screen's size from (0,0); other monitors are left out.
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final Rectangle r = new Rectangle(screenSize);
        return takeScreenshot(r);
    }

    /**
     * Erstellt einen Screenshot von einem Fenster.
     * Wenn im Vordergrund ausser einem Application-Fenster nichts anderes angezeigt wird,
     * dann wird ein Screenshot der möglicherweise aktiven Applikation erstellt.
     * Andernfalls ein Screenshot vom Desktop.
     *
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public BufferedImage takeBestScreenshot() {
        try {
            Window activeWindow = GuiUtil.getActiveWindow(null);
            if (activeWindow != null && !activeWindow.isVisible()) {
                final Frame[] frames = Frame.getFrames();
                // Picks the last visible frame in getFrames order, not the first one.
                for (final Frame frame : frames) {
                    if (frame.isVisible() && frame.isShowing()) {
                        activeWindow = frame;
                    }
                }
            }
            if (activeWindow == null) {
                return takeDesktopScreenshot();
            }
            final Rectangle r = new Rectangle(activeWindow.getBounds());
            return takeScreenshot(r);

        } catch (OutOfMemoryError e) {
            return EMPTY_IMAGE;
        }
    }

    /**
     * Erstellt einen Screenshot von einem Component.
     *
     * @param component Component
     * @return Screenshot oder <code>null</code>, falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public BufferedImage takeScreenshotOf(Component component) {
        // Waits until the event queue is idle, so the component is painted before it is captured.
        _robot.waitForIdle();
        try {
            Point locationOnScreen = component.getLocationOnScreen();
            Dimension size = component.getSize();
            final Rectangle r = new Rectangle(locationOnScreen.x, locationOnScreen.y, size.width, size.height);
            return takeScreenshot(r);
        } catch (Throwable e) {
            Logging.logDebug("Error Screenshotting failed!", e, LOGGER);
            return EMPTY_IMAGE;
        }
    }

    /**
     * Erstellt einen Screenshot von einem Bereich auf dem Bildschirm.
     *
     * @param rectangle Bereich
     * @return Screenshot als {@link java.awt.image.BufferedImage BufferedImage} oder <code>null</code>,
     * falls dieses Service für die aktuelle Plattform nicht implementiert ist.
     */
    public BufferedImage takeScreenshot(final Rectangle rectangle) {

        if (!EventQueue.isDispatchThread()) {
        }

        return takeScreenshot(_robot, rectangle);
    }

    public static String saveImage(final RenderedImage image, String filePath) {
        Preconditions.checkNotNull(filePath);
        // Only checks the text ending, so "xpng" without a dot also passes.
        if (!filePath.endsWith(PNG)) {
            throw new IllegalArgumentException(
                    String.format("The file in path '%s' should have extension '%s'", filePath, PNG)
            );
        }

        try {
            ImageFileWriter.writeAsPng(image, filePath);
        } catch (Throwable e) {
            Logging.logWarning(String.format("Unable to save image as '%s'", filePath) + " - Expected not null filePath!", e, LOGGER);
        }
        return filePath;
    }

    private static BufferedImage takeScreenshot(final Robot robot, final Rectangle r) {
        try {
            final BufferedImage result = robot.createScreenCapture(r);
            // The capture is wrapped in a ByteNIOBufferedImage; out-of-memory errors fall back to
            // the shared empty image.
            return Preconditions.checkNotNull(new ByteNIOBufferedImage(result));
        } catch (OutOfMemoryError e) {
            Logging.logDebug("ignore screenshot oom", e, LOGGER);
            return EMPTY_IMAGE;
        }
    }

    public static Robot newRobotInPrimaryScreen() throws AWTException {
        return new Robot();
    }

    @Override
    public String getBaseOutputPath() {
        return this._baseOutputPath;
    }

    /**
     * via java desktop environment
     */
    public void open(final String imageFilePath) {
        if (!Desktop.isDesktopSupported()) {
            Logging.logWarning("Desktop.isDesktopSupported == false", LOGGER);
            return;
        }

        final Desktop dt = Desktop.getDesktop();


        try {

            // show the saved picture with default picture viewer

            dt.open(new File(imageFilePath));


        } catch (IOException e) {
            Logging.logWarning("Could not open file=" + imageFilePath, e, LOGGER);
        }
    }

    public static class ImageFileWriter {
        private static final Class<?> LOGGER = ImageFileWriter.class;

        private ImageFileWriter() {
        }

        public static boolean writeAsPng(final RenderedImage image, final String filePath) throws IOException {
            if (image == null) {
                Logging.logWarning("Expected not null image!", LOGGER);
            }
            if (filePath == null) {
                Logging.logWarning("Expected not null filePath!", LOGGER);
            }
            final File output = new File(filePath);
            // a path without directory part has no parent to create
            if (output.getParentFile() != null && !output.getParentFile().exists()) {
                if (!output.getParentFile().mkdirs()) {
                    Logging.logWarning("Could not create dirs=" + output.getParentFile(), LOGGER);
                }
                if (!output.exists() && !output.createNewFile()) {
                    Logging.logWarning("Could not create dirs=" + output.getParentFile(), LOGGER);
                }
                if (!output.exists()) {
                    Logging.logWarning("Could not create new File=" + output, LOGGER);
                    return false;
                }
            }
            // Returns false when ImageIO has no PNG writer for this image type.
            return ImageIO.write(image, ScreenShotTakerImpl.PNG, output);
        }
    }
}
