package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.StringUtil;
import de.galbevo.common.VersionManager;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * The CMSDialog class is a replacement for the JOptionPane to
 * have the possibility to copy the content of the message dialog
 * to the clipboard. It serves also to ease internationalisation.
 */
public class CMSDialog extends SelfDisposingDialog implements ActionListener {
	/**
	 * These are negative so they never collide with the 0-based button indexes that
	 * actionPerformed returns for custom labels.
	 */
	public static final int YES = -2;
	public static final int NO = -3;
	public static final int OK = -4;
	public static final int CANCEL = -5;
	//Fields
	static final String okText = CMSResourceBundle.getString("global_OK");
	static final String cancelText = CMSResourceBundle.getString("global_Cancel");
	public static final String yesText = CMSResourceBundle.getString("global_Yes");
	static final String noText = CMSResourceBundle.getString("global_No");

	static final String[] ok = {okText};
	static final String[] ok_cancel = {okText, cancelText};
	static final String[] yes_no = {yesText, noText};
	static final String[] yes_no_cancel = {yesText, noText, cancelText};
	/**
	 * The name to identify the dialog for GUI-Tests.
	 */
	public static final String GUI_TEST_IDENTIFIER = CMSDialog.class.getName();
	/**
	 * The buttons of the dialog.
	 */
	private final List<JButton> _buttons;
	/**
	 * an exception capturing the call stack of the dialog's creation, printed on Ctrl+D
	 */
	private final Exception _stackTrace;
	private JButton _enterButton;
	private JEditorPane _textPane;
	private final int _focusButtonIndex;
	/**
	 * CANCEL stays the result when the dialog is closed without any button action, for example by
	 * the window close control.
	 */
	private int _result = CANCEL;
	private boolean _strict;
	private final JPanel _centerPanel;

