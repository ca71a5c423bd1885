package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.ui.ColorProviding;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Base class for bookmark tree nodes.
 *
 */
public abstract class BookmarkTreeNode
    extends DefaultMutableTreeNode
    implements SnippetProvider, ColorProviding
{
    /**
     * Disable warning about missing serialVersionUID.
     */
    private static final long serialVersionUID = 1;

    /**
     * Constructor.
     *
     * @param bookmark The bookmark, with which this node is associated.
     * @param allowsChildren If true, this node is allowed to have child nodes
     */
    protected BookmarkTreeNode(final Bookmark bookmark, final boolean allowsChildren)
    {
        // The bookmark is stored as the user object, so getUserObject can cast it back.
        super(bookmark, allowsChildren);
    }

    /**
     * Get the bookmark, with which this node is associated.
     *
     * @return The associated bookmark
     */
    @Override
    public Bookmark getUserObject()
    {
        // The cast holds only while the user object is a Bookmark; a call to setUserObject with
        // another type makes this throw ClassCastException.
        return (Bookmark) super.getUserObject();
    }

    /**
     * Get the node's text.
     *
     * @return The node's text
     */
    public abstract String getText();

    /**
     * Get the node's icon.
     *
     * @return The node's icon
     */
    public abstract Icon getIcon();
}
