/*
 * Fills a popup menu container from an action group. setUp either adds a single disabled
 * placeholder item, or walks the group's cleaned-up items and turns them into menu entries. Plain
 * actions become normal, checkbox or radio items, visible inline subgroups are spliced into the
 * same level, and other subgroups become submenus. A submenu is filled by calling setUp again when
 * it is activated. Action and group-header models keep the widget handed to setTool, so a later
 * selection can pass it as the source of a synthetic event that reports no mouse button and no
 * modifier.
 */
package de.galbevo.firstspirit.ui.actions.swing;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Actions;
import de.galbevo.firstspirit.ui.actions.Event;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.Separator;
import de.galbevo.firstspirit.ui.actions.aspects.Performable;
import de.galbevo.firstspirit.ui.actions.aspects.Selectable;
import de.galbevo.firstspirit.ui.common.popup.PopupCheckboxMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupMenu;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuContainer;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.popup.PopupRadiobuttonMenuItem;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class that (re)fills {@link PopupMenu}s with {@link Action}s.
 *
 * @see Actions
 */
public class Popups {

	public static void setUp(
		final PopupMenuContainer menu, final ActionGroup group, final ActionContext context) {

		// Both checks are needed: a hidden group, or a visible one without visible entries, shows
		// the placeholder instead of an empty menu.
		if (Actions.hasVisibleEntries(group) && group.isVisible()) {
			appendGroupItems(menu, group, context);
		} else {
			appendEmptyItem(menu, context);
		}
	}

	private static void appendEmptyItem(
		final PopupMenuContainer popup, final ActionContext context) {

		popup.addItem(new PopupMenuItem.Model() {

			@Override
			public void setTool(final PopupMenuItem item) {
				// The placeholder text comes from the context's localization specialist. The item
				// is disabled, so onSelection has nothing to do.
				final String title = context
					.requireSpecialist(LocalizationAgent.TYPE)
					.getMessage("fs-resource.fs.client.gui.workflow.PopupEmpty");

				item.setText(title);
				item.setEnabled(false);
			}

			@Override
			public void onSelection() { /* nothing to do here */ }
		});
	}

	private static void appendGroupItems(
		final PopupMenuContainer menu, final ActionGroup group, final ActionContext context) {
		final List<Item> items = Actions.cleanUp(group.getItems());
		final Iterator<Item> iterator = items.iterator();

		// Tracks whether a visible entry was added since the last separator, so a Separator item
		// only emits a divider between visible content. For example, with [A, Separator,
		// Separator, B] and both actions visible, only the first Separator adds one.
		boolean needsSeparator = false;
		while (iterator.hasNext()) {
			final Item item = iterator.next();
			if (item instanceof Separator) {
				if (needsSeparator) {
					menu.addSeparator();
				}
				needsSeparator = false;
			} else if (item instanceof ActionGroup) {
				final ActionGroup innerGroup = (ActionGroup) item;
				// A visible inline group is spliced into this level instead of becoming a submenu.
				// If it has a non-empty text, it first gets a selectable header item followed by a
				// separator.
				if (innerGroup.isInline() && innerGroup.isVisible()) {
					if (needsSeparator) {
						menu.addSeparator();
					}

					final String text = innerGroup.getText();
					if (text != null && !text.isEmpty()) {
						menu.addItem(new GroupActionModel(innerGroup));
						menu.addSeparator();
					}

					// Read before recursing, so a trailing separator is added only when more items
					// follow at this level and the inline group actually produced visible items.
					final boolean appendSeparator = iterator.hasNext();

					appendGroupItems(menu, innerGroup, context);

					if (appendSeparator && Actions.hasVisibleItems(innerGroup)) {
						menu.addSeparator();
						needsSeparator = false;
					}
				} else {
					// Non-inline groups get a submenu whatever their visibility; its entries are
					// only built on activation. needsSeparator turns on only if the group is
					// visible.
					menu.addMenu(new MenuModel(innerGroup, context));
					needsSeparator |= innerGroup.isVisible();
				}
			} else if (item instanceof Action) {
				final Action action = (Action) item;
				// appendMenuItem skips invisible actions itself, which is why needsSeparator
				// follows the action's visibility.
				appendMenuItem(menu, action);
				needsSeparator |= action.isVisible();
			}
		}
	}

	private static void appendMenuItem(final PopupMenuContainer popup, final Action action) {
		if (!action.isVisible()) {
			return;
		}
		// The Selectable aspect chooses the widget: no aspect gives a plain item, a togglable one
		// a checkbox, and any other a radio button.
		final Selectable selectable = action.getAspect(Selectable.TYPE);
		if (selectable == null) {
			popup.addItem(new ActionModel(action));
		} else if (selectable.isTogglable()) {
			popup.addCheckboxItem(new CheckboxModel(action, selectable));
		} else {
			popup.addRadiobuttonItem(new RadiobuttonModel(action, selectable));
		}
	}

	/**
	 * Shared setup for action items: copies the icon, the text (only when non-null) and the
	 * enabled state, and keeps the widget for use as an event source.
	 */
	private static class AbstractItemModel {

