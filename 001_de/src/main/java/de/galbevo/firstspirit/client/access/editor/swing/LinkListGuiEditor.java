package de.galbevo.firstspirit.client.access.editor.swing;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OrderDecoratingSet;
import de.galbevo.common.util.OrderedSet;
import de.galbevo.firstspirit.access.Host;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.LinkAccess;
import de.galbevo.firstspirit.access.editor.LinkListEditorValue;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.editor.value.BrokenReferenceException;
import de.galbevo.firstspirit.access.editor.value.EmptyNotAllowedException;
import de.galbevo.firstspirit.access.editor.value.InvalidValueException;
import de.galbevo.firstspirit.access.editor.value.Modification;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLinkList;
import de.galbevo.firstspirit.client.access.editor.Contrastable;
import de.galbevo.firstspirit.client.access.editor.Difference;
import de.galbevo.firstspirit.client.access.link.LinkImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.DragList;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.CreateLinkDialog;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.CMSDialog;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.forms.rules.ContainerType;
import de.galbevo.firstspirit.ui.gadgets.aspects.ChangeManaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;

/**
 * Swing editor for a list of links, supporting difference display via {@link Contrastable}.<br>
 *
 */
public class LinkListGuiEditor extends AbstractValueGuiEditor implements ActionListener, ChangeManaging<List<Link>> {

	private static final String ERROR_CREATING_LINK_EDITOR = "fs-resource.fs.access.editor.swing_CreatingLinkEditorError";
	final static String EDIT_TOOLTIP = "de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_edit";
	final static String SHOW_TOOLTIP = "fs-resource.global_Show";

	/**
	 * Enumeration used to get the button icons and tooltips.<br>
	 */
	protected enum Button {
		ADD(IconLibrary.LINK_add_normal, "de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_add", false),
		DELETE(IconLibrary.LINK_delete_normal, "de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_delete", false),
		UP(IconLibrary.UP, "de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_moveup", false),
		DOWN(IconLibrary.DOWN, "de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_movedown", false);

		private final ImageIcon _icon;      // icon displayed
		private final String _tooltipDescriptor; // tooltip displayed
		private final boolean _enabled;     // is button enabled?

		Button(ImageIcon icon, String tooltipDescriptor, boolean enabled) {
			_icon = icon;
			_tooltipDescriptor = tooltipDescriptor;
			_enabled = enabled;
		}

