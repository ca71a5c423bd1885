/*
 * Renders and edits the entries of a ClipboardTree with one reused SnippetPanel. Clipboard
 * transferables become header rows with a type icon, a description and a lazily loaded thumbnail,
 * their transfer items become child rows, and query segments collapse to an empty label. The tree
 * reports hover changes through hoverChanged, which records the hovered row and its bounds, shows
 * the goto and remove buttons for that node and remembers it as the current editing node. Those
 * buttons, their accelerators and the middle-click handler all act on that remembered node.
 * Thumbnails live in a static cache keyed by transferable or item, which is emptied when the
 * clipboard is cleared.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.LookUp;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.datatransfer.io.InvalidTransferDataItem;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.navigation.user.bookmarks.TreeRowHoverSupport;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.keymap.KeymapManager;
import de.galbevo.firstspirit.client.ui.FlatTreeUI;
import de.galbevo.firstspirit.client.ui.SnippetPanel;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.LazyIcon;
import de.galbevo.firstspirit.ui.gadgets.aspects.transfer.ActionType;
import de.galbevo.firstspirit.ui.gadgets.swing.QuerySegmentTransferDataItem;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * TreeCellRenderer and CellEditor to be able to display complex object
 * in {@link ClipboardTree}.
 */
public class ClipboardTreeCellRenderer extends AbstractCellEditor implements TreeCellRenderer, TreeCellEditor, TreeRowHoverSupport, ClipboardAgent.ClipboardListener {
	private static final long serialVersionUID = -1L;

	/**
	 * Longest header or description shown; longer text is cut to 147 characters plus "...", which
	 * gives exactly 150.
	 */
	public static final int MAX_LABEL_TEXT_LENGTH = 150;
	/**
	 * Zero-size, transparent label returned for cells that must take no visible space: query
	 * segments, and any cell while the tree is not showing.
	 */
	private static final JLabel NO_RENDERABLE_COMPONENT;
	static {
		NO_RENDERABLE_COMPONENT = new JLabel();
		NO_RENDERABLE_COMPONENT.setBorder(null);
		NO_RENDERABLE_COMPONENT.setOpaque(false);
		NO_RENDERABLE_COMPONENT.setPreferredSize(new Dimension(0, 0));
	}

	/**
	 * Static, so every renderer instance shares it. Keys are TransferDataItem or
	 * ClipboardTransferable objects; values are a pending LazyIcon, the loaded thumbnail or
	 * SnippetPanel.EMPTY_ICON.
	 */
	private static final Cache<Object, Icon> _iconCache = Cache.Factory.create(25, false);
	private final ClipboardTree _clipboardTree;
	private final transient SpecialistsBroker _broker; // AbstractCellEditor is Serializable
	/**
	 * Node of the most recent render or edit call; getCellEditorValue returns its user object, so
	 * a render must have set it first.
	 */
	private DefaultMutableTreeNode _value;
	/**
	 * Row under the mouse as last reported to hoverChanged, or negative after the mouse left; it
	 * is compared with the painted row to pick the hover background and to decide whether actions
	 * are shown.
	 */
	private int _hoverRow;
	private DefaultMutableTreeNode _currentEditingNode; // keep a reference to current Tree Node which is beeing edited for delete/goto
	private final SnippetPanel _snippetPanel;
	/**
	 * Both actions are created lazily on first use and then reused, because the panel adds an
	 * action only if it is absent.
	 */
	private GotoAction _gotoAction;
	private RemoveAction _removeAction;
	/**
	 * Bounds of the most recently hovered row, repainted when the hover moves away so its buttons
	 * disappear.
	 */
	private Rectangle _cellRect;
	private JLabel _moreChildrenLabel;

