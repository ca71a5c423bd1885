package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.imaging.IconUtil;
import de.galbevo.common.util.NullSafe;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.List;

import javax.swing.Icon;

/**
 * Ein kombiniertes Icon, das aus mehr als einem Icon besteht.
 * Besteht das kombinierte Icon lediglich aus einem Icon, so entspricht die Darstellung dem eingebundenen Icon.
 * Andernfalls wird eine 2x2 Matrix der enthaltenen Icons dargestellt.
 * Wenn mehr als 4 Navigationsgruppenkarten kombiniert werden, so wird lediglich die Darstellung von vier Icons unterstützt.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
class CombinedIcon implements Icon {

	public static final int WIDTH = 29;
	public static final int HEIGHT = 29;

	// Colour used for the grid lines and the plus when selected.
	private static final int SELECTION_COLOR = 0xBEC0C6;

	private final List<NavigationCardConfiguration> _configurations;
	private final boolean _selected;

	/**
	 * Erstellt ein Icon auf Basis mehrerer Konfigurationen.
	 *
	 * @param configurations Navigationsgruppenkonfigurationen.
	 * @param selected       Wahrheitswert, ob das Icon im selektiertem Zustand stehen soll.
	 */
	CombinedIcon(final List<NavigationCardConfiguration> configurations, final boolean selected) {
		_configurations = configurations;
		_selected = selected;
	}

	@Override
	public int getIconWidth() {
		return WIDTH;
	}

	@Override
	public int getIconHeight() {
		return HEIGHT;
	}

	@Override
	public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
		// An empty list takes the grid branch and paints only the lines and a plus.
		if (_configurations.size() == 1) {
			// Wenn lediglich ein Icon angegeben, dann das Icon malen.
			final NavigationCardConfiguration configuration = _configurations.get(0);
			final Icon icon = configuration.getIcon(_selected);
			// Centres the single icon, e.g. a 16-pixel icon inside 29 is offset by (29 - 16) / 2 =
			// 6.
			icon.paintIcon(c, g, x + (getIconWidth() - icon.getIconWidth()) / 2,
			               y + (getIconHeight() - icon.getIconHeight()) / 2);
		} else {
			// Andernfalls mehrere Icons in Kartenoptik darstellen.
			// Linie in Mitte der Höhe und Breite.
			g.setColor(new Color(_selected ? SELECTION_COLOR : 0xBEBEC0));

			final int vLineX = x + getIconWidth() / 2 - 1;
			final int hLineY = y + getIconHeight() / 2;
			// The lines are offset by x and y, so they line up with the icons wherever painted.
			g.drawLine(vLineX, y, vLineX, y + getIconHeight() - 1);
			g.drawLine(x, hLineY, x + getIconWidth() - 1, hLineY);

			// Rechte Randlinie, danach Icons als 2x2 Matrix, bei weniger als vier ein Plus
			g.setColor(new Color(_selected ? SELECTION_COLOR : 0xC0C0C0));
			g.drawLine(x + getIconWidth() - 1, y, x + getIconWidth() - 1, y + getIconHeight());

			int innerIconX = x;
			int innerIconY = y;
			int i = 0;
			for (NavigationCardConfiguration cardConfiguration : _configurations) {
				Icon registerIcon = cardConfiguration.getIcon(_selected);
				// Icons over 16 pixels are scaled; if scaling yields null the original is kept.
				if (registerIcon.getIconWidth() > 16 || registerIcon.getIconHeight() > 16) {
					registerIcon = NullSafe.nvl(IconUtil.scaleIcon(registerIcon, 16), registerIcon);
				}
				// Each cell is 14 pixels; the icon is centred in it and may overflow if it is
				// still larger.
				registerIcon.paintIcon(c, g,
				                       innerIconX + (14 - registerIcon.getIconWidth()) / 2,
				                       innerIconY + (14 - registerIcon.getIconHeight()) / 2);
				innerIconX += 14;
				i += 1;
				// After every second icon, the row wraps back to x and moves down 14 pixels.
				if (i % 2 == 0) {
					innerIconX = x;
					innerIconY += 14;
				}
			}
			// A plus marks the next free cell. With 1 icon, plusX = x + 7 - 1 + 14 = x + 20; with 2,
			// it is x + 6 on the second row.
			if (i < 4) {
				// + immer 1/4 links, außer wenn links daneben bereits ein Icon steht, dann 3/4
				int plusX = x + getIconWidth() / 4 - 1;
				if (i % 2 == 1) {
					plusX += getIconWidth() / 2;
				}
				int plusY = innerIconY + getIconHeight() / 4;
				g.drawLine(plusX - 2, plusY, plusX + 2, plusY);
				g.drawLine(plusX, plusY - 2, plusX, plusY + 2);
			}
		}
	}
}
