package de.galbevo.firstspirit.client.datatransfer;

import static org.junit.Assert.assertEquals;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class DragImageHandlerTest {

	private JFrame _frame;

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(() -> _frame.dispose());
	}

	@Test
	public void theInitialDragImageSitsWhereAMoveToThePointerPutsIt() throws Exception {
		final Point[] expectedAndActual = new Point[2];
		SwingUtilities.invokeAndWait(() -> {
			final JPanel panel = new JPanel();
			_frame = new JFrame();
			_frame.add(panel);
			_frame.setBounds(100, 100, 300, 200);
			_frame.setVisible(true);

			// A drag started 40 px right of and 30 px below the component's top-left corner.
			final DragImageHandler handler = new DragImageHandler(panel, new Point(40, 30));
			expectedAndActual[0] = handler.getImageLocation(MouseInfo.getPointerInfo().getLocation());
		});
		// The window system may report the window's placement a little later.
		for (int i = 0; i < 40 && !expectedAndActual[0].equals(expectedAndActual[1]); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {
				for (final Window owned : _frame.getOwnedWindows()) {
					if (owned instanceof DragImage.DragWindow) {
						expectedAndActual[1] = owned.getLocation();
					}
				}
			});
		}
		assertEquals(expectedAndActual[0], expectedAndActual[1]);
	}
}
