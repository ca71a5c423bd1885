/*
 * Swing button that draws one tab of a tab strip for a TabContext. It paints the background from
 * slices of the host style's images, chosen by selection and position, then the menu icon or a
 * loading animation, a shortened label and the tab's button plugins. Text, icon and small-tab mode
 * come from the context's configuration; the button listens for configuration changes and re-runs
 * refresh on the event thread, and each change clears the cached preferred size. Clicks go first
 * to clickable plugins, then select the tab; a middle click closes non-static tabs and popup
 * triggers show a menu from menu plugins and the host. Drag and drop events go to the TabHost, and
 * TabMenuItem with TabMenuItemIcon shows the same tab as a menu entry.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.ToolTipIcon;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.ViewEvents;
import de.galbevo.firstspirit.client.datatransfer.DragImageHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferContext;
import de.galbevo.firstspirit.client.gui.tabbing.StyleAware.ColorType;
import de.galbevo.firstspirit.client.gui.tabbing.TabStyle.ImagePart;
import de.galbevo.firstspirit.common.gui.GUIResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabButton extends JButton implements TabConfiguration.TabConfigurationChangeListener {
	private static final long serialVersionUID = 1L;

	private static final ImageIcon LOADING_ICON = IconLibrary.loaderProgressSmallTabs;
	/**
	 * Horizontal layout in pixels, shared by getPreferredSize and paintComponent: the icon and
	 * text start at LEFT_SPACE, ICON_SPACE separates icon from text, and RIGHT_SPACE or
	 * RIGHT_SPACE_SMALL pads the right end of normal and small tabs.
	 */
	private static final int LEFT_SPACE = 8;
	private static final int ICON_SPACE = 5;
	private static final int RIGHT_SPACE = 39;
	private static final int RIGHT_SPACE_SMALL = 8;
	/**
	 * Labels longer than this are cut to their first 18 characters plus "..." when measured and
	 * painted; the same limit decides whether getToolTipText returns the full text.
	 */
	private static final int MAX_TEXT_LENGTH = 20;

	/**
	 * Fallback style, used when a configuration does not implement StyleAware: colors come from
	 * the global store's GUI resources, the font is plain, there is no menu icon and the tab is
	 * never small.
	 */
	public static final StyleAware DEFAULT_STYLEAWARE = new StyleAware() {
		@Override
		public Color getColor(final ColorType type) {
			return GUIResources.getColor(Store.Type.GLOBALSTORE, type.getKey());
		}

		@Override
		public int getFontStyle() {
			return Font.PLAIN;
		}

		@Override
		public String getStyleName() {
			return Store.Type.GLOBALSTORE.getName().toLowerCase(Locale.ENGLISH);
		}

		@Override
		public Icon getMenuIcon() {
			return null;
		}

		@Override
		public boolean isSmallTab() {
			return false;
		}

	};

	/**
	 * Prefix given to both setGuiTestIdentifier calls, in the constructor and on every setText.
	 */
	public static final String GUI_TEST_IDENTIFIER_PREFIX = "TAB";

	private final transient TabHost _host;
	private transient TabContext _context;
	private transient StyleAware _contextStyle;
	/**
	 * Cached preferred size. It is rebuilt lazily and reset to null by setText, setIcon and
	 * setSmallTab when their value actually changes; getWidth and getHeight also read it.
	 */
	private transient Dimension _size;
	// strong reference to the handler, which is only registered through a weak proxy
	private final RepaintHandler _repaintHandler;
	/**
	 * Set on any press and checked on release, so a release that started elsewhere does not click.
	 * onClick clears it only on its selection path; when a click-area plugin handles the click,
	 * onClick returns early and the flag stays set.
	 */
	private boolean _mouseWasPressed;
	private transient DragImageHandler _dragImageHandler;
	private boolean _smallTab;
	/**
	 * Grayed copy of the menu icon, built on demand in paintComponent; cleared when the icon or
	 * the button model changes.
	 */
	private Icon _invertedIcon;

	/**
	 * When true, a left press exports this button as a MOVE drag through its TransferHandler; it
	 * starts out false.
	 */
	boolean _doesDragAndDrop;

	public TabButton(final TabHost pHost, final TabContext pContext, final boolean pEnableDrag, final boolean pEnableDrop) {
		_host = pHost;
		// Must run before refresh, which reads _contextStyle and the context's configuration.
		setContext(pContext);
		setFocusPainted(false);
		setFocusable(false);
		setBorder(null);
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(final MouseEvent pEvent) {
				onMouseMoved(pEvent);
			}
		});
		// Press and release are paired through _mouseWasPressed, so onClick runs on release rather
		// than on press.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(final MouseEvent pEvent) {
				onMouseMoved(pEvent);
			}

			@Override
			public void mousePressed(final MouseEvent pEvent) {
				_mouseWasPressed = true;
			}

			@Override
			public void mouseReleased(final MouseEvent pEvent) {
				if (_mouseWasPressed) {
					onClick(pEvent);
				}
			}
		});
		refresh();
		// The tooltip is initialised from the label that refresh has just set;
		// getToolTipText(MouseEvent) decides what is actually shown.
		setToolTipText(getText());
		// A TransferHandler with no property name, so exportAsDrag below has a handler to call.
		setTransferHandler(new TransferHandler(null));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent pEvent) {
				// Left press starts a drag only when _doesDragAndDrop is set. A middle press
				// closes the tab unless its configuration is static. The popup trigger is checked
				// here and again on release because Swing reports it on press on some platforms
				// and on release on others.
				if ((pEvent.getButton() == MouseEvent.BUTTON1) && _doesDragAndDrop) {
					final JComponent c = (JComponent)pEvent.getSource();
					final TransferHandler handler = c.getTransferHandler();
					handler.exportAsDrag(c, pEvent, TransferHandler.MOVE);
				} else if (SwingUtilities.isMiddleMouseButton(pEvent)) {
					final TabContext tabContext = getContext();
					if (!tabContext.getConfig().isStatic()) {
						tabContext.close();
						pEvent.consume();
					}
				} else if (pEvent.isPopupTrigger()) {
					final JPopupMenu popUp = getContextMenu();
					if (popUp != null) {
						pEvent.consume();
						popUp.show(TabButton.this, pEvent.getX(), pEvent.getY());
					}
				}
			}

			@Override
			public void mouseReleased(final MouseEvent pEvent) {
				if (pEvent.isPopupTrigger()) {
					final JPopupMenu popUp = getContextMenu();
					if (popUp != null) {
						pEvent.consume();
						popUp.show(TabButton.this, pEvent.getX(), pEvent.getY());
					}
				}
			}
		});
		// Any model change, such as selection or rollover, drops the grayed icon; whether the icon
		// is grayed depends on the selected state through invertMenuIcon.
		getModel().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				_invertedIcon = null;
				repaint();
			}
		});

		if (pEnableDrag) {
			beDraggable(pHost);
		}

		if (pEnableDrop) {
			beDropTarget(pHost);
		}

		final ActionProcessor processor = LookUp.getNotNull(ActionProcessor.class);
		// The processor receives only a weak proxy; assigning the handler to _repaintHandler keeps
		// it reachable for as long as this button lives.
		processor.register(WeakActionProcessingComponentProxy.create(_repaintHandler = new RepaintHandler()));

		GuiUtil.setGuiTestIdentifier(GUI_TEST_IDENTIFIER_PREFIX, this);
	}

	@Override
	public void doClick() {
		doSelect();
	}

	@Override
	public void setToolTipText(final String pToolTip) {
		super.setToolTipText(pToolTip);
	}

	/**
	 * Pulls text, icon and small-tab flag from the current context; each setter clears _size only
	 * on change, and revalidate makes the layout ask again for the preferred size.
	 */
	private void refresh() {
		setText(getContext().getConfig().getTabText());
		setIcon(_contextStyle.getMenuIcon());
		setSmallTab(_contextStyle.isSmallTab());
		revalidate();
		repaint();
	}

	TabHost getHost() {
		return _host;
	}

	TabStyle getTabStyle() {
		return getHost().getTabStyle();
	}

	/**
	 * The listener is removed from the old configuration before switching, so it stops notifying
	 * this button. The new style falls back to DEFAULT_STYLEAWARE. No refresh happens here;
	 * replace schedules one.
	 */
	void setContext(final TabContext pContext) {
		if (_context != null) {
			_context.getConfig().removeConfigurationChangeListener(this);
		}
		_context = pContext;
		_contextStyle = _context.getConfig() instanceof StyleAware ? (StyleAware)_context.getConfig() : DEFAULT_STYLEAWARE;
		_context.getConfig().registerConfigurationChangeListener(this);
	}

	public TabContext getContext() {
		return _context;
	}

	protected StyleAware getContextStyle() {
		return _contextStyle;
	}

	/**
	 * Swaps in another context and refreshes later on the event dispatch thread, so the method can
	 * be called from any thread.
	 */
	public void replace(final TabContext pContext) {
		setContext(pContext);
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * The configuration's model object serves as the identity of this tab.
	 */
	public Object getKey() {
		return _context.getConfig().getModel();
	}

	/**
	 * Fallback chain: the host style's color for the current selection state, then the context
	 * style's FONT color, then the look-and-feel color "textInactiveText".
	 */
	public Color getFontColor() {
		Color fontColor = getTabStyle().getFontColor(isSelected());
		if (fontColor == null) {
			fontColor = getContextStyle().getColor(ColorType.FONT);
		}
		return fontColor == null ? UIManager.getColor("textInactiveText") : fontColor;
	}
	
	/**
	 * Host style first, then context style; the final 0 equals Font.PLAIN.
	 */
	public int getFontStyle() {
		Integer fontStyle = getTabStyle().getFontStyle(isSelected());
		if (fontStyle == null){
		   fontStyle = getContextStyle().getFontStyle();
  		}
			
	  return fontStyle != null ? fontStyle : 0;
		   	
	}

	@Override
	public void setText(final String pText) {
		// Only a real change of the label clears the cached size; the test identifier is set again
		// on every call.
		if (!Objects.equal(getText(), pText)) {
			_size = null;
		}

		super.setText(pText);
		de.galbevo.firstspirit.client.gui.util.GuiUtil.setGuiTestIdentifier(GUI_TEST_IDENTIFIER_PREFIX, this);
	}

	@Override
	public void setIcon(final Icon pDefaultIcon) {
		if (!Objects.equal(getIcon(), pDefaultIcon)) {
			_size = null;
			_invertedIcon = null;
		}
		super.setIcon(pDefaultIcon);
	}

	/**
	 * Does not repaint or revalidate on its own; refresh does that after calling it.
	 */
	public void setSmallTab(final boolean pSmallTab) {
		if (_smallTab != pSmallTab) {
			_smallTab = pSmallTab;
			_size = null;
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// Example: with a 22-character label, the first 18 characters plus "..." are measured in
		// bold, with at least 20 px. With a 16 px icon and a 100 px label on a normal tab, the
		// width is 8 + 16 + 5 + 100 + 39 = 168. A small tab with an icon shows no text and is 8 +
		// 16 + 8 = 32. A small tab without an icon adds 8 plus every button plugin's width; a
		// normal tab reserves RIGHT_SPACE for its plugins instead.
		if (_size == null) {
			// Calculate space needed for text, icon and plugins
			final Font font = getFont().deriveFont(Font.BOLD);

			final String text = getText();
			int textWidth = 0;
			if (text != null && text.length() > 0) {
				String myLabel = text;
				if (myLabel.length() > MAX_TEXT_LENGTH) {
					myLabel = text.substring(0, MAX_TEXT_LENGTH - 2) + "...";
				}
				textWidth = Math.max(getFontMetrics(font).stringWidth(myLabel), 20);
			}

			Icon menuIcon = _contextStyle.getMenuIcon();
			int size;
			if (menuIcon != null && _contextStyle.isSmallTab()) {
				size = LEFT_SPACE + menuIcon.getIconWidth() + RIGHT_SPACE_SMALL;
			} else {
				int menuIconWidth = menuIcon != null ? menuIcon.getIconWidth() + ICON_SPACE : 0;
				final List<TabButtonPlugin> plugins = getContext().getConfig().getButtonPlugins();

				size = LEFT_SPACE + menuIconWidth + textWidth;
				if (_contextStyle.isSmallTab()) {
					size += RIGHT_SPACE_SMALL;
					for (TabButtonPlugin plugin : plugins) {
						size += plugin.getSize().width;
					}
				} else {
					size += RIGHT_SPACE;
				}
			}

			// Height is always 30 plus the top margin for the selected state, so selected and
			// unselected tabs are the same height.
			_size = new Dimension(size, 30 + _host.getTabStyle().getTopMargin(true));
		}

		return _size;
	}

	public void doClose() {
		getContext().close();
	}

	/**
	 * Width and height come from the cached preferred size, not from the bounds the layout
	 * assigned; painting and hit tests all use these values.
	 */
	@Override
	public int getWidth() {
		return (int)getPreferredSize().getWidth();
	}

	@Override
	public int getHeight() {
		return (int) getPreferredSize().getHeight();
	}

	void doSelect() {
		getContext().select();
	}

	/**
	 * Builds a fresh menu on each call. Items come from each menu plugin in order; a plugin with
	 * no items adds nothing. After a plugin's items a separator follows whenever more plugins
	 * remain in the iterator. The host then appends its own items. Returns null when the menu is
	 * empty, so callers show nothing.
	 */
	JPopupMenu getContextMenu() {
		final JPopupMenu menu = new JPopupMenu();
		final TabContext tabContext = getContext();

		if (!tabContext.getConfig().getMenuPlugins().isEmpty()) {
			Iterator<TabMenuPlugin> iter = tabContext.getConfig().getMenuPlugins().iterator();
			while (iter.hasNext()) {
				List<JMenuItem> pluginItems = iter.next().getMenuItems();
				if (pluginItems.isEmpty()) {
					continue;
				}
				for (JMenuItem item : pluginItems) {
					menu.add(item);
				}
				if (iter.hasNext()) {
					menu.add(new JSeparator());
				}
			}
		}

		getHost().addContextMenuItems(menu, this);
		return menu.getComponentCount() == 0 ? null : menu;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		de.galbevo.firstspirit.client.gui.util.GuiUtil.configureGraphics(g);
		final Color oldColor = g.getColor();
		final Font oldFont = g.getFont();
		g.setColor(getFontColor());
		g.setFont(g.getFont().deriveFont(this.getFontStyle()));

		// The background image and slicing depend on whether the tab is selected, first or last,
		// and whether the context reports it as just before or after the selected tab.
		final boolean first = getContext().isFirst();
		final boolean last = getContext().isLast();
		final int w = getWidth();
		final int h = getHeight();

		TabStyle tabStyle = getTabStyle();

		// Destination runs vertically from the top margin dy1 to dy1 + h; the source rows are
		// always 0..h of the style image.
		int sx = 0;
		int sy = 0;
		int dx1 = 0;
		int dy1 = tabStyle.getTopMargin(true);
		int dx2 = w;
		int dy2 = dy1 + h;

		if (isSelected()) {
			if (last) {
				// Three-slice drawing: a 5 px left edge copied as is, one source column (x 5..6)
				// stretched across the middle, and the image's last 5 columns as the right edge.
				// Example: w 168, image width 40 gives left 0..5, middle 5..163, right 163..168
				// from source 35..40.
				final Image image = tabStyle.getImagePart(ImagePart.ACTIVE_RIGHT_END).getImage();
				final int imageWidth = image.getWidth(null);
				g.drawImage(image, sx, sy + dy1, 5, dy2, 0, 0, 5, h, null);
				g.drawImage(image, dx1 + 5, dy1, w - 5, dy2, 5, 0, 6, h, null);
				g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
			} else {
				final Image image = tabStyle.getImagePart(ImagePart.ACTIVE).getImage();
				final int imageWidth = image.getWidth(null);
				g.drawImage(image, sx, dy1, 5, dy2, 0, 0, 5, h, null);
				g.drawImage(image, 5, dy1, w - 5, dy2, 5, 0, 6, h, null);
				g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
			}
		} else // not selected
		{
			if (first && last) {
				// Only tab: a 3 px left end from INACTIVE_LEFT_END, then the middle and right end
				// from INACTIVE_RIGHT_END.
				Image image = tabStyle.getImagePart(ImagePart.INACTIVE_LEFT_END).getImage();
				g.drawImage(image, sx, dy1, 3, dy2, 0, 0, 3, h, null);
				image = tabStyle.getImagePart(ImagePart.INACTIVE_RIGHT_END).getImage();
				final int imageWidth = image.getWidth(null);
				g.drawImage(image, 3, dy1, w - 5, dy2, 3, 0, 6, h, null);
				g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
			} else if (first) {
				if (getContext().isBeforeSelected()) {
					// Here the right side has no edge slice: after the 3 px left end, the rest of
					// the width is filled by stretching source column x 1..2 (given as 2..1, so
					// drawImage mirrors it).
					Image image = tabStyle.getImagePart(ImagePart.INACTIVE_LEFT_END).getImage();
					g.drawImage(image, dx1, dy1, 3, dy2, 0, 0, 3, h, null);
					g.drawImage(image, 3, dy1, w, dy2, 2, 0, 1, h, null);
				} else {
					Image image = tabStyle.getImagePart(ImagePart.INACTIVE_LEFT_END).getImage();
					g.drawImage(image, dx1, dy1, 3, dy2, 0, 0, 3, h, null);
					image = tabStyle.getImagePart(ImagePart.INACTIVE).getImage();
					final int imageWidth = image.getWidth(null);
					g.drawImage(image, 3, dy1, w - 5, dy2, 3, 0, 6, h, null);
					g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
				}
			} else if (last) {
				if (getContext().isAfterSelected()) {
					Image image = tabStyle.getImagePart(ImagePart.INACTIVE_RIGHT_END).getImage();
					final int imageWidth = image.getWidth(null);
					// Source x runs from 5 back to 1, and Graphics.drawImage draws such a range
					// mirrored, so the left 5 px are a flipped copy of the image's columns 1..5.
					g.drawImage(image, sx, dy1, 5, dy2, 5, 0, 1, h, null);
					g.drawImage(image, dx1 + 4, dy1, w - 5, dy2, 4, 0, 6, h, null);
					g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
				} else {
					Image image = tabStyle.getImagePart(ImagePart.INACTIVE).getImage();
					g.drawImage(image, sx, dy1, 5, dy2, 0, 0, 5, h, null);
					image = tabStyle.getImagePart(ImagePart.INACTIVE_RIGHT_END).getImage();
					final int imageWidth = image.getWidth(null);
					g.drawImage(image, dx1 + 5, dy1, w - 5, dy2, 5, 0, 6, h, null);
					g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
				}
			} else if (getContext().isBeforeSelected()) {
				final Image image = tabStyle.getImagePart(ImagePart.INACTIVE).getImage();
				g.drawImage(image, sx, dy1, 5, dy2, 0, 0, 5, h, null);
				g.drawImage(image, dx1 + 5, dy1, w, dy2, 5, 0, 6, h, null);
			} else if (getContext().isAfterSelected()) {
				final Image image = tabStyle.getImagePart(ImagePart.INACTIVE).getImage();
				final int imageWidth = image.getWidth(null);
				g.drawImage(image, sx, dy1, 5, dy2, 5, 0, 1, h, null);
				g.drawImage(image, dx1 + 4, dy1, w - 5, dy2, 4, 0, 6, h, null);
				g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
			} else {
				final Image image = tabStyle.getImagePart(ImagePart.INACTIVE).getImage();
				final int imageWidth = image.getWidth(null);
				g.drawImage(image, sx, dy1, 5, dy2, 0, 0, 5, h, null);
				g.drawImage(image, dx1 + 5, dy1, w - 5, dy2, 5, 0, 6, h, null);
				g.drawImage(image, w - 5, dy1, dx2, dy2, imageWidth - 5, 0, imageWidth, h, null);
			}
		}

		// Compared by identity, so only the Boolean.TRUE instance counts as loading.
		final boolean loading = (getContext().getProperty("loading") == Boolean.TRUE);
		int textStart = LEFT_SPACE;
		boolean loadingOverText = false;
		boolean drawText = true;

		Icon icon = _contextStyle.getMenuIcon();
		// A small tab that has a menu icon shows only the icon, never the text.
		if (icon != null && _contextStyle.isSmallTab()) {
			drawText = false;
		}
		int orgIconWidth = LOADING_ICON.getIconWidth();
		// The text offset uses the menu icon's width, taken before the icon may be swapped for the
		// loading animation, so the label does not move while loading. Without a menu icon, the
		// animation is drawn over the start of the label and the text is not shifted.
		int iconWidth = icon != null ? icon.getIconWidth() : orgIconWidth;
		if (loading) {
			loadingOverText = (icon == null);
			icon = LOADING_ICON;
		} else if (tabStyle.invertMenuIcon(isSelected()) && icon instanceof ImageIcon) {
			Icon invertedIcon = _invertedIcon;
			if (invertedIcon == null) {
				invertedIcon = new ImageIcon(ImageUtil.createGrayImage(((ImageIcon)icon).getImage(), 100));
				_invertedIcon = invertedIcon;
			}
			icon = invertedIcon;
		}

		final Point point = getIconLocation();
		if (icon != null) {
			// Nudges the loading animation 2 px right and 1 px down relative to the normal icon
			// position.
			final int diffX = loading ? 2 : 0;
			final int diffY = loading ? 1 : 0;
			icon.paintIcon(this, g, point.x + diffX, point.y + diffY);
			if (!loadingOverText) {
				textStart += iconWidth + ICON_SPACE;
			}
		}
		String text = getText();
		if (text != null && drawText) {
			int textLength = text.length();
			if (textLength > 0) {
				if (textLength > MAX_TEXT_LENGTH) {
					text = text.substring(0, MAX_TEXT_LENGTH - 2) + "...";
				}
				Paint paint = ((Graphics2D)g).getPaint();
				// While the animation covers the label, the text is painted with a gradient from
				// the fully transparent text color at textStart to the opaque color one
				// animation-width later; the previous paint is restored right after drawing.
				if (loading && loadingOverText && OsUtil.isJava7orNewer()) {
					Color color = g.getColor();
					Color from = new Color(color.getRed(), color.getGreen(), color.getBlue(), 0);
					((Graphics2D)g).setPaint(new LinearGradientPaint(textStart, 0.0F, textStart + LOADING_ICON.getIconWidth(), getHeight(), new float[]{0.0F, 1.0F}, new Color[]{from, color}));
				}
				g.drawString(text, textStart, tabStyle.getTextBaselineYCoordinate(isSelected()));
				((Graphics2D) g).setPaint(paint);
			}
		}

		// Plugins on unselected tabs are painted in the inactive text color; selected tabs keep
		// the tab's font color.
		if (!isSelected()) {
			g.setColor(UIManager.getColor("textInactiveText"));
		}

		final List<TabButtonPlugin> plugins = getContext().getConfig().getButtonPlugins();
		if (!plugins.isEmpty()) {
			for (final TabButtonPlugin plugin : plugins) {
				final Rectangle rectangle = calculatePluginBounds(plugin);
				plugin.paint(this, g, rectangle.x, rectangle.y);
			}
		}

		// Restores font and color, because Swing passes the same Graphics on to other painting
		// code.
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	Point getIconLocation() {
		return new Point(LEFT_SPACE, getTabStyle().getIconBaselineYCoordinate(isSelected()));
	}

	/**
	 * As ImageObserver, returning true while loading keeps frame updates of the animated loader
	 * coming; returning false tells the image that no further updates are needed. Both paths
	 * repaint.
	 */
	@Override
	public boolean imageUpdate(final Image img, final int infoflags, final int x, final int y, final int w, final int h) {
		if (getContext().getProperty("loading") == Boolean.TRUE) {
			repaint();
			return true;
		}

		repaint();
		return false;
	}

	/**
	 * A plugin's own bounds take priority. Otherwise plugins without fixed bounds are laid out
	 * from the right edge leftwards in list order, up to and including the current one, and y
	 * centres the current plugin vertically. Example: width 168, xShift 4, spacing 2, plugins
	 * A(16) then B(12): A gets x 168 - 4 - 18 = 146, and B gets 146 - 14 = 132.
	 */
	Rectangle calculatePluginBounds(final List<TabButtonPlugin> plugins, final TabButtonPlugin currentPlugin,
	                                final int width, final int height, final int xShift, final int yShift, final int spacing) {
		final Rectangle bounds = currentPlugin.getBounds(this);
		if (bounds != null) {
			return bounds;
		}

		int x = width - xShift;
		int y = 0;
		for (final TabButtonPlugin aPlugin : plugins) {
			if (aPlugin.getBounds(this) == null) {
				x -= aPlugin.getSize().width + spacing;
			}
			y = (height - aPlugin.getSize().height) / 2 + yShift;

			if (aPlugin.equals(currentPlugin)) {
				break;
			}
		}

		return new Rectangle(x, y, currentPlugin.getSize().width, currentPlugin.getSize().height);
	}

	/**
	 * Tab version: the shifts and spacing come from the host style for the current selection
	 * state.
	 */
	Rectangle calculatePluginBounds(final TabButtonPlugin plugin) {
		final int pluginHorizontalShift = getTabStyle().getPluginHorizontalShift(isSelected());
		final int pluginVerticalShift = getTabStyle().getPluginVerticalShift(isSelected());
		final int pluginHorizontalSpacing = getTabStyle().getPluginHorizontalSpacing(isSelected());

		return calculatePluginBounds(getContext().getConfig().getButtonPlugins(), plugin, getWidth(), getHeight(),
			pluginHorizontalShift, pluginVerticalShift, pluginHorizontalSpacing);
	}

	void onClick(final MouseEvent pEvent) {
		// A plugin reacts when the tab is selected or the plugin is active in the background. The
		// first ClickArea hit takes the click, repaints and returns, so the tab is not selected.
		// Otherwise only a left click inside the visible tab area selects it.
		for (final TabButtonPlugin plugin : getContext().getConfig().getButtonPlugins()) {
			boolean active = _context.isSelected() || (plugin.isActiveWhenInBackground());

			if (active && (plugin instanceof ClickArea)) {
				if (this.calculatePluginBounds(plugin).contains(pEvent.getPoint())) {
					((ClickArea)plugin).onClick(pEvent);
					repaint();
					return;
				}
			}
		}
		if (SwingUtilities.isLeftMouseButton(pEvent) && calculateRealTabBounds().contains(pEvent.getPoint())) {
			doSelect();
		}
		_mouseWasPressed = false;
	}

	/**
	 * Excludes the top margin and uses the style's real image height, so clicks in the empty strip
	 * above the tab image do not select it.
	 */
	private Rectangle calculateRealTabBounds() {
		TabStyle style = _host.getTabStyle();
		final int topMargin = style.getTopMargin(isSelected());
		return new Rectangle(0, topMargin, getWidth(), style.getRealImageHeight(isSelected()));
	}

	/**
	 * Every HoverEffect plugin gets either an entered or an exited call on each move, followed by
	 * a repaint; mouseExited events pass through here too.
	 */
	private void onMouseMoved(final MouseEvent pEvent) {
		for (final TabButtonPlugin plugin : getContext().getConfig().getButtonPlugins()) {
			if (plugin instanceof HoverEffect) {
				HoverEffect hoverPlugin = (HoverEffect)plugin;
				if (this.calculatePluginBounds(plugin).contains(pEvent.getPoint())) {
					hoverPlugin.onMouseEntered(pEvent);
					repaint();
				} else {
					hoverPlugin.onMouseExited(pEvent);
					repaint();
				}
			}
		}
	}

	@Override
	public String getToolTipText(final MouseEvent pEvent) {
		final Icon icon = _contextStyle.getMenuIcon();
		if ((icon != null) && (icon instanceof ToolTipIcon) && ((ToolTipIcon)icon).getToolTipText() != null) {
			final Point point = getIconLocation();
			final Rectangle rectangle = new Rectangle(point.x, point.y, icon.getIconWidth(), icon.getIconHeight());
			if (rectangle.contains(pEvent.getPoint())) {
				return ((ToolTipIcon)icon).getToolTipText();
			}
		}
		for (final TabButtonPlugin plugin : getContext().getConfig().getButtonPlugins()) {
			if (this.calculatePluginBounds(plugin).contains(pEvent.getPoint())) {
				return plugin.getToolTipText();
			}
		}

		String text = getText();
		return (text.length() > MAX_TEXT_LENGTH || (icon != null && _contextStyle.isSmallTab())) ? text : null;
	}

	/**
	 * For buttons created with drag and drop disabled; makes this button both a drag source and a
	 * drop target for the given host.
	 */
	public void activateDragAndDrop(final TabHost control) {
		beDraggable(control);
		beDropTarget(control);
	}

	/**
	 * Each button gets its own DragSource. When a gesture is recognised, copy, move and link are
	 * allowed in the shared TransferContext, a DragImageHandler is created from the event and the
	 * host starts the drag. The listeners forward to that handler only once one exists.
	 */
	void beDraggable(final TabHost control) {
		final DragGestureListener dragGestureListener = new DragGestureListener() {
			@Override
			public void dragGestureRecognized(final DragGestureEvent event) {
				TransferContext.getInstance().setDragSourceActions(
					DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE | DnDConstants.ACTION_LINK);
				_dragImageHandler = new DragImageHandler(event);
				control.dragStart(event, TabButton.this);
			}
		};

		final DragSource source = new DragSource();

		final DragSourceListener dragSourceListener = new DragSourceListener() {
			@Override
			public void dragDropEnd(final DragSourceDropEvent dsde) {
				if (_dragImageHandler != null) {
					_dragImageHandler.dragDropEnd(dsde);
				}
			}

			@Override
			public void dragEnter(final DragSourceDragEvent dsde) {
				if (_dragImageHandler != null) {
					_dragImageHandler.moveDragImage(dsde);
				}
			}

			@Override
			public void dragExit(final DragSourceEvent dse) {
				// left intentionally empty
			}

			@Override
			public void dragOver(final DragSourceDragEvent dsde) {
				if (_dragImageHandler != null) {
					_dragImageHandler.moveDragImage(dsde);
				}
			}

			@Override
			public void dropActionChanged(final DragSourceDragEvent dsde) {
				if (_dragImageHandler != null) {
					_dragImageHandler.moveDragImage(dsde);
				}
			}
		};
		source.addDragSourceListener(dragSourceListener);

		final DragSourceMotionListener dragSourceMotionListener = new DragSourceMotionListener() {
			@Override
			public void dragMouseMoved(final DragSourceDragEvent dsde) {
				if (_dragImageHandler != null) {
					_dragImageHandler.moveDragImage(dsde);
				}
			}
		};
		source.addDragSourceMotionListener(dragSourceMotionListener);

		source.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE | DnDConstants.ACTION_LINK,
			dragGestureListener);
	}

	/**
	 * Every drop-target event except dropActionChanged is handed to the host together with this
	 * button; the button repaints after dragExit and dragOver.
	 */
	void beDropTarget(final TabHost control) {
		final DropTargetListener dropTargetListener = new DropTargetListener() {
			@Override
			public void dragEnter(final DropTargetDragEvent dtde) {
				control.dragEnter(dtde, TabButton.this);
			}

			@Override
			public void dragExit(final DropTargetEvent dte) {
				control.dragExit(dte, TabButton.this);
				TabButton.this.repaint();
			}

			@Override
			public void dragOver(final DropTargetDragEvent dtde) {
				control.dragOver(dtde, TabButton.this);
				TabButton.this.repaint();
			}

			@Override
			public void drop(final DropTargetDropEvent dtde) {
				control.drop(dtde, TabButton.this);
			}

			@Override
			public void dropActionChanged(final DropTargetDragEvent dtde) {
				// left intentionally empty
			}
		};

		setDropTarget(new DropTarget(this, dropTargetListener));
	}

	public TabMenuItem getMenuItem() {
		return new TabMenuItem(this);
	}

	/**
	 * Detaches from the current configuration so it no longer triggers refresh on this button.
	 */
	public void tearDown() {
		if (_context != null) {
			_context.getConfig().removeConfigurationChangeListener(this);
		}
	}

	@Override
	public void configurationChanged(final TabConfiguration pAbstractTabConfiguration) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	/**
	 * Menu entry for a tab: it takes the button's text and selected state, is named after the
	 * style ("<style>-tabButtonMenuItem") or "tabButtonMenuItem", selects the tab when chosen and
	 * is bold when selected. The tab's button plugins are painted on the item, laid out from the
	 * right like on the tab.
	 */
	public static class TabMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;

		private transient TabMenuItemIcon _icon;
		private TabButton _button;
		/**
		 * Only stored and returned by the accessors below; it is never added to this item as a
		 * listener.
		 */
		private MouseListener _mouseListener;

		public TabMenuItem(final TabButton pButton) {
			super(pButton.getText());
			_button = pButton;
			setSelected(pButton.isSelected());
			final StyleAware styleAware = pButton.getContextStyle();
			if (styleAware.getStyleName() != null) {
				setName(styleAware.getStyleName() + "-tabButtonMenuItem");
			} else {
				setName("tabButtonMenuItem");
			}
			AbstractAction selectAction = new AbstractAction() {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					pButton.doSelect();
				}
			};
			addActionListener(selectAction);
			_icon = new TabMenuItemIcon(styleAware, styleAware.getMenuIcon(), pButton.isSelected());
			setIcon(_icon);
			if (isSelected()) {
				setFont(getFont().deriveFont(Font.BOLD));
			}
		}

		public void setRollover(final boolean pB) {
			_icon.setRollover(pB);
		}

		/**
		 * Each button plugin widens the item by its width plus 5 px; two plugins of 16 and 12 px
		 * add 21 + 17 = 38.
		 */
		@Override
		public Dimension getPreferredSize() {
			final Dimension size = super.getPreferredSize();
			int w = size.width;
			for (TabButtonPlugin plugin : _button.getContext().getConfig().getButtonPlugins()) {
				w += 5 + plugin.getSize().width;
			}
			return new Dimension(w, size.height);
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			for (final TabButtonPlugin plugin : _button.getContext().getConfig().getButtonPlugins()) {
				final Rectangle rectangle = calculatePluginBounds(plugin);
				plugin.paint(this, g, rectangle.x, rectangle.y);
			}
		}

		Rectangle calculatePluginBounds(final TabButtonPlugin plugin) {
			final int pluginHorizontalSpacing = _button.getTabStyle().getPluginHorizontalSpacing(isSelected());
			// Zero shifts: on the item, plugins sit flush with the right edge and are centred on
			// the item's height.
			return _button.calculatePluginBounds(_button.getContext().getConfig().getButtonPlugins(), plugin, getWidth(), getHeight(), 0, 0, pluginHorizontalSpacing);
		}

		public void addItemMouseListener(final MouseListener pML) {
			_mouseListener = pML;
		}

		public MouseListener getItemMouseListener() {
			return _mouseListener;
		}

	}

	/**
	 * Class which represents the icon for tab-menu-items.
	 */
	static class TabMenuItemIcon extends ImageIcon {
		/** The size of the whole icon area. */
		private static final int SIZE = 23;

		/** The size of the color rectangle drawn when there is no icon. */
		private static final int RECT_SIZE = 7;

		private static final Color FALLBACK_FOREGROUND = Color.black;

		private static final Color FALLBACK_BACKGROUND = new Color(230, 230, 230);

		private transient StyleAware _styleAware;
		private transient Icon _icon;
		private boolean _selected;
		private boolean _rollover;

		public TabMenuItemIcon(final StyleAware pStyleAware, final Icon pIcon, final boolean pSelected) {
			_styleAware = pStyleAware;
			_icon = pIcon;
			_selected = pSelected;
		}

		@Override
		public int getIconWidth() {
			// One pixel narrower than SIZE; paintIcon draws the vertical divider at pX +
			// getIconWidth().
			return SIZE - 1;
		}

		@Override
		public int getIconHeight() {
			return SIZE;
		}

		@Override
		public synchronized void paintIcon(final Component pC, final Graphics pG, final int pX, final int pY) {
			final Color oldColor = pG.getColor();
			final int iconWidth = _icon != null ? _icon.getIconWidth() : RECT_SIZE;
			final int iconHeight = _icon != null ? _icon.getIconHeight() : RECT_SIZE;
			final int x = pX + (SIZE - iconWidth) / 2 - 2;
			final int y = pY + (SIZE - iconHeight) / 2 + 1;

			if (_selected) {
				pG.setColor(getColor(_styleAware, ColorType.BASIC));
				pG.fillRect(0, 0, pC.getWidth(), pC.getHeight());
				if (_icon != null) {
					_icon.paintIcon(pC, pG, x, y);
				} else {
					pG.setColor(getColor(_styleAware, ColorType.FONT));
					pG.drawRect(x, y, RECT_SIZE - 1, RECT_SIZE - 1);
				}
			} else {
				if (_rollover) {
					pG.setColor(new Color(255, 255, 255, 255));
					pG.fillRect(0, 0, pX + getIconWidth(), pC.getHeight());
					pG.setColor(getColor(_styleAware, ColorType.BASIC));
					pG.fillRect(pX + getIconWidth() + 1, 0, pC.getWidth(), pC.getHeight());
				}
				if (_icon != null) {
					_icon.paintIcon(pC, pG, x, y);
				} else {
					pG.setColor(getColor(_styleAware, ColorType.BASIC));
					pG.fillRect(x, y, RECT_SIZE, RECT_SIZE);
				}
			}
			pG.setColor(UIManager.getColor("activeCaptionBorder"));
			pG.drawLine(pX + getIconWidth(), 0, pX + getIconWidth(), pC.getHeight());
			pG.setColor(oldColor);
		}

		/**
		 * Style colors win; if the style returns null, FONT falls back to black and every other
		 * color type to light gray (230, 230, 230).
		 */
		private static Color getColor(final StyleAware pStyleAware, final ColorType pColorType) {
			final Color color = pStyleAware.getColor(pColorType);
			if (color != null) {
				return color;
			}

			switch (pColorType) {
			case FONT:
				return FALLBACK_FOREGROUND;

			default:
				return FALLBACK_BACKGROUND;
			}
		}

		public void setRollover(final boolean pRollover) {
			_rollover = pRollover;
		}

	}

	/**
	 * Repaints this tab on every store element lock change, element change, element refresh or
	 * view modification, whichever element it concerns, and reports the event as handled.
	 */
	private class RepaintHandler implements ActionHandler {
		@Override
		public Collection<ActionEventType> getHandleTypes() {
			return Arrays.asList(
					StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
					StoreElementEvents.STORE_ELEMENT_CHANGED,
					StoreElementEvents.STORE_ELEMENT_REFRESHED,
					ViewEvents.VIEW_MODIFIED);
		}

		@Override
		public Handle<?> getHandle(ActionProcess process, ActionEvent event) {
			TabButton.this.repaint();
			return Handle.done();
		}
	}
}
