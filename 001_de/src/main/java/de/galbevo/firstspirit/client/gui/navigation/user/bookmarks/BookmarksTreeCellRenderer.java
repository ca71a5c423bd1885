/*
 * Renders every bookmark tree row through one shared SnippetPanel, which is reset and filled again
 * on each call. The same filled panel is returned when a row is edited. hoverChanged records the
 * row under the mouse. When that row is painted, it shows a delete action and, for IDProvider
 * bookmarks, an edit action, but not in read-only mode and not when the bookmark's group cannot be
 * modified. Both actions are created once and then pointed at the bookmark currently being painted
 * as hovered. "More children" rows get their own label, built once, and plain nodes that hold a
 * BookmarkGroup show only the group name.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.PreviewImageProvider;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.client.ui.SnippetPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

public class BookmarksTreeCellRenderer extends AbstractCellEditor implements TreeCellRenderer, TreeCellEditor, TreeRowHoverSupport
{
	private static final long serialVersionUID = 1L;
	private final transient SpecialistsBroker _broker;
	private final boolean _readOnly;

	private final SnippetPanel _snippet;
	/**
	 * Last node passed to the renderer, of any type. getCellEditorValue returns it.
	 */
	private transient Object _value;
	/**
	 * Defaults to 0, so row 0 counts as hovered until hoverChanged is first called.
	 */
	private int _hoverRow;
	/**
	 * Built on first use by getMoreChildrenComponent and reused after that.
	 */
	private JLabel _moreChildren;
	private DeleteBookmarkAction _deleteBookmarkAction;
	private EditBookmarkAction _editBookmarkAction;

	public BookmarksTreeCellRenderer(final SpecialistsBroker broker, boolean readOnly)
	{
		_broker = broker;
		_readOnly = readOnly;
		_snippet = new SnippetPanel(broker, true);
	}

	@Override
	public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus)
	{
		// Stored before any type check, so the editor value is whatever node was rendered last,
		// even one that is not a bookmark.
		_value = value;
		// One panel serves every row, so it is cleared and its actions hidden before this row is
		// filled.
		_snippet.reset();
		_snippet.setActionsVisible(false);
		if (value instanceof BookmarkTreeNode)
		{
			BookmarkTreeNode bookmarkTreeNode = (BookmarkTreeNode) value;
			final Language displayLanguage = _broker.requireSpecialist(UIAgent.TYPE).getDisplayLanguage();
			_snippet.setIcon(bookmarkTreeNode.getIcon());
			Color color = bookmarkTreeNode.getColor();
			_snippet.setTextColor(color);
			String text = bookmarkTreeNode.getText();
			// A null or empty custom text falls back to the header in the UI display language.
			if( text != null && !text.isEmpty() )
			{
				_snippet.setText(text);
			}
			else
			{
				_snippet.setText(bookmarkTreeNode.getHeader(displayLanguage));
			}
			_snippet.setDescription(bookmarkTreeNode.getExtract(displayLanguage));
			// A thumbnail wins. The preview provider is used only when there is none, and may
			// itself be null.
			final Image<?> thumb = bookmarkTreeNode.getThumbnail(displayLanguage);
			if( thumb != null )
			{
				_snippet.setThumb(thumb);
			}
			else
			{
				_snippet.setPreviewImageProvider(getPreviewImageProvider(bookmarkTreeNode));
			}
			// Actions appear only on the hovered row, and never in read-only mode.
			if( _hoverRow == row && !_readOnly )
			{
				final Bookmark userObject = bookmarkTreeNode.getUserObject();
				// A null user object or an unmodifiable group gets no actions but still gets the
				// hover background.
				if( userObject != null && userObject.getGroup().isModifiable() )
				{
					Action deleteBookmarkAction = getDeleteBookmarkAction(userObject);
					_snippet.addActionIfAbsent(deleteBookmarkAction);
					_snippet.setActionVisible(deleteBookmarkAction, true);

					if( userObject instanceof IDProviderBookmark )
					{
						Action editBookmarkAction = getEditBookmarkAction(userObject, tree, row);
						_snippet.addActionIfAbsent(editBookmarkAction);
						_snippet.setActionVisible(editBookmarkAction, true);
					}
				}
				// The selection colour takes priority over the hover colour.
				_snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : FlatTreeUI.HOVER_BACKGROUND);
			}
			else
			{
				_snippet.setBackgroundColor(selected ? FlatTreeUI.SELECTION_BACKGROUND : null);
			}
		}
		else if (value instanceof MoreChildrenBookmarkTreeNode)
		{
			// Returns before the shared panel, which was just reset, so this row shows only the
			// label.
			return getMoreChildrenComponent(_hoverRow == row);
		}
		else if (value instanceof DefaultMutableTreeNode)
		{
			Object object = ((DefaultMutableTreeNode) value).getUserObject();
			// A DefaultMutableTreeNode whose user object is not a group is painted as the empty,
			// reset panel.
			if (object instanceof BookmarkGroup)
			{
				_snippet.setText(((BookmarkGroup) object).getName());
			}
		}

		return _snippet;
	}

	/**
	 * Creates the action on the first call and only retargets it after that, so the tree given at
	 * creation is kept. The caller must pass an IDProviderBookmark, because the cast would
	 * otherwise fail.
	 */
	private Action getEditBookmarkAction(final Object userObject, final JTree tree, final int row)
	{
		if( _editBookmarkAction == null )
		{
			_editBookmarkAction = new EditBookmarkAction(_broker, (IDProviderBookmark) userObject, tree, row);
		}
		else
		{
			_editBookmarkAction.update((IDProviderBookmark) userObject, row);
		}

		return _editBookmarkAction;
	}

	/**
	 * Lazily creates the delete action, then retargets it on each hovered render.
	 */
	private Action getDeleteBookmarkAction(final Object userObject)
	{
		if( _deleteBookmarkAction == null )
		{
			_deleteBookmarkAction = new DeleteBookmarkAction(_broker, (de.galbevo.firstspirit.client.bookmark.Bookmark) userObject);
		}
		else
		{
			_deleteBookmarkAction.update((de.galbevo.firstspirit.client.bookmark.Bookmark) userObject);
		}

		return _deleteBookmarkAction;
	}

	/**
	 * The label is built once, with "5" as the message argument. setOpaque shows its hover
	 * background only while the row is hovered.
	 */
	private JComponent getMoreChildrenComponent(boolean hovered)
	{
		if (_moreChildren == null)
		{
			String message = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage(
					"fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksTreeCellRenderer_DisplayMore",
					new String[]{"5"});
			_moreChildren = new JLabel("+ "+ message);
			_moreChildren.setBackground(FlatTreeUI.HOVER_BACKGROUND);
			_moreChildren.setBorder(BorderFactory.createEmptyBorder(3, 25, 3, 0));
			_moreChildren.setFont(_moreChildren.getFont().deriveFont(10f));
			_moreChildren.setForeground(UIManager.getColor("textInactiveText"));
		}
		_moreChildren.setOpaque(hovered);

		return _moreChildren;
	}

	/**
	 * Returns the bookmarked element only when this is an IDProvider node whose bookmark is
	 * non-null and whose element can provide a preview. Every other case returns null.
	 */
	private static PreviewImageProvider getPreviewImageProvider(BookmarkTreeNode treeNode)
	{
		if( !(treeNode instanceof IDProviderBookmarkTreeNode) )
		{
			return null;
		}

		IDProviderBookmark bookmark = (IDProviderBookmark) treeNode.getUserObject();
		if( bookmark != null )
		{
			IDProvider element = bookmark.getElement();
			if( element instanceof PreviewImageProvider )
			{
				return (PreviewImageProvider) element;
			}
		}

		return null;
	}

	@Override
	public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded, final boolean leaf, final int row)
	{
		// Editing paints exactly what rendering paints, always with focus.
		return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
	}

	@Override
	public Object getCellEditorValue()
	{
		return _value;
	}

	@Override
	public void hoverChanged(final int row, final MouseEvent e)
	{
		// Only stores the row. The hover look changes the next time the tree repaints.
		_hoverRow = row;
	}

	/**
	 * Deletes whichever bookmark update set last, not necessarily the one it was created with.
	 */
	private static class DeleteBookmarkAction extends AbstractAction
	{
		private static final long serialVersionUID = 4677448216074763386L;

		private transient de.galbevo.firstspirit.client.bookmark.Bookmark _bookmark;

		DeleteBookmarkAction(final SpecialistsBroker broker, final Bookmark bookmark)
		{
			_bookmark = bookmark;

			putValue(Action.SMALL_ICON, IconLibrary.remove_tiny);
			putValue(Action.SHORT_DESCRIPTION, broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_delete"));
		}

		void update(final Bookmark bookmark)
		{
			_bookmark = bookmark;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			_bookmark.delete();
		}
	}
}