	public ClipboardTreeCellRenderer(final ClipboardTree clipboardTree, final SpecialistsBroker broker) {
		_clipboardTree = clipboardTree;
		_broker = broker;
		// One panel serves every cell, so each render call must reset it before filling it.
		_snippetPanel = new SnippetPanel(broker, true);
		// The panel gets its own mouse handling and drag recognizer; the tree is the drag gesture
		// listener, so dragging a snippet starts a copy drag handled by the tree.
		_snippetPanel.addMouseListener(new RendererMouseAdapter(getGotoAction(), clipboardTree));
		new DragSource().createDefaultDragGestureRecognizer(_snippetPanel, ActionType.COPY.intValue(), _clipboardTree);
		// Registering as clipboard listener lets cleared() empty the thumbnail cache when the
		// clipboard is emptied.
		broker.requireSpecialist(ClipboardAgent.TYPE).addListener(this);
	}

	/**
	 * Red marks broken entries: invalid transfer items and store elements without a parent. Other
	 * store elements take the font color of their store type; everything else, including a
	 * GuiStoreElement whose store element is null, gets the inactive text color.
	 */
	private static Color getForegroundColor(final TransferDataItem<?> tdi) {
		if (tdi instanceof InvalidTransferDataItem) {
			return Color.RED;
		}

		final Object object = tdi.getData();
		if (object instanceof IDProvider) {
			final StoreElement storeElement = (IDProvider) object;
			if (storeElement.getParent() == null) {
				return Color.RED;
			}
			return GUIResources.getColor(storeElement.getStore().getType(), "font");
		} else if (object instanceof GuiStoreElement) {
			final StoreElement storeElement = ((GuiStoreElement) object).getStoreElement();
			if (storeElement != null) {
				if (storeElement.getParent() == null) {
					return Color.RED;
				}
				return GUIResources.getColor(storeElement.getStore().getType(), "font");
			}
		}

		return UIManager.getColor("textInactiveText");
	}

	@Override
	@SuppressWarnings("unchecked")
	public Component getTreeCellRendererComponent(final JTree jTree, final Object value, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
		// Nothing is prepared for a hidden tree; the zero-size label leaves the layout unaffected.
		if (!jTree.isShowing()) {
			return NO_RENDERABLE_COMPONENT;
		}

		_value = (DefaultMutableTreeNode) value;
		// Reset comes before anything else because the shared panel still holds the previous
		// cell's text, icon, thumbnail and colors.
		reset();

		_snippetPanel.setActionsVisible(false);
		// Hiding all actions first means only updateActions can show them, and only for the
		// hovered row; for that row it also makes this node the current editing node.
		updateActions(_hoverRow == row, _value);

		final DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

		if (node == null) {
			return _snippetPanel;
		}

		final Object userObject = node.getUserObject();
		if (userObject instanceof QuerySegmentTransferDataItem) { // query segments are not rendered on the clipboard
			return NO_RENDERABLE_COMPONENT;
		}

		// A hidden root still asks for a component, with a negative row; it gets the freshly reset
		// panel.
		if (row < 0 && !jTree.isRootVisible()) {
			return _snippetPanel;
		}

		// Is it a leaf
		if (userObject instanceof TransferDataItem) {
			final TransferDataItem<?> transferDataItem = (TransferDataItem<?>) userObject;

			final Icon icon = transferDataItem.getTypeIcon();
			_snippetPanel.setIcon(icon == null ? IconLibrary.clipboard : icon);
			_snippetPanel.setTextColor(getForegroundColor(transferDataItem));
			final String text = cleanLabelText(transferDataItem.getHeader());
			_snippetPanel.setText(text);

			final String descriptionText = cleanLabelText(transferDataItem.getExtract());
			_snippetPanel.setDescription(descriptionText);

			_snippetPanel.setThumbWidth(50);

			// Item rows are highlighted when their parent transferable or any of its items is
			// selected (see isSelected); otherwise hovering gives the lighter background.
			if (isSelected(jTree.getPathForRow(row))) {
				_snippetPanel.setBackgroundColor(FlatTreeUI.SUB_SELECTION_BACKGROUND);
			} else if (_hoverRow == row) {
				_snippetPanel.setBackgroundColor(FlatTreeUI.HOVER_BACKGROUND);
			}

			// On a miss a LazyIcon is stored at once, so later paints of the same item reuse it
			// instead of starting another load.
			Icon thumbnail = _iconCache.get(transferDataItem);
			if (thumbnail == null) {
				thumbnail = new LazyIcon(new LazyIcon.IconProducer() {// capture final variable
					// Row captured when the load started; the callbacks repaint only that row.
					private final int _loadingRow = row; //new row
					@Override
					public Icon create() {
						return transferDataItem.getThumbnail();
					}

					@Override
					public void done(final Icon icon) {
						// Null or zero-size thumbnails are cached as EMPTY_ICON, so a failed load
						// is not retried until the entry leaves the cache.
						if (icon == null || icon.getIconHeight() <= 0 || icon.getIconWidth() <= 0) {
							_iconCache.set(transferDataItem, SnippetPanel.EMPTY_ICON);
						} else {
							_iconCache.set(transferDataItem, icon);
						}

						Rectangle rowBounds = _clipboardTree.getRowBounds(_loadingRow);// recalculate row bounds from current row to avoid painting errors on wrong row
						if (rowBounds != null) {
							_clipboardTree.repaint(rowBounds);
						}
					}

					@Override
					public void loading() {
						Rectangle rowBounds = _clipboardTree.getRowBounds(_loadingRow);
						if (rowBounds != null) {
							_clipboardTree.repaint(rowBounds);
						}
					}
				});
				_iconCache.set(transferDataItem, thumbnail);
			}
			_snippetPanel.setThumb(thumbnail);

		} else if (userObject instanceof ClipboardTransferable) {
			final boolean isSelected = isSelected(jTree.getPathForRow(row));
			// Header rows use the full selection color when they or one of their items are
			// selected.
			mapClipboardTransferable((ClipboardTransferable<?>) userObject, isSelected, row);

		} else if (value instanceof ClipboardTreeNode.MoreChildsTreeNode) {
			// The more-children row is matched on the node class, not on its user object, and is
			// drawn as a small label.
			return getMoreChildrenComponent(_hoverRow == row);
		}

		return _snippetPanel;
	}

