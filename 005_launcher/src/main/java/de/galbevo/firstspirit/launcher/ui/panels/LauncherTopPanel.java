/*
 * Lays out a fixed 48-pixel bar in launcher blue, with the logo left-aligned in column 0 and a
 * close button in column 1. The button hides the window when the frame supports a tray icon, and
 * shuts the launcher down otherwise.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import static de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder.builder;
import static java.awt.GridBagConstraints.CENTER;
import static java.awt.GridBagConstraints.LINE_START;
import static java.awt.GridBagConstraints.NONE;
import static java.awt.GridBagConstraints.VERTICAL;

import de.galbevo.firstspirit.launcher.LauncherContext;
import de.galbevo.firstspirit.launcher.LauncherFrame;
import de.galbevo.firstspirit.launcher.ui.buttons.CloseButton;
import de.galbevo.firstspirit.launcher.ui.icons.UIIcon;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.Localization;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The title panel of the launcher with FS logo.
 *
 */
public class LauncherTopPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Width 0 leaves the width to the parent layout; the height stays 48.
	 */
	private static final Dimension SIZE = new Dimension(0, 48);

	/**
	 * Instantiates a new top panel.
	 *
	 * @param window the launcher window.
	 * @param context the launcher context.
	 */
	public LauncherTopPanel(@NotNull final LauncherFrame window, @NotNull final LauncherContext context)
	{
		setLayout(new GridBagLayout());
		UIUtils.overrideSize(this, SIZE);
		UIUtils.setBackground(this, Colors.LAUNCHER_BLUE.getColor());

		GridBagConstraintsBuilder builder = builder();
		builder.insets(0, 17, 0, 0);
		builder.fill(VERTICAL);
		// Weight 1 gives the logo column all spare width, pushing the button to the right edge.
		builder.weights(1, 1);
		builder.anchor(LINE_START);
		// The logo is requested at 118 by 23 pixels.
		final JLabel galbeVoLabel = new JLabel(UIIcon.UI_LOGO_FIRSTSPIRIT.getIcon(new Dimension(118, 23)));
		add(galbeVoLabel, builder.create());

		final CloseButton closeButton = new CloseButton(context, false);
		closeButton.setToolTipText(Localization.getString("global_minimize"));
		// Tray support is checked once here, so the chosen action does not change later.
		if (window.isTrayIconSupported())
		{
			closeButton.addActionListener(e -> window.setVisible(false));
		}
		else
		{
			closeButton.addActionListener(e -> window.shutdown());
		}
		// The builder is reused, so insets, fill, weights and anchor are reset for the button's
		// column.
		builder.insets(0, 0, 0, 19);
		builder.fill(NONE);
		builder.xy(1, 0);
		builder.weights(0, 1);
		builder.anchor(CENTER);
		add(closeButton, builder.create());
	}
}
