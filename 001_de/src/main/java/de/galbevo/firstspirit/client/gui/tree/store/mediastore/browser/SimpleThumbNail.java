/*
 * Swing panel that shows one media thumbnail described by a ThumbNailInfo. While that info has no
 * icon, the panel shows a loading indicator. Once an icon is present, it shows a centred label
 * instead. When no icon exists yet, the panel registers itself as a weak observer of the info, and
 * update() swaps in the icon once the info notifies. Each repaint with a missing icon hands the
 * info to ThumbNailManager again. ProgressObserver tracks AWT image-loading flags and falls back
 * to the unknown icon on error or abort.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.ImageObserver;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SimpleThumbNail extends JPanel implements Observer
{
	protected ThumbNailInfo _thumbNailInfo;
	protected ProgressObserver progressObserver;

	private final LoadingIndicator _loading;
	private final JLabel _thumbNail;

	/**
	 * Wrapper für die verschiedenen unabhängigen Komponenten (Label und LoadingIndicator),
	 * die eigentlich nicht alleine im ThumbNail stehen sollen.
	 */
	private final JPanel _panel;

	/**
	 * ThumbNail ist eine ThumbNail-Repräsentation.
	 *
	 * @param info Thumbnailkomponenten
	 */
	public SimpleThumbNail(final ThumbNailInfo info)
	{
		// All four sizes are set to the same value, so layouts cannot stretch the panel;
		// getDimension() is overridable and runs here before any subclass fields are initialised.
		final Dimension sz = getDimension();
		if (sz != null)
		{
			setSize(sz);
			setPreferredSize(sz);
			setMaximumSize(sz);
			setMinimumSize(sz);
		}

		setOpaque(false);
		setName("thumbNail");
		// With null info the test name falls back to the component name, so setName must come
		// first.
		setGuiTestIdentifier(info);
		setLayout(new BorderLayout());

		_panel = new JPanel(new BorderLayout());

		// create label for icon
		_thumbNail = new JLabel();
		_thumbNail.setHorizontalAlignment(SwingConstants.CENTER);

		// Ladeanzeige erzeugen
		_loading = new LoadingIndicator(32);

		// In the base class _thumbNailInfo is still null here, so the icon is null and the loading
		// indicator is shown first.
		final Icon icon = getThumbnailIcon();
		updateIcon(icon);

		add(_panel, BorderLayout.CENTER);

		if (info != null)
		{
			setThumbNailInfo(info);
		}
	}

	private void setGuiTestIdentifier(ThumbNailInfo info)
	{
		if (info != null)
		{
			final IDProvider idProvider = info.getIDProvider();
			// The UID is preferred and the plain name is used when the element has none.
			final String identifier = idProvider.hasUid() ? idProvider.getUid() : idProvider.getName();
			GuiUtil.setGuiTestName(this, identifier);
		}
		else
		{
			GuiUtil.setGuiTestName(this, getName());
		}
	}

	protected Dimension getDimension()
	{
		final int size = 115;
		return new Dimension(size, size);
	}

	public void reload()
	{
		// The panel re-registers as observer after dispose() and queues the info with
		// ThumbNailManager again.
		if (_thumbNailInfo != null)
		{
			_thumbNailInfo.dispose();
			_thumbNailInfo.addWeakObserver(this);
			ThumbNailManager.getInstance().putThumbNail(_thumbNailInfo);
		}
	}

	public void setThumbNailInfo(final ThumbNailInfo value)
	{
		_thumbNailInfo = value;
		// The panel subscribes only while the icon is missing, and each call creates a fresh
		// ProgressObserver.
		if (_thumbNailInfo != null && _thumbNailInfo.getIcon() == null)
		{
			_thumbNailInfo.addWeakObserver(this);
			progressObserver = new ProgressObserver();
		}

		if (_thumbNail != null)
		{
			// The icon stays null while the info exists but is not yet loaded, which shows the
			// loading indicator; null info shows the unknown thumbnail.
			Icon ico = null;
			if (_thumbNailInfo != null)
			{
				if (_thumbNailInfo.getIcon() != null)
					ico = getIcon();
			}
			else
				ico = IconLibrary.thumbnailUNKNOWN;
			updateIcon(ico);
		}

		setGuiTestIdentifier(value);
		repaint();
	}

	private void updateIcon(final Icon icon)
	{
		// Rebuilding is deferred to the event dispatch thread, using the icon captured at call
		// time.
		EventDispatchThreadHelper.invokeLater(new Runnable()
		{
			public void run()
			{
				// Clearing first guarantees the panel holds exactly one child, either the loading
				// indicator or the label.
				_panel.removeAll();
				if (icon == null)
				{
					_panel.add(_loading, BorderLayout.CENTER);
				}
				else
				{
					_thumbNail.setIcon(icon);
					_panel.add(_thumbNail, BorderLayout.CENTER);
				}
				// Revalidation is needed because the child component changed, not just its
				// content.
				_panel.revalidate();
				_panel.repaint();
			}
		});
	}

	/**
	 * Liefert das Icon eines ThumbNail.
	 * <br>
	 * Default-Implementierung liefert _thumbNailInfo.getIcon();
	 *
	 * @return Icon für ThumbNail
	 */
	protected Icon getIcon()
	{
		final Icon icon = getThumbnailIcon();
		return icon != null ? icon : null;
	}

	public ThumbNailInfo getThumbNailInfo()
	{
		return _thumbNailInfo;
	}

	public Icon getThumbnailIcon()
	{
		if (_thumbNailInfo == null)
		{
			return null;
		}
		return _thumbNailInfo.getIcon();
	}

	public String getDisplayName()
	{
		if (_thumbNailInfo == null)
		{
			return null;
		}
		return _thumbNailInfo.getName();
	}

	private void paintError(Graphics g, String errText)
	{
		g.setColor(Color.red);
		FontMetrics fm = g.getFontMetrics();
		// As an example, a 16px font gives rcHeight 24; a 115px panel with zero insets then gives
		// textY ((115-24-16)>>1)+24+descent = 61+descent, and textX centres the string
		// horizontally.
		int rcHeight = (int) (fm.getHeight() * 1.5);
		Insets insets = getInsets();
		int height = getHeight() - (insets.top + insets.bottom);
		int width = getWidth() - (insets.left + insets.right);
		int textX = ((width - fm.stringWidth(errText)) >> 1 );
		int textY = ((((height - rcHeight) - fm.getHeight()) >> 1) + rcHeight + insets.top + fm.getDescent());
		g.drawString(errText, textX, textY);
	}

	/**
	 * @param g the Graphics object to paint
	 */
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (_thumbNailInfo == null)
		{
			paintError(g, "---");
		}
		else
		{   //Wir paintin nur noch Errors :-)

			final Icon icon = getThumbnailIcon();
			if (icon == null)
			{
				// The icon is requested again on every paint until it arrives, and the observer
				// callback then replaces the indicator.
				ThumbNailManager.getInstance().putThumbNail(_thumbNailInfo);
			}
		}
	}

	public void update(Observable o, Object arg)
	{
		// Called when the observed info notifies, typically after its icon becomes available.
		updateIcon(getIcon());
		repaint();
	}

	protected class ProgressObserver implements ImageObserver
	{
		int lineCount;          // Anzahl der geladenen Zeilen
		int imageHeight;        // Bildhöhe
		boolean imageLoaded;    // Bild komplett geladen
		float progress;         // Ladefortschritt
		boolean loadError;
		boolean loadAborted;

		public ProgressObserver()
		{
			progress = 0.0f;        // Fortschritt intialisieren
			lineCount = 0;          // natürlich noch keine Zeilen geladen
			imageHeight = 0;        // Bildhöhe ist noch 0 Zeilen
			imageLoaded = false;    // Bild ist natürlich noch nicht komplett
			loadError = false;
			loadAborted = false;
		}

		public boolean shallPaintProgress()
		{
			// True only while loading is in progress, with no completion, abort or error seen.
			return !imageLoaded && !loadAborted && !loadError;
		}

		/**
		 * imageUpdate
		 *
		 * @param image  Image
		 * @param flags  int
		 * @param x      int
		 * @param y      int
		 * @param width  int
		 * @param height int
		 * @return boolean
		 */
		public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height)
		{
			// Returning true keeps AWT delivering further updates; the flag checks below run in
			// sequence, so later matches override this value.
			boolean renotify = true;

			// Höhe des Bildes bestimmen
			if ((flags & ImageObserver.PROPERTIES) == ImageObserver.PROPERTIES)
			{
				imageLoaded = false;
				loadAborted = false;
				loadError = false;
				lineCount = 0;
				imageHeight = image.getHeight(null);
			}

			// Eine Zeile des Bildes ist fertig
			if ((flags & ImageObserver.SOMEBITS) == ImageObserver.SOMEBITS)
			{
				imageLoaded = false;                // Bild noch nicht komplett
				lineCount++;                        // eine Zeile weiter
				if (imageHeight != 0)
				{
					// Each SOMEBITS call counts as one row, so 50 calls on a 200-row image give
					// 0.25; the zero guard leaves progress unchanged until the height is known.
					progress = (float) lineCount / (float) imageHeight; // Fortschritt berechnen
				}
			}

			// Bild ist fertig
			if ((flags & ImageObserver.ALLBITS) == ImageObserver.ALLBITS)
			{
				imageLoaded = true;
				loadAborted = false;
				loadError = false;
				repaint();
				// ALLBITS means the image is complete, so no further notifications are needed.
				renotify = false;
			}

			// Ein Frame ist fertig
			if ((flags & ImageObserver.FRAMEBITS) == ImageObserver.FRAMEBITS)
			{
				imageLoaded = true;
				loadAborted = false;
				loadError = false;
				repaint();
				// FRAMEBITS marks one frame of a multi-frame image, so notifications continue for
				// later frames.
				renotify = true;
			}

			// Ladefehler
			if ((flags & ImageObserver.ERROR) == ImageObserver.ERROR)
			{
				loadError = true;
				repaint();
				renotify = false;
				// This requires _thumbNailInfo to be non-null, and the unknown icon replaces the
				// failed image.
				_thumbNailInfo.setIcon(IconLibrary.thumbnailUNKNOWN);
			}

			// Ladevorgang abgebrochen
			if ((flags & ImageObserver.ABORT) == ImageObserver.ABORT)
			{
				loadAborted = true;
				repaint();
				renotify = false;
				_thumbNailInfo.setIcon(IconLibrary.thumbnailUNKNOWN);
			}
			return renotify;
		}
	}
}
