package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StoreTyped;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.swing.SwingRepaintCallback;

/**
 * This button represents either a complete configuration-group or card.
 */
public final class NavigationButton extends JButton
{
	private static final Color UNSELECTED_COLOR = UIManager.getColor("textInactiveText");
	private static final Color HORIZONTAL_LINE_COLOR = new Color(255, 255, 255, 130);
	private static final int DROP_CROSS_SIZE = 11;
	private static final int DROP_CROSS_STRENGTH = 3;

	public final static String NAME = "navigationCardButton";

	/**
	 * The preferred size of the button, used also for the minimum and maximum size
	 */
	private int _width;
	private int _height;

	/**
	 * Whether this button represents a group or a card
	 */
	private boolean _isGroup;

	/**
	 * Blink overlay opacity, driven by the timelines through setAlpha; the overlay is painted only
	 * while it is above zero.
	 */
	private float alpha;
	private static final float _maxAlpha = 1f;
	private static final int _blinkDuration = 1000;

	private transient Timeline _blinkTimeline;
	private transient Timeline _reverseBlinkTimeline;
	private transient AlphaComposite _composite;

  private Icon _plainSelectedIcon;

  private DropMode _dropMode;

  private Generator<Color> _borderColor;

	/**
	 * Constructs a new navigation card button with the specified {@link NavigationCardContext} to use.
	 * The button also binds itself internally to the context and causes actions to be executed
	 * on it once the user clicks on the button.
	 *
	 * @param context the context for the button
	 * @param displayText whether to display the text set by the context.
	 */
	public NavigationButton(final NavigationCardContext context, final boolean displayText)
	{
		// The unselected icon and text go through the icon/text constructor, which also sets up
		// the blink timelines; the card-specific setup below overrides its name, test name and
		// selected icon.
		this(context.getConfiguration().getIcon(false), (displayText) ? context.getConfiguration().getText() : null);
		_plainSelectedIcon = context.getConfiguration().getIcon(true);
		// The border color is read from the configuration on every paint, so a change to it
		// appears without rebuilding the button.
		_borderColor = new Generator<Color>()
		{
			@Override
			public Color invoke()
			{
				return context.getConfiguration().getBorderColor();
			}
		};
		addActionListener(new ContextActionHandler(context));

		final NavigationCardConfiguration configuration = context.getConfiguration();
		final StoreTyped storeTyped = configuration.getAspect(StoreTyped.TYPE);

		// This replaces the SelectedIcon from setIcon with one that knows the store type, so a
		// selected card is filled with its store's color.
		setSelectedIcon(new SelectedIcon(configuration.getIcon(true),
																		(storeTyped != null) ? storeTyped.getStoreType() : null));

		setHeight(29);
		setName(NAME);
		// never steal focus by clicking into the navigation!
		setFocusable(false);
		GuiUtil.setGuiTestName(this, NavigationButton.class.getName() + '#' +
				((storeTyped != null) ? storeTyped.getStoreType() : context.getConfiguration().getText()));
		setIconTextGap(20);
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
																									UIManager.getColor("activeCaptionBorder")),
																									BorderFactory.createEmptyBorder(0, 0, 0, 10)));
	}

	/**
	 * Constructs a new navigation group button with the specified {@link NavigationGroupContext} to use.
	 * The button also binds itself internally to the context and causes actions to be executed
	 * on it once the user clicks on the button.
	 *
	 * @param context     the context for the button
	 * @param displayText whether to display the text set by the context.
	 */
	public NavigationButton(final NavigationGroupContext context, final boolean displayText)
	{
		// Group buttons have no _borderColor, so NormalIcon never draws the left color bar for
		// them.
		this(context.getConfiguration().getIcon(false), (displayText) ? context.getConfiguration().getText() : null);
    _plainSelectedIcon = context.getConfiguration().getIcon(true);
		_isGroup = true;

		GuiUtil.setGuiTestName(this, NavigationButton.class.getName() + '#' + context.getConfiguration().getText());
		setSelectedIcon(new SelectedIcon(context.getConfiguration().getIcon(true), null));

		// A singleton group stands in for its single card: it is taller and starts selected when
		// that card is open.
		final boolean singleton = context instanceof SingletonNavigationGroupContextImpl;
		addActionListener(new ContextActionHandler(context));
		if (singleton)
		{
			setHeight(39);
			// A singleton group context is expected to hold at least one card, and its first card
			// must be a NavigationCardContext.
			final NavigationCardContext cardContext = context.getCards().get(0);
			setSelected(cardContext.isOpen());
		}
		else
		{
			setHeight(35);
		}

		if (singleton)
		{
			setName("singletonNavigationGroupButton");
		} else
		{
			setName("navigationGroupButton");
		}

		setFont(getFont().deriveFont(Font.BOLD));
		setIconTextGap(10);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
	}

	/**
	 * Constructs a new navigation button with the given icon and text.
	 *
	 * @param icon The icon to display on the button
	 * @param text the title of the cardContext
	 */
	public NavigationButton(final Icon icon, final String text)
	{
		setIcon(icon);
		if (text != null)
		{
			setText(text);
		}
		// If text is null, the test name ends in "null".
		GuiUtil.setGuiTestName(this, NavigationButton.class.getName() + '#' + text);
		setHorizontalAlignment(SwingConstants.LEFT);
		setMargin(new Insets(0, 0, 0, 0));
		setFocusPainted(false);
		setForeground(UNSELECTED_COLOR);

		// A fresh button usually has no name, so this default applies; the card and group
		// constructors set their own name afterwards.
		if (StringUtil.isEmpty(getName()))
		{
			setName("singletonNavigationGroupButton");
		}

		// never steal focus by clicking into the navigation!
		setFocusable(false);

		// initialize the transparent TimeLine
		_blinkTimeline = new Timeline(this);
		_blinkTimeline.addPropertyToInterpolate("alpha", 0f, _maxAlpha);
		// The whole blink takes _blinkDuration: 500 ms fading in here, then 500 ms fading out in
		// the reverse timeline.
		_blinkTimeline.setDuration(_blinkDuration / 2);
		_blinkTimeline.addCallback(new SwingRepaintCallback(this));

		_reverseBlinkTimeline = new Timeline(this);
		_reverseBlinkTimeline.addPropertyToInterpolate("alpha", _maxAlpha, 0f);
		// Reaching full alpha starts this timeline from setAlpha; the initial delay holds full
		// opacity for another 500 ms before fading out.
		_reverseBlinkTimeline.setInitialDelay(_blinkDuration / 2);
		_reverseBlinkTimeline.setDuration(_blinkDuration / 2);
		_reverseBlinkTimeline.addCallback(new SwingRepaintCallback(this));
	}

  public void setDropMode(final DropMode dropMode)
  {
    if (!Objects.equal(_dropMode, dropMode))
    {
      _dropMode = dropMode;
      repaint();
    }
  }

	/**
	 * Default setter for the alpha-property.
	 * If it is the max alpha, the reverseBlinkTimeline is played.
	 * Otherwise it sets the alphaComposite with the alphavalue and the AlphaComposite.SRC_OVER-rule
	 *
	 * @param newAlpha the float alpha-value
	 */
	public void setAlpha(final float newAlpha)
	{
		this.alpha = newAlpha;
		// At exactly 1 the composite is left as the one from the last frame below 1, and the
		// reverse timeline takes over from here.
		if (newAlpha == _maxAlpha)
		{
			_reverseBlinkTimeline.play();
		}
		else
		{
			// Only the AlphaComposite is rebuilt here; the repaint comes from the timeline's
			// SwingRepaintCallback.
			_composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		}
	}

	@Override
	public void setIcon(final Icon icon)
	{
		// Normal and rollover share one wrapper, so hovering does not change the look; the
		// selected icon is reset here too, so callers must set any custom selected icon after
		// calling setIcon.
		final Icon normalIcon = new NormalIcon(icon);
		super.setIcon(normalIcon);
		setRolloverIcon(normalIcon);
		setSelectedIcon(new SelectedIcon(icon, null));
	}

	@Override
	public void setSelectedIcon(final Icon selectedIcon)
	{
		super.setSelectedIcon(selectedIcon);
		// The pressed look matches the selected look, so clicking does not flicker through a
		// different icon.
		setPressedIcon(selectedIcon);
	}

	/**
	 * Sets the width of the navigation button.
	 *
	 * @param width the width to set
	 */
	public void setWidth(final int width)
	{
		_width = width;
	}

	/**
	 * Sets the height of the navigation button.
	 *
	 * @param height the height to set
	 */
	public void setHeight(final int height)
	{
		_height = height;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// The height is always forced to _height, and the width only when set above zero;
		// otherwise Swing's own width is kept. The minimum and maximum sizes follow the same rule
		// so that layouts cannot stretch the button.
		final Dimension size = super.getPreferredSize();
		if (_width > 0)
		{
			size.width = _width;
		}
		size.height = _height;
		return size;
	}

	@Override
	public Dimension getMinimumSize()
	{
		final Dimension size = super.getMinimumSize();
		if (_width > 0)
		{
			size.width = _width;
		}
		size.height = _height;
		return size;
	}

	@Override
	public Dimension getMaximumSize()
	{
		final Dimension size = super.getMaximumSize();
		if (_width > 0)
		{
			size.width = _width;
		}
		size.height = _height;
		return size;
	}

	/**
	 * Plays the Timeline and therefore causes the button to blink
	 */
	public void blink()
	{
		_blinkTimeline.play();
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		// normal rendering of the button
		super.paintComponent(g);

		// render the transparent overlay over the cardContext
		if (alpha > 0)
		{
			final Graphics2D g2d = (Graphics2D) g;
			final Color old = g.getColor();
			final Composite oldComposite = g2d.getComposite();

			g.setColor(GUIResources.getColor("tabListBlink"));
			g2d.setComposite(_composite);
			// Starts at y=1 so the one-pixel top matte border of card buttons stays visible under
			// the overlay.
			g.fillRect(0, 1, getWidth(), getHeight());

			if (_plainSelectedIcon != null)
			{
				// paint the plain selected icon centered on the button
				final int x = (getWidth() - _plainSelectedIcon.getIconWidth()) / 2;
				final int y = (getHeight() - _plainSelectedIcon.getIconHeight()) / 2;
				// The extra pixel matches the one-pixel offset used for the overlay rectangle.
				_plainSelectedIcon.paintIcon(this, g2d, x, y + 1);
			}

			g2d.setComposite(oldComposite);
			g2d.setColor(old);
		}
	}

  private void paintDropTarget(final Graphics g)
  {
    if (_dropMode == null)
    {
      return;
    }

    switch (_dropMode)
    {
      case ABOVE:
      case BELOW:
        final Color oldColor = g.getColor();
        g.setColor(FsColors.Generic.BLACKBERRY);
        // A two-pixel bar at the top or bottom edge, with a small triangle at each end pointing
        // inward, marks where the drop will insert.
        g.fillRect(0, _dropMode == DropMode.ABOVE ? 1 : getHeight() - 2, getWidth(), 2);
        g.fillPolygon(
                  new int[]{0, 0, 4},
                  new int[]{
                        _dropMode == DropMode.ABOVE ? 2 : getHeight() - 2,
                        _dropMode == DropMode.ABOVE ? 6 : getHeight() - 6,
                        _dropMode == DropMode.ABOVE ? 2 : getHeight() - 2
                  },
                  3);
        g.fillPolygon(
              new int[]{getWidth() - 5, getWidth(), getWidth()},
              new int[]{
                  _dropMode == DropMode.ABOVE ? 2 : getHeight() - 2,
                  _dropMode == DropMode.ABOVE ? 6 : getHeight() - 6,
                  _dropMode == DropMode.ABOVE ? 2 : getHeight() - 2
              },
              3);
        g.setColor(oldColor);
        break;
      case INLINE:
        // It works on a copy of the Graphics, so changing the composite and color cannot leak into
        // the caller's painting.
        final Graphics2D g2 = (Graphics2D) g.create();
        final Composite composite = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.setComposite(composite);
        g2.setColor(FsColors.Generic.BLACKBERRY);
        // Draws a centered plus sign, 11 px long and 3 px thick; with a 29 px height the
        // horizontal bar starts at y = 13 + 1 = 14.
        g2.fillRect((getWidth() - DROP_CROSS_SIZE) / 2, (getHeight() - DROP_CROSS_STRENGTH) / 2 + 1, DROP_CROSS_SIZE, DROP_CROSS_STRENGTH);
        g2.fillRect((getWidth() - DROP_CROSS_STRENGTH) / 2, (getHeight() - DROP_CROSS_SIZE) / 2 + 1, DROP_CROSS_STRENGTH, DROP_CROSS_SIZE);
        g2.dispose();
        break;
    }
  }

  /**
   * Toggles the context when the button is pressed.
   */
	private static class ContextActionHandler implements ActionListener
	{
		private final NavigationContext<?> _context;

		private ContextActionHandler(final NavigationContext<?> context)
		{
			_context = context;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			_context.toggle();
		}
	}

	private class NormalIcon implements Icon
	{
		private final Icon _icon;

		private NormalIcon(final Icon icon)
		{
			_icon = icon;
		}

		@Override
		public int getIconWidth()
		{
			// Icons take the whole button width, defaulting to 29, so their paint code can fill
			// the full row and center the real icon inside it.
			return _width > 0 ? _width : 29;
		}

		@Override
		public int getIconHeight()
		{
			return _height;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y)
		{
			final Color borderColor = (_borderColor != null) ? _borderColor.invoke() : null;
			int iconX;
			if (getIconWidth() > _icon.getIconWidth())
			{
				final int dx = getIconWidth() - _icon.getIconWidth();
				iconX = x + (dx / 2);
			}
			else
			{
				iconX = x;
			}
			if (borderColor != null)
			{
				// Shifts the icon one pixel to the right to make room for the three-pixel color
				// bar on the left.
				iconX++;
			}
			int iconY;
			if (getIconHeight() > _icon.getIconHeight())
			{
				final int dy = getIconHeight() - _icon.getIconHeight();
				iconY = y + (dy / 2);
			}
			else
			{
				iconY = y;
			}
			_icon.paintIcon(c, g, iconX, iconY);
			if (borderColor != null)
			{
				final Color old = g.getColor();
				g.setColor(borderColor);
				g.fillRect(0, 1, 3, getHeight());
				g.setColor(old);
			}
			// The drop marker is painted from inside the icon, so it only appears while an icon is
			// set.
			paintDropTarget(g);
		}
	}

	private class SelectedIcon implements Icon
	{
		private Icon _icon;
		private Store.Type _type;

		private SelectedIcon(final Icon icon, final Store.Type type)
		{
			_icon = icon;
			_type = type;
		}

		@Override
		public int getIconWidth()
		{
			return _width > 0 ? _width : 29;
		}

		@Override
		public int getIconHeight()
		{
			return _height;
		}

		@Override
		public void paintIcon(final Component c, final Graphics g, final int x, final int y)
		{
			// This is a copy of the Graphics and is disposed at the end; the fill uses the copy
			// while the images are drawn on the original g.
			final Graphics2D g2 = (Graphics2D) g.create();
			if (!_isGroup)
			{
				// If no background color is set, use default icon
				final Color color = getBackground();
				if (color != null)
				{
					final Color oldColor = g.getColor();
					g2.setColor(color);
					// Uses the component's full height instead of the icon height, so the fill
					// covers the button even if the two heights differ.
					g2.fillRect(x, y, getIconWidth(), c.getHeight());
					g2.setColor(oldColor);
				} else
				{
					final ImageIcon icon = IconLibrary.navigationCardActive;
					g.drawImage(icon.getImage(), x, y, getIconWidth(), getIconHeight(), c);
				}
				final ImageIcon icon = IconLibrary.navigationCardActiveShadow;
				g.drawImage(icon.getImage(), x, y, getIconWidth(), getIconHeight(), c);
			}
			int iconX;
			if (getIconWidth() > _icon.getIconWidth())
			{
				final int dx = getIconWidth() - _icon.getIconWidth();
				iconX = x + (dx / 2);
			}
			else
			{
				iconX = x;
			}
			int iconY;
			if (getIconHeight() > _icon.getIconHeight())
			{
				final int dy = getIconHeight() - _icon.getIconHeight();
				iconY = y + (dy / 2);
			}
			else
			{
				iconY = y;
			}
			_icon.paintIcon(c, g2, iconX, iconY);
			paintDropTarget(g2);
			g2.dispose();
		}

		private Color getBackground()
		{
			if (_type == null)
			{
				return null;
			}

			switch (_type)
			{
				// Maps each store type to its color. Any other type throws, so a card tagged with
				// a new store type fails at paint time until a color is added here.
				case PAGESTORE:
					return FsColors.Generic.PAGESTORE_COLOR;
				case CONTENTSTORE:
					return FsColors.Generic.CONTENTSTORE_COLOR;
				case MEDIASTORE:
					return FsColors.Generic.MEDIASTORE_COLOR;
				case SITESTORE:
					return FsColors.Generic.SITESTORE_COLOR;
				case TEMPLATESTORE:
					return FsColors.Generic.TEMPLATESTORE_COLOR;
				case GLOBALSTORE:
					return FsColors.Generic.GLOBALSTORE_COLOR;
				default:
					throw new UnsupportedOperationException();
			}
		}
	}

}
