/*
 * Builds a white panel whose inner translucent FlowLayout area is inset 10 pixels on each side. A
 * custom UI delegate draws a 5-pixel gray frame and a one-pixel border line on the bottom, left
 * and right after the normal paint.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import static de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder.builder;
import static java.awt.GridBagConstraints.BOTH;

import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.GridBagConstraintsBuilder;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * A low level panel with a background and a border.
 *
 */
public class BorderedContentPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * A 10-pixel inset against a 5-pixel frame leaves a 5-pixel white gap around the content area.
	 */
	private static final int INSET = 10;

	private JPanel _contentArea;

	/**
	 * Instantiates a new panel. 
	 */
	public BorderedContentPanel()
	{
		UIUtils.setBackground(this, Colors.WHITE.getColor());
		createUI();
		// Replaces the default panel delegate with the frame-drawing PanelUI.
		setUI(new PanelUI());
	}

	private void createUI()
	{
		setLayout(new GridBagLayout());
		createInnerPanel();
	}

	private void createInnerPanel()
	{
		GridBagConstraintsBuilder builder = builder();
		builder.xy(0, 0);
		builder.weights(1, 1);
		builder.insets(INSET, INSET, INSET, INSET);
		builder.fill(BOTH);
		_contentArea = UIUtils.createTranslucentPanel(new FlowLayout());
		this.add(_contentArea, builder.create());
	}
	
	private static class PanelUI extends BasicPanelUI 
	{
		@Override
		public void paint(final Graphics g, final JComponent c)
		{
			super.paint(g, c);

			// panel border
			g.setColor(Colors.GRAY.getColor());
			g.fillRect(0, 0, c.getWidth(), 5);
			// The bottom bar starts at height - 6, leaving the last row for the border line; with
			// height 100 the bar covers rows 94 to 98 and the line is drawn at 99.
			g.fillRect(0, c.getHeight() - 6, c.getWidth(), 5);
			g.fillRect(0, 0, 5, c.getHeight());
			g.fillRect(c.getWidth() - 5, 0, 5, c.getHeight());
			g.setColor(Colors.LAUNCHER_BORDER.getColor());
			// Only the bottom, left and right edges get a border line; the top edge gets none.
			g.drawLine(0, c.getHeight() - 1, c.getWidth() - 1, c.getHeight() - 1);
			g.drawLine(0, 0, 0, c.getHeight() - 1);
			g.drawLine(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight() - 1);

		}
	}
}
