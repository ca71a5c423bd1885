package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This dialog can be used to input one or more pairs of data. So lets say you
 * want to read variable names and values during runtime, you can do that with this
 * dialog. The variable input will be saved in a map and can be retrieved after
 * the dialog is set to invisible using getObject(String key) or getInput(String key).
 * In addition to just input values this dialog also checks if enough values have been
 * written into the fields. If not, the ok-button stays disabled and the dialog can only
 * be left with the cancel-button.
 * Whether all input values are sufficient is decided by the method checkInput(String, Object),
 * which returns 'true' or 'false'.
 * The default method of this dialog just checks for not empty fields. To change the behaviour
 * you have to override the checkInput method.
 * Password fields are given by their names via the constructor or setPasswordField(String).
 */

public class MultipleInputDialog extends SelfDisposingDialog implements ActionListener, DocumentListener, KeyListener, ItemListener {
	private final SpecialistsBroker _broker;
	protected JButton btnOk;
	protected JButton btnCancel;
	public boolean isOk;
	private Map<String, Object> input;
	private Object[] fieldNames;

	private Map<String, Object> fieldValues;
	private Map<String, Object> fieldArrayValues;

	private Map<String, String> restrictedFields;
	private Map<String, String> restrictedForbiddenFields;
	private List<String> hideTypingFields;
	private List<String> checkboxFields;
	private List<String> comboboxFields;
	private List<String> readOnlyFields;

	private Map<String, JComponent> jComponentsNameMap = new HashMap<String, JComponent>();

	private JComponent[] fields;

	/*
	 * Hook for checking entered values.
	 */
	protected boolean checkInput(String fieldName, final Object value) {
		// Rejects null and whitespace-only values. Checkbox values arrive as Boolean, whose text
		// is never empty, so checkboxes always pass unless this is overridden.
		return value != null && !"".equals(value.toString().trim());
	}

	/*
	 * Checks all inputfields to be filled.
	 */
	protected boolean inputOk() {
		// Needs createComponents to have run first, since fields is built there. fields[i] pairs
		// with fieldNames[i] by index.
		for (int i = 0; i < this.fields.length; i++) {
			Object value = null;
			if (this.fields[i] instanceof JTextField) {
				value = ((JTextField) this.fields[i]).getText();
			} else if (this.fields[i] instanceof JComboBox) {
				value = ((JComboBox) this.fields[i]).getSelectedItem();
			} else if (this.fields[i] instanceof JCheckBox) {
				value = ((JCheckBox) this.fields[i]).isSelected();
			}

			if (!this.checkInput(keyLabelToString(this.fieldNames[i]), value)) {
				return false;
			}
		}
		return true;
	}

	/*
	 * Implmentation of item listener
	 */
	public void itemStateChanged(final ItemEvent e) {
		// Checkbox changes re-run the same OK-button check as text edits.
		this.insertUpdate(null);
	}

	/*
	 * Implementation of DocumentListener
	 */
	public void insertUpdate(final DocumentEvent e) {
		// OK stays enabled only while every field passes checkInput.
		this.btnOk.setEnabled(this.inputOk());
	}

	public void removeUpdate(final DocumentEvent e) {
		this.insertUpdate(null);
	}

	public void changedUpdate(final DocumentEvent e) {
		this.insertUpdate(null);
	}

	/*
	 * Implementation of KeyListener
	 */
	public void keyTyped(final KeyEvent ke) {
	}

	public void keyPressed(final KeyEvent ke) {
	}

	@Override
	public void keyReleased(final KeyEvent ke) {
		// Escape clicks Cancel only while Cancel is enabled. Every other key is passed on to the
		// dialog.
		if ((ke.getID() == KeyEvent.KEY_RELEASED) && (ke.getKeyCode() == KeyEvent.VK_ESCAPE) && this.btnCancel.isEnabled()) {
			this.btnCancel.doClick();
		} else {
			super.processKeyEvent(ke);
		}
	}

