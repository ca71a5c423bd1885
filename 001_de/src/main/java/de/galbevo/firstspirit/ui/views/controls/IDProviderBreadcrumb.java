package de.galbevo.firstspirit.ui.views.controls;

import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.ActionEventsAgent;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.ui.common.popup.Popup;
import de.galbevo.firstspirit.ui.common.popup.PopupMenu;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuContainer;
import de.galbevo.firstspirit.ui.common.popup.PopupMenuItem;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;
import de.galbevo.firstspirit.ui.operations.DisplayElementOperation;
import de.galbevo.firstspirit.ui.operations.JavaClientDisplayElementConfigurator;
import de.galbevo.firstspirit.ui.operations.OperationSetupException;
import de.galbevo.firstspirit.ui.operations.RequestOperation;
import de.galbevo.firstspirit.ui.views.ControlContext;
import de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import javax.swing.SwingUtilities;

/**
 * Sets up {@link Breadcrumb} controls for {@link IDProvider} elements.
 */
public enum IDProviderBreadcrumb {
	/**
	 * No constants: the enum only serves as a holder for static helpers that cannot be
	 * instantiated.
	 */
	;

	/**
	 * Used in {@link de.galbevo.firstspirit.ui.views.aspects.breadcrumb.Breadcrumb} controls
	 * to represent the given {@link IDProvider}.
	 *
	 * @param breadcrumb the control to configure
	 * @param element    the element to set up
	 * @param context    the current {@link ControlContext}
	 */
	public static void setUp(final Breadcrumb breadcrumb, IDProvider element, ControlContext context) {

		// One shared list for every item created below; items added earlier see elements appended
		// later, so after the loop each item holds the full path up to the root.
		final List<IDProvider> path = new ArrayList<>();
		// add the navigator for the children of the current element first
		if (element.getChildren(IDProvider.class).getFirst() != null) {
			// only display a navigator if the element has children
			breadcrumb.addItem(new IDProviderBreadcrumbItemModel(element, path, context, true));
		}

		// Items are added from the current element upwards, so the breadcrumb receives them leaf
		// first and root last.
		while (element != null) {
			path.add(element);
			breadcrumb.addItem(new IDProviderBreadcrumbItemModel(element, path, context, false));
			element = element.getParent();
		}
	}

	/**
	 * Internal breadcrumb item model.
	 */
	private static class IDProviderBreadcrumbItemModel implements Breadcrumb.Item.Model {
		/**
		 * The store element to represent.
		 */
		private final IDProvider _element;

		/**
		 * The path leading to the root page including the current one. Only required for the navigator part of this class.
		 */
		private final List<IDProvider> _path;

		/**
		 * The context used to resolve display names and specialists.
		 */
		private final ControlContext _context;

		/**
		 * True if this breadcrumb will only display a navigator, false otherwise. A navigator displays no icon or text,
		 * only a menu for quickly jumping to the different children nodes of the viewed store element.
		 */
		private final boolean _navigatorOnly;

		IDProviderBreadcrumbItemModel(final IDProvider element, final List<IDProvider> path, final ControlContext context, final boolean navigatorOnly) {
			_element = element;
			_path = path;
			_context = context;
			_navigatorOnly = navigatorOnly;
		}

		@Override
		public void setTool(Breadcrumb.Item item) {
			// In a read-only context every item, including the navigator, is disabled.
			item.setEnabled(!_context.isReadOnly());

			if (!_navigatorOnly) {
				item.setIcon(StoreElementIcons.getSimpleIcon(_element));

				// A write lock takes precedence over a plain lock when choosing the overlay.
				if (_element.getWriteLock()) {
					item.setOverlayIcon(IconLibrary.breadcrumbOverlayWriteLock);
				} else if (_element.isLocked()) {
					item.setOverlayIcon(IconLibrary.breadcrumbOverlayLock);
				} else {
					item.setOverlayIcon(null);
				}

				// The html span keeps long names on one line; the tags are left open and Swing's
				// html rendering accepts that.
				item.setText("<html><span style=\"white-space: nowrap;\">" + IDProviderControls.getDisplayName(_element, _context));
				final Color foreground = GUIResources.getForeground(_element);
				// Only a non-null colour is applied, so elements without one keep the item's
				// current foreground.
				if (foreground != null) {
					item.setForeground(foreground);
				}
			}
		}

