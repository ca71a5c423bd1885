/*
 * Builds the grey banner panel that AccessRequest fills: an icon on the left, and a centre column
 * with the status text above the request link label. AccessRequest sets the icon and text through
 * the setters. It reaches the link label through the package-private getter to attach its click
 * listener and toggle its visibility.
 */
package de.galbevo.firstspirit.ui.common.accessrequest;

import de.galbevo.firstspirit.common.gui.OpaquePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class AccessRequestView{

	private final OpaquePanel _panel;
	
	private final JLabel _iconLabel;
	
	private final JLabel _textLabel;

	private final JLabel _requestComponent;

	public AccessRequestView() {

		_panel = new OpaquePanel(new BorderLayout());
		_iconLabel = new JLabel();
		_textLabel = new JLabel();
		_requestComponent = new JLabel();

		// The border adds 15 pixels on the left, and the vertical struts add 10 pixels above and
		// below the content.
		_panel.setBorder(new EmptyBorder(0, 15, 0, 0));
		_panel.setBackground(new Color(196, 201, 209));
		_panel.add(Box.createVerticalStrut(10), BorderLayout.PAGE_START);
		_panel.add(Box.createVerticalStrut(10), BorderLayout.PAGE_END);
		_panel.add(Box.createHorizontalBox(), BorderLayout.LINE_END);
		
		_panel.add(_iconLabel, BorderLayout.LINE_START);

		_textLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		_textLabel.setHorizontalAlignment(SwingConstants.LEFT);

		_requestComponent.setHorizontalTextPosition(SwingConstants.LEFT);
		_requestComponent.setHorizontalAlignment(SwingConstants.LEFT);

		JPanel center = new JPanel();
		GridBagLayout gbl = new GridBagLayout();
		center.setLayout(gbl);
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		// A weightx of 1 with a WEST anchor lets the column take spare width while both labels
		// stay left-aligned, with the text in row 0 and the link in row 1.
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.WEST;
		center.add(_textLabel, gc);
		gc.gridy = 1;
		center.add(_requestComponent, gc);

		_panel.add(center);
	}

	public JPanel getComponent(){
		return _panel;
	}
	
	public void setIcon(final ImageIcon icon){
		_iconLabel.setIcon(icon);
	}
	
	public void setText(final String text){
		_textLabel.setText(text);
	}
	
	public String getText(){
		return _textLabel.getText();
	}
	
	public Icon getIcon(){
		return _iconLabel.getIcon();
	}

	JLabel getRequestComponent() {
		return _requestComponent;
	}
}
