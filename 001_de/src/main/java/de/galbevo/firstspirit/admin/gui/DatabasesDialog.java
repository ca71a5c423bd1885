/*
 * Modal dialog for choosing which available layers the used layers map to; the mapping itself is
 * edited in a LayerMappingPanel, which is given the OK button. Because the dialog is modal and the
 * constructor ends with setVisible(true), the constructor returns only after the dialog is hidden,
 * and the caller then reads isCanceled and getLayerMappings. Pressing OK checks the chosen
 * mappings, warns when a non-DBA layer is chosen more than once, and lets the user go back and
 * change them.
 */
package de.galbevo.firstspirit.admin.gui;

import de.galbevo.common.LookUp;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.access.database.Layer;
import de.galbevo.firstspirit.client.common.locale.ExtendedResourceBundle;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.FsButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class DatabasesDialog extends SelfDisposingDialog implements ActionListener {
	private JButton _btnOk;
	private JButton _btnCancel;
	/**
	 * Set to true before the dialog is shown, so closing it any way other than a successful OK
	 * leaves it canceled.
	 */
	private boolean _isCanceled;

	private LayerMappingPanel _mappings;

	private final List<Layer> _layers;

	public DatabasesDialog( Frame owner, List<Properties> usedLayers, List<Layer> allLayers ) {
		super( owner );
		_layers = allLayers;

		setModal( true );
		ResourceBundle rb = LookUp.getNotNull( ResourceBundle.class );
		setTitle( rb.getString( "de.galbevo.firstspirit.admin.prjdb.chooseDB_title" ) );

		JPanel borderPanel = new BgrdPanel();
		borderPanel.setLayout(new BorderLayout());
		borderPanel.setOpaque(false);

		getContentPane().add(borderPanel);

		_btnOk = new FsButton( rb.getString("global_OK") );
		_btnOk.setOpaque(false);
		// Nothing in this class enables OK; the mapping panel receives the button.
		_btnOk.setEnabled(false);
		_btnOk.addActionListener(this);
		_btnOk.setDefaultCapable(true);

		_btnCancel = new FsButton( rb.getString("global_Cancel") );
		_btnCancel.setOpaque(false);
		_btnCancel.addActionListener(this);

		// Enter and Escape fire actionPerformed with the buttons as source, so they are handled
		// like clicks on OK and Cancel.
		_btnOk.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		_btnCancel.registerKeyboardAction(this, "", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.add(_btnOk);
		buttonPanel.add(_btnCancel);

		_mappings = new LayerMappingPanel( usedLayers, _layers, _btnOk );

		borderPanel.add(_mappings, BorderLayout.CENTER);
		borderPanel.add(buttonPanel, BorderLayout.SOUTH);
		borderPanel.setPreferredSize(new Dimension(480, 240));

		pack();
		GuiUtil.centerWindow(this, null);
		toFront();

		// Must come before setVisible(true), which blocks until the dialog is hidden.
		_isCanceled = true;
		setVisible(true);
	}

	/**
	 * returns true unless the user confirmed the dialog with the OK button
	 */
	public boolean isCanceled() { return _isCanceled; }

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == _btnOk) {
			Set<String> violations = new HashSet<String>();
			// Holds each distinct chosen name once; the loop removes a name on first sight, so any
			// later occurrence is missing from the set and marks a duplicate. For values [A, B,
			// A], A and B are found and removed, and the second A is missing and reported if A is
			// not a DBA layer.
			Set<String> set = new HashSet<String>(_mappings.getLayerMappings().values());
			
			// a non-DBA layer selected more than once is a violation
			for (String name : _mappings.getLayerMappings().values()) {
				// Null values are skipped and never reported.
				if (name != null && !set.contains(name)) {
					Layer layer = layerForName(name);
					// A name with no matching layer, or a DBA layer, may be chosen any number of
					// times.
					if (layer != null && !layer.isDbaLayer()) {
						violations.add(name);
					}
				}
				set.remove(name);
			}
			
			if (!violations.isEmpty()) {
				ExtendedResourceBundle rb = LookUp.getNotNull(ExtendedResourceBundle.class);
				String title = rb.getString("global_Hint");
				// The duplicate names are shown as an HTML bullet list inside the hint message.
				String message = rb.getString("fs-resource.fs.admin.gui.DatabasesDialog.StandardLayer_used_more_than_once", "<ul><li>" + StringUtil.toString("</li><li>", violations) + "</li></ul>");
				
				// Cancel keeps the dialog open for changes; OK accepts the duplicates and closes
				// it.
				if (CMSDialog.CANCEL == CMSDialog.showOkCancelDialog(title, message)) {
					return;
				}
			}
			
			_isCanceled = false;
			setVisible(false);
		} else if (ae.getSource() == _btnCancel) {
			_isCanceled = true;
			setVisible(false);
		}
	}
	
	private Layer layerForName(String name) {
		// Linear search that skips null entries and returns the first layer with an equal name, or
		// null when none matches.
		for (Layer layer : _layers) {
			if (layer != null && name.equals(layer.getName())) {
				return layer;
			}
		}
		
		return null;
	}

	/**
	 * @return the layer mappings chosen in the mapping panel
	 */
	public Map<String, String> getLayerMappings() { 
		return _mappings.getLayerMappings();
	}
}
