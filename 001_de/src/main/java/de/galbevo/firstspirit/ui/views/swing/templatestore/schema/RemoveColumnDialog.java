/*
 * Shows a confirm/cancel dialog for deleting one column of an entity type, with a red warning, the
 * read-only table name and a combo box of columns. open must run before isConfirmed or
 * getAttribute, because it creates the dialog and the model those methods read. The confirm button
 * gets the localized delete text, and the column the caller passed in is preselected after the
 * panel is built.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import de.galbevo.common.gui.MnemonicLabel;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.ui.common.swing.ConfirmCancelDialog;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.EntityType;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static de.galbevo.firstspirit.ui.common.swing.GridBag.forLabel;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.forRemainingCells;
import static de.galbevo.firstspirit.ui.common.swing.GridBag.panel;

public class RemoveColumnDialog
{
	private final JComponent          _reference;
	private final SpecialistsBroker   _broker;
	private final LocalizationAgent   _localizationAgent;
	private       EntityType          _entityType;
	private       ConfirmCancelDialog _dialog;
	private       AttributeModel      _attributeModel;

	public RemoveColumnDialog(final JComponent reference, final SpecialistsBroker broker) {
		_reference = reference;
		_broker = broker;
		_localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);
	}

	public void open(final EntityType entityType, final Attribute<?> attribute) {
		_entityType = entityType;
		_dialog = new ConfirmCancelDialog(_reference, _broker);
		// Relabels the confirm button before the dialog opens, so it reads as a delete action.
		_dialog.setConfirmText(_localizationAgent.getMessage("global_delete"));
		final String title = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.remove_column.title");
		_dialog.open(title, createPanel(attribute));
	}

	private JPanel createPanel(final Attribute<?> attribute) {
		final JPanel panel = panel(_broker);

		// HTML label, so the message can span lines: its newlines become <br>, because a JLabel in
		// HTML mode does not break at plain newlines.
		final JLabel labelWarning = new JLabel("<html><b>" + _localizationAgent.getMessage("global_Attention") + ":</b> " +
				_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.ChangeSchemaWarning").replaceAll("\n", "<br>") +
				"</html>");
		labelWarning.setForeground(Color.red);
		// Ten pixels of bottom padding separate the warning from the fields below it.
		labelWarning.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		panel.add(labelWarning, forRemainingCells().getConstraints());

		final JTextField tableName = new JTextField(_entityType.getName());
		tableName.setEditable(false);
		final JLabel labelName = new JLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.create_table.name"));
		labelName.setLabelFor(tableName);
		panel.add(labelName, forLabel().getConstraints());
		panel.add(tableName, forRemainingCells().getConstraints());

		// The model is built from the entity type, and getAttribute later returns its selection.
		_attributeModel = new AttributeModel(_entityType);
		final JComboBox column = new JComboBox(_attributeModel);
		final MnemonicLabel columnLabel = new MnemonicLabel(_localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.schemaeditor.remove_column.deleting_col"), column);
		panel.add(columnLabel, forLabel().getConstraints());
		panel.add(column, forRemainingCells().getConstraints());

		// Preselection is queued on the event thread and runs after createPanel returns; a null
		// attribute leaves the model's own initial selection.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				if (attribute != null) {
					_attributeModel.setSelectedItem(attribute);
				}
			}
		});

		return panel;
	}

	public boolean isConfirmed() {
		return _dialog.isConfirmed();
	}

	/**
	 * Returns whatever the combo box holds at call time, which may differ from the attribute
	 * passed to open.
	 */
	public Attribute<?> getAttribute() {
		return _attributeModel.getSelectedItem();
	}
}
