/*
 * Edits a database connection configuration in a two-column form of labels and inputs: a sorted
 * layer list, text fields for host, port, database, schema, user and parameters, and a password
 * field. setConfiguration attaches the ConnectionConfiguration and fills the widgets, and showing
 * the panel refills them. updateData writes the widget values back into that same object, so
 * callers must call it before reading the configuration. With no configuration set, both
 * directions do nothing.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.or.ConnectionConfiguration;

import info.clearthought.layout.TableLayout;

import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class ConnectionPanel extends JPanel {
	public ConnectionPanel(Layer layer, GuiHost m_host) {
		TableLayout layout = new TableLayout();
		// Column 0 sizes to the widest label, column 1 stretches over the remaining width.
		double[] columns = { TableLayout.PREFERRED, TableLayout.FILL };
		layout.setColumn(columns);
		layout.setHGap(20);
		layout.setVGap(5);

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		setLayout(layout);

		int row;

		// Each insertRow at getNumRow appends a row, and row then names it in the "column,row"
		// constraint strings.
		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Layer")),
				"0," + row);
		_layerCB = new JComboBox();
		Object[] ids = layer.getLayerIds();
		// Layer ids are shown in natural sort order, which needs them mutually comparable;
		// updateData later casts the selection to String.
		Arrays.sort(ids);
		_layerCB.setModel(new DefaultComboBoxModel(ids));
		add(_layerCB, "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Host")), "0," + row);
		add(_hostTF = new FsTextField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Port")), "0," + row);
		add(_portTF = new FsTextField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Database")),
				"0," + row);
		add(_databaseTF = new FsTextField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Schema")), "0,"
				+ row);
		add(_schemaTF = new FsTextField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_User")), "0,"
				+ row);
		add(_userTF = new FsTextField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Password")),
				"0," + row);
		add(_passwordPF = new JPasswordField(), "1," + row);

		layout.insertRow(row = layout.getNumRow(), TableLayout.PREFERRED);
		add(new JLabel(m_host.getResourceBundle().getString("fs-resource.fs.admin.database.ConnectionPanel_Parameter")),
				"0," + row);
		add(_paramTF = new FsTextField(), "1," + row);

		// A trailing FILL row takes any extra height, keeping the fields at the top.
		layout.insertRow(row = layout.getNumRow(), TableLayout.FILL);

	}

	/**
	 * Reloads the fields from the configuration each time the panel is shown, so unsaved edits in
	 * the widgets are replaced.
	 */
	public void setVisible(boolean aFlag) {
		if (aFlag) {
			updateView();
		}
		super.setVisible(aFlag);
	}

	void setConfiguration(ConnectionConfiguration config) {
		_config = config;
		updateView();
	}

	void updateView() {
		if (_config != null) {
			_layerCB.setSelectedItem(_config.getLayer());
			_hostTF.setText(_config.getHost());
			_portTF.setText(String.valueOf(_config.getPort()));
			_databaseTF.setText(_config.getDatabase());
			_schemaTF.setText(_config.getSchema());
			_userTF.setText(_config.getUser());
			_passwordPF.setText(_config.getPassword());
			_paramTF.setText(_config.getParams());
		}
	}

	void updateData() {
		if (_config != null) {
			_config.setHost(_hostTF.getText());
			_config.setDatabase(_databaseTF.getText());
			_config.setSchema(_schemaTF.getText());
			// getPassword returns a char array, turned into a String for the configuration.
			_config.setPassword(new String(_passwordPF.getPassword()));
			_config.setLayer((String) _layerCB.getSelectedItem());
			// An empty or unparseable port becomes 0, e.g. "5432" gives 5432 but "" or "abc" gives
			// 0, with no error shown.
			int port;
			String text = _portTF.getText();
			if (text == null || text.length() == 0) {
				port = 0;
			} else {
				try {
					port = Integer.parseInt(text);
				} catch (Exception ignore) {
					port = 0;
				}
			}
			_config.setPort(port);
			_config.setUser(_userTF.getText());
			_config.setParams(_paramTF.getText());
		}

	}

	private final JComboBox _layerCB;
	private final FsTextField _hostTF;
	private final FsTextField _portTF;
	private final FsTextField _databaseTF;
	private final FsTextField _schemaTF;
	private final FsTextField _userTF;
	private final JPasswordField _passwordPF;
	private final FsTextField _paramTF;

	/**
	 * Configuration edited in place; null until setConfiguration is called.
	 */
	private ConnectionConfiguration _config;
}
