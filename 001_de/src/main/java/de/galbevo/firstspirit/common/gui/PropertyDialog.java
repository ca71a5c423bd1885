/*
 * A configurable Swing property dialog. init(String) parses a comma-separated configuration into
 * named editors, each an InputComponent whose class is found through a static registry by type
 * key. setVisible(true) lays those editors out in a grid above the OK and Cancel buttons. Each
 * editor reports its edits to fireValueChanged, which revalidates and enables OK only while every
 * editor is valid. Values are read and written by editor name, and generateConfigurationString and
 * generateValueString turn the editors and their values back into strings. Editors must be added
 * before showing, because the layout is built only when the dialog becomes visible.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.common.text.CharacterReplacer;
import de.galbevo.firstspirit.client.dialog.ReferenceInputDialog;
import de.galbevo.firstspirit.client.gui.JFontChooser;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Modal dialog that holds a list of named editors. It listens for keys on its buttons and editor
 * components so that Enter and Escape act as OK and Cancel.
 */
public class PropertyDialog extends SelfDisposingDialog implements KeyListener{

	/** Editor type key for the Label (comment). */
	public static final String LABEL = EditorType.LABEL.key();

	/** Editor type key for the Text field. */
	public static final String TEXT = EditorType.TEXT.key();

	/** Editor type key for the CheckBox. */
	public static final String CHECK_BOX = EditorType.BOOLEAN.key();

	/** Editor type key for the ComboBox. */
	public static final String DROP_DOWN = EditorType.CHOICE.key();

	/** Editor type key for the Password field. */
	public static final String PASSWORD = EditorType.PASSWORD.key();

	/** Editor type key for the ColorPicker. */
	public static final String COLOR = EditorType.COLOR.key();

	/** Editor type key for the Number input. */
	public static final String NUMBER = EditorType.NUMBER.key();

	/** Editor type key for the Double input. */
	public static final String DOUBLE = EditorType.DOUBLE.key();

	/** Editor type key for the File chooser. */
	public static final String FILE = EditorType.FILE.key();

	/** Editor type key for the Font chooser. */
	public static final String FONT = EditorType.FONT.key();

	/** Editor type key for the multiple ColorPicker. */
	public static final String MULTICOLOR = EditorType.MULTICOLOR.key();

	/** Editor type key for the Radio buttons. */
	public static final String RADIO_BUTTON = EditorType.RADIO.key();

	/** Editor type key for the Reference chooser. */
	public static final String REFERENCE = EditorType.REFERENCE.key();

	/** show all editors, each with a checkbox to toggle its visibility */
	public static final int MODE_EXPERT = 1;

	/** show only the editors marked as visible */
	public static final int MODE_STANDARD = 0;




	/**
	 * Maps a type key to an editor class. The first class registered under a key stays, so later
	 * registrations cannot replace it. _editorsByClass is the reverse map, which
	 * generateConfigurationString uses to write the type= entry.
	 */
	private static Map<String, Class<? extends InputComponent>> _registry = new HashMap<String, Class<? extends InputComponent>>();
	private static Map<Class<? extends InputComponent>, String> _editorsByClass = new HashMap<Class<? extends InputComponent>, String>();

	static {
		// Runs before any dialog exists. Because the first registration for a key wins, these
		// built-in keys cannot be redirected to other classes later.
		registerEditor(LABEL, LabelComponent.class);
		registerEditor(TEXT, TextInputComponent.class);
		registerEditor(CHECK_BOX, CheckBoxInputComponent.class);
		registerEditor(DROP_DOWN, DropDownInputComponent.class);
		registerEditor(PASSWORD, PasswordInputComponent.class);
		registerEditor(NUMBER, NumberInputComponent.class);
		registerEditor(COLOR, ColorInputComponent.class);
		registerEditor(FILE, FileInputComponent.class);
		registerEditor(FONT, FontInputComponent.class);
		registerEditor(MULTICOLOR, MultipleColorInputComponent.class);
		registerEditor(DOUBLE, DoubleInputComponent.class);
		registerEditor(RADIO_BUTTON, RadioButtonInputComponent.class);
		registerEditor(REFERENCE, ReferenceInputComponent.class);
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public static PropertyDialog get(Component parent, String title, String configString) {
		// getFrameForComponent finds the Frame that owns the given component; for a null parent it
		// gives JOptionPane's shared root frame.
		return new PropertyDialog(JOptionPane.getFrameForComponent(parent), title, configString);
	}

	public static PropertyDialog get(Frame parent, String title, String configString) {
		return new PropertyDialog(parent, title, configString);
	}

	@SuppressWarnings({"WeakerAccess"})
	public static void registerEditor(String type, Class<? extends InputComponent> clazz) {
		if (!InputComponent.class.isAssignableFrom(clazz))
			throw new IllegalAccessError("registerEditor: class must implement " + InputComponent.class.getName());

		if (!_registry.containsKey(type)) {
			_registry.put(type, clazz);
			_editorsByClass.put(clazz, type);
		}
	}


	public PropertyDialog(Component parent, String title) {
		this(JOptionPane.getFrameForComponent(parent), title, true, null);
	}

	public PropertyDialog(Window owner, String title) {
		this(owner, title, true, null);
	}

	public PropertyDialog(Window owner, String title, String config) {
		this(owner, title, true, config);
	}

	@SuppressWarnings({"WeakerAccess"})
	public PropertyDialog(Window owner, String title, boolean modal) {
		this(owner, title, modal, null);
	}

	@SuppressWarnings({"WeakerAccess"})
	public PropertyDialog(Window owner, String title, boolean modal, String config) {
		// The configuration is parsed here, so those editors exist at once; more editors can still
		// be added before the dialog is shown.
		super(owner, title, modal);
		if (config != null) init(config);
	}

	/**
	 * Every call with true rebuilds the whole content pane through init(). Editors, buttons or a
	 * mode change made between showings therefore appear on the next show. For a modal dialog,
	 * super.setVisible(true) returns only after the dialog is hidden again.
	 */
	public void setVisible(boolean value) {

		if (value) {
			init();
			getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			GuiUtil.centerWindowOnScreen(PropertyDialog.this);
		}
		super.setVisible(value);
	}

	///////////////////////////////////////////////////////////////////////////
	// KeyListener
	///////////////////////////////////////////////////////////////////////////

	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {
	}

	/**
	 * Escape and Enter click Cancel or OK only while that button is enabled, so Enter cannot
	 * confirm while some editor is invalid. Both buttons are created in init(), so this listener
	 * works only once the dialog has been laid out.
	 */
	public void keyReleased(KeyEvent ke) {
		if (ke.getKeyCode()==KeyEvent.VK_ESCAPE && _btnCancel.isEnabled()) {
			_btnCancel.doClick();
		} else if (ke.getKeyCode()==KeyEvent.VK_ENTER && _btnOk.isEnabled()) {
			_btnOk.doClick();
		} else {
			super.processKeyEvent(ke);
		}

	}

	/**
	 * Read only by init(). Any value other than MODE_EXPERT gives the standard layout.
	 */
	protected int mode = MODE_STANDARD;

	/**
	 * Extra buttons supplied by the caller. They are placed to the left of OK and Cancel each time
	 * init() runs.
	 */
	protected Vector<AbstractButton> _buttons = new Vector<AbstractButton>();
	protected JButton _btnOk;
	protected JButton _btnCancel;
	/**
	 * Result of the last fireValueChanged. It starts false, so OK starts disabled unless
	 * validation has run before the dialog is shown; getResult makes sure it has.
	 */
	protected boolean _inputValid;

	/**
	 * These three collections are kept in step by add(): lookup by unique name, insertion order
	 * (which is also the layout order), and the per-editor visibility flag.
	 */
	protected Map<String, InputComponent> _componentsByName = new HashMap<String, InputComponent>();
	protected List<InputComponent> _components = new Vector<InputComponent>();
	protected Map<InputComponent, Boolean> _componentsVisibility = new HashMap<InputComponent, Boolean>();


	/**
	 * Entries are split on every comma, so no comma may appear inside brackets. Accepted forms
	 * are: "name" for a plain text editor, "name[key]" with a registered type key, "name[k=v;k=v]"
	 * with a type entry, and "name[a|b|c]" for a drop-down. Each name may be "key:label". For
	 * example, "b:Drop Down[HALLO:hallo|HIER:hier]" has no registry key and no type entry but
	 * contains '|', so it becomes drop-down b with the label "Drop Down".
	 */
	public void init(String configString) {
		StringTokenizer st = new StringTokenizer(configString, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			int valuesIndex = token.indexOf('[');
			// Without a closing ']' the whole token, bracket included, becomes the name of a text
			// editor.
			if ((valuesIndex > -1) && (token.endsWith("]"))) {
				String params = token.substring(valuesIndex + 1, token.length() - 1);
				token = token.substring(0, valuesIndex);
				if (_registry.containsKey(params)) {
					addEditor(token, params);
				} else {
					Map<String, String> map = toMap(params, ';', '=');
					if (map.containsKey("type")) {
						// The Map is passed to init(Object), so every String entry, "type"
						// included, goes through setProperty and ends up in the editor's
						// properties.
						addEditor(token, map.get("type")).init(map);
					} else {
						// A '|' at position 0 does not count here. Options such as "|a" therefore
						// fall through to the error message, and that entry is skipped.
						if (params.indexOf('|') > 0) {
							addEditor(token, DROP_DOWN).init(params);
						} else {
							System.err.println("PropertyDialog.init: cannot determine type for '" + token + "'");
						}
					}
				}
			} else {
				addEditor(token, TEXT);
			}
		}
	}


	/**
	 * Builds the content from scratch: the buttons go along the south edge and a grid-bag panel of
	 * editor rows goes on the north edge. It is called from setVisible(true), so the editors
	 * already registered decide what is shown.
	 */
	protected void init() {
		setResizable(true);
		setContentPane(new BgrdPanel());
		getContentPane().setLayout(new BorderLayout());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		for (AbstractButton button : _buttons) {
			buttons.add(button);
		}

		// The button texts come from the keys global_OK and global_Cancel of whatever
		// ResourceBundle has been registered with LookUp; without one this lookup cannot supply
		// them.
		final ResourceBundle resourceBundle = LookUp.get(ResourceBundle.class);

		_btnOk = new FsButton(resourceBundle.getString("global_OK"));
		_btnOk.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = 8030365862989690173L;

            public void actionPerformed(ActionEvent e) {
				// _ok is set before hiding, because getResult reads it as soon as the modal
				// setVisible call returns.
				_ok = true;
				setVisible(false);
			}
		});
		// OK starts in the state found by the most recent fireValueChanged, even though the button
		// did not exist when that validation ran.
		_btnOk.setEnabled(_inputValid);
		_btnOk.setOpaque(false);
		_btnOk.addKeyListener(this);
		buttons.add(_btnOk);

