/*
 * Shows a 5-pixel gray strip that reacts to each ViewSelectionEvent. It collapses to a 1-pixel
 * line in the border colour when the view name is "serverApplications", and returns to the gray
 * strip for any other view.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.event.view.ViewSelectionEvent;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * A divider that shrinks to a thin border line in server view.
 *
 */
public class DividingPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Width 0 leaves the width to the layout; only the height is forced.
	 */
	private static final Dimension MINIMIZED_SIZE = new Dimension(0, 1);
	private static final Dimension SIZE = new Dimension(0, 5);

	private final LauncherContext _context;

	/**
	 * Instantiates a new divider panel.
	 *
	 * @param context the launcher context.
	 */
	public DividingPanel(@NotNull final LauncherContext context)
	{
		UIUtils.setBackground(this, Colors.GRAY.getColor());
		UIUtils.overrideSize(this, SIZE);
		_context = context;

		createEventHandlers();
	}

	private void createEventHandlers()
	{
		_context.addEventHandler(ViewSelectionEvent.TYPE, event ->
		{
			// The constant is compared first, so a null view name counts as a non-server view.
			final boolean isServerView = "serverApplications".equals(event.getViewName());
			if (isServerView)
			{
				UIUtils.overrideSize(this, MINIMIZED_SIZE);
				UIUtils.setBackground(this, Colors.LAUNCHER_BORDER.getColor());
			}
			else
			{
				UIUtils.overrideSize(this, SIZE);
				UIUtils.setBackground(this, Colors.GRAY.getColor());
			}
		});
	}
}