	public JComponent getRendererComponent() {
		return _snippetPanel;
	}

	/**
	 * @return True, if the given TreePath is considered to be selected.
	 */
	private boolean isSelected(TreePath parentPath) {
		// Rows without a path are never selected.
		if (parentPath == null) {
			return false;
		}
		if (parentPath.getPathCount() > 2) {
			parentPath = parentPath.getParentPath();
		}

		final TreePath selectionPath = _clipboardTree.getSelectionPath();
		return selectionPath != null && parentPath.isDescendant(selectionPath);
	}

	@Override
	public Component getTreeCellEditorComponent(final JTree tree, final Object value, final boolean isSelected, final boolean expanded, final boolean leaf, final int row) {
		// Editing reuses the renderer output with focus set. Unlike a painted renderer, the editor
		// component is a live child of the tree, so clicks reach the panel's action buttons and
		// its mouse adapter.
		return getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
	}

	DefaultMutableTreeNode getCurrentEditingNode() {
		return _currentEditingNode;
	}

	void setCurrentEditingNode(final DefaultMutableTreeNode currentEditingNode) {
		this._currentEditingNode = currentEditingNode;
	}

	@Override
	public Object getCellEditorValue() {
		return _value.getUserObject();
	}

	@Override
	@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
	public boolean isCellEditable(final EventObject anEvent) {
		// Any event except a mouse drag starts editing, including a null event from programmatic
		// editing; drags stay with the tree so a drag gesture can begin. The cast assumes every
		// non-null event is an AWTEvent.
		return anEvent == null || ((AWTEvent) anEvent).getID() != MouseEvent.MOUSE_DRAGGED;
	}

	@Override
	public boolean shouldSelectCell(final EventObject anEvent) {
		return true;
	}

