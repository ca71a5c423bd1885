/*
 * Builds, on first request, a Swing panel with a combo box of bookmark groups above a tree showing
 * the bookmarks of the chosen group, plus create and delete group buttons unless read-only. Group
 * events from the BookmarkAgent are applied to a sorted local list on the event dispatch thread,
 * and updateGroupBox rebuilds the combo model from it, keeping the previous selection when it is
 * still present. Choosing a group in the combo passes it to UIBookmarkAgent and the tree, and
 * GroupSelectionListener copies selection changes from that agent back into the combo. Clicking a
 * bookmark, or calling select, either notifies the SelectionNotifier, once getSelectionNotifier
 * has created one, or shows the bookmarked element. tearDown removes the BookmarkAgent listener
 * that getComponent registers.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIBookmarkAgent;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.bookmark.Bookmark;
import de.galbevo.firstspirit.client.bookmark.BookmarkAgent;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.BookmarkListener;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.operations.RequestOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class BookmarksNavigationCardConfiguration
	extends AbstractNavigationCardConfiguration
	implements BookmarkListener {

	private final SpecialistsBroker _broker;
	/**
	 * When true the create and delete buttons are not built and the combo panel's right inset is 5
	 * instead of 3.
	 */
	private final boolean _readOnly;
	private JPanel _component;
	private JPanel _boxPanel;
	private BookmarkGroupBox _comboBox;
	private BookmarksTree _tree;
	private StoreHoverButtonSmall _createGroup;
	private StoreHoverButtonSmall _deleteGroup;
	/**
	 * Stored so that a filter set before getComponent can still be applied when the tree is
	 * created.
	 */
	private Filter<Bookmark> _displayFilter;
	private Pattern _filterPattern;

	/**
	 * Stays null until getSelectionNotifier is called; whether it is null decides if a chosen
	 * bookmark is reported to it or opened directly.
	 */
	private SelectionNotifier _selectionNotifier;
	/**
	 * Holds a bookmark requested before the component existed; getComponent selects it once and
	 * then clears it.
	 */
	private Bookmark _bookmarkToSelect;

	private GroupSelectionListener _selectionListener;
	/**
	 * Sorted copy of the agent's groups; the combo model is built from it in the same order, so an
	 * index found here is also valid in the combo.
	 */
	private ArrayList<BookmarkGroup> _groups;

	public BookmarksNavigationCardConfiguration(SpecialistsBroker broker, boolean readOnly) {
		_broker = broker;
		_readOnly = readOnly;
	}

	@Override
	public Icon getIcon(boolean selected) {
		return selected ? IconLibrary.navigationCardUserDefinedBookmarksActive : IconLibrary.navigationCardUserDefinedBookmarks;
	}

	@Override
	public String getText() {
		return _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("fs-resource.fs.client.gui.navigation.user.bookmarks_Bookmark");
	}

	@Override
	public JComponent getComponent() {
		// Built only once; later calls return the same panel, and the BookmarkAgent listener is
		// registered only on this first call.
		if (_component == null) {
			BookmarkAgent bookmarkAgent = _broker.requireSpecialist(BookmarkAgent.TYPE);
			bookmarkAgent.addListener(this);
			final LocalizationAgent localizationAgent = _broker.requireSpecialist(LocalizationAgent.TYPE);

			_component = new JPanel(new BorderLayout(0, 0));

			_comboBox = new BookmarkGroupBox();
			_boxPanel = new JPanel(new BorderLayout(0, 0));
			_boxPanel.add(_comboBox, BorderLayout.CENTER);
			_boxPanel.setBorder(BorderFactory.createEmptyBorder(5, 16, 5, _readOnly ? 5 : 3));
			if (!_readOnly) {
				JPanel buttons = new JPanel();
				buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
				// Preferred width of 46 pixels leaves room for the two small buttons.
				GuiUtil.setPreferredWidth(buttons, 46);
				buttons.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

				// CREATE GROUP
				_createGroup = new StoreHoverButtonSmall((Store.Type) null, IconLibrary.plusSmall);
				_createGroup.setToolTipText(localizationAgent.getMessage(
						"fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration_CreateBookmarkGroup"));
				_createGroup.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						createGroup();
					}
				});
				buttons.add(_createGroup);

				// DELETE GROUP
				_deleteGroup = new StoreHoverButtonSmall((Store.Type) null, IconLibrary.minusSmall);
				_deleteGroup.setToolTipText(localizationAgent.getMessage(
						"fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration_DeleteBookmarkGroup"));
				_deleteGroup.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						BookmarkGroup group = (BookmarkGroup)_comboBox.getSelectedItem();
						OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
						RequestOperation operation = operationAgent.getOperation(RequestOperation.TYPE);
						// Nothing happens unless a RequestOperation exists and the group is
						// neither default nor unmodifiable; the answer must be the yes answer
						// object for the group to be deleted.
						if (operation != null && !group.isDefault() && group.isModifiable()) {
							operation.setKind(RequestOperation.Kind.QUESTION);
							final RequestOperation.Answer yes = operation.addYes();
							operation.addNo();
							final RequestOperation.Answer answer = operation.perform(localizationAgent.getMessage(
									"fs-resource.fs.client.gui.navigation.user.bookmarks.BookmarksNavigationCardConfiguration_DeleteBookmarkGroupMessage", group.getName()));

							if (yes.equals(answer)) {
								group.delete();
								// If the agent later reports this deletion, remove in
								// onBookmarkGroupDeleted returns false and the box is not rebuilt
								// a second time.
								if (_groups.remove(group)) {
									updateGroupBox();
								}
							}
						}
					}
				});
				buttons.add(_deleteGroup);

				_boxPanel.add(buttons, BorderLayout.EAST);
			}

			_component.add(_boxPanel, BorderLayout.NORTH);
			_tree = new BookmarksTree(_broker, _readOnly);
			// Applies a filter and pattern that were set before the tree existed.
			_tree.setDisplayFilter(_displayFilter);
			_tree.setFilterPattern(_filterPattern);
			_tree.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(final MouseEvent e) {
					// Reacts only to single clicks that are not right clicks; rows holding a
					// MoreChildrenBookmarkTreeNode are ignored here.
					if (e.getClickCount() == 1 && !GuiUtil.isRightMouseButton(e)) {
						final TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
						if (path != null && !(path.getLastPathComponent() instanceof MoreChildrenBookmarkTreeNode)) {
							select(path, e);
						}
					}
				}
			});
			final WheelingScrollPane scrollPane = new WheelingScrollPane(_tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("activeCaptionBorder")));
			_component.add(scrollPane, BorderLayout.CENTER);

			final UIBookmarkAgent uiBookmarkAgent = _broker.requireSpecialist(UIBookmarkAgent.TYPE);
			// Keeps the combo in step when the selected group is changed through UIBookmarkAgent.
			_selectionListener = new GroupSelectionListener(_comboBox);
			uiBookmarkAgent.addSelectionListener(_selectionListener);

			_comboBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(final ItemEvent e) {
					// A change of selection also fires a DESELECTED event for the old item, which
					// is ignored here.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						BookmarkGroup group = (BookmarkGroup) e.getItem();
						if (_deleteGroup != null) {
							_deleteGroup.setEnabled(!group.isDefault() && group.isModifiable()); // default and unmodifiable groups can't be deleted
						}
						uiBookmarkAgent.setSelectedGroup(group);
						_tree.setGroup(group);
					}
				}
			});

			// The combo is still empty, so updateGroupBox reads a null selection and does not set
			// the tree group; the branch below does that.
			refresh();

			// A bookmark requested earlier takes priority over the group remembered by
			// UIBookmarkAgent; since _component is now set, select queues its work instead of
			// storing it again.
			if (_bookmarkToSelect != null) {
				select(_bookmarkToSelect);
				_bookmarkToSelect = null;
			} else {
				BookmarkGroup selectedGroup = uiBookmarkAgent.getSelectedGroup();
				_comboBox.setSelectedItem(selectedGroup);
				_tree.setGroup(selectedGroup);
			}
		}
		return _component;
	}

	private void refresh() {
		BookmarkAgent bookmarkAgent = _broker.requireSpecialist(BookmarkAgent.TYPE);
		// Copied so that later additions and removals change only the local list, then sorted by
		// the groups' natural order.
		_groups = new ArrayList<BookmarkGroup>(bookmarkAgent.getGroups());
		Collections.sort(_groups);
		updateGroupBox();
	}

	private void updateGroupBox() {
		// Read before setModel replaces the model that holds it.
		BookmarkGroup selection = (BookmarkGroup)_comboBox.getSelectedItem();
		_comboBox.setModel(new DefaultComboBoxModel(_groups.toArray()));
		if (selection != null) {
			// Example: if the chosen group now sits at index 2 of the rebuilt list, index 2 is
			// selected; if it was removed, the first group is selected instead.
			if (_groups.contains(selection)) {
				_comboBox.setSelectedIndex(_groups.indexOf(selection));
			} else {
				_comboBox.setSelectedIndex(0);
			}
			selection = (BookmarkGroup)_comboBox.getSelectedItem();
			if (selection != null) {
				// Sets the tree group directly so the tree matches the combo after the model was
				// replaced.
				_tree.setGroup(selection);
			}
		}
	}

	/**
	 * Used for both mouse clicks and programmatic selection; a null path clears the tree
	 * selection, and any node other than an IDProviderBookmarkTreeNode ends with the notifier
	 * receiving null.
	 */
	private void select(final TreePath path, final MouseEvent e) {
		if (path != null) {
			_tree.setSelectionPath(path);
			final Object lastPathComponent = path.getLastPathComponent();
			if (lastPathComponent instanceof IDProviderBookmarkTreeNode) {
				final Bookmark bookmark = ((IDProviderBookmarkTreeNode) lastPathComponent).getUserObject();
				if (_selectionNotifier != null) {
					_selectionNotifier.setSelection(bookmark);
				} else {
					final ClientUtil.ShowCommand show = ClientUtil.show(((IDProviderBookmarkTreeNode) lastPathComponent).getElement());
					// The event is null for programmatic selection, in which case the show command
					// is executed without being configured from it.
					if (e != null) {
						show.configureFrom(e);
					}
					show.execute();
				}
				// Returns early so the null notification below does not overwrite the bookmark
				// just reported.
				return;
			}
		} else {
			_tree.clearSelection();
		}
		if (_selectionNotifier != null) {
			_selectionNotifier.setSelection(null);
		}
	}

	private void createGroup() {
		final CreateBookmarkGroup create = new CreateBookmarkGroup(_broker);
		create.setContext(_boxPanel);
		// The callback only queues its work onto the event dispatch thread, because it changes
		// _groups and the combo.
		create.perform(null, new UnaryProcedure<BookmarkGroup>() {
			@Override
			public void invoke(final BookmarkGroup parameter) {
				EventDispatchThreadHelper.invokeLater(new Runnable() {
					@Override
					public void run() {
						// onBookmarkGroupCreated may already have added the group; the check
						// prevents a duplicate, and the new group is selected in either case.
						if (!_groups.contains(parameter)) {
							_groups.add(parameter);
							Collections.sort(_groups);
							updateGroupBox();
						}
						_comboBox.setSelectedItem(parameter);
					}
				});
			}
		});
	}

	@Override
	public void onBookmarkGroupCreated(final BookmarkGroup group) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (!_groups.contains(group)) {
					_groups.add(group);
					Collections.sort(_groups);
					updateGroupBox();
				}
				// do not select -> the creator of the group selects it!
			}
		});
	}

	@Override
	public void onBookmarkGroupChanged(final BookmarkGroup group) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Only groups already in the list are handled; removing and adding again re-sorts
				// the list, so a changed group can move to a new position.
				if (_groups.remove(group)) {
					_groups.add(group);
					Collections.sort(_groups);
					updateGroupBox();
				}
			}
		});
	}

	@Override
	public void onBookmarkGroupDeleted(final BookmarkGroup group) {
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Groups not in the local list are ignored.
				if (_groups.remove(group)) {
					updateGroupBox();
				}
			}
		});
	}

	public void setDisplayFilter(final Filter<Bookmark> filter) {
		_displayFilter = filter;
		// Before the component exists the filter is only stored; getComponent applies it later.
		if (_tree != null) {
			_tree.setDisplayFilter(_displayFilter);
			selectFirstRow();
		}
	}

	public void setFilterPattern(final Pattern pattern) {
		_filterPattern = pattern;
		if (_tree != null) {
			// The pattern is applied on the event dispatch thread, unlike the display filter,
			// which is set on the calling thread.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_tree.setFilterPattern(pattern);
					selectFirstRow();
				}
			});
		}
	}

	/**
	 * Row 0 is the first visible row after filtering; an empty tree leaves the current selection
	 * and notifier untouched.
	 */
	private void selectFirstRow() {
		if (_tree.getRowCount() == 0) {
			return;
		}
		final TreePath path = _tree.getPathForRow(0);
		select(path, null);
	}

	public SelectionNotifier getSelectionNotifier() {
		// Creating the notifier changes how chosen bookmarks are handled: they are reported to it
		// instead of being opened.
		if (_selectionNotifier == null) {
			_selectionNotifier = new SelectionNotifier();
		}
		return _selectionNotifier;
	}

	public void select(final Bookmark bookmark) {
		// Before the component exists the bookmark is only remembered for getComponent.
		if (_component != null) {
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					_comboBox.setSelectedItem(bookmark.getGroup());
					TreeModel model = _tree.getModel();
					Object root = model.getRoot();
					// Searches only the root's direct children and takes the tree row with the
					// same index as the match; if no child matches, the selection is left
					// unchanged.
					for (int i = 0; i < model.getChildCount(root); i++) {
						Object child = model.getChild(root, i);
						if (child instanceof BookmarkTreeNode && bookmark.equals(((BookmarkTreeNode) child).getUserObject())) {
							TreePath path = _tree.getPathForRow(i);
							select(path, null);
							break;
						}
					}
				}
			});
		} else {
			_bookmarkToSelect = bookmark;
		}
	}

	/**
	 * Removes the listener that getComponent registered with BookmarkAgent.
	 */
	public void tearDown() {
		_broker.requireSpecialist(BookmarkAgent.TYPE).removeListener(this);
	}

	/**
	 * Static, holding only the combo, so it keeps no reference to the outer configuration.
	 */
	private static class GroupSelectionListener implements UIBookmarkAgent.SelectionListener {

		private final JComboBox _comboBox;

		GroupSelectionListener(final JComboBox comboBox) {
			_comboBox = comboBox;
		}

		@Override
		public void onSelectionChanged(final BookmarkGroup group) {
			// Skips setting the item when the combo already shows this group.
			if (!group.equals(_comboBox.getSelectedItem())) {
				_comboBox.setSelectedItem(group);
			}
		}
	}

	/**
	 * Not static, because its renderer needs the outer _broker to look up localized text.
	 */
	private class BookmarkGroupBox extends WideComboBox {

		private static final long serialVersionUID = 1L;

		BookmarkGroupBox() {
			setRenderer(new GroupRenderer());
		}

		private class GroupRenderer extends DefaultListCellRenderer {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
			                                              final boolean cellHasFocus) {
				// Index -1 is the cell shown in the closed combo, which is therefore never painted
				// as selected.
				super.getListCellRendererComponent(list, value, index, isSelected & (index > -1), cellHasFocus);
				if (value instanceof BookmarkGroup) {
					String groupName = ((BookmarkGroup) value).getName();
					// Shared groups show their name followed by the localized global_Project
					// message in parentheses.
					if (((BookmarkGroup)value).isShared()) {
						groupName += " (" + _broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_Project") + ")";
					}
					setText(groupName);
				}
				return this;
			}
		}
	}

}
