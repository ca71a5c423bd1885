/*
 * Single shared dialog for picking a character from a font's glyph table and inserting it into the
 * text component that last had focus, or binding a keystroke that inserts it later. getDialog
 * records the target and creates the instance on first use. A FocusChangeInterceptor, added by
 * registerInterceptor, updates the static target as focus moves. Table selections go through a
 * SelectionListener into setSelection, which fills the preview fields and shortcut field and
 * recomputes the button states. A StrokesModel listener mirrors each registered stroke into the
 * input and action maps of the root frame's content pane.
 */
package de.galbevo.firstspirit.client.gui.util.specialsign;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.client.FsMultiSplitPane;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.client.keymap.Shortcut;
import de.galbevo.firstspirit.client.ui.NotificationPopup;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.ShortcutTextField;

import jalnevia.EditorPane;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

@SuppressWarnings("serial")
@findbugs.SuppressWarnings(value = "SE_BAD_FIELD")
public class SpecialSignSelector extends SelfDisposingDialog {
	/**
	 * Used both as the logging source and, in setTarget, to recognise windows of this exact class.
	 */
	private static final Class<?> LOGGER = SpecialSignSelector.class;

	/**
	 * Created on first use by getDialog and reused afterwards, because closing only hides the
	 * dialog.
	 */
	private static SpecialSignSelector _instance;
	private JComboBox _cbFonts = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	private SpecialSignPanel _specialSignPanel;
	private FsMultiSplitPane _splitPane;
	/**
	 * Held weakly so the dialog keeps no removed editor component alive; static, so every caller
	 * shares one target.
	 */
	private static WeakReference<Component> _target;
	private StrokesModel _strokesModel = new StrokesModel();
	private final KeymapManager _keymapManager;
	private FsTextField _txtSign;
	private FsTextField _txtUnicode;
	private Character _selection;
	private ShortcutTextField _shortcutTextField;
	private JButton _btnAddShortcut;
	private static FocusChangeInterceptor _focusInterceptor;
	private JButton _btnInsertSign;
	/**
	 * True only inside setSelection, so calculateButtonStates can tell a programmatic refresh from
	 * user input in the shortcut field.
	 */
	private volatile boolean _changingSelection;

	public static SpecialSignSelector getDialog() {
		return getDialog(null);
	}

	/**
	 * The target is set before the instance exists. A null argument clears it. Without a root
	 * frame, a fresh JFrame serves as the parent.
	 */
	public static SpecialSignSelector getDialog(Component target) {
		setTarget(target);

		if (_instance == null) {
			_instance = new SpecialSignSelector(CMSDialog.getRootFrame() != null ? CMSDialog.getRootFrame() : new JFrame());
		}
		return _instance;
	}

	public static Component getTarget() {
		if (_target == null) {
			return null;
		}

		return _target.get();
	}

	private static void setTarget(Component target) {
		if (target != null) {
			// components inside this dialog never become the target
			Window window = SwingUtilities.getWindowAncestor(target);
			// Exact class comparison: a focused component inside this dialog leaves the previous
			// target untouched instead of replacing it.
			if (window == null || window.getClass() != LOGGER) {
				_target = new WeakReference<Component>(target);
			}
		} else {
			_target = null;
		}
	}

	/**
	 * The interceptor object is created once and shared; the focus manager listener is added on
	 * each call.
	 */
	public static void registerInterceptor() {
		if (_focusInterceptor == null) {
			_focusInterceptor = new FocusChangeInterceptor();
		}

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(_focusInterceptor);
	}