	/**
	 * Creates a modal, resizable dialog with the given parameter.
	 *
	 * @param parentComponent must be or must have a <code>java.awt.Window</code> as (grand) parent
	 * @param icon            The Icon to be shown in left corner of the dialog
	 * @param title           Title reachable in the <code>java.awt.Dialog</code> -Frame
	 * @param message         The message text
	 * @param buttonLables    The buttons labels as String array
	 * @param focusButtonIndex The Button to focused. May be -1 to indicate, that no specific focus wanted
	 */
	public CMSDialog(Component parentComponent, final Icon icon, final String title, final String message, final String[] buttonLables, final int focusButtonIndex) {
		super(_getWindowForComponent(parentComponent), title);
		setName(GUI_TEST_IDENTIFIER);

		// This captures the creation call stack. Ctrl+D in the dialog prints it.
		_stackTrace = new Exception();

		_focusButtonIndex = focusButtonIndex;
		final BgrdPanel pane = new BgrdPanel();
		pane.setLayout(new BorderLayout());
		setContentPane(pane);

		final JPanel pnlMessage = new JPanel();
		pnlMessage.setBorder(new EmptyBorder(12, 25, 12, 15));
		pnlMessage.setOpaque(false);

		final JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.setOpaque(false);

		final JLabel lblIcon = new JLabel(icon == null ? IconLibrary.firstSPIRIT : icon);
		GuiUtil.setGuiTestName(lblIcon, CMSDialog.class.getSimpleName() + "#iconLabel");
		lblIcon.setBorder(new EmptyBorder(20, 15, 0, 0));
		lblIcon.setVerticalAlignment(SwingConstants.TOP);
		getContentPane().add(lblIcon, BorderLayout.WEST);

		// The stack text is computed once, at construction, so a Ctrl+click on the icon shows
		// where the dialog was built rather than where it was clicked.
		final String callStack = StringUtil.stackTraceToStringWithVersionInfo(new Exception("call stack"));
		lblIcon.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				// The message, title and creation stack go to standard output only when Ctrl is
				// held during the click.
				if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) {
					System.out.println(title + ": " + message + "\n" + callStack);
				}
			}
		});

		_buttons = new ArrayList<>();
		_centerPanel = new JPanel();
		_centerPanel.setLayout(new BoxLayout(_centerPanel, BoxLayout.Y_AXIS));

		_centerPanel.add(pnlMessage);
		// This has to run before the button loop, because the loop registers Enter and Escape on
		// _textPane, which this call creates.
		addMessageComponent(pnlMessage, message);
		getContentPane().add(_centerPanel, BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);

		for (final String buttonLabel : buttonLables) {
			final JButton button = new FsButton(buttonLabel);
			_buttons.add(button);
			button.setOpaque(false);
			button.addActionListener(this);
			pnlButtons.add(button);

			button.registerKeyboardAction(this, buttonLabel, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
			// Matching is by localized label text. Passing the same string as okText or yesText
			// makes a custom button the Enter default, and the last match wins.
			if (okText.equals(buttonLabel) || yesText.equals(buttonLabel)) {
				_enterButton = button;
				pane.registerKeyboardAction(this, buttonLabel, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
				// The text pane gets its own Enter binding because it can hold focus after a mouse
				// drag. The window-level binding would not fire then if the focused pane consumes
				// the key.
				_textPane.registerKeyboardAction(this, buttonLabel, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
			} else if (cancelText.equals(buttonLabel) || noText.equals(buttonLabel)) {
				// Escape goes to the last cancel- or no-labeled button. Without such a button,
				// Escape falls through to the root-pane binding below.
				pane.registerKeyboardAction(this, buttonLabel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
				_textPane.registerKeyboardAction(this, buttonLabel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_FOCUSED);
			}
		}
		final ActionListener hideListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				setVisible(false);
			}
		};
		// This is a fallback for dialogs without a cancel or no button. It only hides the dialog,
		// so _result stays at its CANCEL default, or at any value set by an earlier press.
		getRootPane().registerKeyboardAction(hideListener, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setModal(true);
		setResizable(true);
	}

	/**
	 * Determines the owner window of the dialog. Without a parent the currently active window is used.
	 */
	private static Window _getWindowForComponent(final Component c) {
		// With no component, the active window becomes the owner. If there is none, the method
		// falls through and returns null, leaving the dialog without an owner.
		if (c == null) {
			final Window activeFrame = GuiUtil.getActiveWindow(null);
			if (activeFrame != null) {
				return activeFrame;
			}
		}
		if (c instanceof Window) {
			return (Window) c;
		}
		// A GuiHost is not itself in a window hierarchy, so its master frame is used as the owner.
		if (c instanceof GuiHost) {
			return ((GuiHost) c).getMasterFrame();
		}
		return c == null ? null : SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * Creates a modal, resizable dialog with the given parameter.
	 *
	 * @param parentComponent must be or must have a <code>java.awt.Window</code> as (grand) parent
	 * @param icon            The Icon to be shown in left corner of the dialog
	 * @param title           Title reachable in the <code>java.awt.Dialog</code> -Frame
	 * @param message         The message text
	 * @param buttonLables    The buttons labels as String array
	 */
	public CMSDialog(Component parentComponent, Icon icon, String title, String message, String... buttonLables) {
		this(parentComponent, icon, title, message, buttonLables, -1);
	}

	/**
	 * Updates the return value of the dialog.
	 */
	public void actionPerformed(final ActionEvent ae) {
		final String s = ae.getActionCommand();
		// The index of the source button is stored first, so strict mode returns 0..n-1. For a
		// label-based action on the pane, the source is not a button and indexOf yields -1.
		_result = _buttons.indexOf(ae.getSource());
		// Outside strict mode, the four standard labels replace the index with the negative
		// constants. Other labels keep the index, so both kinds of value can come back from one
		// dialog.
		if (!_strict) {
			if (okText.equals(s)) {
				_result = OK;
			} else if (cancelText.equals(s)) {
				_result = CANCEL;
			} else if (yesText.equals(s)) {
				_result = YES;
			} else if (noText.equals(s)) {
				_result = NO;
			}
		}
		setVisible(false);
	}

	private void addMessageComponent(Container c, String message) {
		c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
		((JComponent) c).setOpaque(false);
		_textPane = new JTextPane();
		_textPane.setAlignmentY(JTextArea.TOP_ALIGNMENT);
		GuiUtil.setGuiTestName(_textPane, CMSDialog.class.getSimpleName() + "#message");

		// An empty or null message adds no text component at all, and _textPane then stays
		// detached from the layout. The component variants of showInfoDialog and showYesNoDialog
		// rely on this by passing "".
		if (message != null && message.length() > 0) {
			// The text is treated as HTML only when it starts with <html>, ignoring case and
			// surrounding whitespace. Any other text is shown as plain text, including line
			// breaks.
			if (message.trim().toLowerCase(Locale.ENGLISH).startsWith("<html>")) {
				final HTMLEditorKit editorKit = new HTMLEditorKit();
				final StyleSheet styles = editorKit.getStyleSheet();
				// The default body style is replaced so the HTML renders in the same font family
				// and size as the pane, not in the editor kit's own default.
				styles.removeStyle("body");
				final Font font = _textPane.getFont();
				styles.addRule("body {font-family: " + font.getFamily() + ";font-size: " + font.getSize() + "pt;}");
				// The editor kit must be set before setText below, otherwise the markup would be
				// shown literally.
				_textPane.setEditorKit(editorKit);
			}

			_textPane.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					// Keyboard traversal into the text pane is turned away to the first button
					// while the pane is not focus-requestable. A mouse drag enables focus so that
					// text can be selected.
					if (!_textPane.isRequestFocusEnabled() && !_buttons.isEmpty()) {
						_buttons.get(0).requestFocusInWindow();
					}
				}

				public void focusLost(FocusEvent e) {
					// After leaving, the pane drops back to non-focusable and clears its
					// selection, so a stray selection does not persist between interactions.
					_textPane.setRequestFocusEnabled(false);
					_textPane.setSelectionStart(0);
					_textPane.setSelectionEnd(0);
				}
			});
			_textPane.setRequestFocusEnabled(false);
			_textPane.setBorder(null);
			_textPane.setOpaque(false);
			_textPane.setEditable(false);
			// The fully transparent white background, together with the non-opaque pane and
			// viewport, lets the BgrdPanel background show through.
			_textPane.setBackground(new Color(255, 255, 255, 0));
			_textPane.setText(message);
			// The caret is reset to the start so that long messages open scrolled to the top.
			_textPane.setCaretPosition(0);
			_textPane.registerKeyboardAction(
					new AbstractAction() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							_stackTrace.printStackTrace();
						}
					},
					KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);

			JScrollPane jScrollPane = new JScrollPane(_textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			jScrollPane.setAlignmentY(JTextArea.TOP_ALIGNMENT);
			jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			c.add(jScrollPane);

			jScrollPane.setOpaque(false);
			((JComponent) _textPane.getParent()).setOpaque(false);
			_textPane.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					// Tab is handled on release to move focus out of the text pane to the first
					// button. This assumes at least one button.
					if (e.getKeyCode() == KeyEvent.VK_TAB) {
						_buttons.get(0).requestFocusInWindow();
					}
				}
			});
			_textPane.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					_textPane.setRequestFocusEnabled(true);
					if (!_textPane.hasFocus()) {
						_textPane.requestFocusInWindow();
					}
				}
			});
		}
	}

	public JButton getButton(int index) {
		// Index 2 is the button panel because the constructor adds the icon label, the center
		// panel and the button panel to the content pane in that order. Adding anything to the
		// content pane before the buttons would shift this index. Only the dialog's own buttons
		// are in that panel, so index follows the order of the label array.
		return (JButton) ((Container) getContentPane().getComponent(2)).getComponent(index);
	}

	/**
	 * If the parameter is <code>true</code> numbers from Zero till Buttoncount-1
	 * are used for the returncode. If <code>false</code>, the returncode reached
	 * on of the <code>CMSDialog</code> Constants (e.g. OK, CANCEL, NO, YES)
	 *
	 * @param strict
	 */
	public void setStrict(boolean strict) {
		_strict = strict;
	}

	/**
	 * Sizes, centers and displays the modal dialog and returns the chosen result.
	 */
	public int getResult() {
		pack();
		final Dimension preferredSize = getPreferredSize();
		// Ensure max-width
		if (preferredSize.width > 700) {
			preferredSize.width = 700;
		}
		// Ensure max-height
		if (preferredSize.height > 500) {
			preferredSize.height = 500;
		}
		setSize(preferredSize);
		de.galbevo.common.gui.GuiUtil.centerWindow(this, GuiUtil.getActiveWindow(getOwner()));
		// With -1, the Enter default button gets focus, otherwise the first button. Both branches
		// assume at least one button, and any other index must lie within the button list.
		if (_focusButtonIndex == -1) {
			if (_enterButton != null) {
				_enterButton.requestFocusInWindow();
			} else {
				_buttons.get(0).requestFocusInWindow();
			}
		} else {
			final JButton b = _buttons.get(_focusButtonIndex);
			b.requestFocusInWindow();
		}
		// Focus requests are issued before showing, and they take effect when the window becomes
		// visible.
		setVisible(true);
		return _result;
	}

	/**
	 * Use a modal dialog to show the exception and an "OK" Button. The message is derived from the exception.
	 *
	 * @param exception the exception that should be shown
	 */
	public static void showErrorDialog(Throwable exception) {
		String message = exception.getMessage();
		if (message == null) {
			message = exception.toString();
		}
		showErrorDialog(GuiUtil.getActiveWindow(null), message, exception);
	}

	/**
	 * Use a modal dialog to show the message with error Icon and an "OK" Button.
	 *
	 * @param message the message to show
	 */
	public static void showErrorDialog(String message) {
		showErrorDialog(GuiUtil.getActiveWindow(null), message);
	}

	/**
	 * Use a modal dialog to show the message with error Icon and an "OK" Button.
	 *
	 * @param parentComponent the dialog's parent
	 * @param message         the exception's message to show
	 */
	public static void showErrorDialog(Component parentComponent, String message) {
		showErrorDialog(
				parentComponent,
				CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_ErrorMsg"),
				message);
	}

	/**
	 * Use a modal dialog to show the message with the given heading as Dialog-Title, the error Icon and an "OK" Button.
	 *
	 * @param heading the Dialog-Title that should be shown.
	 * @param message the message meant to show.
	 */
	public static void showErrorDialog(String heading, String message) {
		showErrorDialog(GuiUtil.getActiveWindow(null), heading, message);
	}

	/**
	 * Use a modal dialog to show the message with the given heading as Dialog-Title, the error Icon and an "OK" Button.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         the Dialog-Title that should be shown.
	 * @param message         the exception's message meant to show.
	 */
	public static void showErrorDialog(final Component parentComponent, final String heading, final String message) {
		// The dialog is built and shown on the event dispatch thread. From other threads the call
		// is handed over with invokeAndWait, so the caller still blocks until it is closed.
		if (EventQueue.isDispatchThread()) {
			final CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.errorIcon"), heading, message, okText);
			dialog.getResult();
		} else {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						showErrorDialog(parentComponent, heading, message);
					}
				});
			} catch (InterruptedException ignore) {
				// On interruption, the interrupt status is cleared and the method returns without
				// waiting for the dialog.
				Thread.interrupted();
			} catch (InvocationTargetException e) {
				if (e.getTargetException() instanceof RuntimeException) {
					// A runtime exception thrown inside the dialog is rethrown with its message
					// and its cause, not the exception itself. Checked exceptions and errors from
					// the target are swallowed here.
					throw new RuntimeException(e.getTargetException().getMessage(), e.getTargetException().getCause());
				}
			}
		}
	}

	/**
	 * Use a modal dialog to show the message with error Icon and an "OK" Button.
	 * The stacktrace is attached.
	 *
	 * @param parentComponent the dialog's parent
	 * @param message         the exception's message to show
	 * @param throwable		The exception
	 */
	public static void showErrorDialog(final Component parentComponent, final String message, final Throwable throwable) {
		showErrorDialog(
				parentComponent,
				CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_ErrorMsg"),
				message,
				throwable);
	}

	/**
	 * Use a modal dialog to show the message with given heading as Dialog-Title, error Icon and an "OK" Button.
	 * The stacktrace is attached.
	 *
	 * @param parentComponent the dialog's parent
	 * @param title 		  the Dialog-Title that should be shown.
	 * @param message         the message meant to show.
	 * @param throwable		  The exception
	 */
	public static void showErrorDialog(final Component parentComponent, final String title, final String message, final Throwable throwable) {
		showErrorDialog(parentComponent, title, message, throwable, okText);
	}

	/**
	 * The okText parameter shadows the static field, so callers can relabel the last button. A
	 * label that differs from the localized OK yields its index (2) instead of OK.
	 */
	public static void showErrorDialog(final Component parentComponent, final String title, final String message, final Throwable throwable, final String okText) {
		final CMSDialog dialog = createErrorDialog(parentComponent, title, message, throwable, okText);
		dialog.getResult();
	}

	/**
	 * Creates a modal dialog showing the message with given heading as Dialog-Title and error Icon.
	 * The stacktrace is attached.
	 * Preconfigured custom buttons can be added.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading               the Dialog-Title that should be shown.
	 * @param message               the message meant to show.
	 * @param throwable		The exception
	 * @param customButtons		predefined custom buttons
	 */
	public static CMSDialog createErrorDialog(final Component parentComponent, final String heading, final String message, final Throwable throwable, final String... customButtons) {
		final ExtendedResourceBundle resourceBundle = CMSResourceBundle.getResourceBundle();
		// Two fixed buttons, show details and copy details, always come first at indexes 0 and 1,
		// and the custom buttons follow from index 2.
		final String[] buttons = new String[customButtons.length + 2];

		buttons[0] = resourceBundle.getString("global_showDetails");
		buttons[1] = resourceBundle.getString("global_copyDetails");

		System.arraycopy(customButtons, 0, buttons, 2, customButtons.length);

		final CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.errorIcon"), heading, message, buttons);

		final JButton btnDetails = dialog.getButton(0);

		// The dialog listener is removed so that these two buttons toggle or copy without closing
		// the dialog or setting a result.
		btnDetails.removeActionListener(dialog);
		btnDetails.addActionListener(new AbstractAction() {
			private static final long serialVersionUID = 0L;

			private boolean _detailsShowing;

			public void actionPerformed(final ActionEvent e) {
				final JEditorPane textPane = dialog._textPane;

				// This toggles between the plain message and the message followed by the stack
				// trace, switching the button label to match.
				if (_detailsShowing) {
					textPane.setText(message);
					btnDetails.setText(resourceBundle.getString("global_showDetails"));
				} else {
					textPane.setText(message + "\n\n" + StringUtil.stackTraceToStringWithVersionInfo(throwable));
					btnDetails.setText(resourceBundle.getString("global_hideDetails"));
				}

				_detailsShowing = !_detailsShowing;

				// The dialog is repacked to fit the new text, then its height is capped at 800
				// here, not at the 500 used by getResult.
				dialog.pack();

				if (dialog.getHeight() > 800) {
					dialog.setSize(dialog.getWidth(), 800);
				}

				textPane.setCaretPosition(0);
				de.galbevo.common.gui.GuiUtil.centerWindow(dialog, null);
			}

		});

		final JButton btnCopyDetails = dialog.getButton(1);

		btnCopyDetails.removeActionListener(dialog);
		btnCopyDetails.addActionListener(new AbstractAction() {
			public void actionPerformed(final ActionEvent e) {
				final StringBuilder buf = new StringBuilder();

				// The clipboard text always holds client and Java version info plus the stack
				// trace, but not the message itself.
				buf.append("Client Version: ");
				buf.append(VersionManager.getVersionWithRevision());
				buf.append("\nJava Version: ");
				buf.append(System.getProperty("java.version"));
				buf.append(' ');
				buf.append(System.getProperty("java.vendor"));
				buf.append("\n\n");
				buf.append(StringUtil.stackTraceToStringWithVersionInfo(throwable));

				// The system clipboard can be busy or unavailable. The failure is only logged, and
				// the dialog stays open.
				try {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(buf.toString()), new ClipboardOwner() {
						public void lostOwnership(final Clipboard clipboard, final Transferable contents) {
							/* nothing */
						}
					});
				} catch (Exception ex) {
					Logging.logError("Error copying details system clibpard is access concurrently by another application. ", ex, CMSDialog.class);
				}
			}

		});

		return dialog;
	}

	/**
	 * Use a modal dialog to show the message with Information Icon and an "OK" Button.
	 *
	 * @param message the text message to show.
	 */
	public static void showInfoDialog(String message) {
		showInfoDialog(GuiUtil.getActiveWindow(null), message);
	}

	/**
	 * Use a modal dialog to show the message with Information Icon and an "OK" Button.
	 *
	 * @param parentComponent the dialog's parent
	 * @param message         the text message to show.
	 */
	public static void showInfoDialog(Component parentComponent, String message) {
		showInfoDialog(
				parentComponent,
				CMSResourceBundle.getResourceBundle().getString("de.galbevo.firstspirit.client_InformationMsg"),
				message);
	}

	/**
	 * Use a modal dialog to show the message with Information Icon and an "OK" Button.
	 *
	 * @param heading Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static void showInfoDialog(String heading, String message) {
		showInfoDialog(GuiUtil.getActiveWindow(null), heading, message);
	}

	/**
	 * Use a modal dialog to show the message with Information Icon and an "OK" Button.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading Entitles the modal window.
	 * @param component the component to show.
	 */
	public static void showInfoDialog(Component parentComponent, String heading, Component component) {
		final CMSDialog dialog = new CMSDialog(parentComponent, IconLibrary.TabSpiritIcon, heading, "", ok);
		// The component is added to the content pane after construction. With the BorderLayout, it
		// replaces the center panel, which holds no message for "".
		dialog.getContentPane().add(component);
		dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the message with Information Icon and an "OK" Button.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading the Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static void showInfoDialog(final Component parentComponent, final String heading, final String message) {
		if (EventQueue.isDispatchThread()) {
			final CMSDialog dialog = new CMSDialog(parentComponent, IconLibrary.TabSpiritIcon, heading, message, ok);
			dialog.getResult();
		} else {
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						showInfoDialog(parentComponent, heading, message);
					}
				});
			} catch (InterruptedException ignore) {
				Thread.interrupted();
			} catch (InvocationTargetException e) {
				if (e.getTargetException() instanceof RuntimeException) {
					throw new RuntimeException(e.getTargetException().getMessage(), e.getTargetException().getCause());
				}
			}
		}
	}

	/**
	 * Use a modal dialog to show the message with Question Icon and two "OK" / "Cancel" Buttons.
	 * Heading is used as Dialog caption.
	 *
	 * @param heading Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static int showOkCancelDialog(String heading, String message) {
		return showOkCancelDialog(GuiUtil.getActiveWindow(null), heading, message);
	}

	/**
	 * Use a modal dialog to show the message with Question Icon and two "OK" / "Cancel" Buttons.
	 * Heading is used as Dialog caption.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static int showOkCancelDialog(Component parentComponent, String heading, String message) {
		CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, message, ok_cancel);
		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the message with Question Icon and two "Yes" / "No" Buttons.
	 * Heading is used as Dialog caption.
	 *
	 * @param heading Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static int showYesNoDialog(String heading, String message) {
		return showYesNoDialog(null, heading, message);
	}

	/**
	 * Use a modal dialog to show the message with a given Icon (if null the default FirstSpirit Icon) and two "Yes" / "No" Buttons.
	 * Heading is used as Dialog caption.
	 *
	 * @param component 		the dialogs parent
	 * @param icon 				the icon to use
	 * @param heading 			Entitles the modal window.
 	 * @param message 			the text message to show.
	 * @param buttonIndex 		index for button that is focused
	 */
	public static int showYesNoDialog(final Component component, final Icon icon, final String heading, final String message, final int buttonIndex) {
		CMSDialog dialog = new CMSDialog(component, icon, heading, message, yes_no, buttonIndex);
		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the message with given parent Component, heading as caption, Question Icon and two "Yes" / "No" Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         Entitles the modal window.
	 * @param message         the text message to show.
	 */
	public static int showYesNoDialog(final Component parentComponent, final String heading, final String message, final int defaultButton) {
		CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, message, yes_no, defaultButton);

		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the message within the given parent Component, heading as caption, a Question Icon and two "Yes" / "No" Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         Entitles the modal window.
	 * @param message         the text message to show.
	 */
	public static int showYesNoDialog(Component parentComponent, String heading, String message) {
		CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, message, yes_no);

		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the component with given parent Component, Question Icon and two "Yes" / "No" Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         The title of the dialog to be shown
	 * @param component       the component to show.
	 */
	public static int showYesNoDialog(Component parentComponent, String heading, Component component) {
		final CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, "", yes_no);
		dialog.getContentPane().add(component);
		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the component with given parent Component, a Question Icon and two "Yes" / "No" Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         The title of the dialog to be shown
	 * @param component       the component to show.
	 * @param undecorated     if <code>true</code> the dialog is undecorated
	 */
	public static int showYesNoDialog(final Component parentComponent, final String heading, final JComponent component, final boolean undecorated) {
		final CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, "", yes_no);

		if (undecorated) {
			// In the undecorated case, the raised bevel border stands in for the missing window
			// frame.
			component.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(EtchedBorder.RAISED, Color.LIGHT_GRAY, Color.GRAY),
					new EmptyBorder(20, 20, 20, 20)));
		}

		dialog.getContentPane().add(component);
		// setUndecorated only works while the dialog is not displayable, so it has to come before
		// getResult shows it.
		dialog.setUndecorated(undecorated);
		return dialog.getResult();
	}

	/**
	 * Dialog with question icon and the given buttons.
	 */
	public static int showQuestionDialog(final Component parentComponent, final String heading, final String message, final String... buttonLabels) {
		return showDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, message, buttonLabels);
	}

	/**
	 * Use a modal dialog to show the message with FS Icon and the given Buttons.
	 *
	 * @param heading the dialog's heading
	 * @param message the text message to show.
	 */
	public static int showDialog(String heading, String message, String[] buttonLabels) {
		return showDialog(GuiUtil.getActiveWindow(null), IconLibrary.firstSPIRIT, heading, message, buttonLabels);
	}

	/**
	 * Use a modal dialog to show the message within given parent Component, heading as caption, FS Icon and the given Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         the dialog's heading
	 * @param message         the text message to show.
	 * @param options         the options (buttons) that should be shown.
	 */
	public static int showDialog(final Component parentComponent, final String heading, final String message, final String[] options) {
		return showDialog(parentComponent, IconLibrary.firstSPIRIT, heading, message, options);
	}

	/**
	 * Use a modal dialog to show the message within given parent Component, heading as caption, chosen Icon and the given Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param icon            the Icon that should be shown.
	 * @param heading         the dialog's heading
	 * @param message         the text message to show.
	 * @param options         the options (buttons) that should be shown.
	 */
	public static int showDialog(final Component parentComponent, Icon icon, final String heading, final String message, final String[] options) {
		CMSDialog dialog = new CMSDialog(parentComponent, icon, heading, message, options);
		return dialog.getResult();
	}

	/**
	 * Use a modal dialog to show the message with Question Icon and the three Buttons.
	 * Heading is used as Dialog caption.
	 *
	 * @param heading Entitles the modal window.
	 * @param message the text message to show.
	 */
	public static int showYesNoCancelDialog(String heading, String message) {
		return showYesNoCancelDialog(null, heading, message);
	}

	/**
	 * Use a modal dialog to show the message with given parent Component, heading as caption, a Question Icon and three Buttons.
	 *
	 * @param parentComponent the dialog's parent
	 * @param heading         the dialog's heading
	 * @param message         the text message to show.
	 */
	public static int showYesNoCancelDialog(Component parentComponent, String heading, String message) {
		CMSDialog dialog = new CMSDialog(parentComponent, UIManager.getIcon("OptionPane.questionIcon"), heading, message, yes_no_cancel);

		return dialog.getResult();
	}

	public static Window getWindowForComponent(Component parentComponent) {
		if (parentComponent == null) {
			// Unlike _getWindowForComponent, a null component maps to the shared JOptionPane root
			// frame here, not to the active window.
			return JOptionPane.getRootFrame();
		}
		// The method walks up the parent chain until it reaches a Frame or Dialog. Other window
		// types are passed over.
		if ((parentComponent instanceof Frame) || (parentComponent instanceof Dialog)) {
			return (Window) parentComponent;
		}
		return getWindowForComponent(parentComponent.getParent());
	}

	public static Frame getRootFrame() {
		return JOptionPane.getRootFrame();
	}

	public static void main(String[] args) {
		try {
			// This is a manual test entry point. Option 1 reopens the OK/Cancel dialog while OK is
			// chosen, and any number other than 1 to 4 runs the HTML test.
			if (args.length != 1) {
				System.out.println("params: 1|2|3|4|5");
			} else {
				int option = Integer.parseInt(args[0]);
				switch (option) {
					case 1:
						while (showOkCancelDialog(null, "test title", "test message\ntest") == OK) {
							System.out.println("ok -> show it again");
						}
						showInfoDialog(null, "cancel", "good bye");
						System.out.println("cancel -> good bye");
						break;
					case 2:
						System.out.println(showYesNoDialog(null, "test title", "test message\ntest"));
						break;
					case 3:
						showErrorDialog(null, "test title", "test message\ntest", new Exception());
						break;
					case 4:
						StringBuffer message = new StringBuffer();
						for (int i = 0; i < 100; i++) {
							message.append(i);
							message.append('-');
						}
						for (int i = 0; i < 100; i++) {
							message.append('\n');
							message.append("Der schnelle braune Fuchs spring \ufffdber den alten faulen Hund.");
						}
						System.out.println(showDialog(null, "test title", message.toString(), new String[]{"0", "1", "2", "3"}));
						break;
					default:
						System.out.println(showYesNoDialog(null, "HTML Test", "<html>TEST<p>TEXT</html>"));
						break;
				}
			}
		} catch (NumberFormatException e) {
			// ignore
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	/**
	 * Shows an error or info dialog depending on the given type.
	 */
	public static void showDialog(final Component parentComponent, final MessageType type, final String message, final Throwable throwable) {
		// Message types other than ERROR and INFO show nothing.
		switch (type) {
			case ERROR:
				if (throwable == null) {
					showErrorDialog(parentComponent, message);
				} else {
					showErrorDialog(parentComponent, message, throwable);
				}
				break;
			case INFO:
				showInfoDialog(parentComponent, message);
				break;
		}
	}

	public static void showDialog(final String heading, final String message, final MessageType type, final Throwable throwable) {
		switch (type) {
			case ERROR:
				if (throwable == null) {
					showErrorDialog(heading, message);
				} else {
					// With a throwable, the given heading and message are dropped, and the text
					// comes from the throwable.
					showErrorDialog(throwable);
				}
				break;
			case INFO:
				showInfoDialog(heading, message);
				break;
		}
	}

	/**
	 * Adds a additional componentent to the dialog. The dialog is repacked.
	 * It sets the component's vertical alignment to <code>TOP_ALIGNMENT</code>.
	 *
	 * @param comp the component to add
	 */
	public void addAdditionalComponent(final JComponent comp) {
		comp.setAlignmentY(TOP_ALIGNMENT);
		// The horizontal glue after each added component keeps the vertical box layout from
		// stretching it. The repack then resizes the dialog to fit.
		_centerPanel.add(comp);
		_centerPanel.add(Box.createHorizontalGlue());
		pack();
	}

	public enum MessageType {
		INFO, ERROR;
	}
}