	/**
	 * Shows the goto action for store elements and always the remove action
	 * while a node is selected or hovered; hides them otherwise.
	 * In case of multiple items, the first one decides about the goto action.
	 *
	 * @param selected node selected or within hover
	 * @param node     to work on, null indicates reset of actions
	 */
	@SuppressWarnings("unchecked")
	private void updateActions(final boolean selected, final DefaultMutableTreeNode node) {
		// selected is true for the hovered row; every other call hides the actions, whatever node
		// is passed.
		if (selected) {
			if (node != null) {
				final Object userObject = node.getUserObject();
				setCurrentEditingNode(node);

				if (userObject instanceof ClipboardTransferable) {
					final ClipboardTransferable<?> transferable = (ClipboardTransferable<?>) userObject;
					// The first item delivered for the IDProvider flavor decides goto. An empty
					// list or a flavor or IO error leaves goto visibility as it was, while remove
					// is still shown below.
					final FsTransferable<?> payload = (FsTransferable<?>) transferable.getPayload();
					try {
						final List<? extends TransferDataItem<?>> itemsList = payload.getTransferDataAsList(
								IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR);
						if (!itemsList.isEmpty()) {
							final TransferDataItem<?> transferDataItem = itemsList.get(0);
							final Object data = transferDataItem.getData();
							if (data instanceof StoreElement || data instanceof GuiStoreElement) {
								_snippetPanel.addActionIfAbsent(getGotoAction());
								_snippetPanel.setActionVisible(getGotoAction(), true);
							} else {
								_snippetPanel.setActionVisible(getGotoAction(), false);
							}
						}
					} catch (UnsupportedFlavorException e) {
						// ignore
					} catch (IOException e) {
						// also ignore
					}
				}
				if (userObject instanceof TransferDataItem) {
					final TransferDataItem<?> transferDataItem = (TransferDataItem<?>) userObject;
					final Object data = transferDataItem.getData();
					if (data instanceof StoreElement || data instanceof GuiStoreElement) {
						_snippetPanel.addActionIfAbsent(getGotoAction());
						_snippetPanel.setActionVisible(getGotoAction(), true);
					} else {
						_snippetPanel.setActionVisible(getGotoAction(), false);
					}
				}
			}
			// Remove is offered for any hovered node, even when the node is null.
			_snippetPanel.addActionIfAbsent(getRemoveAction());
			_snippetPanel.setActionVisible(getRemoveAction(), true);
		} else {
			_snippetPanel.setActionsVisible(false);
			_snippetPanel.setActionVisible(getRemoveAction(), false);
		}
	}

	private GotoAction getGotoAction() {
		if (_gotoAction == null) {
			_gotoAction = new GotoAction(this, _broker);
		}
		return _gotoAction;
	}

	private RemoveAction getRemoveAction() {
		if (_removeAction == null) {
			_removeAction = new RemoveAction(this, _broker);
		}
		return _removeAction;
	}

	/**
	 * Example: null yields "<empty>"; a 200-character header is trimmed, cut to its first 147
	 * characters and given "...", 150 in total. Newlines are stripped only after cutting, so the
	 * result can be shorter than 150.
	 */
	private static String cleanLabelText(final String text) {
		if (text == null) {
			return "<empty>";
		}
		String cleaned = text.trim();
		if (cleaned.length() > MAX_LABEL_TEXT_LENGTH) {
			// we know MAX_LABEL_TEXT_LENGTH > 3
			cleaned = cleaned.substring(0, MAX_LABEL_TEXT_LENGTH - 3) + "...";
		}
		return cleaned.replaceAll("\n", "");
	}

	/**
	 * Cleans up the text and icon representation.
	 */
	private void reset() {
		_snippetPanel.reset();
	}