		_btnCancel = new FsButton(resourceBundle.getString("global_Cancel"));
		_btnCancel.addActionListener(new AbstractAction() {
            private static final long serialVersionUID = -2102122081139774008L;

            public void actionPerformed(ActionEvent e) {
				_ok = false;
				setVisible(false);
			}
		});
		_btnCancel.setOpaque(false);
		_btnCancel.addKeyListener(this);
		buttons.add(_btnCancel);

		getContentPane().add("South", buttons);

		JPanel middle = new JPanel();
		middle.setOpaque(false);
		GridBagLayout gbl = new GridBagLayout();
		middle.setLayout(gbl);
		middle.setBorder(new EmptyBorder(5, 5, 5, 5));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		if (mode == MODE_EXPERT)
			gbc.gridheight = _components.size();
		else
			gbc.gridheight = _componentsVisibility.size();
		for (final InputComponent inputComponent : _components) {
			// Standard mode leaves out editors whose visibility flag is off; expert mode shows all
			// of them so the flags can be changed.
			if ((mode != MODE_EXPERT) && (!_componentsVisibility.get(inputComponent))) {
				continue;
			}
			Component component = inputComponent.getComponent();
			// An editor whose component is null is left out entirely, label included. A
			// LabelComponent without text is one such case.
			if (component == null) {
				continue;
			}
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.gridx = 0;
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.weightx = .3;
			// Column 0 holds the label (weight .3) and column 1 the editor (weight .7). In
			// standard mode the editor fills the rest of the row; in expert mode it takes one cell
			// so that column 2 is free for the visibility checkbox.
			JComponent labelComponent = inputComponent.getLabel();
			if (labelComponent != null) {
				labelComponent.setBorder(new EmptyBorder(5, 5, 5, 5));
				gbl.setConstraints(labelComponent, gbc);
				middle.add(labelComponent);
				gbc.gridx = 1;
				gbc.gridwidth = mode == MODE_EXPERT ? 1 : GridBagConstraints.REMAINDER;
			} else {
				// An editor with no label, such as LabelComponent, starts at column 0 and spans
				// both columns.
				gbc.gridwidth = 2;
			}

			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = .7;
			gbl.setConstraints(component, gbc);
			middle.add(component);

			// The checkbox writes straight into _componentsVisibility. A toggle therefore changes
			// what generateConfigurationString writes, what hasVisible reports and what the next
			// standard-mode layout shows, but not what getValues returns.
			if (mode == MODE_EXPERT) {
				JLabel visLabel = new JLabel("anzeigen");
				JPanel visible = new JPanel();
				visible.setOpaque(false);
				visible.setLayout(new BorderLayout());
				visible.add(visLabel, BorderLayout.WEST);
				final JCheckBox checkBox = new JCheckBox();
				checkBox.setOpaque(false);
				checkBox.setSelected(_componentsVisibility.get(inputComponent));
				checkBox.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						_componentsVisibility.put(inputComponent, checkBox.isSelected());
					}
				});
				visible.add(checkBox, BorderLayout.CENTER);
				gbc.insets = new Insets(0, 5, 0, 0);
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.gridx = 2;
				gbc.gridwidth = GridBagConstraints.REMAINDER;
				gbc.anchor = GridBagConstraints.EAST;
				gbc.weightx = 0;
				gbl.setConstraints(visible, gbc);
				middle.add(visible);
			}
		}
		getContentPane().add("North", middle);

		// Key events
		ActionListener close = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_btnCancel.doClick();
			}
		};
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so Escape reaches Cancel even
		// when the focused component has no key listener from this dialog.
		getRootPane().registerKeyboardAction(close, KeyStroke.getKeyStroke(
				KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// pack() must run first so that getWidth and getHeight are the final size used for
		// centring.
		pack();
		Dimension dim = getToolkit().getScreenSize();
		setLocation((dim.width - getWidth()) / 2, (dim.height - getHeight()) / 2);

	}

	@SuppressWarnings({"TypeMayBeWeakened"})
	public String generateConfigurationString() {
		Iterator it = _components.iterator();
		String configString = "";
		while (it.hasNext()) {
			InputComponent component = (InputComponent) it.next();
			if (!_componentsVisibility.get(component))
				continue;
			// An editor without a JLabel (such as a LabelComponent) writes its value as the label.
			configString += component.getName() + ":" + (component.getLabel() instanceof JLabel ? ((JLabel) component.getLabel()).getText() : component.getValue());
			configString += "[";
			// Editors added directly through add() with an unregistered class get no type entry.
			String editor = _editorsByClass.get(component.getClass());
			if (editor != null)
				configString += "type=" + editor + ";";
			for (Object o : component.getProperties().keySet()) {
				String key = (String) o;
				Object value = component.getProperties().get(key);
				if (!(value instanceof String))
					continue;
				configString += key + "=" + value + ";";
			}

			// Removes the last property separator before the closing bracket is added.
			if (configString.endsWith(";"))
				configString = configString.substring(0, configString.length() - 1);
			if (configString.indexOf("[") == configString.length())
				configString = configString.substring(0, configString.lastIndexOf("[") - 1);
			else configString += "]";
			configString += ",";
		}
		// Removes the separator after the last entry.
		if (configString.endsWith(","))
			configString = configString.substring(0, configString.length() - 1);
		return configString;
	}


	/**
	 * These button methods only change _buttons. The change shows up the next time init() builds
	 * the dialog.
	 */
	public void addButton(AbstractButton button) {
		_buttons.add(button);
	}

	public void removeButton(AbstractButton button) {
		_buttons.remove(button);
	}

	public void removeAllButtons() {
		_buttons.clear();
	}

	/**
	 * Builds "name=value" pairs from getValues, joined by commas, in HashMap order. Values that
	 * are null or whose toString() is empty are left out, so a blank colour (whose toString is "")
	 * or an empty number field does not appear. Values are written through toString() without
	 * escaping.
	 */
	public String generateValueString() {
		String valueString = "";
		Map<String, Object> values = getValues();
		for (Object o : values.keySet()) {
			String key = (String) o;
			Object value = values.get(key);
			if ((value == null) || "".equals(value.toString())) continue;
			value = value.toString();
			valueString += key + "=" + value + ",";
		}

		if (valueString.endsWith(","))
			valueString = valueString.substring(0, valueString.length() - 1);

		return valueString;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Daten
	/////////////////////////////////////////////////////////////////////////////////////////


	private boolean _ok;

	@SuppressWarnings({"UnusedDeclaration"})
	public boolean getResult() {
		fireValueChanged(null);
		setVisible(true);
		return _ok;
	}

	/**
	 * With a non-null editor that is invalid, only that editor is marked and the dialog becomes
	 * invalid, and the others are not checked. With null or a valid editor, every editor is
	 * rechecked and recoloured. For example, a bad entry in one field turns its label red and
	 * disables OK; once it is corrected, the full pass keeps OK disabled if another editor is
	 * still invalid.
	 */
	public void fireValueChanged(InputComponent comp) {
		if (comp != null && !comp.inputValid()) {
			_inputValid = false;
			comp.signalValidity(false);
		} else {
			_inputValid = true;
			for (Object _component : _components) {
				InputComponent inputComponent = (InputComponent) _component;
				if (inputComponent.inputValid()) {
					inputComponent.signalValidity(true);
				} else {
					_inputValid = false;
					inputComponent.signalValidity(false);
				}
			}
		}
		// Before the first init() there is no OK button; the result is kept in _inputValid and
		// applied when the button is built.
		if (_btnOk != null) _btnOk.setEnabled(_inputValid);

	}


	@Deprecated
	public Map getResultMap() {
		return getValues();
	}


	/**
	 * Hidden editors are included. The keys are editor names, and the value types depend on the
	 * editor: String, Integer or Long, Double, Color, Font or collections.
	 */
	public Map<String, Object> getValues() {
		Map<String, Object> result = new HashMap<String, Object>(_components.size());
		for (InputComponent inputComponent : _components) {
			result.put(inputComponent.getName(), inputComponent.getValue());
		}
		return result;
	}


	/**
	 * Returns null both for an unknown name and for an editor whose value is null.
	 */
	public Object getValue(String name) {
		InputComponent inputComponent = _componentsByName.get(name);
		if (inputComponent == null) {
			return null;
		}
		return inputComponent.getValue();
	}

	@SuppressWarnings({"unchecked"})
	public void setValues(Map values) {
		for (Object o : values.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			if (entry.getKey() instanceof String)
				setValue((String) entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @deprecated use setValue instead
	 */
	@Deprecated
	@SuppressWarnings({"UnusedDeclaration"})
	public void setFieldValue(String name, Object value) {
		setValue(name, value);
	}

	/**
	 * A name with no editor is ignored without any error.
	 */
	public void setValue(String name, Object value) {
		InputComponent inputComponent = _componentsByName.get(name);
		if (inputComponent != null) {
			inputComponent.setValue(value);
		}
	}

	@SuppressWarnings({"WeakerAccess"})
	public <T extends InputComponent> T addEditor(String conf, Class<T> clazz) {
		Object o = getKeyLabel(conf);
		if (o instanceof KeyLabel) {
			KeyLabel kl = (KeyLabel) o;
			return addEditor(kl._key, kl._label, clazz);
		} else {
			return addEditor(conf, conf, clazz);
		}
	}

	public InputComponent addEditor(String conf, String type) {
		Object o = getKeyLabel(conf);
		if (o instanceof KeyLabel) {
			KeyLabel kl = (KeyLabel) o;
			return addEditor(kl._key, kl._label, type);
		} else {
			return addEditor(conf, conf, type);
		}
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public <T extends InputComponent> T addEditor(String name, String label, Class<T> clazz) {
		try {
			T inputComponent;
			try {
				clazz.getConstructor();
				inputComponent = clazz.newInstance();
			} catch (NoSuchMethodException e) {
				// inner (non-static) editor classes need the enclosing dialog
				Constructor constructor = clazz.getConstructor(PropertyDialog.class);
				//noinspection RedundantArrayCreation
				inputComponent = clazz.cast(constructor.newInstance(new Object[]{this}));
			}
			// From here on the editor's own fireValueChanged reaches this dialog. Values set
			// inside a constructor before this point do not trigger validation.
			inputComponent.setChangeListener(this);
			inputComponent.setName(name);
			// LabelComponent has no separate label, so the label text becomes its displayed value.
			if (clazz == LabelComponent.class)
				inputComponent.setValue(label);
			else
				inputComponent.setLabel(label);
			// Asks the editor for its component so that Enter and Escape pressed inside it reach
			// keyReleased. For editors that build their component lazily, this call may be the one
			// that creates it.
			inputComponent.addKeyListenter(this);
			add(inputComponent);
			return inputComponent;
		} catch (Exception e) {
			Logging.logError("PropertyDialog.addEditor() - " + e, e, PropertyDialog.class);
			throw new IllegalAccessError(clazz.getName());
		}
	}

	@SuppressWarnings({"UnusedDeclaration"})
	public InputComponent addEditor(String name, String label, String type) {
		try {
			// An unknown key throws IllegalAccessError inside the try. Being an Error, it skips
			// the catch below and keeps its "unknown type" message.
			Class<? extends InputComponent> clazz = _registry.get(type);
			if (clazz == null)
				throw new IllegalAccessError("unknown type '" + type + "'");
			return addEditor(name, label, clazz);
		} catch (Exception e) {
			//noinspection UseOfSystemOutOrSystemErr
			//noinspection CallToPrintStackTrace
			e.printStackTrace();
			throw new IllegalAccessError(type);
		}
	}

	@SuppressWarnings({"WeakerAccess"})
	public void add(InputComponent inputComponent) {
		if (_componentsByName.containsKey(inputComponent.getName())) {
			throw new IllegalAccessError("duplicate name '" + inputComponent.getName() + "'");
		}
		_componentsByName.put(inputComponent.getName(), inputComponent);
		_components.add(inputComponent);
		_componentsVisibility.put(inputComponent, true);
	}




/*//////////////////////////////////////////////////////////////////////////////////////////
 *	Die Eingabekomponenten, die ueber addEditor hinzugefuegt werden
 */


	public interface InputComponent {
		/**
		 * Contract for every editor. The dialog uses the optional label, the Swing component, the
		 * name, the value, validity with its visual signal, and a property map that
		 * generateConfigurationString reads back.
		 */
		JComponent getLabel();

		@SuppressWarnings({"UnusedDeclaration"})
		void setLabel(String label);

		String getName();

		void setName(String name);

		Object getValue();

		void setValue(Object value);

		Component getComponent();

		boolean inputValid();

		@SuppressWarnings({"UnusedDeclaration"})
		void setChangeListener(PropertyDialog listener);

		/**
		 * init(String) receives the bracket text from the configuration, and init(Object) receives
		 * parsed maps or ready-made lists.
		 */
		void init(String initString);

		void init(Object initValue);

		void setProperty(String property, String value);

		void setProperty(String property, Object value);

		@SuppressWarnings({"RawUseOfParameterizedType"})
		Map getProperties();

		void signalValidity(boolean valid);

		@SuppressWarnings({"UnusedDeclaration"})
		void addKeyListenter(KeyListener keyListener);
	}

	/**
	 * Base for the editors. It provides a lazily created JLabel, a property map, a link back to
	 * the dialog for change events, validity that is always true by default, and a validity signal
	 * that colours the label black or red.
	 */
	public static abstract class InputComponentAdapter implements InputComponent {

		protected Map<String, Object> properties = new HashMap<String, Object>();

		protected PropertyDialog _changeListener;
		protected JLabel _labelComponent;
		protected String _name;

		/**
		 * Created on first use, so setLabel, getLabel and getLabelText work in any order.
		 */
		private JLabel _getLabel() {
			if (_labelComponent == null) {
				_labelComponent = new JLabel();
			}
			return _labelComponent;
		}

		@SuppressWarnings({"NullableProblems"})
		public void addKeyListenter(KeyListener keyListener) {
			Component component = getComponent();
			if (component != null) component.addKeyListener(keyListener);
		}

		public JComponent getLabel() {
			return _getLabel();
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public String getLabelText() {
			return _getLabel().getText();
		}

		public final String getName() {
			return _name;
		}

		@SuppressWarnings({"MethodOverridesFinalMethod"})
		public final void setName(String value) {
			_name = value;
		}

		@SuppressWarnings({"MethodOverridesFinalMethod"})
		public final void setLabel(String value) {
			_getLabel().setText(value);
		}

		public boolean inputValid() {
			return true;
		}

		@SuppressWarnings({"MethodOverridesFinalMethod"})
		public final void setChangeListener(PropertyDialog listener) {
			_changeListener = listener;
		}

		/**
		 * Does nothing until addEditor has set the listener. Values set during construction
		 * therefore trigger no validation.
		 */
		protected void fireValueChanged() {
			if (_changeListener != null)
				_changeListener.fireValueChanged(this);
		}

		/**
		 * The string is read as "key=value;key=value" pairs through toMap.
		 */
		public void init(String initString) {
			init(PropertyDialog.toMap(initString));
		}

		@SuppressWarnings({"RawUseOfParameterizedType"})
		public void init(Object initValue) {
			// Only entries whose key and value are both Strings are applied; other maps and other
			// object types are ignored.
			if (initValue instanceof Map) {
				for (Object o : ((Map) initValue).entrySet()) {
					Map.Entry entry = (Map.Entry) o;
					if (entry.getKey() instanceof String && entry.getValue() instanceof String)
						setProperty((String) entry.getKey(), (String) entry.getValue());
				}
			}
		}

		public void setProperty(String property, String value) {
			properties.put(property, value);
		}

		/**
		 * The object is stored as String.valueOf(value), so null becomes the text "null".
		 */
		public void setProperty(String property, Object value) {
			setProperty(property, String.valueOf(value));
		}

		@SuppressWarnings({"RawUseOfParameterizedType"})
		public Map getProperties() {
			//noinspection RawUseOfParameterizedType
			return properties;
		}

		public void signalValidity(boolean valid) {
			getLabel().setForeground(valid ? Color.black : Color.red);
		}
	}

	/**
	 * The value is the String "1" or "0", not a Boolean.
	 */
	public static class CheckBoxInputComponent extends InputComponentAdapter {
		final private JCheckBox _component;

		@SuppressWarnings({"WeakerAccess"})
		public CheckBoxInputComponent() {
			_component = new JCheckBox();
			_component.setOpaque(false);
		}

		public Object getValue() {
			if (_component.isSelected())
				return "1";
			else
				return "0";
		}

		/**
		 * Accepts null (unchecked), a Boolean, or any object whose trimmed, upper-cased text is
		 * "1", "TRUE" or "YES". For example, " yes " becomes "YES" and checks the box, while "on"
		 * leaves it unchecked.
		 */
		public void setValue(Object value) {
			if (value == null) {
				_component.setSelected(false);
			} else
			if (value instanceof Boolean) {
				_component.setSelected((Boolean)value);
			} else {
				String s = value.toString().trim().toUpperCase(Locale.ENGLISH);
				_component.setSelected("1".equals(s) || "TRUE".equals(s) || "YES".equals(s));
			}
		}

		public Component getComponent() {
			return _component;
		}

	}

	/**
	 * Builds its option list only when setValue receives a collection. Each option's toString() is
	 * both what is shown and the value returned.
	 */
	public static class RadioButtonInputComponent extends InputComponentAdapter implements ItemListener {
		@SuppressWarnings({"UnusedDeclaration"})
		final private static int MARGIN = 3;

		private JPanel _component;
		private JScrollPane _componentWrapper;
		private ButtonGroup _buttonGroup;
		private Map<ButtonModel, String> _buttonModels;

		@SuppressWarnings({"WeakerAccess"})
		public void setValue(Iterable collection) {
			_component = new JPanel( new GridBagLayout() );
			_componentWrapper = new JScrollPane( _component, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			GridBagConstraints constraints = new GridBagConstraints();
			final GBCFactory gbc = new GBCFactory(constraints);
			Insets insets = new Insets(MARGIN, MARGIN, MARGIN, MARGIN);
			_componentWrapper.setBorder(new EmptyBorder(0,0,0,0));

			_buttonModels = new HashMap<ButtonModel, String>();
			_buttonGroup = new ButtonGroup();

			int row = 0;
			for (Object o : collection) {
				constraints = gbc.create( 0, row, insets );
				constraints.anchor = GridBagConstraints.NORTHWEST;
				constraints.weightx = 1d;
				JRadioButton option = new JRadioButton(o.toString());
				option.setOpaque(false);
				option.addItemListener(this);
				option.setSelected(row == 0);

				_buttonModels.put(option.getModel(), o.toString());
				_component.add( option, constraints );
				_buttonGroup.add(option);
				_component.setOpaque(false);
				row++;
			}

			// The scroll viewport is sized for six rows from the height of the first button, or 20
			// when there are none. For example, h=20 gives (20+3*2)*6 = 156 pixels.
			int h = _buttonGroup.getButtonCount() > 0 ?  (int) _buttonGroup.getElements().nextElement().getPreferredSize().getHeight() : 20;

			_componentWrapper.setPreferredSize( new Dimension(_component.getWidth() + 20, (h+MARGIN*2)*6)  );
		}

		public Object getValue() {
			// Looks up the selected button's model in the map. With no selection the result is
			// null.
			return _buttonModels.get(_buttonGroup.getSelection());
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public int getSelectedIndex() {
			final ButtonModel selectedModel = _buttonGroup.getSelection();
			Component[] components = _component.getComponents();
			for (int i = 0; i < components.length; i++) {
				Component component = components[i];
				if (component instanceof JRadioButton) {
					if (((JRadioButton) component).getModel() == selectedModel) {
						return i;
					}
				}
			}
			return -1;
		}

		public void setValue(Object value) {
			// Only collections are accepted; any other value fails this cast with
			// ClassCastException.
			@SuppressWarnings({"unchecked"}) Collection<Object> collection = (Collection<Object>) value;
			setValue(collection);
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public void setSelected(Object selectedValue) {
			for (Map.Entry<ButtonModel, String> entry : _buttonModels.entrySet()) {
				if (entry.getValue().equals(selectedValue.toString())) {
					entry.getKey().setSelected(true);
					break;
				}
			}
		}

		public Component getComponent() {
			return _componentWrapper == null? new JScrollPane() : _componentWrapper;
		}

		public void itemStateChanged(ItemEvent e) {
			fireValueChanged();
		}

		@Override
		public boolean inputValid() {
			return true;
		}
	}

	/**
	 * Items are either KeyLabel objects (the label is shown, the key is returned) or plain values.
	 * _allowInput makes the combo editable, and _allowEmpty decides whether an empty value is
	 * valid.
	 */
	public static class DropDownInputComponent extends InputComponentAdapter {
		private JComboBox _component;
		private boolean _allowInput;
		private boolean _allowEmpty = true;




		/**
		 * When the combo is editable and no KeyLabel is selected, the typed editor text is the
		 * value. A selected KeyLabel returns its key: with items "i:1|ii:2", choosing the entry
		 * shown as "1" gives "i".
		 */
		public Object getValue() {
			Object result = _component.getSelectedItem();
			if (_allowInput && !((result instanceof KeyLabel))) {
				result = ((JTextComponent)_component.getEditor().getEditorComponent()).getText();
			}
			if (result instanceof KeyLabel)	return ((KeyLabel)result)._key;
			return result;
		}

		/**
		 * Tries the value directly first. If a String does not end up selected, it searches for a
		 * KeyLabel with that key, since KeyLabel equality looks only at keys. For example,
		 * setValue("HIER") selects the item shown as "hier". If nothing matches, the selection is
		 * left as the combo set it.
		 */
		public void setValue(Object value) {
			getComponent();
			_component.setSelectedItem(value);
			Object selection = _component.getSelectedItem();
			if ((selection == null || !selection.equals(value)) && (value instanceof String)) {
				KeyLabel kl = new KeyLabel((String) value, "");
				for (int i = 0; i < _component.getItemCount(); i++) {
					if (kl.equals(_component.getItemAt(i))) {
						_component.setSelectedIndex(i);
						return;
					}
				}
			}
		}
		
		protected JComboBox createComponent()
		{
			return new JComboBox(new Vector());
		}

		/**
		 * Creates an empty combo if none exists yet. The editable flag is applied on every call,
		 * so an "input" property set after creation takes effect at layout time.
		 */
		public Component getComponent() {
			if (_component == null) {
				_component = createComponent();
			}
			_component.setEditable(_allowInput);
			return _component;
		}


		@SuppressWarnings({"RawUseOfParameterizedType"})
		public void init(Object initValue) {
			if (initValue instanceof Vector) {
				_component = new JComboBox((Vector) initValue);
			} else if (initValue instanceof Object[]) {
				_component = new JComboBox((Object[]) initValue);
			} else if (initValue instanceof Collection) {
				_component = new JComboBox(new Vector((Collection) initValue));
			} else if (initValue instanceof Map) {
				super.init(initValue);
			}
		}


		/**
		 * Options are separated by '|' and each may be "key:label". For example, "HALLO:hallo|NUR
		 * WERT" gives KeyLabel(HALLO, hallo) and the plain string "NUR WERT".
		 */
		public void init(String initString) {
			Collection<Object> values = new Vector<Object>();
			StringTokenizer valueTokens = new StringTokenizer(initString, "|");
			while (valueTokens.hasMoreTokens()) {
				values.add(PropertyDialog.getKeyLabel(valueTokens.nextToken()));
			}
			init(values);
		}

		/**
		 * "input" and "empty" are true for true, 1 or yes in any case. "values" rebuilds the items
		 * through init(String).
		 */
		public void setProperty(String property, String value) {
			if ("input".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				_allowInput = "true".equals(value)||"1".equals(value)||"yes".equals(value);
			} else if ("empty".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				_allowEmpty = "true".equals(value)||"1".equals(value)||"yes".equals(value);
			} else if ("values".equalsIgnoreCase(property)) {
				init(value);
			} else {
				super.setProperty(property, value);
			}
			// For "input" and "empty" the value stored is the trimmed, lower-cased one, because
			// value was reassigned above.
			properties.put(property, value);
		}

		@Override
		public void setProperty(String property, Object value) {
			// The renderer is set on the combo that exists now; a combo created later by init does
			// not get it.
			if ("renderer".equals(property) && value instanceof ListCellRenderer)
				_component.setRenderer((ListCellRenderer) value);

			super.setProperty(property, value);
		}

		/**
		 * When empty values are not allowed, both a null value and one whose text is empty make
		 * the editor invalid.
		 */
		public boolean inputValid() {
			return _allowEmpty || (getValue() != null && getValue().toString().length() > 0);
		}
	}

	/**
	 * Read-only text row. Its value is the text itself, getLabel returns null so no label column
	 * is used, and signalValidity does nothing because there is no label to colour.
	 */
	public static class LabelComponent extends InputComponentAdapter {
		private String _label;
		private JPanel _component;

		public JComponent getLabel() {
			return null;
		}

		public Object getValue() {
			return _label;
		}

		/**
		 * The value is cast to String, so non-String values throw ClassCastException. The panel is
		 * rebuilt only if getComponent has already created it.
		 */
		public void setValue(Object value) {
			_label = (String) value;
			if (_component != null) {
				_component.removeAll();
				for (String text : _label.split("\n")) {
					JLabel label = new JLabel(text);
					label.setOpaque(false);
					_component.add(label);
				}
			}
		}

		/**
		 * Built on the first call once text exists, with one JLabel per "\n"-separated line in a
		 * flowing row. While the text is null it returns null, and the dialog skips the row.
		 */
		public Component getComponent() {
			if (_component == null && _label != null) {
				_component = new JPanel(new FlowLayout(FlowLayout.LEADING));
				_component.setOpaque(false);
				for (String text : _label.split("\n")) {
					JLabel label = new JLabel(text);
					label.setOpaque(false);
					_component.add(label);
				}
			}
			return _component;
		}

		public void signalValidity(boolean valid) {
			//noop
		}
	}

	/**
	 * Single-line editor built on RestrictedTextField. Every document change fires validation.
	 * Validity combines the empty rule with an optional whitelist and blacklist of whole values.
	 */
	public static class TextInputComponent extends InputComponentAdapter implements DocumentListener {
		@SuppressWarnings({"UnusedDeclaration"})
		final public static String FORBIDDEN_WORDS_PROP = "forbidden_words";
		@SuppressWarnings({"UnusedDeclaration"})
		final public static String ALLOW_EMPTY_PROP = "empty";
		@SuppressWarnings({"UnusedDeclaration"})
		final public static String ALLOWED_CHARS_PROP = "allowed";

		/**
		 * Shared with the subclasses, which restrict its characters or place it inside their own
		 * panels.
		 */
		final protected RestrictedTextField _component;

		@SuppressWarnings({"rawtypes"})
		protected Collection _allowedWords;
		@SuppressWarnings({"rawtypes"})
		protected Collection _forbiddenWords;
		protected boolean _allowEmpty;

		public TextInputComponent() {
			this._component = new RestrictedTextField(30);

			this._component.getDocument().addDocumentListener(this);
			_allowEmpty = true;
		}

		public Object getValue() {
			return _component.getText();
		}

		@SuppressWarnings({"RawUseOfParameterizedType"})
		@Override
		public Map getProperties() {
			return properties;
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public String getText() {
			return _component.getText();
		}

		public void setValue(Object value) {
			if (value==null) {
				_component.setText("");
			} else {
				_component.setText(value.toString());
			}
		}

		public Component getComponent() {
			return _component;
		}

		/**
		 * "maxlen" that is not a number is ignored. Boolean-like flags accept 1 and true, and
		 * "empty" and "enabled" also accept yes. Keys not handled here go to the adapter, and
		 * every key is recorded in properties as given.
		 */
		public void setProperty(String property, String value) {
			if ("maxlen".equalsIgnoreCase(property)) {
				try {
					_component.setMaxLength(Integer.parseInt(value));
				} catch (NumberFormatException e) {
					/* Fallback */
				}
			} else if ("allowed".equalsIgnoreCase(property)) {
				_component.setAllowedCharset(value);
			} else if ("forbidden".equalsIgnoreCase(property)) {
				_component.setForbiddenChars(value);
			} else if ("upcase".equalsIgnoreCase(property)) {
				_component.setToUpperCase("1".equals(value)||"true".equalsIgnoreCase(value));
			} else if ("lowcase".equalsIgnoreCase(property)) {
				_component.setToLowerCase("1".equals(value)||"true".equalsIgnoreCase(value));
			} else if ("empty".equalsIgnoreCase(property)) {
				_allowEmpty = ("true".equalsIgnoreCase(value)||"1".equals(value)||"yes".equalsIgnoreCase(value));
			} else if ("enabled".equalsIgnoreCase(property)) {
				_component.setEnabled("true".equalsIgnoreCase(value)|"1".equals(value)||"yes".equalsIgnoreCase(value));
			} else {
				super.setProperty(property, value);
			}
			properties.put(property, value);
		}

		/**
		 * All three document events lead to fireValueChanged, so the dialog revalidates on every
		 * keystroke.
		 */
		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void changedUpdate(DocumentEvent e) {
			fireValueChanged();
		}

		@Override
		@SuppressWarnings({"rawtypes"})
		public void setProperty(String property, Object value) {
			// Object-valued properties are recorded before being handled, so Collections and
			// Booleans also end up in getProperties. generateConfigurationString writes out only
			// the String values.
			properties.put(property, value);
			// Presetting from dialog
			if (("allowed_words".equals(property)) && (value instanceof Collection)) {
				// The collection is compared with getValue(), which for this class is the field
				// text, so it should hold Strings.
				_allowedWords = (Collection) value;
			} else if ((FORBIDDEN_WORDS_PROP.equals(property)) && (value instanceof Collection)) {
				_forbiddenWords = (Collection) value;
			} else if (("maxlen".equals(property)) && (value instanceof Number)) {
				_component.setMaxLength(((Number) value).intValue());
			} else if (("upcase".equals(property)) && (value instanceof Boolean)) {
				_component.setToUpperCase((Boolean) value);
			} else if (("lowcase".equals(property)) && (value instanceof Boolean)) {
				_component.setToLowerCase((Boolean) value);
			} else if (("enabled".equals(property)) && (value instanceof Boolean)) {
				_component.setEnabled((Boolean) value);
			} else if ("uid_character_replacer".equals(property)&& value instanceof CharacterReplacer) {
				_component.setCharacterReplacer((CharacterReplacer) value);
			} else
				super.setProperty(property, value);
		}

		/**
		 * The text must be non-empty unless empty is allowed, must be in the allowed words if any
		 * are set, and must not be in the forbidden words.
		 */
		@Override
		public boolean inputValid() {
			return super.inputValid() &&
					(_allowEmpty || getText().length() > 0) &&
					allowed() &&
					notForbidden();
		}

		boolean allowed() {
			return _allowedWords == null || _allowedWords.contains(getValue());
		}

		boolean notForbidden() {

			return _forbiddenWords == null || !_forbiddenWords.contains(getValue());
		}

	}

	/**
	 * Masked text field. setValue keeps the real value aside and shows a fixed marker string
	 * instead, so the stored value is never put into the field.
	 */
	public static class PasswordInputComponent extends TextInputComponent {
		private String _value;

		public PasswordInputComponent() {
			super();
			_component.setHideTyping(true);
		}

		public void setValue(Object value) {
			if (value == null) {
				_value = "";
			} else {
			 _value = value.toString();
			}
			// While the field still holds exactly this marker, getValue returns the stored value.
			// As soon as the user edits the field, the typed text is returned instead.
			super.setValue("\u9999");
		}

		public Object getValue() {
			String s = (String) super.getValue();
			if ("\u9999".equals(s)) {
				return _value;
			} else {
				return s;
			}
		}

		/**
		 * Requires a non-empty value; the empty rule and word lists of the parent class are not
		 * consulted.
		 */
		public boolean inputValid() {
			return getValue().toString().length() > 0;
		}
	}

	/**
	 * Integer field that by default allows digits and a minus sign. Numbers passed to setValue are
	 * shown through toString().
	 */
	public static class NumberInputComponent extends TextInputComponent {
		@SuppressWarnings({"WeakerAccess"})
		public NumberInputComponent() {
			super();
			_component.setAllowedCharset("-0123456789");
			_component.setText("");
		}

		@Override
		public void setValue(Object value) {
			if (value instanceof Number)
				super.setValue(value.toString());
			else
				super.setValue(value);
		}

		/**
		 * Empty text gives "". Text longer than nine characters is parsed as Long, shorter text as
		 * Integer. For example, "4711" gives Integer 4711, "-123456789" (ten characters) gives a
		 * Long, and "-" or "1-2" print a stack trace and give "".
		 */
		public Object getValue() {
			Object result;
			String s = (String) super.getValue();
			//noinspection IfMayBeConditional
			if (s == null || s.length() == 0) {
				result = "";
			} else {
				if (s.length() > 9) {
					try {
						result = new Long(s);
					} catch (NumberFormatException e) {
						//noinspection UseOfSystemOutOrSystemErr
						//noinspection CallToPrintStackTrace
						e.printStackTrace();
						result = "";
					}
				} else {
					try {
						result = new Integer(s);
					} catch (NumberFormatException e) {
						//noinspection UseOfSystemOutOrSystemErr
						//noinspection CallToPrintStackTrace
						e.printStackTrace();
						result = "";
					}
				}
			}
			return result;
		}

		/**
		 * "negative" set to 1 or true in any case keeps the minus sign allowed. Any other value,
		 * including yes, allows digits only.
		 */
		public void setProperty(String property, String value) {
			if ("negative".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				if (value.equals("1") || value.equals("true")) {
					_component.setAllowedCharset("-0123456789");
				} else {
					_component.setAllowedCharset("0123456789");
				}
			} else {
				super.setProperty(property, value);
			}
			properties.put(property, value);
		}
	}

	/**
	 * Decimal field that adds '.' to the allowed characters.
	 */
	public static class DoubleInputComponent extends NumberInputComponent {
		@SuppressWarnings({"WeakerAccess"})
		public DoubleInputComponent() {
			super();
			_component.setAllowedCharset("-0123456789.");
			_component.setText("");
		}

		@Override
		public void setValue(Object value) {
			if (value instanceof Number) {
				super.setValue(value.toString());
			} else {
				super.setValue(value);
			}
		}

		/**
		 * Returns a Double, or "" when parsing fails, for example on empty text or "1.2.3".
		 */
		public Object getValue() {
			String s = _component.getText();
			try {
				return new Double(s);
			} catch (Exception e) {
				return "";
			}
		}

		/**
		 * Handled here rather than in NumberInputComponent so that the '.' stays in the allowed
		 * characters.
		 */
		public void setProperty(String property, String value) {
			if ("negative".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				if (value.equals("1") || value.equals("true")) {
					_component.setAllowedCharset("-0123456789.");
				} else {
					_component.setAllowedCharset("0123456789.");
				}
			} else {
				super.setProperty(property, value);
			}
			properties.put(property, value);
		}

		/**
		 * The text must also parse as a double, so an empty field is invalid even when empty
		 * values are allowed.
		 */
		public boolean inputValid() {
			boolean isValid = super.inputValid();

			// test whether parseable
			try {
				Double.parseDouble(_component.getText());
			} catch (NumberFormatException e) {
				isValid = false;
			}
			return isValid;
		}
	}

	/**
	 * Inner class because the chooser uses the dialog as its parent. The panel holds a text field
	 * limited to seven upper-case hex or '#' characters, a swatch showing the parsed colour, and a
	 * button that opens JColorChooser.
	 */
	public class ColorInputComponent extends TextInputComponent {
		private JPanel pnl;
		private JPanel color;

		public ColorInputComponent() {
			super();
			_component.setAllowedCharset("#0123456789ABCDEFabcdef");
			_component.setMaxLength(7);
			_component.setToUpperCase(true);
			pnl = new JPanel();
			pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
			pnl.setOpaque(false);
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			pnl.setLayout(gbl);
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbl.setConstraints(_component, gbc);
			pnl.add(_component);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.gridx = 1;
			color = new JPanel();
			gbl.setConstraints(color, gbc);
			pnl.add(color);
			StoreHoverButton button = new StoreHoverButton(new AbstractAction("color", IconLibrary.selectFile) {
				public void actionPerformed(ActionEvent e) {
					// The chooser's title is this editor's label and it starts at black.
					// Cancelling returns null and leaves the value unchanged.
					Color c = JColorChooser.showDialog(PropertyDialog.this,
							ColorInputComponent.this.getLabelText(),
							Color.black);
					if (c != null) {
						ColorInputComponent.this.setValue(c);
					}
				}
			}, Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			gbc.gridx = 2;
			gbl.setConstraints(button, gbc);
			pnl.add(button);
		}

		@Override
		protected void fireValueChanged() {
			// Runs on every edit through the document listener. It updates the swatch before the
			// dialog validates, and shows black while the text cannot be decoded.
			Color c = encodeColor(_component.getText());
			if (c != null) {
				color.setBackground(c);
			} else {
				color.setBackground(Color.black);
			}
			super.fireValueChanged();
		}

		/**
		 * Blank text, or text that Color.decode accepts, such as "#FF0000".
		 */
		public boolean inputValid() {
			String text = _component.getText();
			return ((text.trim().length() == 0) || (encodeColor(text) != null));
		}

		public Component getComponent() {
			return pnl;
		}

		@SuppressWarnings({"UncheckedCast"})
		public void setValue(Object value) {
			if (value instanceof Color) {
				_component.setText((decodeColor((Color) value)));
				color.setBackground((Color) value);
			} else if (value instanceof String) {
				setValue(encodeColor((String) value));
			}
		}


		@SuppressWarnings({"WeakerAccess"})
		public String decodeColor(Color c) {
			String r = Integer.toString(c.getRed(), 16).toUpperCase(Locale.ENGLISH);
			String g = Integer.toString(c.getGreen(), 16).toUpperCase(Locale.ENGLISH);
			String b = Integer.toString(c.getBlue(), 16).toUpperCase(Locale.ENGLISH);
			return "#" +
					(r.length() == 1 ? "0" + r : r) +
					(g.length() == 1 ? "0" + g : g) +
					(b.length() == 1 ? "0" + b : b);
		}

		@SuppressWarnings({"WeakerAccess"})
		public Color encodeColor(String s) {
			try {
				return Color.decode(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Returns Color objects whose toString gives "#RRGGBB", so string output shows hex. Blank
		 * or unreadable text gives white whose toString is "", which generateValueString then
		 * leaves out.
		 */
		public Object getValue() {
			Color c = encodeColor(_component.getText());
			if (c == null) {
				return new Color(0xFFFFFFFF) {
					@Override
					public String toString() {
						return "";
					}
				};
			}
			return new Color(c.getRGB()) {
				@Override
				public String toString() {
					// Masks off alpha and pads to six digits: RGB 0x00FF00 gives "FF00" before
					// padding and "#00FF00" after.
					String s = Integer.toString(getRGB() & 0x00FFFFFF, 16).toUpperCase(Locale.ENGLISH);
					while (s.length() < 6) s = "0" + s;
					return "#" + s;
				}
			};
		}
	}


	/**
	 * Font field holding text of the form "name; size; style", with a button that opens
	 * JFontChooser. Its value is the parsed Font.
	 */
	public static class FontInputComponent extends TextInputComponent {
		private JPanel pnl;

		public FontInputComponent() {
			super();
			pnl = new JPanel();
			pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			pnl.setLayout(gbl);
			pnl.setOpaque(false);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridx = 0;
			gbc.weightx = 1;
			gbl.setConstraints(_component, gbc);
			pnl.add(_component);
			StoreHoverButton button = new StoreHoverButton(new AbstractAction("font", IconLibrary.selectFile) {
                private static final long serialVersionUID = 5577310246079278817L;

                public void actionPerformed(ActionEvent e) {
					// The chooser starts from the font in the field; a null result leaves the
					// field unchanged.
					Font oldFont = encodeFont(_component.getText());
					Font f = JFontChooser.showDialog(
							pnl,
							"Schriftauswahl",
							"Beispieltext",
							oldFont);
					if (f != null) {
						setValue(f);
					}

				}
			}, Store.Type.GLOBALSTORE, IconLibrary.selectFile);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.insets = new Insets(0, 3, 0, 0);
			gbc.gridx = 1;
			gbl.setConstraints(button, gbc);
			pnl.add(button);
		}

		public boolean inputValid() {
			return (encodeFont(_component.getText()) != null);
		}

		public Component getComponent() {
			return pnl;
		}

		@SuppressWarnings({"UncheckedCast"})
		public void setValue(Object value) {
			if (value instanceof Font) {
				_component.setText(decodeFont((Font) value));
			} else if (value instanceof String) {
				setValue(encodeFont((String) value));
			} else {
				_component.setText("");
			}
		}


		@SuppressWarnings({"WeakerAccess"})
		public String decodeFont(Font f) {
			if (f == null)
				return "";
			if ("".equals(f.getName()))
				return "";
			String fontStr = f.getName() + "; " + f.getSize() + "; ";
			switch (f.getStyle()) {
				case Font.BOLD:
					fontStr += "bold";
					break;
				case Font.ITALIC:
					fontStr += "italic";
					break;
				case Font.BOLD+Font.ITALIC:
					fontStr += "bolditalic";
					break;
			}
			if (fontStr.endsWith("; ")) fontStr = fontStr.substring(0, fontStr.lastIndexOf(';'));
			return fontStr;
		}

		@SuppressWarnings({"WeakerAccess"})
		public Font encodeFont(String s) {
			StringTokenizer st = new StringTokenizer(s, ";");
			String name = "";
			int size = 12;
			int style = 0;
			String styleStr = "";
			if (st.hasMoreTokens())
				name = st.nextToken().trim();
			if (st.hasMoreTokens()) {
				try {
					size = Integer.parseInt(st.nextToken().trim());
				} catch (NumberFormatException e1) {
					//
				}
			}
			if (st.hasMoreTokens())
				styleStr = st.nextToken().trim();
			if ("bold".equalsIgnoreCase(styleStr.trim())) {
				style = Font.BOLD;
			} else if ("italic".equalsIgnoreCase(styleStr.trim())) {
				style = Font.ITALIC;
			} else if ("bolditalic".equalsIgnoreCase(styleStr.trim())) {
				style = Font.BOLD+Font.ITALIC;
			}
			// prüfen, ob Font erzeugt werden kann
			if (Font.decode(name) == null) return null;
			return new Font(name, style, size) {
				@Override
				public String toString() {
					return decodeFont(this);
				}
			};
		}

		public Object getValue() {
			return encodeFont(_component.getText());
		}
	}


	/**
	 * Inner class because the chooser dialog is parented to this dialog. One JFileChooser is
	 * reused, so it reopens in the directory last used. The value is still the field text.
	 */
	public class FileInputComponent extends TextInputComponent {
		private JPanel pnl;
		final JFileChooser fileChooser = new JFileChooser();


		public FileInputComponent() {
			super();
			pnl = new JPanel();
			pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			pnl.setLayout(gbl);
			pnl.setOpaque(false);
			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbl.setConstraints(_component, gbc);
			pnl.add(_component);

			StoreHoverButton button = new StoreHoverButton(new AbstractAction("file", IconLibrary.selectFile) {

				public void actionPerformed(ActionEvent e) {
					// A cancelled dialog leaves the field unchanged.
					if (JFileChooser.APPROVE_OPTION == fileChooser.showDialog(PropertyDialog.this, null)) {
						setValue(fileChooser.getSelectedFile());
					}
				}
			}, Store.Type.GLOBALSTORE, IconLibrary.selectFile);

			gbc.gridx = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.insets = new Insets( 0, 3, 0, 0 );
			gbl.setConstraints(button, gbc);
			pnl.add(button);

			// Default: ''
			setValue("");
		}

		public Component getComponent() {
			return pnl;
		}

		/**
		 * A File is shown as its absolute path, and null clears the field.
		 */
		public void setValue(Object value) {
			if (value == null) {
				_component.setText("");
			} else {
				if (value instanceof File) {
					_component.setText(((File) value).getAbsolutePath());
				} else {
				 _component.setText(value.toString());
				}
			}
		}
	}

	/**
	 * Read-only field filled through a reference picker. The site and media store flags decide
	 * which stores the picker offers, and a delete button clears the field.
	 */
	public class ReferenceInputComponent extends TextInputComponent {

		JPanel pnl;
		boolean showSiteStore=true;
		boolean showMediaStore=true;

		public ReferenceInputComponent() {
			super();
			_component.setEditable(false);
			pnl = new JPanel();

			pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
			pnl.setLayout(new FlowLayout(FlowLayout.LEFT));
			pnl.setOpaque(false);
			pnl.add(_component);
			pnl.add(new StoreHoverButton(new AbstractAction("ref", IconLibrary.selectFile) {
				public void actionPerformed(ActionEvent e) {
					// The picker starts from the current text. An element that is Referenceable
					// sets its reference name, a PageGroup sets its name, and any other result
					// leaves the field unchanged.
					ReferenceInputDialog rid = new ReferenceInputDialog(
							GuiUtil.getOwnerFrame(PropertyDialog.this),
							LookUp.get(GuiHost.class),
							showSiteStore,
							showMediaStore,
							_component.getText(),
							true);
					GuiStoreElement result = rid.getResult();
					if (result!=null) {
						StoreElement element = result.getStoreElement();
						if (element instanceof Referenceable) {
							_component.setText(((Referenceable) element).getReferenceName());
						} else if (element instanceof PageGroup) {
							_component.setText(((PageGroup)element).getName());
						}
					}
				}
			}, Store.Type.GLOBALSTORE, IconLibrary.selectFile));
			pnl.add(new ToolButton(new AbstractAction("del", IconLibrary.GLOBALSTORE_TRASH) {
				public void actionPerformed(ActionEvent e) {
					_component.setText("");
				}
			}));

		}


		/**
		 * The store flags are true only for "1" or "true" in any case, so "yes" hides that store.
		 * The lower-cased text is what gets recorded.
		 */
		public void setProperty(String property, String value) {

			if ("mediastore".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				this.showMediaStore = "1".equals(value)||"true".equals(value);
			} else if ("sitestore".equalsIgnoreCase(property)) {
				value=value.trim().toLowerCase(Locale.ENGLISH);
				this.showSiteStore = "1".equals(value)||"true".equals(value);
			} else
				super.setProperty(property, value);

			properties.put(property, value);
		}

		@Override
		public Component getComponent() {
			return pnl;
		}
	}


	/**
	 * Read by init(), so the new mode shows on the next setVisible(true).
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}


	public int getMode() {
		return mode;
	}


	@SuppressWarnings({"RawUseOfParameterizedType"})
	protected static Map toMap(String s) {
		//noinspection unchecked
		return toMap(s, ';', '=');
	}

	@SuppressWarnings({"RawUseOfParameterizedType"})
	protected static Map<String, String> toMap(String s, char delim, char keyValueDelim) {
		Map<String, String> result = new HashMap<String, String>();
		StringTokenizer st = new StringTokenizer(s, "" + delim);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			Object o = getKeyLabel(token, keyValueDelim);
			if (o instanceof KeyLabel) {
				KeyLabel kl = (KeyLabel) o;
				result.put(kl._key, kl._label);
			} else {
				result.put(token, token);
			}
		}
		return result;
	}


	private static Object getKeyLabel(String s) {
		//noinspection unchecked
		return getKeyLabel(s, ':');
	}


	/**
	 * Returns a KeyLabel when the delimiter is present, split at its first occurrence, and
	 * otherwise the original String. Callers tell the two apart with instanceof.
	 */
	private static Object getKeyLabel(String s, char delim) {
		int i = s.indexOf(delim);
		if (i > -1) {
			return new KeyLabel(s.substring(0, i), s.substring(i + 1));
		} else {
			return s;
		}
	}

	/**
	 * Pairs a value key with a display label. toString gives the label so that combos show it,
	 * while equals and hashCode use only the key: KeyLabel("HIER", "") equals KeyLabel("HIER",
	 * "hier").
	 */
	static class KeyLabel {
		private String _key;
		private String _label;

		private KeyLabel(String key, String label) {
			_key = key;
			_label = label;
		}

		public String toString() {
			return _label;
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public String getKey() {
			return _key;
		}

		public int hashCode() {
			return _key.hashCode();
		}

		public boolean equals(Object obj) {
			return obj != null && obj.getClass() == this.getClass() && _key.equals(((KeyLabel) obj)._key);
		}
	}


	@SuppressWarnings({"UnusedDeclaration"})
	public static class MultipleNumberComponent extends NumberInputComponent {
		public MultipleNumberComponent() {
			super();
			_component.setAllowedCharset("-0123456789;");
		}

		@SuppressWarnings({"UnusedDeclaration"})
		public boolean inputValid() {
			StringTokenizer st = new StringTokenizer(_component.getText(), ";");
			try {
				while (st.hasMoreTokens()) {
					Integer.parseInt(st.nextToken());
				}
				//noinspection SimplifiableIfStatement
			} catch (NumberFormatException e) {
				return false;
			}
			return true;
		}

		// Returns a Vector whose toString joins the numbers with ';'. Tokens longer than nine
		// trimmed characters become Long, shorter ones Integer, and unparseable tokens are printed
		// and dropped. For example, "4;-12;12345678901" gives [4, -12, 12345678901] and prints
		// back the same way.
		public Object getValue() {
			//noinspection UnnecessaryLocalVariable,serial
			//noinspection unchecked
			Collection<Number> v = new Vector<Number>() {
				private static final long serialVersionUID = -7377542130680931039L;

                public synchronized String toString() {
					StringBuffer sb = new StringBuffer(this.size() * 20);
					Iterator it = this.iterator();
					if (it.hasNext()) {
						sb.append(it.next());
						while (it.hasNext()) {
							sb.append(';');
							sb.append(it.next());
						}
					}
                    return sb.toString();
                }
            };
			String str;
			StringTokenizer st = new StringTokenizer(_component.getText(), ";");
			while (st.hasMoreTokens()) {
				str = st.nextToken();
				if (str.trim().length() > 9) {
					try {
						v.add(new Long(str));
					} catch (NumberFormatException e) {
						//noinspection CallToPrintStackTrace
						e.printStackTrace();
					}
				} else {
					try {
						v.add(new Integer(str));
					} catch (NumberFormatException e) {
						//noinspection CallToPrintStackTrace
						e.printStackTrace();
					}
				}
			}
			return v;
		}

		// Only Strings are applied; values of any other type are ignored.
		public void setValue(Object value) {
			if (value instanceof String) {
				_component.setText((String) value);
			}
		}

	}


	/**
	 * Editable list of colour editors, each a ColorPanel row with a radio button that marks it as
	 * current. The navigation buttons add, remove and reorder rows within min and max, 1 and 10 by
	 * default. The inherited text field is never placed in pnl.
	 */
	public class MultipleColorInputComponent extends TextInputComponent {
		JPanel pnl;
		String subLabel = "";
		JPanel labelPnl;
		JPanel colorPnl;
		JPanel nav;
		JButton add;
		JButton remove;
		JButton moveUp;
		JButton moveDown;

		Vector<InputComponent> colors = new Vector<InputComponent>();
		InputComponent current;

		int max = 10;
		int min = 1;

		public MultipleColorInputComponent() {
			super();
			_component.setEditable(false);
			pnl = new JPanel();
			pnl.setBorder(new EmptyBorder(0, 0, 0, 0));
			GridBagLayout panelLayout = new GridBagLayout();
			pnl.setLayout(panelLayout);
			pnl.setOpaque(false);
			pnl.setBackground(Color.yellow);

			// navigation
			nav = new JPanel();

			nav.setBackground(Color.blue);

			nav.setOpaque(false);
			GridBagLayout navLayout = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			nav.setLayout(navLayout);
			//moveUp
			moveUp = new ToolButton(new AbstractAction("moveUp", IconLibrary.UP) {
                private static final long serialVersionUID = 303347142520015203L;

                public void actionPerformed(ActionEvent e) {

					// Swaps the current row with the one above and rebuilds the rows. At the top
					// it does nothing.
					int i = colors.indexOf(current);
					if (i > 0) {
						colors.remove(current);
						colors.add(i - 1, current);
						init();
					}
				}
			});
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			navLayout.setConstraints(moveUp, gbc);
			nav.add(moveUp);
			JPanel edit = new JPanel();
			edit.setLayout(new GridLayout(2, 1));
			add = new ToolButton(new AbstractAction("add"
					, IconLibrary.GLOBALSTORE_NEW) {
                private static final long serialVersionUID = -7216759499333646226L;

                public void actionPerformed(ActionEvent e) {
					// Inserts a blank row after the current one and makes it current. If current
					// is not in the list, indexOf gives -1 and the row goes in at position 0.
					if (colors.size() < max) {
						int i = colors.indexOf(current) + 1;
						colors.add(i, new ColorPanel());
						current = colors.get(i);
						init();
					} else {
						JOptionPane.showMessageDialog(pnl
								, "Sie d\ufffdrfen nur " + max + " Farben ausw\ufffdhlen!"
								, "Farbe nicht hinzugef\ufffdgt!"
								, JOptionPane.INFORMATION_MESSAGE);
					}
				}
			});
			edit.add(add);
			remove = new ToolButton(new AbstractAction("remove"
					, IconLibrary.GLOBALSTORE_TRASH) {
                private static final long serialVersionUID = 2035259490967381348L;

                public void actionPerformed(ActionEvent e) {
					// Removes the current row only while more than min remain. The row now at the
					// same index becomes current, or the last row when the removed one was last.
					if (colors.size() > min) {
						int i = colors.indexOf(current);
						if (i > -1) {
							colors.removeElementAt(i);
							while (i >= colors.size()) i--;
							if (i > -1)
								current = colors.get(i);
							init();
						}
					}
				}
			});
			edit.add(remove);
			edit.setOpaque(false);
			gbc.gridy = 1;
			navLayout.setConstraints(edit, gbc);
			nav.add(edit);
			moveDown = new ToolButton(new AbstractAction("moveDown", IconLibrary.DOWN) {
                private static final long serialVersionUID = -6036404732747989910L;

                public void actionPerformed(ActionEvent e) {
					int i = colors.indexOf(current);
					if (i + 1 < colors.size()) {
						colors.remove(current);
						colors.add(i + 1, current);
						init();
					}
				}
			});
			gbc.gridy = 2;
			navLayout.setConstraints(moveDown, gbc);
			nav.add(moveDown);
			// colors
			colorPnl = new JPanel();
			colorPnl.setOpaque(false);
			colorPnl.setBackground(Color.green);
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = .8;
			panelLayout.setConstraints(colorPnl, gbc);
			pnl.add(colorPnl);
			// navigation panel on the right
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = .2;
			panelLayout.setConstraints(nav, gbc);
			pnl.add(nav);
		}

		/**
		 * Inner subclass so that rows can be created from the enclosing editor; the Color
		 * constructor presets the row.
		 */
		class ColorPanel extends ColorInputComponent {
			@SuppressWarnings({"UnusedDeclaration"})
			public ColorPanel() {
				super();
			}

			@SuppressWarnings({"WeakerAccess"})
			public ColorPanel(Color color) {
				this();
				setValue(color);
			}
		}

		private void setSelection(InputComponent comp) {
			current = comp;
		}

		/**
		 * Pads the list to min with blank rows, rebuilds every row into colorPnl under a new radio
		 * group, shows at most max rows, makes the first row current if none is set, and then
		 * updates the button states.
		 */
		private void init() {
			while (colors.size() < min) {
				colors.add(new ColorPanel());
			}
			final ButtonGroup selGroup = new ButtonGroup();
			colorPnl.removeAll();
			LayoutManager gbl = new GridBagLayout();
			colorPnl.setLayout(gbl);
			colorPnl.setBorder(new EmptyBorder(5, 0, 5, 0));
			int z = 1;
			Iterator i = colors.iterator();
			// Rows are numbered from 1 with subLabel as prefix, so a label property "C" gives C1,
			// C2 and so on.
			while (i.hasNext() && z <= max) {
				InputComponent inputComponent = (InputComponent) i.next();
				addColorInputComponent(colorPnl, inputComponent, selGroup, z++);
			}
			if (current == null && colors.size() > 0) {
				current = colors.get(0);
			}
			setSelection(current);
			buttonsEnabled();
			colorPnl.updateUI();
		}

		/**
		 * One row: a radio button, a numbered label, and the colour editor stretched across the
		 * remaining width. The editor's own label is given a border but is not added.
		 */
		private void addColorInputComponent(
				JPanel colorPnl,
				final InputComponent comp,
				ButtonGroup selGroup,
				int counter) {
			GridBagLayout gbl = (GridBagLayout) colorPnl.getLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			JRadioButton sel = new JRadioButton();
			sel.setOpaque(false);
			selGroup.add(sel);
			sel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					MultipleColorInputComponent.this.setSelection(comp);
					buttonsEnabled();
				}
			});
			// Keeps the radio button of the current row selected after a rebuild.
			if (comp.equals(current)) {
				sel.setSelected(true);
			}
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			gbc.gridwidth = 1;
			gbl.setConstraints(sel, gbc);
			colorPnl.add(sel);
			gbc.weightx = 0;
			comp.getLabel().setBorder(new EmptyBorder(5, 5, 5, 5));
			JLabel label = new JLabel(subLabel + (counter));
			gbl.setConstraints(label, gbc);
			colorPnl.add(label);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;
			Component component = comp.getComponent();
			if (component == null) {
				System.err.println("PropertyDialog.init: " + comp.getName() + " (" + comp.getClass().getName() + ") not valid");
			} else {
				gbl.setConstraints(component, gbc);
				colorPnl.add(component);
			}
		}

		/**
		 * Replaces every row. Color and String arrays are cut at max, while a Vector is not, but
		 * init shows at most max rows. Null or undecodable entries are skipped:
		 * "#FF0000;xyz;#00FF00" gives two rows. Any other type leaves the list empty, which init
		 * then pads to min.
		 */
		public void setValue(Object value) {
			colors.clear();
			if (value instanceof Color[]) {
				Color[] cols = (Color[]) value;
				for (int i = 0; i < cols.length && i < max; i++) {
					Color c = cols[i];
					if (c != null) {
						InputComponent cic = new ColorPanel(c);
						colors.add(cic);
					}
				}
			} else if (value instanceof Vector) {
				for (Object o : (Vector) value) {
					Color c = (Color) o;
					if (c != null) {
						InputComponent cic = new ColorPanel(c);
						colors.add(cic);
					}
				}
			} else if (value instanceof String[]) {
				String[] cols = (String[]) value;
				for (int i = 0; i < cols.length && i < max; i++) {
					Color c = encodeColor(cols[i]);
					if (c != null) {
						InputComponent cic = new ColorPanel(c);
						colors.add(cic);
					}
				}
			} else if (value instanceof String) {
				StringTokenizer st = new StringTokenizer((String) value, ";");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					Color c = encodeColor(token);
					if (c != null) {
						InputComponent cic = new ColorPanel(c);
						colors.add(cic);
					}
				}
			}
			init();
		}


		public String decodeColor(Color c) {
			// Colours whose toString is "" are the blank placeholders from
			// ColorInputComponent.getValue, so they become "" and drop out of the joined text.
			if ("".equals(c.toString())) return "";
			String r = Integer.toString(c.getRed(), 16).toUpperCase(Locale.ENGLISH);
			String g = Integer.toString(c.getGreen(), 16).toUpperCase(Locale.ENGLISH);
			String b = Integer.toString(c.getBlue(), 16).toUpperCase(Locale.ENGLISH);
			return "#" +
					(r.length() == 1 ? "0" + r : r) +
					(g.length() == 1 ? "0" + g : g) +
					(b.length() == 1 ? "0" + b : b);
		}

		public Color encodeColor(String s) {
			try {
				return Color.decode(s.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Collects each row's Color in row order. The Vector's toString joins the non-blank
		 * colours with ';', so a red row and a blank row give "#FF0000".
		 */
		public Object getValue() {
			//noinspection UnnecessaryLocalVariable,serial
			//noinspection unchecked
			Collection<Object> cols = new Vector<Object>() {
				private static final long serialVersionUID = -2381576351535510954L;

				public synchronized String toString() {
					//noinspection AssignmentToNull
					String s = null;
					Iterator it = iterator();
					StringBuffer sb = new StringBuffer();
					while (it.hasNext()) {
						s = decodeColor((Color) it.next());
						if (s.length() > 0) {
							if (sb.length() > 0) sb.append(';');
							sb.append(s);
						}
					}
					return sb.toString();
				}
			};
			for (Object cic : colors) {
				cols.add(((ColorInputComponent) cic).getValue());
			}
			return cols;
		}

		/**
		 * Add is enabled only below max, remove only above min, and the move buttons only where a
		 * neighbour exists in that direction.
		 */
		private void buttonsEnabled() {
			int i = colors.indexOf(current);
			add.setEnabled(colors.size() < max);
			remove.setEnabled(colors.size() > min);
			moveDown.setEnabled(colors.size() > 0 && i + 1 < colors.size());
			moveUp.setEnabled(colors.size() > 0 && i > 0);
		}


		/**
		 * min and max must be integers; a bad value prints a trace and keeps the old limit.
		 * "label" sets the prefix for row numbers.
		 */
		public void setProperty(String property, String value) {
			if ("min".equalsIgnoreCase(property)) {
				try {
					min = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					//noinspection UseOfSystemOutOrSystemErr
					//noinspection CallToPrintStackTrace
					e.printStackTrace();
				}
			} else if ("max".equalsIgnoreCase(property)) {
				try {
					max = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					//noinspection UseOfSystemOutOrSystemErr
					//noinspection CallToPrintStackTrace
					e.printStackTrace();
				}
			} else if ("label".equalsIgnoreCase(property)) {
				subLabel = value;
			} else {
				super.setProperty(property, value);
			}
			properties.put(property, value);
		}

		/**
		 * Rebuilds the rows on every call, so calls from layout and key-listener setup always see
		 * the current list.
		 */
		public Component getComponent() {
			init();
			return pnl;
		}
	}



	@SuppressWarnings({"SimplifiableIfStatement"})
	public boolean hasVisible() {
		for (InputComponent inputComponent : _componentsVisibility.keySet()) {
			if (Boolean.TRUE.equals(_componentsVisibility.get(inputComponent))) return true;
		}
		return false;
	}


	/**
	 * Demonstration that builds an editor of each registered kind from one configuration string,
	 * presets values, shows the dialog and prints the resulting values.
	 */
	public static void main(String[] args) {
		// no client host here to register its resource bundle, which init() takes the button texts from
		LookUp.register(CMSResourceBundle.getResourceBundle());

		PropertyDialog dlg = get(null, "test", "a:Text[type=text;maxlen=30;upcase=true;allowed=abcedefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789]"
				+ ",b:Drop Down[HALLO:hallo|HIER:hier|EIN TEST:ein test|NUR WERT]"
				+ ",c:Check Box[boolean]"
				+ ",z:Double[type=double]"
				+ ",d:Passwort[password]"
				+ ",e:Nummer[type=number;maxlen=10]"
				+ ",f:Farbe[color]"
				+ ",g:Reference[reference]"
				+ ",h:empty[type=choice;input=1]"
				+ ",i:drop with input[type=choice;input=1;test;values=i:1|ii:2|iii:3|iv:4|v:5|NUR WERT]"
				+ ",j:Farben[type=multicolor]"
		);
		dlg.setValue("a", "test");
		dlg.setValue("b", "HIER");
		dlg.setValue("c", Boolean.TRUE);
		// The number, double and colour editors show these through toString(). The empty colour
		// string cannot be decoded, so field f stays unchanged.
		dlg.setValue("z", 3.454);
		dlg.setValue("d", "Passwort streng geheim");
		dlg.setValue("e", 4711);
		dlg.setValue("f", "");
		dlg.setValue("h", "abc");
		dlg.setValue("i", "4");
		dlg.setValue("j", "");
		dlg.setMode(MODE_STANDARD);
		dlg.setSize(300, 400);
		// Validates before showing, so init() enables OK according to the preset values.
		dlg.fireValueChanged(null);

		dlg.setVisible(true);

		for (Map.Entry<String, Object> entry : dlg.getValues().entrySet()) {
			System.out.println(entry.getKey() + "=" + entry.getValue());
		}

		// Exits explicitly, since the AWT event thread would otherwise keep the JVM running after
		// the dialog closes.
		System.exit(0);
	}

}
