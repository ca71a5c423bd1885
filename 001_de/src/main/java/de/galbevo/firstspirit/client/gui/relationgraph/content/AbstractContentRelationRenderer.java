/*
 * Renders one relation graph node by reusing a single Swing panel. getComponent sets the border
 * and background colours for the node, then runs five update steps that fill an icon, a bold
 * header, an extract, a snippet thumbnail and an outgoing marker in a GridBag row, and finally
 * sizes the panel, lays it out and returns the same instance. Header, extract and thumbnail come
 * from the snippet provider of the node's element in the context language. Thumbnails are memoised
 * per node in a cache. Validate and repaint overrides are empty, so layout happens only through
 * the explicit layoutContainer call in getComponent.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.content;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.agency.ContextAgent;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.Images;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.navigation.ppool.IDProviderProvider;
import de.galbevo.firstspirit.client.gui.relationgraph.AbstractContentRelationModel;
import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;
import de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph.JGraphAdapter;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import org.apache.commons.lang.StringEscapeUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public abstract class AbstractContentRelationRenderer<T extends IDProviderProvider> extends JPanel implements RelationRenderer<T>
{
	// Cache for assigned snippet thumbnails
	private final Cache<IDProviderProvider, NodeCacheEntry> _cache;
	{
		// A dropped entry is recreated by getCacheEntry, so an evicted entry only costs a fresh
		// thumbnail lookup.
		_cache = Cache.Factory.create(CacheType.SOFT);
	}

	//##############################################################
	// Static stuff
	//##############################################################

	protected static final Color COLOR_BORDER = new Color(11711154);
	private static final Color COLOR_BORDER_SELECTED = new Color(5263957);
	private static final Color COLOR_BG_SELECTED = new Color(9672363);
	private static final Color COLOR_BG = new Color(16777215);
	/**
	 * Unselected nodes get this graph background unless the model reports a missing reference, in
	 * which case they get COLOR_BG.
	 */
	private static final Color COLOR_BG_IN_FEATURE = JGraphAdapter.COLOR_BG;
	private static final Color COLOR_NAME_SELECTED = new Color(16777215);
	private static final Color COLOR_DESC_SELECTED = new Color(14803425);
	private static final int THUMBNAIL_WIDTH = Images.DEFAULT_PREVIEW_IMAGE_MAX_SIZE;
	private static final int THUMBNAIL_HEIGHT = 22;

	//##############################################################
	// Instance stuff
	//##############################################################

	private final SpecialistsBroker _broker;

	private final AbstractContentRelationModel _model;

	protected final JLabel _thumbnail;

	private final JLabel _icon;

	private final JLabel _name;

	private final JLabel _description;

	protected final JLabel _outgoing;

	//##############################################################

	protected AbstractContentRelationRenderer(final SpecialistsBroker broker, final AbstractContentRelationModel relationModel)
	{
		// The panel is opaque so the background colour chosen in getComponent is actually painted.
		setLayout(new GridBagLayout());
		setOpaque(true);

		_model = relationModel;
		_broker = broker;

		GridBagConstraints constraint = new GridBagConstraints();
		// One constraints object is reused for all five children, so each block resets weightx,
		// weighty, gridx, gridy and gridheight; anchor and fill stay shared.
		constraint.anchor = GridBagConstraints.WEST;
		constraint.fill = GridBagConstraints.BOTH;

		// Icon
		_icon = new RendererLabel();
		_icon.setOpaque(false);
		constraint.weightx = 0;
		constraint.weighty = 1;
		constraint.gridx = 0;
		constraint.gridy = 0;
		// The icon spans both rows of column 0, beside the header and extract.
		constraint.gridheight = 2;
		add(_icon, constraint);

		// Head
		_name = new RendererLabel();
		_name.setVerticalTextPosition(SwingConstants.CENTER);
		_name.setFont(_name.getFont().deriveFont(Font.BOLD));
		_name.setOpaque(false);
		constraint.weightx = 1;
		// Header and extract share column 1, which takes all horizontal slack; extra height is
		// split 60/40 between them.
		constraint.weighty = .6;
		constraint.gridx = 1;
		constraint.gridy = 0;
		constraint.gridheight = 1;
		add(_name, constraint);

		// Text
		_description = new RendererLabel();
		_description.setVerticalTextPosition(SwingConstants.CENTER);
		_description.setForeground(UIManager.getColor("textInactiveText"));
		_description.setOpaque(false);
		constraint.weightx = 1;
		constraint.weighty = .4;
		constraint.gridx = 1;
		constraint.gridy = 1;
		constraint.gridheight = 1;
		add(_description, constraint);

		// Thumbnail
		_thumbnail = new RendererLabel();
		_thumbnail.setOpaque(false);
		_thumbnail.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, COLOR_BORDER));
		// The label is seven pixels wider than the thumbnail box and 28 high, leaving room for the
		// one-pixel left matte line. Setting size, preferred size and minimum size keeps GridBag
		// from shrinking it.
		_thumbnail.setSize(new Dimension(THUMBNAIL_WIDTH + 7, 28));
		_thumbnail.setPreferredSize(new Dimension(THUMBNAIL_WIDTH + 7, 28));
		_thumbnail.setMinimumSize(new Dimension(THUMBNAIL_WIDTH + 7, 28));
		_thumbnail.setHorizontalAlignment(JLabel.CENTER);
		_thumbnail.setVerticalAlignment(JLabel.CENTER);
		constraint.weightx = 0;
		constraint.weighty = 1;
		constraint.gridx = 2;
		constraint.gridy = 0;
		constraint.gridheight = 2;
		add(_thumbnail, constraint);

		// Outgoing
		_outgoing = new RendererLabel();
		// Unlike the other labels, the outgoing label is opaque, so any background a subclass
		// gives it is painted.
		_outgoing.setOpaque(true);
		_outgoing.setBorder(BorderFactory.createEmptyBorder());
		constraint.weightx = 0;
		constraint.weighty = 1;
		constraint.gridx = 3;
		constraint.gridy = 0;
		constraint.gridheight = 2;
		add(_outgoing, constraint);
	}

	/**
	 * Returns the node's entry, creating and storing an empty one on first use; a fresh entry's
	 * null thumbnail means no lookup has happened yet.
	 */
	private NodeCacheEntry getCacheEntry(final IDProviderProvider node)
	{
		NodeCacheEntry entry = _cache.get(node);

		if (entry == null)
		{
			entry = new NodeCacheEntry();
			_cache.set(node, entry);
		}

		return entry;
	}

	protected void updateThumbnail(final IDProviderProvider node)
	{
		NodeCacheEntry cacheEntry = getCacheEntry(node);

		// Check cache
		if (cacheEntry.thumbnail != null)
		{
			Icon icon = cacheEntry.thumbnail.get();
			_thumbnail.setIcon(icon);
			_thumbnail.setVisible(icon != null);
			return;
		}

		Icon icon = null;
		IDProvider element = node.getElement();

		// With no element or no read permission the icon stays null, the label is hidden and that
		// null result is cached too.
		if (element != null && element.getPermission().canRead())
		{
			Language displayLanguage = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
			SnippetAgent snippetAgent = _broker.requireSpecialist(SnippetAgent.TYPE);
			SnippetProvider snippetProvider = snippetAgent.getSnippetProvider(element);

			Image<?> thumbnail = snippetProvider.getThumbnail(displayLanguage);
			icon = Images.getIcon(thumbnail, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, displayLanguage);
		}

		_thumbnail.setIcon(icon);
		_thumbnail.setVisible(icon != null);
		cacheEntry.thumbnail = new AtomicReference<Icon>(icon);
	}

	@Override
	public Component getComponent(final T node, final boolean selected)
	{
		IDProvider element = node.getElement();

		Color borderColor;
		// A dataset whose entity has no gid gets a red border, whether or not it is selected.
		if (element instanceof Dataset && ((Dataset) element).getEntity().getGid() == null)
		{
			borderColor = Color.RED;
		}
		else
		{
			borderColor = selected ? COLOR_BORDER_SELECTED : COLOR_BORDER;
		}

		setBorder(BorderFactory.createLineBorder(borderColor));

		if (selected)
		{
			setBackground(COLOR_BG_SELECTED);
		}
		else
		{
			setBackground(_model.isMissingReference(node) ? COLOR_BG : COLOR_BG_IN_FEATURE);
		}

		// The thumbnail and outgoing updates must run before sizing, because their visibility
		// decides the panel size below.
		updateIcon(node);
		updateName(node, selected);
		updateDescription(node, selected);
		updateThumbnail(node);
		updateOutgoing(node);

		// Because updateDescription always makes the description visible, the height resolves to
		// 30. The width is 210 when the outgoing label is visible and 200 otherwise.
		Dimension size = new Dimension(_outgoing.isVisible() ? 210 : 200, _thumbnail.isVisible() || _description.isVisible() ? 30 : 24);
		setSize(size);
		setPreferredSize(size);
		// Layout is forced directly because validate and revalidate are no-ops on this panel and
		// its labels.
		getLayout().layoutContainer(this);

		return this;
	}

	protected abstract void updateOutgoing(final T node);

	protected abstract void updateIcon(final T node);

	/**
	 * Sets node's icon with additional overlay.
	 * @param node The node
	 * @param overLayIcon overlay icon
	 */
	public void updateIcon(final IDProviderProvider node, final ImageIcon overLayIcon)
	{
		IDProvider element = node.getElement();

		if (element != null)
		{
			ImageIcon icon = StoreElementIcons.getIcon(element);

			if (icon != null)
			{
				// The overlay is added only when the reference is not missing; a missing-reference
				// node shows the plain store icon.
				if (!_model.isMissingReference(node))
				{
					_icon.setIcon(IconLibrary.getCachedOverlay(icon, overLayIcon));
				}
				else
				{
					_icon.setIcon(icon);
				}

				return;
			}
		}

		// With no element or no store icon the label is cleared, so the previous node's icon does
		// not remain.
		_icon.setIcon(null);
	}

	private void updateName(final IDProviderProvider node, final boolean selected)
	{
		final IDProvider element = node.getElement();

		if (element != null)
		{
			Language displayLanguage = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
			SnippetProvider snippetProvider = _broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
			String name = snippetProvider.getHeader(displayLanguage);

			_name.setForeground(selected ? COLOR_NAME_SELECTED : GUIResources.getColor(element.getStore().getType(), "font"));
			// The header is HTML-escaped and wrapped in a nowrap span, so Swing's HTML rendering
			// keeps it on one line.
			_name.setText("<html><span style=\"white-space: nowrap;\">" + StringEscapeUtils.escapeHtml(name));
		}
		else
		{
			// Placeholder header shown in black when the node has no element.
			_name.setForeground(Color.BLACK);
			_name.setText("???");
		}
	}

	//##############################################################

	private void updateDescription(final IDProviderProvider node, final boolean selected)
	{
		final IDProvider element = node.getElement();

		if (element != null)
		{
			Language displayLanguage = _broker.requireSpecialist(ContextAgent.TYPE).getLanguage();
			SnippetProvider snippetProvider = _broker.requireSpecialist(SnippetAgent.TYPE).getSnippetProvider(element);
			String description = snippetProvider.getExtract(displayLanguage);
			// Like the name, the extract is HTML-escaped. With no element, the
			// previous node's text is left in place.
			_description.setText("<html><span style=\"white-space: nowrap;\">" + StringEscapeUtils.escapeHtml(description));
		}

		// The colour is reset on every call, even when the text was left unchanged.
		_description.setForeground(selected ? COLOR_DESC_SELECTED : UIManager.getColor("textInactiveText"));
		_description.setVisible(true);
	}

	//##############################################################

	@Override
	public void validate()
	{
	}

	/**
	 * These empty overrides stop child updates during rendering from queueing revalidation or
	 * repaints.
	 */
	@Override
	public void revalidate()
	{
	}

	@Override
	public void repaint(final long tm, final int x, final int y, final int width, final int height)
	{
	}

	@Override
	public void repaint(final Rectangle r)
	{
	}

	@Override
	public void paint(final Graphics g)
	{
		// super.paint paints the children after the border, so the border is painted again here to
		// sit on top of them.
		super.paint(g);
		paintBorder(g);
	}

	//##############################################################

	protected static class RendererLabel extends JLabel
	{
		RendererLabel()
		{
			final Font font = getFont();
			// Each renderer label uses a font one point smaller than the default label font.
			setFont(font.deriveFont(font.getSize() - 1f));
		}

		/**
		 * Same no-op overrides as the panel, so setting text or icons on a label triggers no
		 * layout or repaint.
		 */
		@Override
		public void validate()
		{
		}

		@Override
		public void revalidate()
		{
		}

		@Override
		public void repaint(long tm, int x, int y, int width, int height)
		{
		}

		@Override
		public void repaint(Rectangle r)
		{
		}
	}

	//##############################################################
	// Helper class for nodes
	//##############################################################

	private static class NodeCacheEntry
	{
		/**
		 * A null field means not yet computed; a reference holding null means computed with no
		 * thumbnail.
		 */
		public AtomicReference<Icon> thumbnail;
	}
}
