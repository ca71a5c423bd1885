package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A panel for the launcher content.
 *
 */
public class LauncherContentPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new content panel.
	 */
	public LauncherContentPanel()
	{
		// Only sets the layout and gray background; callers add the content.
		setLayout(new GridBagLayout());
		UIUtils.setBackground(this, Colors.GRAY.getColor());
	}
}