		/**
		 * Create a new button with properties of this enum value.<br>
		 *
		 * @param host        the host
		 * @param storeType   the store type to get the proper highlighted icon and cursor
		 * @param listener    the listener for button action events
		 * @return the created button
		 */
		public JButton buildButton(Host host, Store.Type storeType, ActionListener listener) {
			final JButton aButton = new StoreHoverButton(storeType, _icon);

			aButton.setEnabled(_enabled);

			if (_tooltipDescriptor != null) {
				aButton.setToolTipText(host.getResourceBundle().getString(_tooltipDescriptor));
			}

			aButton.addActionListener(listener);

			return (aButton);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("Button");
			sb.append("{_icon=").append(_icon.toString());
			sb.append(", _tooltipDescriptor='").append(_tooltipDescriptor).append('\'');
			sb.append(", _enabled=").append(_enabled);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Map containing the button elements.<br>
	 * Keys: enum elements, which are assigned to the buttons.<br>
	 * Values: assigned button elements.
	 */
	private final Map<Button, JButton> _buttons = new HashMap<Button, JButton>();

	/**
	 * List containing the list entries.
	 */
	private JXList _list;

	// the frame containing this editor's components
	private JPanel _component;

	// button for opening the selected link/linked object
	private JButton _editData;
	private Map<Link, Modification> _modifications;

	private OrderedSet<String> _allowedEditors;
	private int _maxEntries;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected LinkListEditorValue getEditorValue() {
		return (LinkListEditorValue) super.getEditorValue();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLock(boolean lock) {
		super.setLock(lock);

		if (_list != null) {
			// This field is true while the value may be changed, so the list is enabled exactly
			// when editing is allowed and disabled otherwise.
			_list.setEnabled(lock); // ? allow selection only when changeable?
		}

		updateButtons();
		updateEditData(lock);
	}

	/**
	 * Sets all required settings for _editData to fulfill the locked state.
	 *
	 * @param lock True sets the state of an instance to editable, false to preview only.
	 * @see #setLock(boolean)
	 */
	void updateEditData(boolean lock) {
		if (_editData != null) {
			final ImageIcon imageIcon;
			final String toolTip;

			if (lock) {
				imageIcon = IconLibrary.EDIT;
				toolTip = getHost().getResourceBundle().getString(EDIT_TOOLTIP);
			} else {
				imageIcon = IconLibrary.CST_viewpreviewpage_normal;
				toolTip = getHost().getResourceBundle().getString(SHOW_TOOLTIP);
			}
			_editData.setIcon(imageIcon);
			_editData.setToolTipText(toolTip);
		}
	}

	/**
	 * The allowed link types decorated with a {@link OrderDecoratingSet} for a predictable iteration order.<br>
	 * Fetches and caches the allowed editors lazily upon first demand.<br>
	 *
	 * @return Set of allowed link editors as specified by the input template.
	 * @see LinkAccess#getAllowedLinkTypes()
	 */
	public OrderedSet<String> getAllowedEditors() {
		if (_allowedEditors == null) {
			_allowedEditors = new OrderDecoratingSet<String>((((LinkAccess) getEditorValue()).getAllowedLinkTypes()));
		}
		return _allowedEditors;
	}

	@Override
	public JComponent getEditorComponent() {
		if (_component != null) {
			return _component;
		}
		// calculate maximum number of entries
		final GomLinkList linkList = getEditorValue().getForm();
		if (linkList != null) {
			// 0 means no limit; see isAddPossible. When there is no form, the field keeps its
			// default of 0, so adding is unlimited.
			_maxEntries = linkList.maxEntries(0);
		}

		// create buttons
		final JComponent buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.setOpaque(false);

		for (final Button button : Button.values()) {
			final JButton aButton = button.buildButton(getHost(), getStoreType(), this);
			// add buttons to map for later access
			_buttons.put(button, aButton);
			// and to panel for layout
			buttonPanel.add(aButton);
		}

		// edit button
		final Action editAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editEntry();
			}
		};
		_editData = new StoreHoverButton(editAction, getStoreType(), IconLibrary.CST_viewpreviewpage_normal);
		buttonPanel.add(_editData);


		final DefaultListModel listModel = new DefaultListModel();
		listModel.addListDataListener(new ListDataListener() {
			@Override
			public void intervalAdded(ListDataEvent e) {
				// Any change to the model, including the refill done by setValue, marks the editor
				// as changed.
				setChanged(true);
			}

			@Override
			public void intervalRemoved(ListDataEvent e) {
				setChanged(true);
			}

			@Override
			public void contentsChanged(ListDataEvent e) {
				setChanged(true);
			}
		});
		_list = new DragList(listModel);
		// Mirrors setLock: the list is enabled only while the lock, which here means editable, is
		// held.
		_list.setEnabled(isLocked()); // ? allow selection only when changeable?
		GuiUtil.setStoreType(getStoreType(), _list);
		_list.addHighlighter(new DifferenceHighlighter());
		_list.setCellRenderer(new LinkEditorListCellRenderer());
		_list.setFixedCellHeight(14);
		_list.setVisibleRowCount(10);

		// add mouse listener for selecting and context menu
		_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showContextMenu(e.getPoint());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mousePressed(e);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// select if no selection
				selectIfNone(e.getPoint());
				// edit entry on double click
				if (e.getClickCount() == 2) {
					editEntry();
				}
			}
		});

		// add key listener for deleting, editing and moving
		// delete
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// check allowed
				if (!isLocked()) {
					return;
				}

				removeEntries();
			}
		};
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_FOCUSED);
		// delete via backspace
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_FOCUSED);

		// open (enter and doubleclick)
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editEntry();
			}
		};
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);

		// moveup: arrowup
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// check allowed
				if (!isLocked()) {
					return;
				}

				moveEntries(true); // up
			}
		};
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
		// keycode of keypad "arrowup"
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, 0), JComponent.WHEN_FOCUSED);

		// movedown: arrowdown
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// check allowed
				if (!isLocked()) {
					return;
				}

				moveEntries(false); // down
			}
		};
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
		// keycode of keypad "arrowdown"
		_list.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, 0), JComponent.WHEN_FOCUSED);

		// add listener for updating buttons on selection changed
		_list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateButtons();
			}
		});

		FocusOnClickMouseListener.on(_list);
		getContext().registerForFocus("EditorFocusDefault", _list);

		final JScrollPane listPanel = new WheelingScrollPane(_list);
		listPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		listPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		//Create the editor panel
		final JComponent editor = new JPanel();
		editor.setBackground(getBackgroundColor());
		editor.setLayout(new BorderLayout());
		editor.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
		editor.add(buttonPanel, BorderLayout.NORTH);
		editor.add(listPanel, BorderLayout.CENTER);

		final String tooltip = getTooltip();
		if (tooltip != null) {
			_list.setToolTipText(tooltip);
			editor.setToolTipText(tooltip);
		}

		//Wrap the editor in a frame
		_component = getFrame(editor, GuiUtil.getPreferredEditorWidth(), true);

		// fill values
		undo();

		return _component;
	}

	@Override
	protected void focusRequested() {
		if (_list != null) {
			_list.requestFocusInWindow();
		}
	}

	/**
	 * Select the entry that has been located at the given point if it is not selected yet.<br>
	 *
	 * @param point       the point, at which a mouse click had been performed
	 */
	protected void selectIfNone(final Point point) {
		if (_list != null) {
			final int row = _list.locationToIndex(point);
			final ListSelectionModel selectionModel = _list.getSelectionModel();
			final int maxRow = _list.getModel().getSize();

			// locationToIndex gives -1 when there is no row at the point; only non-negative rows
			// are selected.
			if (row >= 0 && row <= maxRow) {
				if (!selectionModel.isSelectedIndex(row)) {
					selectionModel.setSelectionInterval(row, row);
				}
				// has no own repaint
				_list.repaint();
			}
		}
	}

	/**
	 * Get the list model containing the list entries.<br>
	 * <p/>
	 * <b>NOTE:</b> Will <b>NOT</b> create model if the model does not yet exist.<br>
	 *
	 * @return the list model
	 */
	protected DefaultListModel getListModel() {
		return ((DefaultListModel) _list.getModel());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setChanged(boolean changed) {
		super.setChanged(changed);
		updateButtons();
	}

	@Override
	protected void save(Language language)
			throws InvalidValueException {
		if (_list != null) {
			final DefaultListModel listModel = getListModel();
			final Collection<Link> links = new ArrayList<Link>();
			for (int iSelection = 0; iSelection < listModel.getSize(); iSelection++) {
				final Link link = (Link) listModel.get(iSelection);
				links.add(link);
			}
			// The editor value's list for this language is filled in place; if it is null, nothing
			// is written and no error is raised.
			final List<Link> selections = getEditorValue().get(language);
			if (selections != null) {
				selections.clear();
				selections.addAll(links);
			}
		}
	}

	@Override
	protected void adopt(Language from) {
		final List<Link> selections = getEditorValue().get(from);
		setValue(selections);
	}

	private void setValue(List<Link> selections) {
		if (_list != null) {
			final DefaultListModel listModel = getListModel();
			listModel.clear();
			final Collection<Link> notFound = new ArrayList<Link>();
			if (selections != null) {
				for (Link selection : selections) {
					// Each stored link is rebuilt against the current node, user service, language
					// and release state. A link whose template cannot be resolved is kept out of
					// the model and reported in one dialog.
					Link link = new LinkImpl(selection.getNode(),
												getHost().getUserService(), getLanguage(), 
													getEditorValue().getDataValue().getData().isRelease());
					if (link.getTemplate() == null) {
						notFound.add(selection);
					} else {
						listModel.addElement(link);
					}
				}
			}
			if (!notFound.isEmpty()) {
				final StringBuilder builder = new StringBuilder(getHost().getResourceBundle().getStringOrBase("de.galbevo.firstspirit.client.gui.link_FailedCreatingLinkEditorsFor"));
				// Listening is paused while unresolvable links are removed from the value, so
				// those removals do not come back through the editor listener. The finally block
				// resumes listening even if a removal throws.
				stopListeningToEditor();
				try {
					for (Link link : notFound) {
						if (selections != null) {
							// Unresolvable links are also taken out of the caller's list, so the
							// stored value loses them, not only the display.
							selections.remove(link);
						}
						builder.append('\n').append(" - ").append(link.getTypeName()).append(" : ").append(link.getText());
					}
				} finally {
					startListeningToEditor();
				}
				CMSDialog.showErrorDialog(getOwnerFrame(), builder.toString());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate()
			throws InvalidValueException {

		final GomLinkList form = getEditorValue().getForm();
		final DefaultListModel listModel = getListModel();
		final int linkCount = listModel.size();
		// An empty list fails only when a form exists and forbids emptiness; with no form, zero
		// links passes.
		if (form != null && !form.allowsEmpty() && linkCount == 0) { // form may be missing
			throw new EmptyNotAllowedException((EditorValue) getEditorValue());
		}

		Collection<Reference> invalidReferences = new ArrayList<Reference>();
		for (int iLink = 0; iLink < linkCount; iLink++) {
			final Link link = (Link) listModel.get(iLink);
			if (link != null) {
				final List<Reference> references = link.findReferences(getLanguage());
				for (Reference reference : references) {
					if (reference.isBroken()) {
						invalidReferences.add(reference);
					}
				}
			}
		}
		if (!invalidReferences.isEmpty()) {
			final StringBuilder builder = new StringBuilder();
			builder.append('{');
			for (Reference reference : invalidReferences) {
				// A length above 1 means at least one entry follows the opening brace, so a
				// separator is needed. With two references this gives "{a, b}".
				if (builder.length() > 1) {
					builder.append(", ");
				}
				builder.append(reference == null ? getHost().getResourceBundle().getString("fs-resource.global_Unknown") : reference.getReferenceString());
			}
			builder.append('}');
			throw new BrokenReferenceException((EditorValue) getEditorValue(), builder.toString());
		}

	}

	/**
	 * Rendered <i>Cell Renderer</i> for {@code LinkEditorList Component}.<br>
	 *
	 */
	private final class LinkEditorListCellRenderer extends DefaultListCellRenderer {

		//
		// STATIC MEMBER
		//

		/**
		 * {@code serialVersionUID}.
		 */
		private static final long serialVersionUID = 1L;

		//
		// INSTANCE MEMBER
		//
		/**
		 * The {@code noFocusBorder} for security managers.<br>
		 * No calls to {@link DefaultListCellRenderer#getNoFocusBorder()}!<br>
		 */
		private final Border _saveNoFocusBorder = new EmptyBorder(1, 1, 1, 1);

		/**
		 * Background color of current cell.
		 */
		private Color _backgroundColor;

		/**
		 * Foreground color of current cell.
		 */
		private Color _foregroundColor;

		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected,
													  final boolean cellHasFocus) {
			final Link link = (Link) value;

			_backgroundColor = list.getBackground();
			_foregroundColor = list.getForeground();

			// A row turns red with black text if any reference of its link is broken. Selection
			// colours still take precedence.
			List<Reference> references = link.findReferences(getLanguage());
			for (Reference reference : references) {
				if (reference.isBroken()) {
					_backgroundColor = Color.RED;
					_foregroundColor = Color.BLACK;
				}
			}

			// set everything as normally by default list cell renderer
			setComponentOrientation(list.getComponentOrientation());

			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(_backgroundColor);
				setForeground(_foregroundColor);
			}

			// Model entries are cast to Link above before this check, so a value that is not a
			// Link fails at that cast first.
			if (value instanceof Icon) {
				setIcon((Icon) value);
				setText("");
			} else {
				setIcon(null);
				// display the link text
				final String text = link.getText();
				setText(StringUtil.isEmpty(text) ? "<no text>" : text);
			}

			setEnabled(list.isEnabled());
			setFont(list.getFont());

			Border border = null;
			if (cellHasFocus) {
				if (isSelected) {
					border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
				}
				if (border == null) {
					border = UIManager.getBorder("List.focusCellHighlightBorder");
				}
			} else {
				border = getNoFocusBorder();
			}
			setBorder(border);

			return this;
		}

		/**
		 * Get the custom {@code noFocusBorder}.<br>
		 * Only valid during runtime (via {@link #getListCellRendererComponent(JList, Object, int, boolean, boolean)})!<br>
		 *
		 * @return the {@code noFocusBorder}
		 */
		private Border getNoFocusBorder() {
			// Under a security manager, the border created by this renderer is used in place of
			// the inherited noFocusBorder field.
			if (System.getSecurityManager() != null) {
				return (_saveNoFocusBorder);
			} else {
				return (noFocusBorder);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(final ActionEvent ae) {
		// button
		if (ae.getSource() == _buttons.get(Button.ADD)) {
			addLink();
		} else if (ae.getSource() == _buttons.get(Button.DELETE)) {
			removeEntries();
		} else if (ae.getSource() == _buttons.get(Button.UP)) {
			moveEntries(true); // up
		} else if (ae.getSource() == _buttons.get(Button.DOWN)) {
			moveEntries(false); // down
		}
	}

	/**
	 * Update the button states (ENABLED / DISABLED).<br>
	 */
	protected void updateButtons() {

		if (_list != null) {
			final ListSelectionModel selectionModel = _list.getSelectionModel();
			final int minSelectionIndex = selectionModel.getMinSelectionIndex();
			final int maxSelectionIndex = selectionModel.getMaxSelectionIndex();

			// determine enabled
			_buttons.get(Button.ADD).setEnabled(isLocked() && isAddPossible());
			_buttons.get(Button.DELETE).setEnabled(isLocked() && minSelectionIndex != -1);
			_buttons.get(Button.UP).setEnabled(isLocked() && minSelectionIndex != -1);
			_buttons.get(Button.DOWN).setEnabled(isLocked() && maxSelectionIndex != -1);
			// Opening a link needs only a selection, so it stays available in preview mode, where
			// it acts as "show".
			_editData.setEnabled(minSelectionIndex != -1);
		}
	}

	/**
	 * Show the context menu for entry editing.<br>
	 *
	 * @param point       the point, at which the context menu will be shown
	 */
	protected void showContextMenu(final Point point) {
		// select if no selection
		selectIfNone(point);
		final ListSelectionModel selectionModel = _list.getSelectionModel();
		final int maxRow = _list.getModel().getSize();

		final int minSelectionIndex = selectionModel.getMinSelectionIndex();
		final int maxSelectionIndex = selectionModel.getMaxSelectionIndex();

		// create popup menu
		final JPopupMenu contextMenu = new JPopupMenu();

		if (isLocked()) {
			// Item: Open
			if (maxSelectionIndex == minSelectionIndex) {
				JMenuItem item = new JMenuItem(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.TabbedListEditorComponent.edit"));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						editEntry();
					}
				});
				contextMenu.add(item);
			}

			// Item: Add
			JMenuItem item = new JMenuItem(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_add"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					addLink();
				}
			});
			item.setEnabled(isAddPossible());

			// The Add item is built in all cases but is shown only when something is selected.
			if (minSelectionIndex != -1) {
				// Item: Add
				contextMenu.add(item);

				// Item: Remove
				item = new JMenuItem(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_delete"));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeEntries();
					}
				});
				contextMenu.add(item);
			}

			if (minSelectionIndex > 0) {
				// Item: Move Up
				item = new JMenuItem(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_moveup"));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						moveEntries(true); // up
					}
				});
				contextMenu.add(item);
			}

			if (maxSelectionIndex < maxRow) {
				// Item: Move Down
				item = new JMenuItem(getHost().getResourceBundle().getString("de.galbevo.firstspirit.client.editorcomponent.LinkEditorListComponent_movedown"));
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						moveEntries(false); //down
					}
				});
				contextMenu.add(item);
			}
		} else { // not locked
			// Item: Open
			JMenuItem item = new JMenuItem(getHost().getResourceBundle().getString("fs-resource.global_Show"));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					editEntry();
				}
			});
			contextMenu.add(item);
		}

		contextMenu.show(_list, point.x, point.y);
	}

	/**
	 * Edit the selected entry.<br>
	 */
	protected void editEntry() {
		final int selectedRow = _list.getSelectedIndex();

		// Returns silently when nothing valid is selected, for example -1 or a stale index after
		// the model changed.
		if (selectedRow < 0 || selectedRow >= getListModel().size()) {
			return;
		} else {
			// edit
			final Link link = (Link) getListModel().elementAt(selectedRow);
			// Marks the editor changed only if the dialog reports that the link was edited.
			if (EditLinkDialog.editLink(getHost(), getOwnerFrame(), getLanguage(), isLocked(), link, getStoreType(),
					(IDProvider) getContext().getElement(), ContainerType.NONE)) {
				setChanged(true);
			}
		}
	}

	/**
	 * Return whether adding a link is possible or not (limit of max. entries reached).<br>
	 *
	 * @return {@code true} if adding a link is possible, otherwise {@code false}
	 */
	protected boolean isAddPossible() {
		// Adding requires edit mode, and either no limit (0) or fewer rows than the limit. With a
		// limit of 3, adding stops once the 3rd row exists.
		return (isLocked() && (_maxEntries == 0 || getListModel().size() < _maxEntries));
	}

	/**
	 * Insert links after currently selected entry.
	 */
	protected void addLink() {
		final int selectedRow;
		final int currentRow = _list.getSelectedIndex();
		if (currentRow >= 0 && currentRow < getListModel().size()) {
			// Inserts after the selected row; with no valid selection the link is appended at the
			// end.
			selectedRow = currentRow + 1;
		} else {
			selectedRow = getListModel().size();
		}

		final Frame frame = getOwnerFrame();
		try {
			final Link link = CreateLinkDialog.createLink(getHost(), frame, getAllowedEditors(), getLanguage());
			if (link == null) {
				return;
			}
			// The new link enters the list only if its edit dialog is confirmed; cancelling
			// discards it.
			if (EditLinkDialog.editLink(getHost(), frame, getLanguage(), isLocked(), link, getStoreType(),
					(IDProvider) getContext().getElement(), ContainerType.NONE)) {
				getListModel().add(selectedRow, link);
				_list.setSelectedIndex(selectedRow);
				setChanged(true);
			}
		} catch (Exception e) {
			Logging.logDebug("Error creating link editor!", e, getClass());
			CMSDialog.showErrorDialog(frame, getHost().getResourceBundle().getString(ERROR_CREATING_LINK_EDITOR));
		}
	}

	/**
	 * Delete all selected entries from the list.
	 */
	protected void removeEntries() {
		final int[] selectedIndices = _list.getSelectedIndices();

		if (selectedIndices.length == 0) {
			return;
		}
		final DefaultListModel listModel = getListModel();
		// Removes from the highest index down, because removing a lower index first would shift
		// the later indices and delete the wrong rows. For indices {1, 3}, row 3 goes first, then
		// row 1.
		for (int iSelection = selectedIndices.length - 1; iSelection >= 0; --iSelection) {
			listModel.remove(selectedIndices[iSelection]);
		}
		_list.clearSelection();
		setChanged(true);
	}

	/**
	 * Move all selected entries up or down.<br>
	 *
	 * @param up          {@code true} for moving up, otherwise {@code false} for moving down
	 */
	protected void moveEntries(final boolean up) {
		final ListSelectionModel selectionModel = _list.getSelectionModel();
		final int minSelectionIndex = selectionModel.getMinSelectionIndex();
		final int maxSelectionIndex = selectionModel.getMaxSelectionIndex();

		final int maxRow = getListModel().size();
		final int selectedRow;

		if (up) {
			// Moving up needs the first selected row below row 0. The second check guards against
			// a selection bound outside the model.
			if (minSelectionIndex < 1 || maxSelectionIndex >= maxRow) {
				return;
			}

			final DefaultListModel listModel = getListModel();
			for (int iSelection = minSelectionIndex; iSelection <= maxSelectionIndex; iSelection++) {
				// Each pass moves the row at iSelection one slot up; walking from the smallest
				// index keeps later rows in place. With selection 2..4 and 6 rows, rows 2, 3 and 4
				// go to 1, 2 and 3 and the old row 1 ends at 4. Rows inside min..max that were not
				// selected move as well, since only the bounds are read.
				listModel.add(iSelection - 1, listModel.remove(iSelection));    // prevLine = thisLine
			}

			selectedRow = minSelectionIndex - 1;
			// set selection
			_list.setSelectionInterval(selectedRow, maxSelectionIndex - 1);
		} else {
			// Moving down needs the last selected row above the final row: with 5 rows,
			// maxSelectionIndex must be at most 3. A value of -1 means nothing is selected and
			// returns here.
			if (minSelectionIndex < 0 || maxSelectionIndex >= maxRow - 1) {
				return;
			}

			final DefaultListModel listModel = getListModel();
			// Walks from the largest index so that each removal and reinsert one slot lower does
			// not shift a row still to be moved. Selection 1..2 in 5 rows ends as 2..3, and the
			// old row 3 ends at 1.
			for (int iSelection = maxSelectionIndex; iSelection >= minSelectionIndex; iSelection--) {
				listModel.add(iSelection + 1, listModel.remove(iSelection));    // nextLine = thisLine
			}

			selectedRow = minSelectionIndex + 1;
			// set selection
			_list.setSelectionInterval(selectedRow, maxSelectionIndex + 1);
		}
		setChanged(true);
	}

	@Override
	protected void resetDifference() {
		// Clearing a difference view reloads the stored value for the current language.
		adopt(getLanguage());
	}

	@Override
	public boolean computeDifference(final Object referenceValue) {
		final LinkListEditorValue editorValue = getEditorValue();
		if (editorValue instanceof Contrastable) {
			final List<Difference> differences = ((Contrastable) editorValue).contrastWith(getLanguage(), referenceValue);
			// With no differences, the list keeps its current rows and the result is false.
			// Otherwise the list is rebuilt from the contrasted links, and the result is true if
			// any difference is not NONE.
			if (!differences.isEmpty()) {
				getListModel().clear();
				boolean isDifferent = false;
				for (Difference difference : differences) {
					final Link link = (Link) difference.getContrast();
					final Modification modification = difference.getModification();
					isDifferent = isDifferent || !Modification.NONE.equals(modification);
					setModification(link, modification);
					getListModel().addElement(link);
				}
				return isDifferent;
			}
		}
		return false;
	}

	private void setModification(final Link link, final Modification modification) {
		// Only non-NONE modifications are stored; getModification maps absent entries back to
		// NONE. The map is created on first use.
		if (Modification.NONE != modification) {
			if (_modifications == null) {
				_modifications = new ConcurrentHashMap<Link, Modification>();
			}
			_modifications.put(link, modification);
		}
	}

	private Modification getModification(final Link link) {
		final Modification modification;
		if (_modifications == null) {
			modification = null;
		} else {
			modification = _modifications.get(link);
		}
		return modification == null ? Modification.NONE : modification;
	}

	public class DifferenceHighlighter extends ColorHighlighter {

		@Override
		protected void applyBackground(final Component renderer, final ComponentAdapter adapter) {
			// colour modified entries by their modification type
			final Link link = (Link) getListModel().get(adapter.row);
			final Modification modification = getModification(link);
			if (modification == Modification.NONE) {
				super.applyBackground(renderer, adapter);
			} else {
				renderer.setBackground(modification.getColor());
			}
		}

	}

	@Override
	public boolean hasChanges() {
		return hasChanged();
	}

	@Override
	public void replaceValue(List<Link> list) {
		// Replacing or clearing the value always marks the editor changed, even if the new value
		// is equal to the old one.
		setValue(list);
		setChanged(true);
	}

	@Override
	public void clearValue() {
		setValue(null);
		setChanged(true);
	}
}