	/**
	 * Maps values from {@code context} to the snippet panel.
	 */
	private void mapClipboardTransferable(final ClipboardTransferable<?> context, final boolean isSelected, int row) {

		String headerText = cleanLabelText(context.getHeader());
		_snippetPanel.setText(headerText);

		String descriptionText = cleanLabelText(context.getExtract());
		_snippetPanel.setDescription(descriptionText);

		// The store type nearest to the transferable's content decides the text color at the end;
		// null falls back to the inactive text color.
		Store.Type nearestStoreType = context.determineNearestStoreType();

		final Icon icon = context.getTypeIcon();
		_snippetPanel.setIcon(icon == null ? IconLibrary.clipboard : icon);
		// Header rows get a wider thumbnail than item rows: 75 against 50.
		_snippetPanel.setThumbWidth(75);

		// Selection wins over hover; null is passed when neither applies.
		if (_hoverRow == row) {
			_snippetPanel.setBackgroundColor(isSelected ? FlatTreeUI.SELECTION_BACKGROUND : FlatTreeUI.HOVER_BACKGROUND);
		} else {
			_snippetPanel.setBackgroundColor(isSelected ? FlatTreeUI.SELECTION_BACKGROUND : null);
		}

		Icon thumbnail = _iconCache.get(context);
		if (thumbnail == null) {
			thumbnail = new LazyIcon(new LazyIcon.IconProducer() {
				final int _loadingRow = row; //new row

				@Override
				public Icon create() {
					return context.getThumbnail();
				}

				@Override
				public void done(final Icon icon) {
					if (icon == null || icon.getIconHeight() <= 0 || icon.getIconWidth() <= 0) {
						_iconCache.set(context, SnippetPanel.EMPTY_ICON);
					} else {
						_iconCache.set(context, icon);
					}

					// repaint the transferable's row and the rows of its items
					for (int currentRow = _loadingRow; currentRow < _loadingRow + context.getAllTransferItems().size() + 1; currentRow++) {
						final Rectangle rowBounds = _clipboardTree.getRowBounds(currentRow);
						if (rowBounds != null) {
							_clipboardTree.repaint(rowBounds);
						}
					}
				}

				@Override
				public void loading() {
					Rectangle rowBounds = _clipboardTree.getRowBounds(_loadingRow);
					if (rowBounds != null) {
						_clipboardTree.repaint(rowBounds);
					}
				}
			});
			_iconCache.set(context, thumbnail);
		}
		_snippetPanel.setThumb(thumbnail);

		_snippetPanel.setTextColor(nearestStoreType == null ? //
												UIManager.getColor("textInactiveText") : //
												GUIResources.getColor(nearestStoreType, "font"));
	}

	ClipboardTree getClipboardTree() {
		return _clipboardTree;
	}

	@Override
	public void hoverChanged(final int row, final MouseEvent em) {
		// return early on same row change
		if (_clipboardTree == null || _hoverRow == row) {
			return;
		}

		this._hoverRow = row;
		if (_hoverRow > -1) {// Mouse enter
			if (_cellRect != null) {
				// leaving of last active component on mouse exit, does not work, so we have to repaint on mouse enter also
				updateActions(false, (DefaultMutableTreeNode) _clipboardTree.getPathForRow(row).getLastPathComponent());
				setCurrentEditingNode(null);

				_clipboardTree.repaint(_cellRect);
			}

			// The new row's bounds are kept for the next hover change, then its actions are shown
			// and its node becomes the target of goto and remove.
			_cellRect = _clipboardTree.getRowBounds(row);
			updateActions(true, (DefaultMutableTreeNode) _clipboardTree.getPathForRow(row).getLastPathComponent());// we are hovering a node
			setCurrentEditingNode((DefaultMutableTreeNode) _clipboardTree.getPathForRow(row).getLastPathComponent());
			_clipboardTree.repaint(_cellRect);
		} else if (_cellRect != null) {// no valid row -> mouse exit
			// With a negative row the actions are hidden and no node stays targeted, so neither
			// action changes anything until the next hover.
			updateActions(false, null);
			setCurrentEditingNode(null);
			_clipboardTree.repaint(_cellRect);
		}
	}

	/**
	 * Lets the nested actions drop the cache entries of removed transferables and items.
	 */
	private Cache<Object, Icon> getIconCache() {
		return _iconCache;
	}

	private JComponent getMoreChildrenComponent(final boolean isHover) {
		// The localized text is fetched and the label styled only once; later calls just switch
		// opacity.
		if (_moreChildrenLabel == null) {
			final String text = _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksTreeCellRenderer_DisplayMore", "");
			_moreChildrenLabel = new JLabel("+ " + text);
			_moreChildrenLabel.setBackground(FlatTreeUI.HOVER_BACKGROUND);
			_moreChildrenLabel.setBorder(BorderFactory.createEmptyBorder(3, 25, 3, 0));
			_moreChildrenLabel.setFont(_moreChildrenLabel.getFont().deriveFont(10f));
			_moreChildrenLabel.setForeground(UIManager.getColor("textInactiveText"));
		}

		// Opaque only while hovered, so the hover background shows just then.
		_moreChildrenLabel.setOpaque(isHover);

		return _moreChildrenLabel;
	}