	/*
	 * Implementation of ActionListener
	 */
	public void actionPerformed(final ActionEvent ae) {
		// Any source other than Cancel counts as OK, including Enter in a text field, because text
		// fields register this as their action listener.
		if (ae.getSource() == this.btnCancel) {
			this.isOk = false;
			this.setVisible(false);
		} else {
			// Invalid input leaves the dialog open and isOk unchanged.
			if (this.inputOk()) {
				// hashmap mit den eingaben fuellen
				for (int i = 0; i < this.fields.length; i++) {
					String fieldName = keyLabelToString(this.fieldNames[i]);
					// Combobox names are tested before checkbox names. Any other field is cast to
					// JTextField.
					if (this.comboboxFields.contains(fieldName)) {
						JComboBox jcb = (JComboBox) this.fields[i];
						Object item = jcb.getSelectedItem();
						// A null selection puts no entry in the result. For a KeyLabel, its key is
						// stored rather than the label it displays.
						if (item != null) {
							if (item instanceof KeyLabel) {
								this.input.put(fieldName, ((KeyLabel) item)._key);
							} else {
								this.input.put(fieldName, item);
							}
						}
					} else if (this.checkboxFields.contains(fieldName)) {
						JCheckBox jcb = (JCheckBox) this.fields[i];
						if (jcb.isSelected()) {
							this.input.put(fieldName, Boolean.TRUE);
						} else {
							this.input.put(fieldName, Boolean.FALSE);
						}
					} else {
						JTextField jtf = (JTextField) this.fields[i];
						// Text is stored trimmed, matching what checkInput tested.
						this.input.put(fieldName, jtf.getText().trim());
					}
				}
				this.isOk = true;

				this.setVisible(false);
			}
		}
	}

	/**
	 * Initializes this dialog.
	 *
	 * @param broker The specialists broker.
	 * @param title The human readable title of the dialog window.
	 * @param fieldNames The names of the input fields.
	 */
	public MultipleInputDialog(final SpecialistsBroker broker, final String title, final Object[] fieldNames) {
		this(broker, title, fieldNames, null);
	}

	/**
	 * Initializes this dialog.
	 *
	 * @param broker The specialists broker.
	 * @param title The human readable title of the dialog window.
	 * @param fieldNames The names of the input fields.
	 * @param passwordFieldNames The names of the fields shown as password fields.
	 */
	public MultipleInputDialog(final SpecialistsBroker broker, final String title, final Object[] fieldNames, final String[] passwordFieldNames) {
		this(broker, title, fieldNames, passwordFieldNames, null, null);
	}

	/**
	 * Initializes this dialog.
	 *
	 * @param broker The specialists broker.
	 * @param title The human readable title of the dialog window.
	 * @param fieldNames The names of the input fields.
	 * @param passwordFieldNames The names of the fields shown as password fields.
	 * @param checkboxFieldNames The names of the fields shown as checkboxes.
	 * @param comboboxFieldNames The names of the fields shown as comboboxes.
	 */
	public MultipleInputDialog(final SpecialistsBroker broker, final String title, final Object[] fieldNames, final String[] passwordFieldNames, final String[] checkboxFieldNames,
			final String[] comboboxFieldNames) {
		// The dialog is parented to whichever window is currently active.
		super(GuiUtil.getActiveWindow(null), title);
		_broker = broker;
		this.setResizable(true);

		// Names may be Strings or KeyLabels. A null array fails here; an empty one is rejected.
		if (fieldNames.length < 1) {
			throw new IllegalArgumentException("fieldNames must contain at least one element!");
		}
		this.fieldNames = fieldNames;

		this.restrictedFields = new HashMap<String, String>();
		this.restrictedForbiddenFields = new HashMap<String, String>();
		this.hideTypingFields = new ArrayList<String>();
		this.checkboxFields = new ArrayList<String>();
		this.comboboxFields = new ArrayList<String>();
		this.readOnlyFields = new ArrayList<String>();
		if (passwordFieldNames != null) {
			this.hideTypingFields.addAll(Arrays.asList(passwordFieldNames));
		}
		if (checkboxFieldNames != null) {
			this.checkboxFields.addAll(Arrays.asList(checkboxFieldNames));
		}
		if (comboboxFieldNames != null) {
			this.comboboxFields.addAll(Arrays.asList(comboboxFieldNames));
		}

		this.fieldValues = new HashMap<String, Object>();
		this.fieldArrayValues = new HashMap<String, Object>();
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}

