/*
 * Each card in a JRegister gets a title strip. It shows either the configuration's own header
 * component or an icon and text label, plus a grabber icon on the right that is visible only while
 * the card is resizable. The title is also a drag source. Dragging a resizable title starts a move
 * drag that carries a RegisterCardTitleTransferable, and JRegister accepts that flavour as drop
 * target. Each mouse move during the drag calls JRegister.move, which shifts weight between this
 * card and the nearest open card above it. The drag therefore resizes cards and does not reorder
 * them.
 */
package de.galbevo.firstspirit.client.ui.register;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.DragHandler;
import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegisterCardTitle extends JPanel implements DragGestureListener, DragSourceMotionListener {

	/**
	 * The class itself is the logging category handed to Logging.logError.
	 */
	private static final Class<RegisterCardTitle> LOGGER = RegisterCardTitle.class;
	/**
	 * 30x22 is the icon's preferred size and also the whole title's preferred size, so 22 px
	 * becomes a closed card's minimum height.
	 */
	private static final Dimension SIZE = new Dimension(30, 22);
	public static final Color UNSELECTED_FOREGROUND = FsColors.Font.LIGHTGREY;
	public static final Color SELECTED_FOREGROUND = FsColors.Font.STEELGREY;

	private final JRegister _register;
	private final RegisterCardContext _context;
	private JLabel _icon;
	private JLabel _text;
	private final JLabel _grabber;

	public static RegisterCardTitle of(JRegister register, RegisterCardContext context) {
		return new RegisterCardTitle(register, context);
	}

	private RegisterCardTitle(JRegister register, RegisterCardContext context) {
		_register = register;
		_context = context;

		final RegisterCardConfiguration configuration = _context.getConfiguration();

		setLayout(new BorderLayout(0, 0));

		JComponent headerComponent = configuration.getCardHeaderComponent();
		if (headerComponent != null) {
			add(headerComponent, BorderLayout.CENTER);
		} else {
			JPanel jPanel = new JPanel();
			jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.X_AXIS));

			_icon = new JLabel(configuration.getIcon(false));
			_icon.setPreferredSize(new Dimension(SIZE));
			jPanel.add(_icon);
			_text = new JLabel(configuration.getText());
			_text.setForeground(UNSELECTED_FOREGROUND);
			jPanel.add(_text);
			jPanel.add(Box.createGlue());
			add(jPanel, BorderLayout.CENTER);
		}

		JPanel reste = new JPanel();
		reste.setLayout(new BoxLayout(reste, BoxLayout.X_AXIS));
		_grabber = new JLabel(IconLibrary.registerCardTitleGrabber);
		// The grabber stays hidden until beResizable(true), and its visibility decides whether a
		// drag may start.
		_grabber.setVisible(false);
		reste.add(_grabber);
		reste.add(Box.createHorizontalStrut(20));
		add(reste, BorderLayout.EAST);

		setName("registerCardTitle");
		setPreferredSize(SIZE);

		// Each title has its own DragSource, so the motion listener only receives drags started
		// from this title.
		DragSource dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		dragSource.addDragSourceMotionListener(this);
	}

	public RegisterCardContext getContext() {
		return _context;
	}

	public void beOpened(boolean opened) {
		// Only the icon and text variant changes appearance; a custom header component stays
		// untouched.
		if (_icon != null && _text != null) {
			_icon.setIcon(_context.getConfiguration().getIcon(false));
			_text.setForeground(opened ? SELECTED_FOREGROUND : UNSELECTED_FOREGROUND);
		}
	}

	public void beResizable(boolean resizable) {
		_grabber.setVisible(resizable);
		// A null cursor makes the title fall back to its parent's cursor.
		setCursor(resizable ? Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR) : null);
	}

	/*
		D&D start
	 */

	/**
	 * If the user is performing a good gesture for a drag, then invoke dragStart on the
	 * DragSource specifying the transferable and an instance of DragSourceListener
	 */
	public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
		// The first card is never made resizable, so its title cannot start a drag.
		if (!_grabber.isVisible()) {
			// Grabber versteckt, nicht draggable.
			return;
		}

		try {

			final RegisterCardTitleTransferable transferable = new RegisterCardTitleTransferable(this);

			// On Mac a transparent 1x1 image with an offset is used, so no visible drag image
			// follows the cursor.
			if (OsUtil.isAnyMac()) {
				dragGestureEvent.startDrag(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
						IconLibrary.transparent1x1.getImage(),
						DragHandler.MAC_OS_DRAG_POINT_OFFSET,
						transferable, null);
			} else {
				dragGestureEvent.startDrag(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
						transferable);
			}
		} catch (InvalidDnDOperationException e) {
			// The error is only logged, and no drag takes place.
			Logging.logError("Invalid dnd operation", e, LOGGER);
		}
	}

	/**
	 * Called as the user moves the cursor during a drag.
	 */
	public void dragMouseMoved(DragSourceDragEvent e) {
		Transferable transferable = e.getDragSourceContext().getTransferable();
		if (transferable.isDataFlavorSupported(RegisterCardTitleTransferable.FLAVOR)) {
			// The Y value is in screen coordinates. For example, with the card's top at screen y
			// 400, a title height of 22 and the mouse at 380, JRegister.move computes the offset
			// 380 - 400 - 11 = -31. The upper open card then shrinks by up to 31 px, never below
			// its minimum, and this card grows by the same amount.
			_register.move(this, _context, e.getY());
		}
	}

}