		@Override
		public void onNavigation(Popup popup) {
			if (_navigatorOnly) {
				// send popup item for every child with navigator
				setUpNavigationMenu(popup, _element, _path, _context);
			} else if (_element instanceof Store) {
				// display all store types right away
				StoreAgent storeAgent = _context.requireSpecialist(StoreAgent.TYPE);
				// For a store root the menu lists every store type, taken from the same release or
				// current side as this element's store.
				for (Store.Type storeType : Store.Type.values()) {
					Store store = storeAgent.getStore(storeType, _element.getStore().isRelease());
					setUpNavigationMenuEntry(popup, store, _path, _context);
				}
			} else {
				// send siblings with navigator
				final IDProvider parent = _element.getParent();
				// The root has no siblings to offer, so nothing is shown and the popup stays
				// hidden.
				if (parent == null) {
					return;
				}
				setUpNavigationMenu(popup, parent, _path, _context);
			}
			popup.show();
		}

		@Override
		public void onActivation(ExecutionContext context) {
			final EventObject eventObject = context.getEventObject();

			// Only mouse activations are handled; keyboard or other events are ignored.
			if (!(eventObject instanceof MouseEvent)) {
				return;
			}

			final MouseEvent mouseEvent = (MouseEvent) eventObject;

			if (mouseEvent.isPopupTrigger()) {
				final UIStoreAgent uiStoreAgent = _context.requireSpecialist(UIStoreAgent.TYPE);
				final GuiStoreElement guiElement = uiStoreAgent.getUiElement(_element);
				// An element without a UI counterpart cannot be selected, so no context menu
				// opens.
				if (guiElement == null) {
					return;
				}

				final ActionEventsAgent eventsAgent = _context.requireSpecialist(ActionEventsAgent.TYPE);
				// Selecting store element
				eventsAgent.process(SelectionEvents.select(new GuiStoreElementSelection(GuiStoreElementSelection.CONTEXT_MENU, Collections.singleton(guiElement), guiElement)), null);

				// Trigger context menu below the invoking component
				Component invoker = mouseEvent.getComponent();
				// Offset by one pixel below the invoker's height so the menu opens just under the
				// breadcrumb item.
				eventsAgent.process(GuiStoreElementContextMenuHandler.open(invoker, 0, invoker.getHeight() + 1, false), null);
			} else if ((SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2) || (SwingUtilities.isMiddleMouseButton(mouseEvent) && mouseEvent.getClickCount() == 1)) {
				// opens the element on double click or middle click
				OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
				// A missing display operation silently turns the click into a no-op.
				DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
				if (operation != null) {
					operation.getConfigurator(JavaClientDisplayElementConfigurator.class).configureFrom(eventObject);
					try {
						// open element
						operation.perform(_element);
					} catch (OperationSetupException e) {
						// The error request is assumed to exist; if it does not, a
						// NullPointerException replaces the setup failure.
						RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
						request.setKind(RequestOperation.Kind.ERROR);
						request.perform(e.getLocalizedMessage());
					}
				}
			}
		}

		/**
		 * Populates the given menu model with the children of the given element, handled as items of a navigator.
		 * @param menu the menu to configure
		 * @param element the element, which children will be displayed
		 * @param path the path to this element to be able to display it in a bold font.
		 * @param context the current context
		 */
		private static void setUpNavigationMenu(final PopupMenuContainer menu, IDProvider element, final List<IDProvider> path, final ControlContext context) {
			// Sorting relies on the natural ordering of IDProvider; the list returned by toList
			// must be mutable.
			List<IDProvider> children = element.getChildren(IDProvider.class).toList();
			Collections.sort(children);
			for (final IDProvider child : children) {
				setUpNavigationMenuEntry(menu, child, path, context);
			}
		}