	protected void createComponents() {
		// The load factor is 1.0 and the capacity is the field count, so all results fit without a
		// resize. For example, 4 fields give capacity 4, which holds 4 entries.
		this.input = new HashMap<String, Object>(this.fieldNames.length, 1.0f); // capacity, factor

		this.setContentPane(new BgrdPanel());
		this.getContentPane().setLayout(new BorderLayout());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setOpaque(false);
		this.btnOk = new FsButton(getLocalizationAgent().getMessage("global_OK"));
		this.btnCancel = new FsButton(getLocalizationAgent().getMessage("global_Cancel"));
		buttons.add(this.btnOk);
		buttons.add(this.btnCancel);

		this.btnOk.addActionListener(this);
		// Starts disabled; getResult decides whether to enable it once all fields exist.
		this.btnOk.setEnabled(false);
		this.btnOk.addKeyListener(this);
		this.btnCancel.addActionListener(this);
		this.btnCancel.addKeyListener(this);

		this.getContentPane().add(BorderLayout.SOUTH, buttons);

		JPanel middle = new JPanel();
		middle.setOpaque(false);
		GridBagLayout gbl = new GridBagLayout();
		middle.setLayout(gbl);
		middle.setBorder(new EmptyBorder(5, 5, 5, 5));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// gridwidth REMAINDER on each input component ends its row, so the next label starts a new
		// row.
		gbc.gridheight = this.fieldNames.length;

		this.fields = new JComponent[this.fieldNames.length];

		for (int i = 0; i < this.fieldNames.length; i++) {
			// The label shows toString, which for a KeyLabel is its label, while fieldKey is its
			// key.
			JLabel jl = new JLabel(this.fieldNames[i] + " "); //$NON-NLS-1$
			String fieldKey = keyLabelToString(this.fieldNames[i]);
			jl.setBorder(new EmptyBorder(5, 5, 5, 5));
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.weightx = 0.30;
			gbl.setConstraints(jl, gbc);
			middle.add(jl);

			JComponent component;

			// The first matching list wins: password, allowed charset, forbidden chars, checkbox,
			// combobox, then plain text. A name in several lists uses only the first match.
			if (this.hideTypingFields.contains(fieldKey)) {
				component = new JPasswordField(46);
			} else if (this.restrictedFields.containsKey(fieldKey)) {
				component = new RestrictedTextField(30);
				((RestrictedTextField) component).setAllowedCharset(this.restrictedFields.get(fieldKey));
			} else if (this.restrictedForbiddenFields.containsKey(fieldKey)) {
				component = new RestrictedTextField(30);
				((RestrictedTextField) component).setForbiddenChars(this.restrictedForbiddenFields.get(fieldKey));
			} else if (this.checkboxFields.contains(fieldKey)) {
				component = new JCheckBox();
				component.setOpaque(false);
				((JCheckBox) component).addItemListener(this);
			} else if (this.comboboxFields.contains(fieldKey)) {
				// Options come from the array or List overloads of setFieldValue. With none, the
				// combobox is empty.
				Object v = this.fieldArrayValues.get(fieldKey);
				if (v instanceof Object[]) {
					component = new JComboBox((Object[]) v);
				} else if (v instanceof Vector) {
					component = new JComboBox(((List<?>) v).toArray());
				} else if (v instanceof Collection) {
					component = new JComboBox(((Collection<?>) v).toArray());
					((JComboBox) component).addItemListener(this);
				} else { // empty combobox
					component = new JComboBox();
				}
			} else {
				component = new JTextField(30);
			}
			// Stored by key for getJComponentMyName. The next line disables fields marked
			// read-only.
			this.jComponentsNameMap.put(fieldKey, component);
			// Set readonly fields
			component.setEnabled(!this.readOnlyFields.contains(fieldKey));

			// check if we have a predefined value for us
			if (this.fieldValues.containsKey(fieldKey)) {
				if (component instanceof JTextField) {
					JTextField tf = (JTextField) component;
					tf.setText((String) this.fieldValues.get(fieldKey));
				} else if (component instanceof JComboBox) {
					Object value = this.fieldValues.get(fieldKey);
					for (int j = 0; j < ((JComboBox) component).getItemCount(); j++) {
						Object option = ((JComboBox) component).getItemAt(j);
						// A preset matches either the option itself or its key. Only the first
						// match is selected.
						if (option.equals(value) || keyLabelToString(option).equals(value)) {
							((JComboBox) component).setSelectedIndex(j);
							break;
						}
					}
				} else if (component instanceof JCheckBox) {
					Object stored = this.fieldValues.get(fieldKey);
					boolean selected = false;
					if (stored instanceof Boolean) {
						selected = ((Boolean) stored).booleanValue();
					} else if (stored instanceof String) {
						// Only the string "true", ignoring case, selects the box.
						selected = Boolean.valueOf((String) stored);
					}

					((JCheckBox) component).setSelected(selected);
				}
			}

			// Add the default listeners - only for JTextFields
			if (component instanceof JTextField) {
				((JTextField) component).getDocument().addDocumentListener(this);
				((JTextField) component).addActionListener(this);
			}
			// Every component gets this key listener, so Escape cancels from any field.
			component.addKeyListener(this);

			// Must stay index-aligned with fieldNames for inputOk and actionPerformed.
			this.fields[i] = component;

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.weightx = 0.70;
			gbl.setConstraints(component, gbc);
			middle.add(component);
		}

		this.getContentPane().add(BorderLayout.CENTER, middle);

		// Modal, so setVisible(true) in getResult blocks until OK or Cancel hides the dialog.
		this.setModal(true);
	}

