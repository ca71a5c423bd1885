/*
 * Swing form that shows one webstart configuration object for editing and writes the edits back
 * into it. The constructor keeps the object, and initPanel builds a three-column grid of label,
 * editor and optional hint, prefilled from the object's getters. When the connection mode combo
 * changes, itemStateChanged resets the compression and encryption combos to the ConnectionManager
 * defaults for that mode. getConfiguration copies every editor's value into the same object
 * through its setters and returns that instance, so the caller gets the kept object changed in
 * place.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GBCFactory;
import de.galbevo.firstspirit.common.gui.ExtendedTextComponent;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.common.gui.RestrictedTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WebstartConfigurationPanel extends JPanel implements ItemListener
{
	/**
	 * Read by initPanel to prefill the editors and overwritten by getConfiguration, which returns
	 * this same instance rather than a new one.
	 */
	private WebstartConfigurationImpl _config;

	private JComboBox _connectionMode;
	private FsTextField _host;
	private RestrictedTextField _port;
	private RestrictedTextField _memory;
	private FsTextArea _parameters;
	/**
	 * Shared by every panel instance. The position of each label is the integer code stored in the
	 * configuration, because the combo's selected index is written and read back as that code.
	 */
	private static Vector<String> COMPRESSION_LIST = new Vector<String>();
	private static Vector<String> ENCRYPTION_LIST = new Vector<String>();
	private JComboBox _compression;
	private JComboBox _encryption;
	private FsTextField _servletZone;
  private JCheckBox _connectionUseHttps;

  /**
   * Runs once when the class loads, so the labels come from the resource bundle as it resolves at
   * that moment. The explicit indices fix the order: compression codes 0 to 3 and encryption codes
   * 0 to 2 map to these entries.
   */
  static
	{
		COMPRESSION_LIST.add(0, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_CompressionNone"));
		COMPRESSION_LIST.add(1, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_CompressionDeflate"));
		COMPRESSION_LIST.add(2, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_CompressionDeflateSpeed"));
		COMPRESSION_LIST.add(3, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_CompressionDeflateBest"));
		ENCRYPTION_LIST.add(0, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_EncryptionNone"));
		ENCRYPTION_LIST.add(1, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_EncryptionTLS"));
		ENCRYPTION_LIST.add(2, CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_EncryptionDHARC4"));
	}



	public WebstartConfigurationPanel(WebstartConfigurationImpl config)
	{
		super(new GridBagLayout());
		_config = config;
		initPanel();
	}



	private void initPanel()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		GBCFactory gbcFactory = new GBCFactory(gbc);
		Insets insets = new Insets(3, 3, 3, 3);
		int row = 0;

		setOpaque(false);

		// ConnectionMode
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_ConnectionMode")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// The mode combo and the HTTPS checkbox share one grid cell, packed to the left with no
		// gaps.
		final JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		modePanel.setOpaque(false);
		_connectionMode = new JComboBox(new String[]{"HTTP", "SOCKET"});
		// The selection is set before the listener is added, so prefilling fires no
		// itemStateChanged; that matters because the compression and encryption combos do not
		// exist yet at this point. A stored mode other than HTTP or SOCKET leaves the non-editable
		// combo on its first entry.
		_connectionMode.setSelectedItem(_config.getConnectionMode());
		_connectionMode.setEditable(false);
		_connectionMode.addItemListener(this);
		modePanel.add(_connectionMode);

    // Https
    _connectionUseHttps = new JCheckBox();
    _connectionUseHttps.setText(CMSResourceBundle.getResourceBundle().getString("fs-resource.fs.common.login.ConnectionUseHttps"));
    _connectionUseHttps.setSelected(_config.getUseHttps());
    modePanel.add(_connectionUseHttps);

    add(modePanel, gbc);
    row++;

		// Host
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Host")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_host = new FsTextField(10);
		_host.setText(_config.getHost());
		add(_host, gbc);
		gbc = gbcFactory.create(2, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Optional")), gbc);
		row++;

		// Port
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Port")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		// Accepts digits only, at most five of them, so an entry like 8080 fits but a sign or
		// separator cannot be typed.
		_port = new RestrictedTextField(10, "0123456789");
		_port.setMaxLength(5);
		// A stored port of 0 or less is shown as an empty field; getConfiguration turns an empty
		// field back into 0, so both directions agree.
		_port.setText(_config.getPort() > 0 ? _config.getPort() + "" : "");
		add(_port, gbc);
		gbc = gbcFactory.create(2, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Optional")), gbc);
		row++;

		// Memory
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Memory")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_memory = new RestrictedTextField(10, "0123456789");
		// Same empty-for-zero rule as the port, but without a length cap: a digit string beyond
		// the int range, such as 3000000000, fails to parse in getConfiguration and is saved as 0.
		_memory.setText(_config.getMemory() > 0 ? _config.getMemory() + "" : "");
		add(_memory, gbc);
		gbc = gbcFactory.create(2, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel("MB " + CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Optional")), gbc);
		row++;

		// Compression
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Compression")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_compression = new JComboBox(COMPRESSION_LIST);
		// The stored compression code is used directly as the index; -1 clears the selection, and
		// a value outside -1..3 makes JComboBox throw IllegalArgumentException.
		_compression.setSelectedIndex(_config.getCompression());
		_compression.setEditable(false);
		add(_compression, gbc);
		row++;

		// Verschlüsselung
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Encryption")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_encryption = new JComboBox(ENCRYPTION_LIST);
		// Same index rule against the encryption list, where valid codes are -1..2.
		_encryption.setSelectedIndex(_config.getEncryption());
		_encryption.setEditable(false);
		add(_encryption, gbc);
		row++;

		// Servlet Zone
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_ServletZone")), gbc);
		gbc = gbcFactory.create(1, row, insets);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_servletZone = new FsTextField(10);
		_servletZone.setText(_config.getServletZone());
		add(_servletZone, gbc);
		gbc = gbcFactory.create(2, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_Optional")), gbc);
		row++;

		// Parameters
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.WEST;
		// REMAINDER lets the heading span all three columns.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(new JLabel(CMSResourceBundle.getResourceBundle().getString("fs.admin.gui.WebstartConfigurationPanel_AdditionalParameters")), gbc);
		row++;
		gbc = gbcFactory.create(0, row, insets);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.BOTH;
		// weighty 1 gives this row all extra vertical space, so the text area grows with the panel
		// while the rows above keep their height.
		gbc.weighty = 1;
		_parameters = new FsTextArea(false);
		_parameters.setRows(1);
		_parameters.setColumns(10);
		_parameters.setLineWrap(true);
		_parameters.setText(_config.getParameters());
		new ExtendedTextComponent(_parameters);
		JScrollPane scroller = new JScrollPane(_parameters);
		scroller.setPreferredSize(new Dimension(200, 80));
		scroller.setOpaque(false);
		add(scroller, gbc);
	}



	/**
	 * Switching the mode fires a deselect event and a select event; both read the combo's current
	 * selection, which is already the new mode, so the same defaults are applied twice. Any
	 * compression or encryption the user picked before switching is overwritten.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		String mode = (String) _connectionMode.getSelectedItem();
		if ("SOCKET".equals(mode))
		{
			_compression.setSelectedIndex(ConnectionManager.SOCKET_DEFAULT_COMPRESSION);
			_encryption.setSelectedIndex(ConnectionManager.SOCKET_DEFAULT_ENCRYPTION);
		}
		else
		{
			_compression.setSelectedIndex(ConnectionManager.HTTP_DEFAULT_COMPRESSION);
			_encryption.setSelectedIndex(ConnectionManager.HTTP_DEFAULT_ENCRYPTION);
		}
	}



	/**
	 * Pulls every editor into _config in place and returns it. Port and memory fall back to 0 when
	 * the text is empty or does not parse, e.g. "" or an over-long memory value, matching how
	 * initPanel shows 0 as empty. Compression and encryption are saved as the selected list
	 * positions.
	 */
	public WebstartConfigurationImpl getConfiguration()
	{
		_config.setConnectionMode((String) _connectionMode.getSelectedItem());
		_config.setHost(_host.getText());
		int port;
		try
		{
			port = Integer.parseInt(_port.getText());
		}
		catch (NumberFormatException e)
		{
			port = 0;
		}
		_config.setPort(port);
		int memory;
		try
		{
			memory = Integer.parseInt(_memory.getText());
		}
		catch (NumberFormatException e)
		{
			memory = 0;
		}
		_config.setMemory(memory);
		_config.setCompression(_compression.getSelectedIndex());
		_config.setEncryption(_encryption.getSelectedIndex());
		_config.setServletZone(_servletZone.getText());
    _config.setUseHttps (_connectionUseHttps.isSelected());
    _config.setParameters(_parameters.getText());

		return _config;
	}
}
