/*
 * Paints the homepage banner: a fixed logo icon followed by a tiling icon repeated across the
 * available width, or a small logo when the width is too narrow. At the right edge it draws the
 * project's own logo, if there is one, over a white area with a fade-in gradient. The project logo
 * is loaded on first paint, scaled down to the banner height and cached for all later paints, and
 * an empty result is cached as well.
 */
package de.galbevo.firstspirit.client.gui.navigation.homepage;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

/**
 * The class HomepageLogo.
 */
public class HomepageLogo extends JComponent {
	
	/** The _project. */
	private final Project _project;
	
	/** The _logo. */
	private AtomicReference<BufferedImage> _logo;

	/**
	 * Instantiates a new homepage logo.
	 *
	 * @param project the project
	 */
	public HomepageLogo(final Project project) {
		_project = project;
	}

	@Override
	public Dimension getPreferredSize() {
		final Insets insets = getInsets();
		// Width 1 leaves the horizontal size to the layout; the height is the banner icon height
		// plus the vertical insets.
		return new Dimension(1, IconLibrary.homepageLogo.getIconHeight() + insets.top + insets.bottom);
	}
	
	@Override
	protected void paintComponent(final Graphics g) {
		super.paintComponent(g);

		final Insets insets = getInsets();

		final Shape previousClip = g.getClip();
		final int width = getWidth() - insets.left - insets.right;
		final int height = getHeight() - insets.top - insets.bottom;
		// Painting is clipped to the inner area, intersected with any clip already set; the old
		// clip is restored at the end.
		Rectangle2D clip = new Rectangle2D.Float(insets.left, insets.top, width, height);
		if (previousClip != null) {
			clip = clip.createIntersection(previousClip.getBounds2D());
		}
		g.setClip(clip);
		// If the inner width exceeds the small logo's width, the full logo is drawn at the left
		// and tiles repeat from its right edge until x reaches the inner right edge; the last tile
		// is cut by the clip.
		if (width > IconLibrary.homepageLogoSmall.getIconWidth()) {
			IconLibrary.homepageLogo.paintIcon(this, g, insets.left, insets.top);
			for (int x = insets.left + IconLibrary.homepageLogo.getIconWidth(); x < insets.left + width; x += IconLibrary.homepageLogoTiling.getIconWidth()) {
				IconLibrary.homepageLogoTiling.paintIcon(this, g, x, insets.top);
			}
		} else {
			IconLibrary.homepageLogoSmall.paintIcon(this, g, insets.left, insets.top);
		}

		BufferedImage projectLogo = getProjectLogo();
		if (projectLogo != null) {
			// A logo wider than the area is scaled by width / logoWidth, e.g. a 400-pixel logo in
			// a 300-pixel area by 0.75, so it fits exactly.
			if (projectLogo.getWidth() > width) {
				final float scaleFactor = (float)width / (float)projectLogo.getWidth();
				projectLogo = ImageUtil.scaleImage(projectLogo, scaleFactor, scaleFactor);
			}

			// The logo is right-aligned; when it fills the whole width, x equals insets.left and
			// no gradient is drawn.
			final int x = insets.left + Math.max(0, width - projectLogo.getWidth());
			
			// Add a gradient from transparent to white
			if (x > insets.left) {
				final Paint previousPaint = ((Graphics2D)g).getPaint();
				// The 100-pixel gradient runs from fully transparent white to opaque white and
				// ends at x, where the logo's white backing begins.
				final int fadeoutWidth = 100;
				((Graphics2D)g).setPaint(new LinearGradientPaint(x - fadeoutWidth, 0, x, 0, new float[] {0f, 1f}, new Color[] {new Color(1f, 1f, 1f, 0f), new Color(1f, 1f, 1f, 1f)}));
				g.fillRect(x - fadeoutWidth, insets.top, fadeoutWidth, height);
				((Graphics2D)g).setPaint(previousPaint);
			}

			// Make sure the logo is displayed on a bright background - > but do not fill left of logo to avoid sharp line to gradient
			final Color previousColor = g.getColor();
			g.setColor(Color.WHITE);
			g.fillRect(x, 0, Math.min(width, projectLogo.getWidth()), height);
			g.setColor(previousColor);

			// Centred vertically in the inner area: an inner height of 60 and a logo height of 40
			// give y = insets.top + 10.
			final int y = insets.top + (height - projectLogo.getHeight()) / 2;
			g.drawImage(projectLogo, x, y, this);
		}
		g.setClip(previousClip);
	}

	private BufferedImage getProjectLogo() {
		// Null means no load has been tried yet; once created, the reference stays, so a missing
		// or unreadable logo is not loaded again.
		if (_logo == null) {
			_logo = new AtomicReference<BufferedImage>();
			try {
				final InputStream stream = _project.getProjectLogo();
				if (stream != null) {
					BufferedImage image = ImageUtil.loadImageFromStream(stream);
					if (image != null) {
						// Images taller than the banner icon are scaled proportionally to its
						// height; smaller ones keep their size.
						if (image.getHeight() > IconLibrary.homepageLogo.getIconHeight()) {
							final float scaleFactor = (float)IconLibrary.homepageLogo.getIconHeight() / (float)image.getHeight();
							image = ImageUtil.scaleImage(image, scaleFactor, scaleFactor);
						}
						_logo.set(image);
					}
				}
			} catch (final IOException e) {
				// An IOException is only logged; the reference stays empty and paintComponent then
				// draws no project logo.
				Logging.logWarning("Failed to load project logo: " + e, HomepageLogo.class);
			}
		}
		return _logo.get();
	}
}
