/*
 * Shows a small always-on-top, undecorated hint window that follows the mouse pointer while the
 * user picks the moment for a screenshot. The handler registers itself with
 * AWTDispatchingEventQueue as a filter listener. getFilter declares which mouse and key events it
 * wants, and redispatch reacts to them. Alt plus a left-button click or release takes the
 * screenshot through the reporting agent and hands the image to the CaptureCallback. Escape ends
 * the session with a null image. Both paths unregister the listener and dispose the dialog.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.report.ClientReportingAgentImpl;

import java.awt.AWTEvent;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * A screenshot dialog.
 */
public class ScreenshotHandler implements AWTDispatchingEventQueue.EventFilterListener {

	/**
	 * Non-modal hint window. doCapture hides and disposes it before the screenshot is taken, so it
	 * is not part of the captured image.
	 */
	private final SelfDisposingDialog _selfDisposingDialog;
    /**
     * Built lazily on the first getFilter call and reused on every later call.
     */
    private List<AWTDispatchingEventQueue.AWTEventFilter> _awtEventFilter;
    /**
     * Receives either the captured image, a null image when Escape ends the session, or the
     * exception thrown while capturing.
     */
    private final CaptureCallback _callback;

    public ScreenshotHandler(final CaptureCallback callback) {

		this._callback = callback;

		_selfDisposingDialog = new SelfDisposingDialog();
        _selfDisposingDialog.setModal(false);
        _selfDisposingDialog.setUndecorated(true);
        _selfDisposingDialog.setAlwaysOnTop(true);

        final JLabel component = new JLabel(CMSResourceBundle.getString("fs-resource.fs.client.gui.common.ScreenshotHandler_hint"));
        component.setOpaque(true);
        component.setFont(component.getFont().deriveFont(Font.BOLD));

        component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        component.setIcon(IconLibrary.firstSPIRIT);
        component.setForeground(FsColors.Font.SELECTION_FOREGROUND);
        component.setBackground(FsColors.Generic.BLACKBERRY);
        _selfDisposingDialog.setBackground(FsColors.Generic.BLACKBERRY);
        _selfDisposingDialog.getContentPane().add(component);
        _selfDisposingDialog.setVisible(true);
        _selfDisposingDialog.pack();
        _selfDisposingDialog.toFront();
        // Handles Escape when the key event reaches the dialog itself. Escape events passing
        // through the queue filter are handled in redispatch instead, which also checks that the
        // dialog is still visible.
        _selfDisposingDialog.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    AWTDispatchingEventQueue.removeEventQueueListener(ScreenshotHandler.this);
                    _selfDisposingDialog.dispose();
                    _callback.onDone(null);
                }
            }
        });

        AWTDispatchingEventQueue.addEventQueueListener(this);

		// The first placement puts the dialog up and to the left of the pointer. For example, a
		// pointer at (400, 300) puts it at (390, 292). Later mouse events move it 15 pixels to the
		// right of the pointer.
		final Point location = MouseInfo.getPointerInfo().getLocation();
		location.x -= 10;
		location.y -= 8;
		_selfDisposingDialog.setLocation(location);
	}

	@Override
	public void redispatch(final AWTEvent event) {
		if (event instanceof MouseEvent) {
			final MouseEvent mouseEvent = (MouseEvent) event;
			if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
				final Point locationOnScreen = mouseEvent.getLocationOnScreen();
				locationOnScreen.x += 15;
				_selfDisposingDialog.setLocation(locationOnScreen);
			}

			// Only a left button with Alt held triggers the capture. Any other click or release
			// just moves the hint next to the pointer again.
			if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED || mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
				final boolean leftMouseButton = GuiUtil.isLeftMouseButton(mouseEvent);
				if (leftMouseButton && mouseEvent.isAltDown()) {
					doCapture();
				} else {
					final Point locationOnScreen = mouseEvent.getLocationOnScreen();
					locationOnScreen.x += 15;
					_selfDisposingDialog.setLocation(locationOnScreen);
				}
			}
		} else if (event instanceof KeyEvent) {
			final KeyEvent keyEvent = (KeyEvent) event;
			if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE && _selfDisposingDialog.isVisible()) {
				AWTDispatchingEventQueue.removeEventQueueListener(this);
				_selfDisposingDialog.dispose();
				_callback.onDone(null);
			}
		}

	}

	/**
	 * Hides the dialog first so it is gone before the screenshot. The finally block unregisters
	 * the handler whether capturing succeeded or threw, so no further events reach redispatch.
	 */
	private void doCapture() {
		try {

			_selfDisposingDialog.setVisible(false);
			_selfDisposingDialog.dispose();

			final BufferedImage bufferedImage = ClientReportingAgentImpl.INSTANCE.takeBestScreenshot();
			_callback.onDone(bufferedImage);
		} catch (Exception e) {
            _callback.onFailure(e);
        } finally {
			AWTDispatchingEventQueue.removeEventQueueListener(this);
			_selfDisposingDialog.dispose();
		}
	}

    @Override
    public List<AWTDispatchingEventQueue.AWTEventFilter> getFilter() {
		// Filters are built once, and callers only get a read-only view of them.
		if (_awtEventFilter == null) {
			_awtEventFilter = new ArrayList<AWTDispatchingEventQueue.AWTEventFilter>();
			_awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_MOVED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
			_awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_CLICKED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
            // This drag-and-drop filter also names the "SunDropTargetEvent" class, passed as it
            // stands.
            _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.DRAGDROP, "SunDropTargetEvent", AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
			_awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.KEY_RELEASED, AWTDispatchingEventQueue.AWTEventFilter.EventType.KEYEVENT));
		}
		return Collections.unmodifiableList(_awtEventFilter);
	}

    /**
     * Receives the outcome of a screenshot session, called on the thread that runs redispatch or
     * the key listener.
     */
    public static interface CaptureCallback {

        void onDone(final BufferedImage screenShot);

        void onFailure(final Exception e);

    }
}
