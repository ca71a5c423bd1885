package de.galbevo.firstspirit.store.gui;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Renderer to represent state icons in trees
 */
public class CMSTreeCellLabel
	extends JPanel
{

	/**
	 * Default state
	 */
	public static final int STATE_PLAIN = 0x00000000;
	/**
	 * Package - has at least one permission
	 */
	public static final int STATE_HAS_PERMISSION = 0x00000001;
	/**
	 * Package - has meta data
	 */
	public static final int STATE_HAS_META_DATA = 0x00000002;
	/**
	 * PPool-Element
	 */
	public static final int STATE_PPOOL_ITEM = 0x00000004;

	private JLabel _iconLabel;
	private NodeLabel _textLabel;
	private JLabel _lblPerm;
	private JLabel _lblMeta;
	private JLabel _lblPPool;

	private boolean _permissionIconVisible;
	private boolean _metaIconVisible;
	private boolean _packagePoolIconVisible;

	private Font[] _fonts;

	/**
	 * Constructs a new CMSTreeCellLabel.
	 */
	public CMSTreeCellLabel()
	{
		this(false);
	}

	/**
	 * Constructs a new CMSTreeCellLabel.
	 *
	 * @param showIcons show state icons
	 */
	public CMSTreeCellLabel(final boolean showIcons)
	{
		// Only sets the flags; the icon labels do not exist yet, so visibility is applied later by
		// setState.
		showAllIcons(showIcons);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setBorder(null);
		setOpaque(false);
		_iconLabel = new JLabel();
		add(_iconLabel);
		// The text label is added second, so the layout order is the type icon, the text, then the
		// state icons.
		add(getTextLabel());
		_lblPerm = new JLabel(IconLibrary.permStateIcon);
		_lblPerm.setOpaque(false);
		_lblPerm.setVisible(false);
		add(_lblPerm);
		_lblMeta = new JLabel(IconLibrary.metaStateIcon);
		_lblMeta.setOpaque(false);
		_lblMeta.setVisible(false);
		add(_lblMeta);
		_lblPPool = new JLabel(IconLibrary.ppoolStateIcon);
		_lblPPool.setOpaque(false);
		_lblPPool.setVisible(false);
		add(_lblPPool);
	}

	/**
	 * Show or hide all state icons.
	 *
	 * @param show whether all state icons shall be visible
	 */
	public void showAllIcons(final boolean show)
	{
		showPermissionIcon(show);
		showMetaIcon(show);
		showPackagePoolIcon(show);
	}

	/**
	 * Show the permission icon for this nodelabel
	 *
	 * @param show Show permission icon
	 */
	public void showPermissionIcon(final boolean show)
	{
		_permissionIconVisible = show;
	}

	/**
	 * Return whether the permission icon is visible or not.
	 *
	 * @return whether the permission icon is visible or not.
	 */
	public boolean isPermissionIconVisible()
	{
		return _permissionIconVisible;
	}

	/**
	 * Show the meta data icon for this nodelabel
	 *
	 * @param show Show meta data icon
	 */
	public void showMetaIcon(final boolean show)
	{
		_metaIconVisible = show;
	}

	/**
	 * Return whether the meta icon is visible or not.
	 *
	 * @return whether the meta icon is visible or not.
	 */
	public boolean isMetaIconVisible()
	{
		return _metaIconVisible;
	}

	/**
	 * Show the packagepool icon for this nodelabel
	 *
	 * @param show Show packagepool icon
	 */
	public void showPackagePoolIcon(final boolean show)
	{
		_packagePoolIconVisible = show;
	}

	/**
	 * Return whether the packagepool icon is visible or not.
	 *
	 * @return whether the packagepool icon is visible or not.
	 */
	public boolean isPackagePoolIconVisible()
	{
		return _packagePoolIconVisible;
	}

	/**
	 * Lazily fills the font cache from the current component font, so the cache is never null
	 * before indexing. The style is used directly as the array index, so it must be 0 to 3.
	 */
	private Font getFont(final int style)
	{
		if (_fonts == null)
		{
			setFont(getFont());
		}

		// Index equals the java.awt.Font style bits: PLAIN 0, BOLD 1, ITALIC 2, BOLD | ITALIC 3.
		return _fonts[style];
	}

	/**
	 * Sets the font style.
	 *
	 * @param style the style to set (java.awt.Font's PLAIN, BOLD, ITALIC or BOLD | ITALIC).
	 */
	public void setFont(final int style)
	{
		final Font font = getFont(style);
		if (_textLabel != null)
		{
			_textLabel.setFont(font);
		}
		super.setFont(font);
	}

	/**
	 * Sets the icon to be displayed with the label.
	 *
	 * @param icon displayed icon.
	 */
	public void setIcon(final Icon icon)
	{
		_iconLabel.setIcon(icon);
	}

	/**
	 * Returns the icon. ({@link javax.swing.JLabel#getIcon})
	 *
	 * @return currently shown icon.
	 */
	public Icon getIcon()
	{
		return _iconLabel.getIcon();
	}

	/**
	 * Returns the icon label.
	 *
	 * @return the icon label.
	 */
	public JLabel getIconLabel()
	{
		return _iconLabel;
	}

	/**
	 * Defines the icons to display for the OR-mask of this node's state.
	 *
	 * @param state used for icon selection.
	 */
	public void setState(final int state)
	{
		// An icon shows only when its flag is enabled and its bit is set in the mask. For example,
		// state 5 (1 | 4) shows the permission and package pool icons but not the meta icon.
		_lblPerm.setVisible(_permissionIconVisible && (state & STATE_HAS_PERMISSION) != 0);
		_lblMeta.setVisible(_metaIconVisible && ((state & STATE_HAS_META_DATA) != 0));
		_lblPPool.setVisible(_packagePoolIconVisible && ((state & STATE_PPOOL_ITEM) != 0));
	}

	/**
	 * Removes all state icons and shows or hides all icons depending on the given parameter.
	 *
	 * @param value whether package state should be shown.
	 */
	public void setShouldShowStateIcon(final boolean value)
	{
		// Hides the icons now; new flags take effect only on the next setState call.
		_lblPerm.setVisible(false);
		_lblMeta.setVisible(false);
		_lblPPool.setVisible(false);
		showAllIcons(value);
	}

	/**
	 * Returns the text of this label.
	 *
	 * @return current text of the label.
	 */
	public String getText()
	{
		return _textLabel.getText();
	}

	/**
	 * Defines the text of this label.
	 *
	 * @param text displayed text.
	 */
	public void setText(final String text)
	{
		_textLabel.setText(text);
	}

	/**
	 * Returns the text label.
	 *
	 * @return the text label.
	 */
	protected NodeLabel getTextLabel()
	{
		if (_textLabel == null)
		{
			_textLabel = new NodeLabel();
		}
		return _textLabel;
	}

	/**
	 * Sets the label's foreground color ({@link javax.swing.JLabel#setForeground}).
	 */
	@Override
	public void setForeground(Color fg)
	{
		// Only the text label is recolored; the panel's own foreground is left unchanged. This may
		// be called during super construction, before the label exists.
		if (_textLabel != null)
		{
			_textLabel.setForeground(fg);
		}
	}

	/**
	 * Sets the label's background color.
	 */
	@Override
	public void setBackground(Color bg)
	{
		if (_textLabel != null)
		{
			// A null background makes the text label transparent instead of painting a null color.
			if (bg == null)
			{
				_textLabel.setOpaque(false);
			}
			else
			{
				_textLabel.setOpaque(true);
				_textLabel.setBackground(bg);
			}
		}
	}

	/**
	 * Overridden to also cache the bold and italic variants of the given font.
	 *
	 * @param font the desired font.
	 */
	@Override
	public void setFont(Font font)
	{
		if (_fonts == null)
		{
			_fonts = new Font[4];
		}
		// The variants are rebuilt only when the base font changes. Index 3 is derived with both
		// the bold and italic styles, so it is bold italic. A null font throws here unless the
		// cache is still empty.
		if (_fonts[0] == null || !font.equals(_fonts[0]))
		{
			_fonts[0] = font;
			_fonts[2] = font.deriveFont(Font.ITALIC);
			_fonts[1] = font.deriveFont(Font.BOLD);
			_fonts[3] = font.deriveFont(Font.BOLD | Font.ITALIC);
		}
		if (_textLabel != null)
		{
			_textLabel.setFont(font);
		}
		super.setFont(font);
	}

	/**
	 * Simple opaque label with a small padding inside its border.
	 */
	protected static class NodeLabel
		extends JLabel
	{
		/**
		 * Constructs a new NodeLabel.
		 */
		protected NodeLabel()
		{
			setOpaque(true);
		}

		/**
		 * Sets a border around the label, merging the new border with a one that provides a small margin.
		 *
		 * @param border optional border around the label.
		 */
		@Override
		public void setBorder(final Border border)
		{
			// The padding is always kept on the inside, so a caller's border cannot remove the 4
			// pixel left and right margin.
			final Border padding = BorderFactory.createEmptyBorder(0, 4, 0, 4);
			if (border != null)
			{
				super.setBorder(BorderFactory.createCompoundBorder(border, padding));
			}
			else
			{
				super.setBorder(padding);
			}
		}
	}
}
