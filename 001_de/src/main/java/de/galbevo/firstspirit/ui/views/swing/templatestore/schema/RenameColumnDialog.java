/*
 * Shows a confirm/cancel dialog for renaming a column: the user picks an attribute of the entity
 * type and edits a new name for it. Choosing an attribute copies its current name into the name
 * field, and every edit of that field reruns updateValid, which enables apply only for an
 * acceptable name. open creates the dialog, the model and the fields, so getName, getAttribute and
 * isConfirmed need it to have run first.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.StringUtil;
import de.galbevo.common.gui.MnemonicLabel;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.panel;

public class RenameColumnDialog
{
	private final JComponent          _reference;
	private final SpecialistsBroker   _broker;
	private final LocalizationAgent   _localizationAgent;
	private       ConfirmCancelDialog _dialog;
	private       JTextField          _name;
	private       MnemonicLabel       _nameLabel;
	private       EntityType          _entityType;
	private       AttributeModel      _attributeModel;

	public RenameColumnDialog(final JComponent reference, final SpecialistsBroker broker) {
		_reference = reference;
		_broker = broker;
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	public void open(final EntityType entityType, final Attribute<?> attribute) {
		_entityType = entityType;
		_dialog = new ConfirmCancelDialog(_reference, _broker);
		final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.rename_column.title");
		_dialog.open(title, createPanel(attribute));
	}

	/**
	 * Returns the edited text exactly as typed, without trimming.
	 */
	public String getName() {
		return _name.getText();
	}

	public Attribute<?> getAttribute() {
		return _attributeModel.getSelectedItem();
	}

	private JPanel createPanel(final Attribute<?> attribute) {
		final JPanel panel = panel(_broker);

		// Same HTML warning as in the remove dialog: newlines become <br> so the message keeps its
		// line breaks.
		final JLabel labelWarning = new JLabel("<html><b>" + _localizationAgent.getMessage("global_Attention") + ":</b> " +
				_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.ChangeSchemaWarning").replaceAll("\n", "<br>") +
				"</html>");
		labelWarning.setForeground(Color.red);
		labelWarning.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		panel.add(labelWarning, forRemainingCells().getConstraints());

		final JTextField tableName = new JTextField(_entityType.getName());
		tableName.setEditable(false);
		final JLabel labelName = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name"));
		labelName.setLabelFor(tableName);
		panel.add(labelName, forLabel().getConstraints());
		panel.add(tableName, forRemainingCells().getConstraints());

		_attributeModel = new AttributeModel(_entityType);
		final JComboBox column = new JComboBox(_attributeModel);
		// Keeps the name field in step with the selected column; onAttributeChange reads the
		// model, not the event.
		column.addItemListener(new ItemListener()
		{
			public void itemStateChanged(final ItemEvent e) {
				onAttributeChange();
			}
		});
		final MnemonicLabel columnLabel = new MnemonicLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.rename_column.column"), column);
		panel.add(columnLabel, forLabel().getConstraints());
		panel.add(column, forRemainingCells().getConstraints());

		_name = new JTextField();
		_name.setColumns(30);
		// Insertions and removals both revalidate, so apply tracks each keystroke.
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
		_nameLabel = new MnemonicLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.rename_column.newname"), _name);
		panel.add(_nameLabel, forLabel().getConstraints());
		panel.add(_name, forRemainingCells().getConstraints());

		// Runs after createPanel returns. With no attribute, validation runs directly, so apply is
		// disabled if the model has no selection. Otherwise, selecting the attribute goes through
		// the item listener to onAttributeChange, whose text change triggers updateValid.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				if (attribute == null) {
					updateValid();
				}
				else {
					_attributeModel.setSelectedItem(attribute);
				}
			}
		});

		return panel;
	}

	/**
	 * Expects a selected attribute. Replacing the text fires document events, so validation
	 * follows every change of column.
	 */
	private void onAttributeChange() {
		final Attribute<?> attribute = _attributeModel.getSelectedItem();
		_name.setText(attribute.getName());
	}


	/**
	 * Without a selected column, apply is disabled and the label colour is left as it is.
	 */
	private void updateValid() {
		final Attribute attribute = _attributeModel.getSelectedItem();
		if (attribute != null) {
			final String name = _name.getText();
			// Valid only when the name is non-empty and getAvailableAttributeName returns it
			// unchanged. Clearing the field, for example, disables apply and turns the label red.
			final boolean valid = !StringUtil.isEmpty(name) && name.equals(_entityType.getAvailableAttributeName(name));
			_nameLabel.setForeground(valid ? Color.black : Color.red);
			_dialog.setApplyEnabled(valid);
		}
		else {
			_dialog.setApplyEnabled(false);
		}
	}

	public boolean isConfirmed() {
		return _dialog.isConfirmed();
	}
}