	@Override
	public void selectionAdded(final ClipboardTransferable<?> clipboardTransferable) {
		// Not interesting here
	}

	@Override
	public void selectionChanged(final ClipboardTransferable<?> clipboardTransferable, int index) {
		// Not interesting here
	}

	@Override
	public void selectionRemoved(final ClipboardTransferable<?> clipboardTransferable, int index) {
		// Not interesting here
	}

	@Override
	public void cleared() {
		// The whole cache is dropped when the clipboard is emptied; the other listener callbacks
		// leave cached thumbnails untouched.
		_iconCache.clear();
	}

	@Override
	public List<DataFlavor> getDataFlavors() {
		return Collections.emptyList();
	}

	/**
	 * GotoAction implements the jump to functionality
	 * for the node currently edited in the {@link SnippetPanel}.
	 */
	private static class GotoAction extends AbstractAction {
		private static final long serialVersionUID = 8193073597650277198L;
		private final ClipboardTreeCellRenderer _clipboardTreeCellRenderer;

		private GotoAction(final ClipboardTreeCellRenderer clipboardTreeCellRenderer, final SpecialistsBroker broker) {
			_clipboardTreeCellRenderer = clipboardTreeCellRenderer;

			// The keymap may map the default Ctrl+G to another keystroke; the converted one
			// becomes the accelerator.
			final KeymapManager keymapManager = LookUp.getNotNull(KeymapManager.class);
			final KeyStroke keystroke = keymapManager.getKeymap().convertKeystroke(KeyStroke.getKeyStroke("ctrl G"));
			putValue(AbstractAction.ACCELERATOR_KEY, keystroke);

			final String description = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.ReferenceGraph_ContextJumpTo");
			putValue(AbstractAction.SHORT_DESCRIPTION, description);
			putValue(AbstractAction.LONG_DESCRIPTION, description);
			putValue(AbstractAction.SMALL_ICON, IconLibrary.go_to_tiny);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Acts on the node last set by hovering or rendering, not on the tree selection.
			final DefaultMutableTreeNode node = _clipboardTreeCellRenderer.getCurrentEditingNode();

			if (node == null) {
				// nothing to jump to
				return;
			}

			final Object userObject = node.getUserObject();

			if (userObject instanceof TransferDataItem) {
				final TransferDataItem<?> itm = (TransferDataItem<?>) userObject;
				ClipboardTree.showElement(e, itm);
			} else if (userObject instanceof ClipboardTransferable) {
				final ClipboardTransferable<?> transferable = (ClipboardTransferable<?>) userObject;
				// For a transferable, every item of the IDProvider flavor is shown, not only the
				// first one that decided visibility; on flavor or IO errors nothing is shown.
				final FsTransferable<?> payload = (FsTransferable<?>) transferable.getPayload();
				try {
					final List<? extends TransferDataItem<?>> list = payload.getTransferDataAsList(
							IDProviderDndHelper.IDPROVIDER_DATA_FLAVOR);
					for (final TransferDataItem<?> item : list) {
						ClipboardTree.showElement(e, item);
					}
				} catch (UnsupportedFlavorException e1) {
					//ignore
				} catch (IOException e2) {
					//ignore
				}
			}
		}
	}

	/**
	 * RemoveAction implements removing of transfer items from clipboard
	 * for the node currently edited in the {@link SnippetPanel}.
	 */
	private static class RemoveAction extends AbstractAction {
		private static final long serialVersionUID = 5123710404968388417L;
		private final ClipboardTreeCellRenderer _clipboardTreeCellRenderer;

