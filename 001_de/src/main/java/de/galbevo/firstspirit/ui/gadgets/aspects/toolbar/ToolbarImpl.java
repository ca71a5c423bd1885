/*
 * Builds a Swing toolbar from buttons, toggle buttons, split buttons, combo-box selectors, labels,
 * separators and glue, and keeps each element's component under its Action key in insertion order.
 * The Swing container is created lazily by getComponent(): elements added earlier are laid out
 * then, and elements added later are appended straight into it. Each model-driven element is also
 * listed for update(), which lets an UpdatableModel push fresh state into its tool. The component
 * factory, picked from a store type or a style type, decides how buttons and the toolbar itself
 * look.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import com.google.common.collect.LinkedListMultimap;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.WideComboBox;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.keymap.KeymapUtil;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.ToggableButton;
import de.galbevo.firstspirit.ui.gadgets.swing.SwingComponentProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ToolbarImpl implements Toolbar {

	/**
	 * Shared key for selectors, labels, separators and glue, which have no action of their own;
	 * running it does nothing.
	 */
	private static final Action NO_ACTION = new Action() {
		@Override
		public void actionPerformed() {

		}
	};
	private final ComponentFactory _componentFactory;
	private final SwingComponentProvider _componentProvider;
	private final SpecialistsBroker _broker;
	/**
	 * Multimap keyed by action that keeps global insertion order, so values() yields components in
	 * the order they were added, and several entries may share the NO_ACTION key.
	 */
	private final LinkedListMultimap<Action, Component> _components;
	/**
	 * Elements whose models may be refreshed by update(); separators and glue are never listed.
	 */
	private final List<Updatable> _updatable;
	/**
	 * Null until getComponent() first runs; from then on add() writes into it directly.
	 */
	private JComponent _component;

	/**
	 * Takes the component factory from the store type; the style-type constructor below takes it
	 * from the style, and both go through the private constructor.
	 */
	public ToolbarImpl(final Store.Type storeType, final SwingComponentProvider componentProvider, final SpecialistsBroker broker) {
		this(StoreTypedComponentFactory.of(storeType), componentProvider, broker);
	}

	public ToolbarImpl(final ToolbarHost.StyleType styleType, final SwingComponentProvider componentProvider, final SpecialistsBroker broker) {
		this(styleType.getComponentFactory(), componentProvider, broker);
	}

	private ToolbarImpl(final ComponentFactory componentFactory, final SwingComponentProvider componentProvider, final SpecialistsBroker broker) {
		_componentFactory = componentFactory;
		_componentProvider = componentProvider;
		_broker = broker;
		_components = LinkedListMultimap.create();
		_updatable = new ArrayList<Updatable>();
	}

	/**
	 * Separators and glue count as entries, so a toolbar holding only a separator is not empty.
	 */
	public boolean isEmpty() {
		return _components.isEmpty();
	}

	public void addButton(final Icon icon, final Action action, final String tooltip) {
		final JButton button = _componentFactory.createButton(icon, action.getSwingAction());
		// The test name is the action command if one is set, otherwise the action name; for
		// example command null and name "Save" gives "Save", and if both are null String.valueOf
		// yields "null".
		final Object command = action.getSwingAction().getValue(javax.swing.Action.ACTION_COMMAND_KEY);
		GuiUtil.setGuiTestName(button,
				command == null ? String.valueOf(
						action.getSwingAction().getValue(javax.swing.Action.NAME)) : String.valueOf(
						command));
		if ( tooltip != null ) button.setToolTipText(tooltip);
		add(action, button);
	}

	@Override
	public void addAction(final Action action, final String tooltip, final boolean registerMiddleMouseClick) {
		// Checked first so a null action fails here with this message rather than inside the
		// factory call.
		if ( action == null ) {
			throw new NullPointerException("Expected not null Action.");
		}
		final JButton button = _componentFactory.createButton(action.getIcon(), action.getSwingAction());
		final Object command = action.getSwingAction().getValue(javax.swing.Action.ACTION_COMMAND_KEY);
		GuiUtil.setGuiTestName(button,
				command == null ? String.valueOf(
						action.getSwingAction().getValue(javax.swing.Action.NAME)) : String.valueOf(
						command));
		if ( tooltip != null ) button.setToolTipText(tooltip);
		// Middle-click support is only installed when the factory returned an FsButton; other
		// button types ignore the flag.
		if ( registerMiddleMouseClick && button instanceof FsButton) {
			((FsButton)button).installMiddleMouseClick();
		}
		add(action, button);
	}

	/**
	 * Keeps an already built Swing container and only strips its children, so later adds keep
	 * going into the same container.
	 */
	public void clear() {
		_components.clear();
		_updatable.clear();
		if ( _component != null ) {
			_component.removeAll();
		}
	}

	@Override
	public void addButton(final ToolbarButton.Model model) {
		// ToolbarButtonImpl is an inner class because it uses this toolbar's factory and component
		// provider.
		final ToolbarButtonImpl button = new ToolbarButtonImpl(model);
		// Gives the model its tool, which is the handle an UpdatableModel receives again on every
		// update().
		model.setTool(button);
		add(button, button.getComponent());
		_updatable.add(button);
	}

	@Override
	public void addToggleButton(final ToolbarToggleButton.Model model) {
		final ToolbarToggleButtonImpl button = new ToolbarToggleButtonImpl(_componentFactory, _componentProvider, model);
		model.setTool(button);
		add(button, button.getComponent());
		_updatable.add(button);
	}

	@Override
	public void addSplitButton(final ToolbarSplitButton.Model model) {
		final ToolbarSplitButtonImpl button = new ToolbarSplitButtonImpl(_componentFactory, _componentProvider, model);
		model.setTool(button);
		add(button, button.getComponent());
		_updatable.add(button);
	}

	@Override
	public void addSelector(final ToolbarSelector.Model model) {
		final ToolbarSelectorImpl toolbarSelector = new ToolbarSelectorImpl(model);
		model.setTool(toolbarSelector);
		// Keyed by NO_ACTION, so getComponent(Action) cannot find a selector by its own action.
		add(NO_ACTION, toolbarSelector.getComponent());
		_updatable.add(toolbarSelector);
	}

	@Override
	public void addLabel(final ToolbarLabel.Model model) {
		final ToolbarLabelImpl toolbarLabel = new ToolbarLabelImpl(model);
		model.setTool(toolbarLabel);
		add(NO_ACTION, toolbarLabel.getComponent());
		_updatable.add(toolbarLabel);
	}

	/**
	 * An 8-pixel strut; with the 2-pixel spacers add() puts on either side, the visible gap is 12
	 * pixels.
	 */
	public void addSeparator() {
		add(NO_ACTION, Box.createHorizontalStrut(8));
	}

	public void addGlue() {
		add(NO_ACTION, Box.createGlue());
	}

	/**
	 * Records the component first; if the Swing container already exists, the component is also
	 * appended there with the same spacing getComponent() uses.
	 */
	private void add(final Action action, final Component component) {
		_components.put(action, component);
		if ( _component != null ) {
			// A 2-pixel spacer goes before every component but the first, so three components give
			// five children.
			if ( _component.getComponentCount() > 0 ) _component.add(Box.createHorizontalStrut(2));
			_component.add(component);
		}
	}

	/**
	 * Builds the container once through the factory and replays every recorded component in
	 * insertion order; later calls return the same instance.
	 */
	public JComponent getComponent() {
		if ( _component == null ) {
			final JComponent toolbar = _componentFactory.createToolbar(_broker);
			for ( final Component component : _components.values() ) {
				if ( toolbar.getComponentCount() > 0 ) toolbar.add(Box.createHorizontalStrut(2));
				toolbar.add(component);
			}
			_component = toolbar;
		}
		return _component;
	}

	public void update() {
		for ( final Updatable updatable : _updatable ) updatable.update();
	}

	/**
	 * Returns the first component stored for the action, or null if none is stored or it is not a
	 * JComponent, such as a Box strut or glue filler.
	 */
	public JComponent getComponent(final Action action) {
		final List<Component> components = _components.get(action);
		final Component component = components.isEmpty() ? null : components.get(0);
		return component instanceof JComponent ? (JComponent) component : null;
	}

	/**
	 * Wraps a combo box whose popup fires the chosen option's onSelection() when it closes, and
	 * which can be opened with a registered keyboard shortcut.
	 */
	private static class ToolbarSelectorImpl implements ToolbarSelector, Updatable {

		private final Model _model;
		private final JComboBox _box;
		/**
		 * True while setSelection changes the box from code, so an Enter key press during that
		 * time does not close the popup.
		 */
		private volatile boolean _adjusting;
		private KeymapSupport _keymapSupport;
		private String _keyStrokeText;
		/**
		 * Records whether the last key press since the popup opened was Escape, so closing the
		 * popup with Escape does not fire onSelection().
		 */
		private boolean _wasVkEscape;

		ToolbarSelectorImpl(final Model model) {
			_model = model;
			// Shows each Option by its display name; a null entry is drawn as an empty string.
			final ListCellRenderer renderer = new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
					final String displayName = value == null ? "" : ((Option) value).getDisplayName();
					return super.getListCellRendererComponent(list, displayName, index, isSelected, cellHasFocus);
				}
			};
			_box = new WideComboBox();
			_box.setRenderer(renderer);
			// Enter closes the popup, which sends the current item through
			// popupMenuWillBecomeInvisible and so fires its onSelection().
			_box.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(final KeyEvent e) {
					_wasVkEscape = e.getKeyCode() == KeyEvent.VK_ESCAPE;
					if ( !_adjusting && e.getKeyCode() == KeyEvent.VK_ENTER ) {
						_box.setPopupVisible(false);
					}
				}
			});
			// Stores the focus owner when the popup opens, and hands focus back to it when the
			// popup closes or is cancelled.
			_box.addPopupMenuListener(new PopupMenuListener() {

				private Component _focusOwner;

				@Override
				public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
					_wasVkEscape = false;
					_focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					_box.requestFocusInWindow();
				}

				@Override
				public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
					if ( _focusOwner != null ) _focusOwner.requestFocusInWindow();
					final Object selectedItem = _box.getSelectedItem();
					// Fires on every close except one by Escape, even when the selected item did
					// not change.
					if ( selectedItem != null && !_wasVkEscape ) {
						((Option) selectedItem).onSelection();
					}
				}

				@Override
				public void popupMenuCanceled(final PopupMenuEvent e) {
					if ( _focusOwner != null ) _focusOwner.requestFocusInWindow();
				}
			});
		}

		public void setEnabled(final boolean enabled) {
			_box.setEnabled(enabled);
		}

		public void setTooltip(final String tooltip) {
			_box.setToolTipText(tooltip);
			// The test name drops everything from the first '(' on: "Sort (Ctrl+S)" gives
			// "SelectorButton.Sort ". The tooltip must not be null, since indexOf is called on it.
			final int bracket = tooltip.indexOf('(');
			GuiUtil.setGuiTestName(_box, "SelectorButton." + (bracket > -1 ? tooltip.substring(0, bracket) : tooltip));
		}

		public void setOptions(final Collection<Option> options) {
			// Replaces the whole model; width is at least 100 pixels and capped at the preferred
			// size, so the box-based toolbar does not stretch it.
			_box.setModel(new DefaultComboBoxModel<Object>(options.toArray(new Object[options.size()])));
			_box.setMinimumSize(new Dimension(100, _box.getMinimumSize().height));
			_box.setMaximumSize(_box.getPreferredSize());
		}

		/**
		 * When the change is not user input, the box is made editable for the duration, since an
		 * uneditable JComboBox ignores an item that is not in its list; the previous editable
		 * state is then restored.
		 */
		public void setSelection(final Option option, final boolean userInput) {
			try {
				_adjusting = true;
				if ( userInput ) {
					_box.setSelectedItem(option);
				} else {
					final boolean isEditable = _box.isEditable();
					_box.setEditable(true);
					_box.setSelectedItem(option);
					_box.setEditable(isEditable);
				}
			} finally {
				_adjusting = false;
			}
		}

		@Override
		public void setFocusable(final boolean focusable) {
			_box.setFocusable(focusable);
		}

		@Override
		@SuppressWarnings("serial")
		public void setKeyStroke(final JComponent component, final String keyStroke, final String actionCommand) {
			// Created once from the first component passed in and reused by later calls.
			if ( _keymapSupport == null ) {
				_keymapSupport = KeymapSupporter.support(component);
			}
			component.setFocusable(true);

			_box.enableInputMethods(true);

			// Toggles the popup, but only while the box is enabled and on screen; on opening,
			// focus moves to the box and its editor.
			final javax.swing.Action action = new AbstractAction() {

				private static final long serialVersionUID = -1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					if ( _box.isEnabled() && _box.isShowing() ) {
						final boolean visible = !_box.isPopupVisible();
						_box.setPopupVisible(visible);
						if ( visible ) {
							_box.setFocusable(true);
							_box.requestFocusInWindow();
							_box.getEditor().getEditorComponent().requestFocusInWindow();
						}
					}
				}
			};
			action.putValue(javax.swing.Action.ACTION_COMMAND_KEY, actionCommand);
			// Escape released on the box closes the popup; the key-pressed listener has already
			// marked it, so no selection fires.
			_box.addKeyListener(new KeyAdapter() {

				@Override
				public void keyReleased(final KeyEvent event) {
					if ( event.getKeyCode() == KeyEvent.VK_ESCAPE ) {
						_box.setPopupVisible(false);
					}
				}
			});


			// The shortcut is the platform menu-shortcut modifier plus Shift plus the given key,
			// so "F" becomes the modifier text followed by " shift F".
			final int menuShortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			final KeyStroke shortcut = KeyStroke.getKeyStroke(KeymapUtil.getModifiersText(menuShortcutMask) + " shift " + keyStroke);
			_keyStrokeText = KeymapUtil.getKeystrokeDisplayText(shortcut);

			if ( keyStroke == null ) {
				Logging.logWarning("KeyStroke string '" + shortcut + "is invalid.", Action.class);
			}
			// The id joins the component's class name, this class name and the action command, so
			// equal commands on the same component class share an id.
			final String id =
					component.getClass().getCanonicalName()
							+ '_' + ToolbarSelectorImpl.class.getName() + '_' + action.getValue(javax.swing.Action.ACTION_COMMAND_KEY);

			_keymapSupport.registerClientAction(id, action, shortcut);
			// Stores the shortcut on the action as accelerator and as readable text in its long
			// description.
			action.putValue(javax.swing.Action.ACCELERATOR_KEY, shortcut);
			action.putValue(javax.swing.Action.LONG_DESCRIPTION, KeymapUtil.getKeystrokeDisplayText(shortcut));

		}

		@Override
		public String getKeyStroke() {
			// Null until setKeyStroke has run.
			return _keyStrokeText;
		}

		/**
		 * Only UpdatableModel models are called; a plain Model leaves the box unchanged.
		 */
		public void update() {
			if ( _model instanceof UpdatableModel ) {
				((UpdatableModel) _model).update(this);
			}
		}

		public JComponent getComponent() {
			return _box;
		}

	}

	/**
	 * Wraps a JLabel whose text, icon and tooltip the model sets through the ToolbarLabel calls.
	 */
	private static class ToolbarLabelImpl implements ToolbarLabel, Updatable {

		private final Model _model;
		private final JLabel _label;

		private ToolbarLabelImpl(final Model model) {
			_model = model;
			_label = new JLabel();
		}

		@Override
		public void setText(final String text) {
			_label.setText(text);
		}

		@Override
		public void setIcon(final Icon icon) {
			_label.setIcon(icon);
		}

		@Override
		public void setToolTipText(final String text) {
			_label.setToolTipText(text);
			// The test name takes the tooltip text in full, so changing the tooltip also changes
			// the name.
			GuiUtil.setGuiTestName(_label, "ToolbarLabel." + text);

		}

		@Override
		public void update() {
			if ( _model instanceof UpdatableModel ) {
				((UpdatableModel) _model).update(this);
			}
		}

		public JComponent getComponent() {
			return _label;
		}


	}

	/**
	 * Pairs a main button and a toggling arrow button in one horizontal panel; the main button
	 * runs the model's onActivation, the arrow its onArrowActivation.
	 */
	private static class ToolbarSplitButtonImpl extends Action implements ToolbarSplitButton, Updatable {

		private final ComponentFactory _componentFactory;
		private final SwingComponentProvider _componentProvider;
		private final Model _model;

		private final JPanel _container;
		private final JButton _button;
		private final ToggableButton _arrow;

		/**
		 * Kept in a field so the listener stays reachable for as long as this split button; the
		 * registration below goes through WeakListeners.create.
		 */
		private final PropertyChangeListener _propertyChangeListener;

		private ToolbarSplitButtonImpl(
				final ComponentFactory componentFactory, final SwingComponentProvider componentProvider, final Model model
		) {
			_componentFactory = componentFactory;
			_componentProvider = componentProvider;
			_model = model;
			_container = FsPanel.create();
			_container.setLayout(new BoxLayout(_container, BoxLayout.X_AXIS));

			_button = _componentFactory.createButton();
			// Keeps the arrow's enabled state equal to the main button's, so disabling the action
			// disables both halves.
			_propertyChangeListener = new PropertyChangeListener() {
				public void propertyChange(final PropertyChangeEvent evt) {
					_arrow.setEnabled((Boolean) evt.getNewValue());
				}
			};
			_button.addPropertyChangeListener("enabled", WeakListeners.create(PropertyChangeListener.class, _propertyChangeListener, _button));
			_container.add(_button);

			_arrow = _componentFactory.createToggableButton();
			// In toggle mode the arrow stays selected while its menu is open;
			// ArrowButtonPopupMenuListener clears it on close.
			_arrow.setToggleMode(true);
			_arrow.setAction(new AbstractAction() {

				@Override
				public void actionPerformed(final ActionEvent event) {
					model.onArrowActivation(event);
				}
			});
			_arrow.setIcon(IconLibrary.MORE);
			_container.add(_arrow);

			// Clicks on the main button reach actionPerformed(ActionEvent) below and from there
			// the model.
			_button.setAction(getSwingAction());
			// Each half highlights the other on hover, so the pair acts as one control.
			_button.addMouseListener(new SplitButtonMouseListener(_arrow));
			_arrow.addMouseListener(new SplitButtonMouseListener(_button));

			setGuiTestIdentifier();
		}

		private void setGuiTestIdentifier() {
			GuiUtil.setGuiTestIdentifier(_button);
			GuiUtil.setGuiTestIdentifier(_arrow);
		}

		public void setName(final String name) {
			putValue(javax.swing.Action.NAME, name);
			setGuiTestIdentifier();
		}

		public void setTooltip(final String tooltip) {
			putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
			GuiUtil.setGuiTestName(_button, "ToolbarButton." + tooltip);
			GuiUtil.setGuiTestName(_arrow, "ToolbarButton.DropDown." + tooltip);
		}

		@Override
		public void setKeyStroke(final String definition) {
			registerKeyStroke(_componentProvider, definition);
		}

		public void showMenu(final JPopupMenu menu) {
			// Places the menu just below the arrow, with x shifted left by the menu's own width; a
			// 120-pixel menu under a 24-pixel arrow opens at (-120, 24).
			menu.show(_arrow, -menu.getWidth(), _arrow.getHeight());
			// A fresh listener per show; it removes itself when the menu closes, so listeners do
			// not pile up on a reused menu.
			menu.addPopupMenuListener(new ArrowButtonPopupMenuListener(menu));
		}

		/**
		 * Clicks arrive through the ActionEvent form; this form throws if it is ever called.
		 */
		@Override
		public void actionPerformed() {
			throw new IllegalStateException("Should never be called!");
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			_model.onActivation(event);
		}

		public void update() {
			if ( _model instanceof UpdatableModel ) {
				((UpdatableModel) _model).update(this);
			}
		}

		public JComponent getComponent() {
			return _container;
		}

		/**
		 * Mirrors mouse enter and exit onto the partner button's rollover state.
		 */
		private class SplitButtonMouseListener extends MouseAdapter {

			private final JButton _partner;

			private SplitButtonMouseListener(final JButton partner) {
				_partner = partner;
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				_partner.getModel().setRollover(true);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				_partner.getModel().setRollover(false);
			}
		}

		private class ArrowButtonPopupMenuListener implements PopupMenuListener {

			private final JPopupMenu _menu;

			private ArrowButtonPopupMenuListener(final JPopupMenu menu) {
				_menu = menu;
			}

			@Override
			public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
				// Unselects the arrow once the menu goes away, then detaches so this menu no
				// longer affects the arrow.
				_arrow.getModel().setSelected(false);
				_menu.removePopupMenuListener(this);
			}

			@Override
			public void popupMenuCanceled(final PopupMenuEvent e) {
			}
		}
	}

	/**
	 * Wraps a toggle button whose clicks report the new selected state to the model's onSelection.
	 */
	private static class ToolbarToggleButtonImpl extends Action implements ToolbarToggleButton, Updatable {

		private final ToggableButton _button;
		private final ComponentFactory _componentFactory;
		private final SwingComponentProvider _componentProvider;
		private final Model _model;
		/**
		 * Set only during setSelected, so the state change made from code is not reported back to
		 * the model.
		 */
		private volatile boolean _adjusting;

		private ToolbarToggleButtonImpl(final ComponentFactory componentFactory, final SwingComponentProvider componentProvider, final Model model) {
			_componentFactory = componentFactory;
			_componentProvider = componentProvider;
			_model = model;
			_button = _componentFactory.createToggableButton();
			_button.setAction(getSwingAction());
			_button.setToggleMode(true);
			setGuiTestIdentifier();
		}

		private void setGuiTestIdentifier() {
			GuiUtil.setGuiTestIdentifier(_button);
		}

		@Override
		public void setName(String name) {
			putValue(javax.swing.Action.NAME, name);
			setGuiTestIdentifier();
		}

		@Override
		public void setCommand(String command) {
			putValue(javax.swing.Action.ACTION_COMMAND_KEY, command);
			setGuiTestIdentifier();
		}

		@Override
		public void setTooltip(String tooltip) {
			putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
		}

		@Override
		public void setKeyStroke(String definition) {
			registerKeyStroke(_componentProvider, definition);
		}

		/**
		 * The finally block clears the flag even if the button throws, so later user clicks still
		 * reach the model.
		 */
		@Override
		public void setSelected(boolean selected) {
			_adjusting = true;
			try {
				_button.setSelected(selected);
			} finally {
				_adjusting = false;
			}
		}

		public JComponent getComponent() {
			return _button;
		}

		/**
		 * Reads the state after the click, so the model receives the new value.
		 */
		@Override
		public void actionPerformed() {
			if ( !_adjusting ) {
				_model.onSelection(_button.isSelected());
			}
		}

		@Override
		public void update() {
			if ( _model instanceof UpdatableModel ) {
				((UpdatableModel) _model).update(this);
			}
		}
	}

	/**
	 * A plain push button whose clicks run the model's onActivation.
	 */
	private class ToolbarButtonImpl extends Action implements ToolbarButton, Updatable {

		private final JButton _button;
		private final Model _model;

		private ToolbarButtonImpl(Model model) {
			_model = model;
			_button = _componentFactory.createButton();
			_button.setAction(getSwingAction());
			setGuiTestIdentifier();
		}

		private void setGuiTestIdentifier() {
			GuiUtil.setGuiTestIdentifier(_button);
		}

		public void setName(final String name) {
			putValue(javax.swing.Action.NAME, name);
			setGuiTestIdentifier();
		}

		@Override
		public void setTooltip(String tooltip) {
			putValue(javax.swing.Action.SHORT_DESCRIPTION, tooltip);
			final String guiTestName = GuiUtil.getGuiTestName(_button);
			// A name already set by other code is kept; only a missing name or "officeButton" is
			// replaced by the tooltip.
			if ( guiTestName == null || "officeButton".equals(guiTestName) ) {
				GuiUtil.setGuiTestName(_button, tooltip);
			}
		}

		@Override
		public void setKeyStroke(final String keyStroke) {
			registerKeyStroke(_componentProvider, keyStroke);
		}

		public void showMenu(final JPopupMenu menu) {
			// Opens the menu below the button, shifted left by the menu's width, as in the split
			// button.
			menu.show(_button, -menu.getWidth(), _button.getHeight());
		}

		public JComponent getComponent() {
			return _button;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			_model.onActivation(event);
		}

		/**
		 * Clicks arrive through the ActionEvent form above; this form throws if it is ever called.
		 */
		@Override
		public void actionPerformed() {
			throw new IllegalStateException("Should never be called!");
		}

		public void update() {
			if ( _model instanceof UpdatableModel ) {
				((UpdatableModel) _model).update(this);
			}
		}
	}

}