	private SpecialSignSelector(Frame parent) {
		super(parent);
		setTitle(getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Title"));

		_keymapManager = LookUp.getNotNull(KeymapManager.class);

		// Must precede the listeners below. Selecting a font at startup calls setSelection, which
		// uses _txtSign and _shortcutTextField. Adding the key listener uses _specialSignPanel.
		initGui();

		_strokesModel.registerListener(new StrokesModel.Listener() {

			@Override
            public void registered(SpecialSignStroke stroke) {
				JComponent comp = getRootComponent();
				// The shortcut fires anywhere in the root frame; the stroke object is the action key.
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke.getKeyStroke(), stroke);
				comp.getActionMap().put(stroke, new AbstractAction() {
					public void actionPerformed(ActionEvent ae) {
						// A null font inserts the plain character, with no font family attribute.
						insertCharacter((char) stroke.getCharacter(), null);
					}
				});
			}

			@Override
            public void unregistered(SpecialSignStroke stroke) {
				JComponent comp = getRootComponent();
				comp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(stroke.getKeyStroke());
				comp.getActionMap().remove(stroke);
			}
		});

		_cbFonts.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// The selection is cleared because the previous glyph belongs to the old font.
				setSelection(null);
				Font font = new Font(e.getItem().toString(), Font.PLAIN, 12);
				fontChanged(font);
			}
		});
		// This runs the item listener above, which applies the font to the panel and the preview,
		// only if it changes the current item.
		_cbFonts.setSelectedItem("Dialog");

		// place the divider once, on the first resize
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if(_splitPane != null) {
					final int height = e.getComponent().getSize().height;
					// Integer arithmetic. For a height of 600, the divider lands at 600 - 200 =
					// 400, so the glyph area gets two thirds.
					_splitPane.setDividerLocation(0,(height - (height / 3)));
					// Removed after the first placement so later resizes keep the divider where
					// the user left it.
					removeComponentListener(this);
				}
			}
		});

		KeyListener keyListener = new KeyListener() {
			public void keyTyped(KeyEvent e) {
				if(delegate(e)) _shortcutTextField.updateKeyEvent(e);
			}

			public void keyPressed(KeyEvent e) {
				if(delegate(e)) _shortcutTextField.updateKeyEvent(e);
			}

			public void keyReleased(KeyEvent e) {
				if(delegate(e)) _shortcutTextField.updateKeyEvent(e);
			}

			// Navigation keys stay with the table, and Insert, Enter and Space keep their bound
			// actions. Every other key is recorded in the shortcut field, so a combination pressed
			// while the table has focus becomes the proposed shortcut.
			private boolean delegate(KeyEvent e) {
				int keyCode = e.getKeyCode();
				boolean tableKey = (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT ||
					keyCode == KeyEvent.VK_UP|| keyCode == KeyEvent.VK_DOWN ||
					keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_PAGE_DOWN);
				boolean registeredKey = (keyCode == KeyEvent.VK_INSERT
					|| keyCode == KeyEvent.VK_ENTER
					|| keyCode == KeyEvent.VK_SPACE);

				return (!tableKey && !registeredKey);
			}
		};

		addKeyListener(keyListener);
		_specialSignPanel.addKeyListener(keyListener);

		addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(WindowEvent we) {
				// Focus returns to the editor, and the dialog is hidden rather than disposed, so
				// the singleton can be shown again.
				Component target = getTarget();
				if (target != null) {
					target.requestFocus();
				}

				setVisible(false);
			}
		});
	}

	private void fontChanged(Font font) {
		if (_specialSignPanel != null) {
			_specialSignPanel.setFont(font);
		}

		setFont(font);
	}

	private void initGui() {
		setContentPane(new JPanel(new BorderLayout()));

		JPanel fontPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		fontPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		fontPanel.add(new JLabel(getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Font") + ":"));
		fontPanel.add(_cbFonts);

		final JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(fontPanel, BorderLayout.NORTH);

		JPanel specialSignPanel = new JPanel(new BorderLayout());
		_specialSignPanel = new SpecialSignPanel();
		specialSignPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		specialSignPanel.add(_specialSignPanel, BorderLayout.CENTER);
		topPanel.add(specialSignPanel, BorderLayout.CENTER);

		final JPanel selectionPanel = createSelectionPanel();
		topPanel.add(selectionPanel, BorderLayout.SOUTH);

		final SpecialSignShortcutTable shortcutTable = new SpecialSignShortcutTable(_strokesModel);
		JScrollPane shortcutScrollPane = new JScrollPane(shortcutTable,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JPanel shortcutPanel = new JPanel(new BorderLayout());
		shortcutPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		shortcutPanel.add(shortcutScrollPane, BorderLayout.CENTER);
		shortcutPanel.setPreferredSize(new Dimension(shortcutPanel.getPreferredSize().width, 200));

		_splitPane = new FsMultiSplitPane(FsMultiSplitPane.Alignment.VERTICAL, 2);
		_splitPane.setComponentAt(0, topPanel, 1d);
		_splitPane.setComponentAt(1, shortcutPanel, 0d);
		add(_splitPane, BorderLayout.CENTER);


		_specialSignPanel.registerSelectionListener(new SelectionListener() {
	        @Override
            public void selectionChanged(Character character) {
	            setSelection(character);
            }
        });
	}

	private ResourceBundle getResourceBundle() {
		return LookUp.getNotNull(ResourceBundle.class);
	}

	private JPanel createSelectionPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 5, 5, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.weighty = 0;
		c.gridheight = 2;
		c.fill = GridBagConstraints.BOTH;
		_txtSign = new SpecialSignField();
		// For a 12 pt font the preview uses 30 pt. SpecialSignField reports a fixed 100x60
		// preferred size, so pinning the sizes keeps the field at that box.
		_txtSign.setFont(getFont().deriveFont(getFont().getSize() * 2.5f));
		Dimension preferredSize = _txtSign.getPreferredSize();
		_txtSign.setPreferredSize(preferredSize);
		_txtSign.setMinimumSize(preferredSize);
		_txtSign.setMaximumSize(preferredSize);
		_txtSign.setSize(preferredSize);

		panel.add(_txtSign, c);
		c.gridheight = 1;
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Unicode") + ":"), c);

		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		_txtUnicode = new FsTextField();
		// A read-only display that never takes focus, so it cannot become the insertion target.
		_txtUnicode.setRequestFocusEnabled(false);
		_txtUnicode.setEditable(false);
		_txtUnicode.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(_txtUnicode, c);

		c.weightx = 0;
		c.gridx++;
		_btnInsertSign = new JButton(getResourceBundle().getString("global_Paste"));
		ActionListener insertAction = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Shared by the button and the Insert key. It passes the dialog font so its family
				// goes into the document attributes.
				if (_selection != null) {
					insertCharacter(_selection, getFont());
				}
			}
		};
		((JPanel)getContentPane()).registerKeyboardAction(
				insertAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_INSERT,0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		_btnInsertSign.addActionListener(insertAction);
		panel.add(_btnInsertSign, c);

		c.gridx = 1;
		c.gridy++;
		c.weightx = 0;
		c.fill = GridBagConstraints.NONE;
		panel.add(new JLabel(getResourceBundle().getString("de.galbevo.firstspirit.client.gui.SpecialSignSelector.Keystroke") + ":"), c);

		c.gridx++;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		_shortcutTextField = new ShortcutTextField();
		panel.add(_shortcutTextField, c);

		c.weightx = 0;
		c.gridx++;
		_btnAddShortcut = new JButton(getResourceBundle().getString("global_add"));
		ActionListener addAction = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				KeyStroke keyStroke = _shortcutTextField.getKeyStroke();
				// These are the same checks as calculateButtonStates, so pressing Space cannot
				// register a stroke that the disabled Add button would refuse.
				if(_selection != null && keyStroke != null) {
					Map<String, List<Shortcut>> conflicts = _keymapManager.getKeymap().getConflicts(keyStroke);
					if (!_strokesModel.isRegistered(keyStroke) && conflicts.isEmpty()) {
						_strokesModel.register(keyStroke, _selection);
					}
				}
			}
		};
		((JPanel)getContentPane()).registerKeyboardAction(
				addAction,
				KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),
				JComponent.WHEN_IN_FOCUSED_WINDOW
				);
		_btnAddShortcut.addActionListener(addAction);

		// Every edit of the keystroke field re-evaluates whether Add is allowed, and may show the
		// conflict warning.
		_shortcutTextField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void removeUpdate(DocumentEvent e) {
				changedUpdate(e);
			}

			public void changedUpdate(DocumentEvent e) {
				calculateButtonStates();
			}
		});
		panel.add(_btnAddShortcut, c);

		return panel;
	}

	/**
	 * Binding strokes on the main frame makes them fire while the user works there. Without a root
	 * frame, they bind to this dialog's content pane instead.
	 */
	private JComponent getRootComponent() {
		Frame root = CMSDialog.getRootFrame();
		if (root == null) {
			return (JComponent) getContentPane();
		}
		return (JComponent) ((JFrame) root).getContentPane();
	}

	/**
	 * A hidden or disabled target is dropped and nothing is inserted. JTextComponent targets get
	 * the text at the caret, with any document exception logged. EditorPane targets get it through
	 * their editor, and the font is ignored there. Other component types are left unchanged.
	 */
	private void insertCharacter(Character selection, Font font) {
		Component target = getTarget();
		if (target != null) {
			if(!target.isVisible() || !target.isEnabled()) {
				setTarget(null);
				return;
			}

			if (target instanceof JTextComponent) {
				JTextComponent comp = (JTextComponent) target;
				try {
					MutableAttributeSet attrs = null;
					if(font != null) {
						attrs = new SimpleAttributeSet();
						attrs.addAttribute(StyleConstants.FontConstants.Family, font.getFamily());
					}

					comp.getDocument().insertString(comp.getCaretPosition(), String.valueOf(selection), attrs);
				} catch (Exception ex) {
					Logging.logError(ex.getMessage(), ex, LOGGER);
				}
			} else if (target instanceof EditorPane) {
				((EditorPane)target).getEditor().insert(String.valueOf(selection));
			}
		}
	}

	@Override
    public void setFont(Font font) {
		super.setFont(font);
		if (_txtSign != null) {
			// The size is read before the font changes and then pinned, so the preview box does
			// not grow with the larger glyph.
			Dimension preferredSize = _txtSign.getPreferredSize();
			_txtSign.setFont(font.deriveFont(font.getSize() * 2.5f));
			_txtSign.setPreferredSize(preferredSize);
			_txtSign.setMinimumSize(preferredSize);
			_txtSign.setMaximumSize(preferredSize);
			_txtSign.setSize(preferredSize);
		}
	}

	public Character getSelection() {
	    return _selection;
	}

	/**
	 * The finally block resets the flag even if an update throws, so later user edits still raise
	 * conflict warnings.
	 */
	public void setSelection(Character selection) {
		try {
			_changingSelection = true;
			_selection = selection;
			SpecialSignUtil.adopt(_selection, _txtSign, false);
			SpecialSignUtil.adopt(_selection, _txtUnicode, true);

			KeyStroke keyStroke = null;
			if (selection != null) {
				// The shortcut field shows the first stroke in model order that is bound to this
				// character, or is cleared if none is.
				for(SpecialSignStroke signStroke : _strokesModel.get()) {
					if ((char)signStroke.getCharacter() == selection) {
						keyStroke = signStroke.getKeyStroke();
						break;
					}
				}
			}
			_shortcutTextField.setKeyStroke(keyStroke);

			calculateButtonStates();
		} finally {
			_changingSelection = false;
		}

	}

	/**
	 * No selection or no keystroke gives a valid field and a disabled Add button. A free stroke
	 * enables Add. A stroke that conflicts with the keymap or is already registered disables Add.
	 * During setSelection that stroke is marked valid silently, because showing a character's own
	 * stroke would otherwise count as a duplicate. Otherwise the field is marked invalid and a
	 * four-second warning pops up.
	 */
	private void calculateButtonStates() {
		_btnInsertSign.setEnabled(_selection != null);

		KeyStroke keyStroke = _shortcutTextField.getKeyStroke();
		if(_selection != null && keyStroke != null) {
			Map<String, List<Shortcut>> conflicts = _keymapManager.getKeymap().getConflicts(keyStroke);
			if (conflicts.isEmpty() && !_strokesModel.isRegistered(keyStroke)) {
				_shortcutTextField.markValid(true);
				_btnAddShortcut.setEnabled(true);
			} else {
				_shortcutTextField.markValid(_changingSelection);
				_btnAddShortcut.setEnabled(false);
				if (!_changingSelection) {
					String title = getResourceBundle().getString("fs-resource.fs.client.keymap.DuplicateShortcutException");
					NotificationPopup.FACTORY.createWarningPopup(_shortcutTextField, title,
							KeymapUtil.getKeystrokeDisplayText(keyStroke), null, "", null,
							4000, 4);
				}
			}
		} else {
			_shortcutTextField.markValid(true);
			_btnAddShortcut.setEnabled(false);
		}
	}

	/**
	 * The preferred size is fixed, whatever the font, so the large glyph preview does not resize
	 * the layout.
	 */
	private static class SpecialSignField extends FsTextField {
		private SpecialSignField() {
			setRequestFocusEnabled(false);
			setHorizontalAlignment(SwingConstants.CENTER);
			setEditable(false);
			setColumns(3);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(100, 60);
		}
	}

	/**
	 * Follows focus-owner changes to decide which component receives inserted characters.
	 */
	private static class FocusChangeInterceptor extends EventQueue implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent pce) {
			if ("focusOwner".equals(pce.getPropertyName())) {
				setTarget(newTarget(pce.getNewValue()));
			}
		}

		@Override
		protected void dispatchEvent(AWTEvent event) {
			super.dispatchEvent(event);
			// The target is updated only after the event is delivered, and only for focus gains.
			if (event instanceof FocusEvent && event.getID() == FocusEvent.FOCUS_GAINED) {
				setTarget(newTarget(event.getSource()));
			}
		}

		/**
		 * A visible, enabled text component becomes the target, while a hidden or disabled one
		 * clears it. Buttons, root panes and tables keep the old target, so moving focus from a
		 * text field to a button leaves the text field as target. Any other component clears it,
		 * and a null source keeps the old target.
		 */
		private Component newTarget(Object src) {
			Component comp = (Component) src;
			Component oldTarget = getTarget();
			if ((comp != null) && (comp instanceof JTextComponent
					|| comp instanceof TextComponent
					|| comp instanceof EditorPane
			)){
				// a hidden or disabled text component is no target
				if(comp.isVisible() && comp.isEnabled()) {
					return comp;
				}
				return null;
			} else if (comp != null && !(comp instanceof JButton
					|| comp instanceof JRootPane
					|| comp instanceof JTable)) {
				return null;
			}

			return oldTarget;
		}
	}
}