		private RemoveAction(final ClipboardTreeCellRenderer clipboardTreeCellRenderer, final SpecialistsBroker broker) {
			_clipboardTreeCellRenderer = clipboardTreeCellRenderer;

			final KeymapManager keymapManager = LookUp.getNotNull(KeymapManager.class);
			// As with goto, the keymap decides the actual keystroke behind DELETE.
			final KeyStroke keystroke = keymapManager.getKeymap().convertKeystroke(KeyStroke.getKeyStroke("DELETE"));
			putValue(AbstractAction.ACCELERATOR_KEY, keystroke);

			final String description = broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Remove");
			putValue(AbstractAction.SHORT_DESCRIPTION, description);
			putValue(AbstractAction.LONG_DESCRIPTION, description);
			putValue(AbstractAction.SMALL_ICON, IconLibrary.remove_tiny);
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Editing is stopped first, so the tree drops the editor before the clipboard changes.
			_clipboardTreeCellRenderer.stopCellEditing();

			final DefaultMutableTreeNode node = _clipboardTreeCellRenderer.getCurrentEditingNode();

			if (node == null) {
				_clipboardTreeCellRenderer.stopCellEditing();
				_clipboardTreeCellRenderer.updateActions(false, null);
				return;
			}

			final Object userObject = node.getUserObject();
			if (userObject instanceof TransferDataItem) {

				// Precondition: an item node's parent holds its ClipboardTransferable, or the cast
				// fails.
				final TreeNode parent = node.getParent();
				final ClipboardTransferable<?> transferable = (ClipboardTransferable<?>) ((DefaultMutableTreeNode) parent).getUserObject();

				// The transferable is taken off the clipboard, stripped of the item, given a reset
				// presentation and pushed again, so the clipboard and its listeners see the
				// changed entry. Both cache entries are removed so new thumbnails load on the next
				// paint.
				ClipboardAgentImpl.INSTANCE.remove(transferable);
				_clipboardTreeCellRenderer.getIconCache().remove(transferable);

				transferable.removeTransferItem((TransferDataItem) userObject);
				_clipboardTreeCellRenderer.getIconCache().remove(userObject);

				transferable.resetPresentation();
				ClipboardAgentImpl.INSTANCE.push(transferable);

				// After removal the actions stay hidden until the next hover change.
				_clipboardTreeCellRenderer.updateActions(false, null);

			} else if (userObject instanceof ClipboardTransferable) {
				final ClipboardTransferable<?> transferable = (ClipboardTransferable<?>) userObject;
				ClipboardAgentImpl.INSTANCE.remove(transferable);

				_clipboardTreeCellRenderer.getIconCache().remove(transferable);

				_clipboardTreeCellRenderer.updateActions(false, null);
			}

		}
	}

	/**
	 * RendererMouseAdapter implements behaviour on middle and double click
	 * on any transfer items snippet.
	 */
	private static class RendererMouseAdapter extends MouseAdapter {
		private final GotoAction _gotoAction;
		private final ClipboardTree _clipboardTree;

		private RendererMouseAdapter(final GotoAction gotoAction, final ClipboardTree clipboardTree) {
			_gotoAction = gotoAction;
			_clipboardTree = clipboardTree;
		}

		/**
		 * Middle click jumps to the element, left double-click toggles the expansion of the row.
		 */
		@Override
		public void mouseReleased(final MouseEvent e) {
			// A middle-button release counts as a middle click unless the left button with Alt is
			// also reported; only a left-button release with click count two counts as a double
			// click.
			final boolean middleClick = SwingUtilities.isMiddleMouseButton(e) && !(SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) && !(SwingUtilities.isLeftMouseButton(e) && e.isAltDown() && e.isShiftDown());
			final boolean doubleClick = SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2;
			if (middleClick) {
				// The goto event carries the mouse modifiers plus the left-button mask, so it
				// looks like a left-button action.
				final int mods = e.getModifiers() + InputEvent.BUTTON1_MASK;
				_gotoAction.actionPerformed(new ActionEvent(e, e.getID(), "goto", e.getWhen(), mods));
				e.consume();
			} else if (doubleClick) {
				final Point location = e.getPoint();
				// The row under the pointer is expanded if collapsed and collapsed if expanded.
				final int row = _clipboardTree.getRowForLocation(location.x, location.y);
				if (_clipboardTree.isExpanded(row)) {
					_clipboardTree.collapseRow(row);
				} else {
					_clipboardTree.expandRow(row);
				}
			}
		}
	}
}