		/**
		 * Adds a sub menu or a menu entry to the given navigator menu, depending on whether the element has children.
		 * @param menu the menu to manipulate
		 * @param element the element to add
		 * @param path the path to this element to be able to display it in a bold font.
		 * @param context the current context
		 */
		private static void setUpNavigationMenuEntry(final PopupMenuContainer menu, final IDProvider element, final List<IDProvider> path, final ControlContext context) {
			// Elements with children become sub menus that are filled lazily on activation; leaf
			// elements become plain items.
			if (element.getChildren(IDProvider.class).getFirst() != null) {
				menu.addMenu(new IDProviderPopupMenuModel(element, path, context));
			} else {
				menu.addItem(new IDProviderPopupItemModel(element, path, context));
			}
		}

		/**
		 * Popup menu entry model for single store elements without children within a navigator.
		 */
		private static class IDProviderPopupItemModel implements PopupMenuItem.Model {
			private final IDProvider _element;
			private final List<IDProvider> _path;
			private final ControlContext _context;

			IDProviderPopupItemModel(final IDProvider element, final List<IDProvider> path, final ControlContext context) {
				_element = element;
				_path = path;
				_context = context;
			}

			@Override
			public void setTool(final PopupMenuItem item) {
				item.setIcon(IconLibrary.getCachedOverlay(IconLibrary.popupMenuIconBackground, StoreElementIcons.getSimpleIcon(_element)));
				item.setText("<html><span style=\"white-space: nowrap;\">" + IDProviderControls.getDisplayName(_element, _context));
				// Elements on the path from the viewed element to the root are shown in bold.
				if (_path.contains(_element)) {
					item.setFontStyle(PopupMenuItem.FontStyle.BOLD);
				}
			}

			@Override
			public void onSelection() {
				OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
				DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
				if (operation != null) {
					try {
						// open element
						operation.perform(_element);
					} catch (OperationSetupException e) {
						RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
						request.setKind(RequestOperation.Kind.ERROR);
						request.perform(e.getLocalizedMessage());
					}
				}
			}
		}

		/**
		 * Popup menu entry model for selectable store elements in a navigator.
		 * It has sub nodes underneath.
		 */
		private static class IDProviderPopupMenuModel implements PopupMenu.Model {
			private final IDProvider _element;
			private final List<IDProvider> _path;
			private final ControlContext _context;

			IDProviderPopupMenuModel(final IDProvider element, final List<IDProvider> path, final ControlContext context) {
				_element = element;
				_path = path;
				_context = context;
			}

			@Override
			public void setTool(final PopupMenu menu) {
				menu.setIcon(IconLibrary.getCachedOverlay(IconLibrary.popupMenuIconBackground, StoreElementIcons.getSimpleIcon(_element)));
				menu.setText("<html><span style=\"white-space: nowrap;\">" + IDProviderControls.getDisplayName(_element, _context));
				if (_path.contains(_element)) {
					menu.setFontStyle(PopupMenuItem.FontStyle.BOLD);
				}
			}

			/**
			 * Children are loaded only when the sub menu opens, so deep trees are never walked up
			 * front.
			 */
			@Override
			public void onActivation(PopupMenu menu) {
				// populate with the children of the element
				setUpNavigationMenu(menu, _element, _path, _context);
			}

			@Override
			public boolean onSelection() {
				OperationAgent operationAgent = _context.requireSpecialist(OperationAgent.TYPE);
				DisplayElementOperation operation = operationAgent.getOperation(DisplayElementOperation.TYPE);
				if (operation != null) {
					try {
						// open element
						operation.perform(_element);
					} catch (OperationSetupException e) {
						RequestOperation request = Objects.requireNonNull(operationAgent.getOperation(RequestOperation.TYPE));
						request.setKind(RequestOperation.Kind.ERROR);
						request.perform(e.getLocalizedMessage());
					}
				}
				// Always reports the selection as handled, whether or not the element could be
				// opened.
				return true;
			}
		}
	}
}