	public LocalizationAgent getLocalizationAgent() {
		return getBroker().requireSpecialist(LocalizationAgent.TYPE);
	}

	/**
	 * These setters only take effect if called before getResult, which reads the lists when it
	 * builds the components.
	 */
	public void setPasswordField(final String fieldName) {
		this.hideTypingFields.add(fieldName);
	}

	public void setReadOnlyField(final String fieldName) {
		this.readOnlyFields.add(fieldName);
	}

	public void setRestrictedField(final String fieldName, final String allowedCharset) {
		this.restrictedFields.put(fieldName, allowedCharset);
	}

	public void setRestrictedForbiddenField(final String fieldName, final String forbiddenCharset) {
		this.restrictedForbiddenFields.put(fieldName, forbiddenCharset);
	}

	public void setFieldValue(final String fieldName, final String value) {
		this.fieldValues.put(fieldName, value);
	}

	public void setFieldValue(final String fieldName, final Object[] value) {
		this.fieldArrayValues.put(fieldName, value);
		// The first option becomes the default selection unless a value was set earlier. An empty
		// array sets no default. A later setFieldValue(String) overrides it.
		if (!this.fieldValues.containsKey(fieldName) && (value.length > 0)) {
			this.fieldValues.put(fieldName, value[0]);
		}
	}

	public void setFieldValue(final String fieldName, final List<Object> value) {
		this.fieldArrayValues.put(fieldName, value);
		if (!this.fieldValues.containsKey(fieldName) && (value.size() > 0)) {
			this.fieldValues.put(fieldName, value.get(0));
		}
	}

	public void setFieldValue(final String fieldName, final boolean selected) {
		if (selected) {
			this.fieldValues.put(fieldName, Boolean.TRUE);
		} else {
			this.fieldValues.put(fieldName, Boolean.FALSE);
		}
	}

	/**
	 * Null until getResult has built the components. After Cancel it is empty.
	 */
	protected Map<String, Object> getResultMap() {
		return this.input;
	}

	public boolean getResult() {
		return getResult(true);
	}

	public boolean getResult(final boolean btnOKenabled) {
		// Builds, sizes and centers the dialog, sets the OK state, then blocks while it is shown.
		// The return value is isOk as set by the button that closed it.
		this.createComponents();
		pack();
		de.galbevo.common.gui.GuiUtil.centerWindow(this, null);
		if (btnOKenabled) {
			this.btnOk.setEnabled(this.inputOk());
		} else {
			// OK stays disabled until the first edit re-runs the check through a listener.
			this.btnOk.setEnabled(false);
		}
		setVisible(true);
		return this.isOk;
	}

	/**
	 * Method for reading the input in the textfield.
	 *
	 * @param key The name of the input to access.
	 * @return The value of the desired input. In any error case the method
	 * returns an empty string, so there won't be any nullpointer
	 * exceptions.
	 */
	public String getInput(final String key) {
		final Object result = this.input.get(key);
		if (result != null) {
			return result.toString();
		}

		return ""; //$NON-NLS-1$
	}

	/**
	 * Method for reading the input in the hashmap.
	 *
	 * @param key The name of the input to access.
	 * @return The input value stored for the given key, or null.
	 */
	public Object getObject(final String key) {
		return this.input.get(key);
	}

	/**
	 * Method for reading the JComponent created for the given field name.
	 *
	 * @param name The name of the field.
	 * @return The JComponent of the field, or null.
	 */
	public JComponent getJComponentMyName(final String name) {
		return this.jComponentsNameMap.get(name);
	}

	boolean focusSet = false;

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		// Focus is requested once, on the first paint, when the first field is showing.
		if (!this.focusSet && (this.fields.length > 0)) {
			this.fields[0].requestFocus();
			this.focusSet = true;
		}
	}

	/**
	 * Splits at the first colon; for example "host:Server" becomes key "host" with label "Server".
	 * Without a colon, the string itself is returned.
	 */
	static Object getKeyLabel(final String s) {
		int i = s.indexOf(':');
		if (i > -1) {
			return new KeyLabel(s.substring(0, i), s.substring(i + 1));
		}
		return s;
	}

	/**
	 * This key is the name used in every field list and in the result map.
	 */
	static String keyLabelToString(final Object o) {
		if (o instanceof KeyLabel) {
			return ((KeyLabel) o).getKey();
		}
		return o.toString();
	}

	/**
	 * toString returns the label, so labels and combobox entries display it while the key is used
	 * for storage.
	 */
	public static class KeyLabel {
		private String _key;
		private String _label;

		public KeyLabel(final String key, final String label) {
			this._key = key;
			this._label = label;
		}

		@Override
		public String toString() {
			return this._label;
		}

		public String getKey() {
			return this._key;
		}
	}
}
