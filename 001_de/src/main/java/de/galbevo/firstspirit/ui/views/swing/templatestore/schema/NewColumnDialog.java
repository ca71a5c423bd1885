/*
 * Builds and shows a confirm/cancel dialog for adding a column to one entity type, then exposes
 * the entered name, chosen type, length and two flags through getters. open stores the entity
 * type, creates the dialog and builds the panel, so every getter and isConfirmed needs open to
 * have run first. Typing in the name or length field reruns updateValid, which enables the apply
 * button only for an acceptable name. Picking a type in the combo box resets the length field
 * through onTypeChange. The type list comes from the shared XML datatype table, filtered, extended
 * and sorted by display name.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.MnemonicCheckBox;
import de.galbevo.common.gui.MnemonicLabel;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.editorcomponent.EditorWrapper;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.or.impl.schema.Conversion;
import de.galbevo.or.schema.EntityType;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import org.jdesktop.swingx.JXComboBox;
import org.jdesktop.swingx.JXTitledSeparator;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.panel;

public class NewColumnDialog
{
	/**
	 * Length preset for xs:string entries, used both by onTypeChange and as the fallback in
	 * getDefaultLength.
	 */
	private static final int DEFAULT_STRING_MAX_LEN = 64;
	/**
	 * Preset for xml-typed entries; the type list offers that XML type only through the editor
	 * entry, since createData skips the plain "xml" type.
	 */
	private static final int DEFAULT_XML_MAX_LEN = 65535;
	private static final int DEFAULT_JSON_MAX_LEN = 65535;

	private final JComponent            _reference;
	private final SpecialistsBroker     _broker;
	private final LocalizationAgent     _localizationAgent;
	/**
	 * Set by open; this field and the widget fields below stay null until open has run.
	 */
	private       EntityType            _entityType;
	private       ColumnTypeModel       _typeModel;
	private       ConfirmCancelDialog   _dialog;
	private       JTextField            _name;
	private       JTextField            _length;
	private       JCheckBox             _createForAllLanguages;
	private       MnemonicCheckBox      _allowEmptyValues;
	private       MnemonicLabel         _nameLabel;

	public NewColumnDialog(final JComponent reference, final SpecialistsBroker broker) {
		_reference = reference;
		_broker = broker;
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	public void open(final EntityType entityType) {
		_entityType = entityType;
		_dialog = new ConfirmCancelDialog(_reference, _broker);
		final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.title");
		_dialog.open(title, createPanel());
	}

	public String getName() {
		return _name.getText();
	}

	/**
	 * Java class of the selected entry, for example EditorWrapper for the editor entry; this needs
	 * a selection, which the deferred preselect in createPanel provides once it has run.
	 */
	public Class<?> getType() {
		return _typeModel.getSelectedItem().javaType;
	}

	/**
	 * Empty or non-numeric text falls back to getDefaultLength. For an Integer column,
	 * onTypeChange clears the field, parsing "" fails and the result is 0; a string column whose
	 * text the user deleted gives 64.
	 */
	public int getLength() {
		try {
			return Integer.valueOf(_length.getText());
		} catch (NumberFormatException e) {
			return getDefaultLength();
		}
	}

	public boolean shallCreateForAllLanguages() {
		return _createForAllLanguages.isSelected();
	}
	
	public boolean allowsEmptyValues() {
		return _allowEmptyValues.isSelected();
	}

	/**
	 * Mirrors the presets of onTypeChange by XML type; every other type yields 0.
	 */
	private int getDefaultLength() {
		final String xmlType = _typeModel.getSelectedItem().xmlType;
		if ("xs:string".equals(xmlType)) {
			return DEFAULT_STRING_MAX_LEN;
		}
		else if ("xml".equals(xmlType)) {
			return DEFAULT_XML_MAX_LEN;
		}

		return 0;
	}

	private JPanel createPanel() {
		final JPanel panel = panel(_broker);
		// Read-only field that only shows which table the column is added to.
		final JTextField tableName = new JTextField(_entityType.getName());
		tableName.setEditable(false);
		final JLabel labelTableName = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name"));
		labelTableName.setLabelFor(tableName);
		panel.add(labelTableName, forLabel().getConstraints());
		panel.add(tableName, forRemainingCells().getConstraints());

		_name = new JTextField();
		_name.setColumns(30);
		// Insertions and removals both route to changedUpdate, so every keystroke revalidates the
		// name.
		_name.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateValid();
			}
		});
		_nameLabel = new MnemonicLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.colname"), _name);
		panel.add(_nameLabel, forLabel().getConstraints());
		panel.add(_name, forRemainingCells().getConstraints());

		_typeModel = new ColumnTypeModel();
		final JXComboBox type = new JXComboBox(_typeModel);
		// onTypeChange reads the model's current selection rather than the event, so the extra
		// DESELECTED event that a switch produces gives the same result.
		type.addItemListener(new ItemListener()
		{
			public void itemStateChanged(final ItemEvent e) {
				onTypeChange();
			}
		});
		final MnemonicLabel typeLabel = new MnemonicLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.type"), type);
		panel.add(typeLabel, forLabel().getConstraints());
		panel.add(type, forRemainingCells().getConstraints());

		final String optionsLabel = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.options");
		final JXTitledSeparator optionsHeader = new JXTitledSeparator(optionsLabel);
		panel.add(optionsHeader, forRemainingCells().getConstraints());

		_length = new RestrictedTextField(false);
		_length.setColumns(10);
		// The custom document is installed before the listener is added, because setDocument
		// replaces the document that the listener would otherwise be attached to.
		_length.setDocument(new RestrictedNumberDocument());
		_length.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void removeUpdate(final DocumentEvent e) {
				changedUpdate(e);
			}

			@Override
			public void changedUpdate(final DocumentEvent e) {
				updateValid();
			}
		});
		final MnemonicLabel lengthLabel = new MnemonicLabel(_localizationAgent.getMessage("fs-resource.gui.ui.views.schema.NewColumnDialog_length"), _length);
		panel.add(lengthLabel, forLabel().getConstraints());
		panel.add(_length, forRemainingCells().fillNone().getConstraints());

		_createForAllLanguages = new MnemonicCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.languages"));
		panel.add(_createForAllLanguages, forRemainingCells().getConstraints());

		_allowEmptyValues = new MnemonicCheckBox(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_column.nullable"));
		// New columns start out nullable.
		_allowEmptyValues.setSelected(true);
		panel.add(_allowEmptyValues, forRemainingCells().getConstraints());

		// Deferred until after createPanel returns. The first validation disables apply for the
		// still empty name, and selecting the first sorted entry makes the combo box fire its item
		// listener, so onTypeChange fills in the length.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				updateValid();
				_name.requestFocusInWindow();
				_typeModel.setSelectedItem(_typeModel.getElementAt(0));
			}
		});

		return panel;
	}

	/**
	 * Sets the length field by XML type: xs:string gives 64 and stays editable, xml gives 65535
	 * and stays editable, and anything else is cleared and locked, so getLength then falls back to
	 * 0.
	 */
	private void onTypeChange() {
		final ColumnType item = _typeModel.getSelectedItem();
		if ("xs:string".equals(item.xmlType)) {
			_length.setText(String.valueOf(DEFAULT_STRING_MAX_LEN));
			_length.setEditable(true);
		}
		else if ("xml".equals(item.xmlType)) {
			_length.setText(String.valueOf(DEFAULT_XML_MAX_LEN));
			_length.setEditable(true);
		}
		else {
			_length.setText(null);
			_length.setEditable(false);
		}
	}

	private void updateValid() {
		final String name = _name.getText();
		// A name is valid only when it is non-empty and the entity type's
		// getAvailableAttributeName returns it unchanged. If that method returns a different
		// string for "title", the label turns red and apply is disabled.
		final boolean valid = !StringUtil.isEmpty(name) && name.equals(_entityType.getAvailableAttributeName(name));
		_nameLabel.setForeground(valid ? Color.black : Color.red);
		_dialog.setApplyEnabled(valid);
	}

	public boolean isConfirmed() {
		return _dialog.isConfirmed();
	}

	/**
	 * Combo box model over lazily built ColumnType entries. setSelectedItem fires a change with
	 * the indexes -1,-1, the Swing signal that only the selection changed, which makes the combo
	 * box notify its item listeners.
	 */
	private static class ColumnTypeModel extends AbstractListModel implements ComboBoxModel
	{
		private static final long serialVersionUID = 125749875441142328L;

		private ColumnType _selection;
		private List<ColumnType> _data;

		public int getSize() {
			return getData().size();
		}

		public ColumnType getElementAt(int index) {
			return _data.get(index);
		}

		public void setSelectedItem(final Object selection) {
			// Only ColumnType instances may be passed; any other object fails the cast.
			_selection = (ColumnType)selection;
			fireContentsChanged(this, -1, -1);
		}

		public ColumnType getSelectedItem() {
			return _selection;
		}

		public List<ColumnType> getData() {
			if (_data == null) {
				_data = createData();
			}

			return _data;
		}

		/**
		 * Skips four XML types and labels the rest by their simple Java class name, so
		 * java.lang.String gives "String". It then adds the editor entry with the xml type and a
		 * "Long" entry for xs:long.
		 */
		private List<ColumnType> createData() {
			final List<ColumnType> data = new ArrayList<ColumnType>();

			for (final String type : Conversion.XML_DATATYPES) {
				if ("xml".equals(type) || "binary".equals(type) || "xs:uuid".equals(type) || "xs:json".equals(type)) {
					continue;
				}

				final Class<?> javaType = Conversion.mapXMLToJavaClass(type);
				final String javaName = javaType.getName();
				final String name = javaName.substring(javaName.lastIndexOf('.') + 1);
				data.add(ColumnType.from(name, type, javaType));
			}

			data.add(ColumnType.from("FIRSTspirit-Editor", "xml", EditorWrapper.class));
			data.add(ColumnType.from("Long", "xs:long", Long.class));

			// Sorted by name in case-sensitive String order, so index 0, which createPanel
			// preselects, is the alphabetically first label.
			Collections.sort(data);
			return data;
		}
	}

	/**
	 * Value holder pairing a display name with its XML type and Java class; toString supplies the
	 * name the combo box shows, and ordering uses the name alone.
	 */
	private static class ColumnType implements Comparable<ColumnType>, Serializable
	{
		private static final long serialVersionUID = 1L;

		String xmlType;
		Class<?> javaType;
		String name;

		@Override
		public String toString() {
			return name;
		}

		public static ColumnType from(final String name, final String xmlType, final Class<?> javaType) {
			final ColumnType type = new ColumnType();
			type.name = name;
			type.xmlType = xmlType;
			type.javaType = javaType;
			return type;
		}

		public int compareTo(final ColumnType o) {
			return name.compareTo(o.name);
		}
	}

	/**
	 * Accepts an insertion only if the whole resulting text parses as an int. Typing 7 after 6553
	 * gives 65537, which is accepted, while a letter or a value above Integer.MAX_VALUE is
	 * refused. Removals are not checked here.
	 */
	private static class RestrictedNumberDocument extends RestrictedTextField.RestrictedDocument
	{
		private static final long serialVersionUID = 1L;

		@Override
		public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException {
			// Builds the would-be text by splicing str in at offs before deciding whether to
			// insert.
			final StringBuilder text = new StringBuilder(getText(0, getLength()));
			text.insert(offs, str);
			if (allowsInput(text.toString()))
				super.insertString(offs, str, a);
		}

		@Override
		protected String reduce(final String str, final int length) {
			try {
				final String text = super.reduce(str, length);
				Integer.parseInt(text);
				return text;
			} catch (NumberFormatException e) {
				return str;
			}
		}

		/**
		 * True for any text that Integer.valueOf accepts, such as "0042"; false for letters,
		 * blanks, empty text or out-of-range values.
		 */
		public boolean allowsInput(final String input) {
			if ("-".equals(input)) return false;
			try {
				Integer.valueOf(input);
				return true;
			}
			catch (final NumberFormatException e) {
				return false;
			}
		}
	}
}
