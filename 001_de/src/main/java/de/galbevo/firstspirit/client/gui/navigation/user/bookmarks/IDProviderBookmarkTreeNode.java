package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.SnippetAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.ui.clipboard.StoreTypeTreeColorProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.awt.Color;

import javax.swing.Icon;

/**
 * {@link TreeNode} implementation for {@link Bookmark}s with the payload type {@link de.galbevo.firstspirit.access.store.IDProvider}.
 */
public class IDProviderBookmarkTreeNode extends BookmarkTreeNode {
	private static final long serialVersionUID = 2L;

	/**
	 * The broker and element are transient, so a deserialized node has both null and every method
	 * that uses them fails until the node is rebuilt.
	 */
	private final transient SpecialistsBroker _broker;
	private final transient IDProvider _element;

	IDProviderBookmarkTreeNode(SpecialistsBroker broker, IDProvider element, Bookmark bookmark) {
		// The false passed up means this node is created as a leaf that does not allow children.
		super(bookmark, false);
		_broker = broker;
		_element = element;
	}

	/**
	 * Returns the bookmarked content behind this bookmark.
	 *
	 * @return the bookmarked content behind this bookmark.
	 */
	public IDProvider getElement() {
		return _element;
	}

	/**
	 * Returns the label text for this bookmark.
	 *
	 * @return the label text for this bookmark.
	 */
	@Override
	public String getText() {
		final Bookmark bookmark = getUserObject();
		return bookmark != null ? bookmark.getName() : null;
	}

	/**
	 * Returns the label icon for this bookmark.
	 *
	 * @return the label icon for this bookmark.
	 */
	@Override
	public Icon getIcon() {
		// The base icon depends only on the element's class, not on its state, so every element of
		// one class gets the same icon.
		final Icon icon = StoreElementIcons.getSimpleIcon(_element.getClass());
		// The cast assumes the user object is always an IDProviderBookmark; a bookmark of any
		// other type would throw a ClassCastException here.
		final IDProviderBookmark bookmark = (IDProviderBookmark) getUserObject();
		if (bookmark != null && bookmark.isMaster()) {
			return IconLibrary.getCachedOverlay(icon, IconLibrary.getIcon("bookmark_master_overlay"));
		}
		return icon;
	}

	/**
	 * Returns the snippet thumbnail.
	 *
	 * @param language the language
	 *
	 * @return the thumbnail or <code>null</code> if none is defined
	 */
	@Override
	public Image<?> getThumbnail(Language language) {
		return getSnippetProvider().getThumbnail(language);
	}

	/**
	 * Returns the snippet header.
	 *
	 * @param language the language
	 *
	 * @return the header
	 */
	@Override
	public String getHeader(Language language) {
		return getSnippetProvider().getHeader(language);
	}

	/**
	 * Returns the snippet extract.
	 *
	 * @param language the language
	 *
	 * @return the extract
	 */
	@Override
	public String getExtract(Language language) {
		return getSnippetProvider().getExtract(language);
	}

	/**
	 * A new snippet provider is resolved from the broker on every call instead of being cached, so
	 * thumbnail, header and extract always reflect the current element.
	 */
	protected SnippetProvider getSnippetProvider() {
		SnippetAgent snippetAgent = _broker.requireSpecialist(SnippetAgent.TYPE);
		return snippetAgent.getSnippetProvider(_element);
	}

	@Override
	public Color getColor() {
		// The color is chosen by the store type of the element, so every element from the same
		// store shows the same color.
		Store.Type type = _element.getStore().getType();
		return StoreTypeTreeColorProvider.INSTANCE.getColor(type);
	}
}
