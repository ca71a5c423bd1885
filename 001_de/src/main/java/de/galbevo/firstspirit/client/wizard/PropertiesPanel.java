package de.galbevo.firstspirit.client.wizard;

import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lists the selected properties of the data holder with their description and value.
 */
public class PropertiesPanel extends WizardComponent {
	
	private final DefaultTableModel model;
	
	public PropertiesPanel(final WizardDataHolder dataHolder) {
		super(dataHolder);
		setOpaque(false);
		setLayout(new BorderLayout());
		final ResourceBundle bundle = CMSResourceBundle.getResourceBundle();
		// Cells are read-only; the table only shows values.
		model = new DefaultTableModel(new Object[] { bundle.getString("global_Description"), bundle.getString("global_Value") }, 0) {
			@Override
			public boolean isCellEditable(final int row, final int column) {
				return false;
			}
		};
		final JScrollPane scrollPane = new JScrollPane(new JTable(model));
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Whether the given property is listed; properties without a description are not.
	 */
	public boolean showProperty(final WizardProperty prop) {
		return prop != null && prop.getDescription() != null && prop.getDescription().length() > 0;
	}
	
	@Override
	public void updateBeforeInsert() {
		// The rows are rebuilt each time the panel is shown. Without a data holder the table stays
		// empty.
		model.setRowCount(0);
		final WizardDataHolder holder = getDataHolder();
		if (holder == null) {
			return;
		}
		for (final String name : holder.getSelectedProperties()) {
			WizardProperty prop = null;
			// Only DefaultWizardDataHolder keeps descriptions. Its properties without a
			// description are hidden by showProperty.
			if (holder instanceof DefaultWizardDataHolder) {
				prop = ((DefaultWizardDataHolder) holder).getWizardProperty(name);
			}
			if (prop == null) {
				// For other holders the name stands in as the description, so the row is shown
				// under the property's name.
				prop = new WizardProperty(name, holder.getProperty(name), null, name);
			}
			if (showProperty(prop)) {
				model.addRow(new Object[] { prop.getDescription(), prop.getValueAsString() });
			}
		}
	}
}