		final Action _action;

		/**
		 * Null until setTool has run; ActionModel passes it as the source of the event it performs
		 * with.
		 */
		PopupMenuItem _item;

		private AbstractItemModel(final Action action) {
			_action = action;
		}

		public void setTool(final PopupMenuItem item) {
			_item = item;
			item.setIcon(_action.getIcon());

			final String text = _action.getText();
			if (text != null) {
				item.setText(text);
			}

			item.setEnabled(_action.isEnabled());
		}
	}

	private static class ActionModel extends AbstractItemModel implements PopupMenuItem.Model {

		private ActionModel(final Action action) {
			super(action);
		}

		@Override
		public void onSelection() {
			_action.perform(new EmptyEvent(_item));
		}
	}

	private static class CheckboxModel extends AbstractItemModel implements PopupCheckboxMenuItem.Model {

		private final Selectable _selectable;

		private CheckboxModel(final Action action, final Selectable selectable) {
			super(action);
			_selectable = selectable;
		}

		/**
		 * Narrows the parameter to the checkbox item type the interface expects; the work is still
		 * done by the shared setTool.
		 */
		@Override
		public void setTool(final PopupCheckboxMenuItem item) {
			super.setTool(item);
		}

		@Override
		public void onSelection(final PopupCheckboxMenuItem item) {
			// After performing, the checked state is re-read from the aspect instead of being
			// flipped locally, so the widget shows whatever state the action left.
			_action.perform(new EmptyEvent(item));
			item.setSelected(_selectable.isSelected());
		}
	}

	private static class RadiobuttonModel extends AbstractItemModel implements PopupRadiobuttonMenuItem.Model {

		private final Selectable _selectable;

		private RadiobuttonModel(final Action action, final Selectable selectable) {
			super(action);
			_selectable = selectable;
		}

		@Override
		public void setTool(final PopupRadiobuttonMenuItem item) {
			super.setTool(item);
		}

		@Override
		public void onSelection(final PopupRadiobuttonMenuItem item) {
			// As for checkboxes, the selection mark is taken from the aspect after the action has
			// run.
			_action.perform(new EmptyEvent(item));
			item.setSelected(_selectable.isSelected());
		}
	}

	/**
	 * Group counterpart of AbstractItemModel: it uses the group's small icon and does not keep the
	 * widget.
	 */
	private static class AbstractGroupModel {

		final ActionGroup _group;

		private AbstractGroupModel(final ActionGroup group) {
			_group = group;
		}

		public void setTool(final PopupMenuItem item) {
			item.setIcon(_group.getSmallIcon());

			final String text = _group.getText();
			if (text != null) {
				item.setText(text);
			}

			item.setEnabled(_group.isEnabled());
		}
	}

	private static class GroupActionModel extends AbstractGroupModel implements PopupMenuItem.Model {

		private PopupMenuItem _item;

		private GroupActionModel(final ActionGroup group) {
			super(group);
		}

		@Override
		public void setTool(final PopupMenuItem item) {
			_item = item;
			super.setTool(item);
		}

		@Override
		public void onSelection() {
			// Selecting a group header only does something when the group carries a Performable
			// aspect.
			final Performable performable = _group.getAspect(Performable.TYPE);
			if (performable != null) {
				performable.perform(new EmptyEvent(_item));
			}
		}
	}

	private static class MenuModel extends AbstractGroupModel implements PopupMenu.Model {

		private final ActionContext _context;

		private PopupMenu _menu;

		private MenuModel(final ActionGroup group, final ActionContext context) {
			super(group);
			_context = context;
		}

		@Override
		public void setTool(final PopupMenu menu) {
			_menu = menu;
			super.setTool(menu);
		}

		/**
		 * Fills the submenu from the group on each activation, using the widget stored by setTool,
		 * so the entries reflect the group's current items.
		 */
		@Override
		public void onActivation(final PopupMenu menu) {
			setUp(_menu, _group, _context);
		}

		@Override
		public boolean onSelection() {
			return false;
		}
	}

	/**
	 * Event used for menu selections. Its source is the chosen widget, and it reports no
	 * modifiers, no mouse event and no pressed key or button.
	 */
	private static class EmptyEvent implements Event {

		private final Object _item;

		private EmptyEvent(final Object item) {
			_item = item;
		}

		@Override
		public Object getSource() {
			return _item;
		}

		@Override
		public EventObject getEventObject() {
			return new EventObject(_item);
		}

		@Override
		public int getModifiers() {
			return 0;
		}

		@Override
		public boolean isMouseEvent() {
			return false;
		}

		@Override
		public boolean isLeftMouseButton() {
			return false;
		}

		@Override
		public boolean isMiddleMouseButton() {
			return false;
		}

		@Override
		public boolean isRightMouseButton() {
			return false;
		}

		@Override
		public boolean isControlDown() {
			return false;
		}

		@Override
		public boolean isShiftDown() {
			return false;
		}

		@Override
		public boolean isAltDown() {
			return false;
		}

		@Override
		public boolean isMetaDown() {
			return false;
		}
	}
}
