/*
 * Builds message panels that show an icon beside the text. The enum has no constants and serves
 * only as a holder for static factory methods.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

enum MessagePanels
{
	;

	public static JPanel createError(String message)
	{
		return createPanel(message, "error-basic", IconLibrary.error);
	}

	private static JPanel createPanel(String message, String mode, ImageIcon icon)
	{
		JTextArea textArea = new JTextArea(message);
		// The text colour is looked up by the mode key only when one is given; createError passes
		// "error-basic".
		if (mode != null)
		{
			textArea.setForeground(GUIResources.getColor(mode));
		}
		JPanel panel = FsPanel.create(new FlowLayout(FlowLayout.CENTER));
		panel.setOpaque(true);
		panel.add(new JLabel(icon));
		panel.add(textArea);
		return panel;
	}
}
