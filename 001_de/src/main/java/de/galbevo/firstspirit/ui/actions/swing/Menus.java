/*
 * Builds Swing popup menus, menu bars and submenus from action groups, turning each item into a
 * menu item, a submenu, an inline section or a separator. createPopup and ActionGroupMenu fill
 * their popup either at once or, for groups with a LazyLoading aspect, after a loading indicator
 * has been shown while the group loads. The group loads in a SwingWorker, or directly on the
 * calling thread on macOS. appendGroupItems walks a group's cleaned-up items recursively and keeps
 * a flag so that a Separator item is added only when visible content precedes it. When the
 * updating flag is set, change listeners keep icons, text, visibility, enabled state and, for
 * submenus, the whole item list in step with the model.
 */
package de.galbevo.firstspirit.ui.actions.swing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.gui.util.SwingWorker;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.common.gui.FsMenu;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Actions;
import de.galbevo.firstspirit.ui.actions.ChangeListener;
import de.galbevo.firstspirit.ui.actions.GroupChangeListener;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.PresentableItem;
import de.galbevo.firstspirit.ui.actions.Separator;
import de.galbevo.firstspirit.ui.actions.aspects.LazyLoading;
import de.galbevo.firstspirit.ui.actions.aspects.Selectable;
import de.galbevo.firstspirit.ui.actions.aspects.SelectionAware;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class Menus {
    /**
     * Client-property key under which each menu component stores whether its icon is laid over the
     * popup icon background; usesBackgroundForIcon reads it back.
     */
    private static final String PROPERTY_USE_BACKGROUND_FOR_ICON = "__ACTR_useBackgroundForItem";

    /**
     * Returns the popup immediately. For a lazy group it holds only a loading indicator until
     * loading finishes and init replaces that indicator with the real items.
     */
    public static JPopupMenu createPopup(final ActionContext context, final ActionGroup group, final boolean useBackgroundForIcons) {
        final JPopupMenu popup = new ScrollablePopupMenu();

        final boolean lazy = group.getAspect(LazyLoading.TYPE) != null;
        if (lazy) {
            initLazy(popup, group, new PopupInitializer() {
                public void initialize() {
                    initPopup(popup, context, group, useBackgroundForIcons);
                }
            });
        } else {
            initPopup(popup, context, group, useBackgroundForIcons);
        }
        return popup;
    }

    private static void initPopup(final JPopupMenu popup, final ActionContext context, final ActionGroup group,
                                  final boolean useBackgroundForIcons) {
        // A group with nothing visible gets a single placeholder entry from
        // Actions.createEmptyAction rather than an empty popup.
        if (Actions.hasVisibleItems(group)) {
            appendGroupItems(context, popup, group, useBackgroundForIcons, false);
        } else {
            final Action emptyAction = Actions.createEmptyAction(context);
            popup.add(SwingAction.create(context, emptyAction));
        }
    }

    /**
     * On a menu bar only subgroups become menus; any other item is logged and skipped. These menus
     * are built without the icon background and always with updating switched on.
     */
    public static void appendGroupItems(final ActionContext context, final JMenuBar menuBar, final ActionGroup group) {
        final List<Item> items = Actions.cleanUp(group.getItems());
        for (final Item item : items) {
            if (item instanceof ActionGroup) {
                final ActionGroup actionGroup = (ActionGroup) item;
                menuBar.add(createMenu(context, actionGroup, false, true));
            } else {
                Logging.logWarning("Menu bar doesn't support items of type " + item.getClass().getSimpleName(), Menus.class);
            }
        }
    }

    private static void appendGroupItems(final ActionContext context, final JPopupMenu popup, final ActionGroup group,
                                         final boolean useBackgroundForIcons, final boolean updating) {
        final List<Item> items = Actions.cleanUp(group.getItems());
        Iterator<Item> iterator = items.iterator();
        // True once visible content has been added since the last separator. It starts false, so
        // neither a Separator item nor an inline group puts a separator at the top.
        boolean needsSeparator = false;

        SelectionAware selectionAware = group.getAspect(SelectionAware.TYPE);
        // If the group has a SelectionAware aspect, it names one item that is drawn bold and
        // marked selected below.
        final Item selectedItem = selectionAware != null ? selectionAware.getSelectedItem() : null;

        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (item instanceof Separator) {
                // add only separator when there was something added between two separators
                if (needsSeparator) {
                    popup.addSeparator();
                }
                needsSeparator = false;
            } else if (item instanceof ActionGroup) {
                ActionGroup actionGroup = (ActionGroup) item;
                // Visible inline groups are flattened into this popup instead of becoming a
                // submenu. An invisible inline group falls to the else branch and gets a hidden
                // submenu.
                if (actionGroup.isInline() && actionGroup.isVisible()) {
                    if (needsSeparator) {
                        popup.addSeparator();
                    }

                    final String text = actionGroup.getText();
                    // A titled inline group gets a header item built from the group itself,
                    // followed by a separator; an untitled one contributes only its items.
                    if (text != null && !text.isEmpty()) {
                        popup.add(createMenuItem(context, actionGroup, useBackgroundForIcons, updating));
                        popup.addSeparator();
                    }

                    // check for following items, if we would need a separator after that
                    boolean appendSeparator = iterator.hasNext();
                    // Recursing into the same popup appends the group's items directly, and any
                    // nested inline group is flattened the same way.
                    appendGroupItems(context, popup, actionGroup, useBackgroundForIcons, updating);
                    // Example: for items [inline group with visible items, action A], hasNext is
                    // true when the group is reached, so exactly one separator ends up between the
                    // group's items and A.
                    if (appendSeparator && Actions.hasVisibleItems(actionGroup)) {
                        popup.addSeparator();
                        // no separator needed at this point, cause it has already been added after inline group
                        // this indicates that we don't have to add an additional separator before any actual content item
                        needsSeparator = false;
                    }
                } else {
                    popup.add(createMenu(context, actionGroup, useBackgroundForIcons, updating));
                    // Hidden submenus are still added, but they do not count as content that would
                    // call for a following separator.
                    needsSeparator |= actionGroup.isVisible();
                }
            } else if (item instanceof Action) {
                Action action = (Action) item;
                JMenuItem menuItem = createMenuItem(context, action, useBackgroundForIcons, updating);
                // A null selectedItem matches no action, so nothing is highlighted when the group
                // has no selection.
                if (action.equals(selectedItem)) {
                    menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
                    menuItem.setSelected(true);
                }
                popup.add(menuItem);
                // As with submenus, only visible actions make a following separator necessary.
                needsSeparator |= action.isVisible();
            }
        }
    }

    private static JMenu createMenu(final ActionContext context, final ActionGroup group, final boolean useBackgroundForIcons, final boolean updating) {
        return new ActionGroupMenu(context, group, useBackgroundForIcons, updating);
    }

    /**
     * Used only for the header of a titled inline group: a plain item driven by a
     * SwingGroupAction, with its icon and visibility refreshed on appearance changes when updating
     * is set.
     */
    private static JMenuItem createMenuItem(final ActionContext context, final ActionGroup group, final boolean useBackgroundForIcon, final boolean updating) {
        final SwingGroupAction swingAction = SwingGroupAction.create(context, group, updating);
        final JMenuItem menuItem = new JMenuItem(swingAction);
        menuItem.putClientProperty(PROPERTY_USE_BACKGROUND_FOR_ICON, useBackgroundForIcon);

        updateIcon(menuItem, group);
        menuItem.setVisible(group.isVisible());

        if (updating) {
            group.addChangeListener(new GroupChangeListener.Adapter() {
                @Override
                public void onAppearanceChanged() {
                    updateIcon(menuItem, group);
                    menuItem.setVisible(group.isVisible());
                }
            });
        }

        return menuItem;
    }

    private static JMenuItem createMenuItem(final ActionContext context, final Action action, final boolean useBackgroundForIcon, final boolean updating) {
        final SwingAction swingAction = SwingAction.create(context, action, updating);

        final JMenuItem menuItem;
        // Selectable actions become check boxes when they are togglable and radio buttons
        // otherwise; all other actions become plain menu items.
        final Selectable selectable = action.getAspect(Selectable.TYPE);
        if (selectable != null) {
            if (selectable.isTogglable()) {
                menuItem = new JCheckBoxMenuItem(swingAction);
            } else {
                menuItem = new JRadioButtonMenuItem(swingAction);
            }
            // Each time the item fires, its check mark is set from selectable.isSelected(), so the
            // displayed state follows the aspect rather than Swing's own toggling.
            menuItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    menuItem.setSelected(selectable.isSelected());
                }
            });
        } else {
            menuItem = new JMenuItem(swingAction);
        }
        menuItem.putClientProperty(PROPERTY_USE_BACKGROUND_FOR_ICON, useBackgroundForIcon);
        updateIcon(menuItem, action);

        menuItem.setVisible(action.isVisible());
        // The test name is taken from the text the item received from its Swing action.
        GuiUtil.setGuiTestName(menuItem, menuItem.getText());

        if (updating) {
            action.addChangeListener(new ChangeListener.Adapter() {
                @Override
                public void onAppearanceChanged() {
                    // The component update is posted to the event dispatch thread, because Swing
                    // components are meant to be changed only there.
                    EventDispatchThreadHelper.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            updateIcon(menuItem, action);
                            menuItem.setVisible(action.isVisible());
                        }
                    });
                }
            });
        }

        return menuItem;
    }

    // sets the item's small icon, laid over the popup menu icon background if the menu item asks for it
    private static void updateIcon(final JMenuItem menuItem, final PresentableItem item) {
        final Icon smallIcon = item.getSmallIcon();
        // When the item has no icon the background overlay is skipped as well, so the item shows
        // no icon at all.
        if (smallIcon != null && usesBackgroundForIcon(menuItem)) {
            menuItem.setIcon(IconLibrary.getCachedOverlay(IconLibrary.popupMenuIconBackground, smallIcon));
        } else {
            menuItem.setIcon(smallIcon);
        }
    }

    /**
     * Adds a loading indicator so the popup is not empty while the group's LazyLoading aspect
     * runs, then lets init replace the indicator with the real content.
     */
    private static void initLazy(final JPopupMenu popup, final ActionGroup group, final PopupInitializer initializer) {
        final JLabel loading = new LoadingIndicator(16);
        loading.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
        popup.add(loading);
        // On macOS loading runs synchronously on the calling thread. Elsewhere the SwingWorker
        // loads in construct and calls init from finished.
        if (OsUtil.isMacOSX()) {
            prepare(group);
            init(popup, initializer);
        } else {
            new SwingWorker<Void>() {
                @Override
                public Void construct() throws Exception {
                    // Load failures are only logged, so finished still runs and the popup is built
                    // from whatever the group holds.
                    try {
                        prepare(group);
                    } catch (Throwable t) {
                        Logging.logError("Error updating action group", t, ActionGroupMenu.class);
                    }
                    return null;
                }

                @Override
                public void finished(Void v) {
                    init(popup, initializer);
                }
            }.start();
        }
    }

    private static void prepare(final ActionGroup group) {
        final LazyLoading lazyLoading = group.getAspect(LazyLoading.TYPE);
        if (lazyLoading != null) {
            lazyLoading.load();
        }
    }

    private static void init(final JPopupMenu popup, final PopupInitializer initializer) {
        // removeAll drops the loading indicator before the initializer adds items. pack and
        // revalidate then let a popup that is already showing resize to the new content.
        popup.removeAll();
        initializer.initialize();
        popup.pack();
        popup.revalidate();
    }

    private interface PopupInitializer {
        void initialize();
    }

    /**
     * Submenu for one action group. A group without a LazyLoading aspect is filled at
     * construction; a lazy one is filled on each selection of the menu.
     */
    private static class ActionGroupMenu extends FsMenu {
        private final ActionContext _context;
        private final ActionGroup _group;
        /**
         * True while a lazy fill is in progress, so selecting the menu again during loading does
         * not start a second load.
         */
        private final AtomicBoolean _adapting = new AtomicBoolean(false);

        ActionGroupMenu(final ActionContext context, final ActionGroup group, final boolean useBackgroundForIcons,
                        final boolean updating) {
            super(group.getText());
            _context = context;
            _group = group;
            putClientProperty(PROPERTY_USE_BACKGROUND_FOR_ICON, useBackgroundForIcons);
            updateIcon(this, group);
            setVisible(group.isVisible());

            GuiUtil.setGuiTestName(this, group.getText());

            if (updating) {
                group.addChangeListener(new MenuActionGroupChangeListener(_context, group, this));
            }

            LazyLoading lazyLoading = group.getAspect(LazyLoading.TYPE);
            if (lazyLoading == null) {
                appendItems(updating);
            } else {
                addMenuListener(new MenuListener() {
                    @Override
                    public void menuSelected(final MenuEvent e) {
                        if (_adapting.compareAndSet(false, true)) {
                            // init clears the popup first, so each selection rebuilds the items
                            // from scratch instead of adding to the previous ones. The flag is
                            // cleared only once the items are in place.
                            initLazy(getPopupMenu(), group, () -> {
                                appendItems(updating);
                                _adapting.set(false);
                            });
                        }
                    }

                    @Override
                    public void menuDeselected(final MenuEvent e) {
                    }

                    @Override
                    public void menuCanceled(final MenuEvent e) {
                    }
                });
            }
        }

        private void appendItems(boolean updating) {
            // Items in this submenu are built without the icon background.
            appendGroupItems(_context, getPopupMenu(), _group, false, updating);
            // The menu counts as empty when none of its items is visible. getItem returns null for
            // entries that are not menu items, such as separators, and those are skipped.
            boolean isEmpty = true;
            if (getItemCount() > 0) {
                for (int i = 0; i < getItemCount(); i++) {
                    JMenuItem item = getItem(i);
                    if (item != null && item.isVisible()) {
                        isEmpty = false;
                        break;
                    }
                }
            }

            // The placeholder keeps the submenu from opening blank.
            if (isEmpty) {
                final Action emptyAction = Actions.createEmptyAction(_context);
                add(SwingAction.create(_context, emptyAction));
            }
            setEnabled(_group.isEnabled());
        }
    }

    /**
     * Keeps an existing submenu in step with its group. Every handler posts its work to the event
     * dispatch thread.
     */
    private static class MenuActionGroupChangeListener extends GroupChangeListener.Adapter {
        private final ActionContext _context;
        private final ActionGroup _group;
        private final FsMenu _menu;

        MenuActionGroupChangeListener(final ActionContext context, final ActionGroup group,
                                      final FsMenu menu) {
            _context = context;
            _group = group;
            _menu = menu;
        }

        @Override
        public void onEnabledStateChanged() {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _menu.setEnabled(_group.isEnabled());
                }
            });
        }

        @Override
        public void onAppearanceChanged() {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateIcon(_menu, _group);
                    _menu.setText(_group.getText());
                    _menu.setVisible(_group.isVisible());
                }
            });
        }

        @Override
        public void onItemsChanged() {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // On each item change the menu is rebuilt from scratch, and the
                    // icon-background choice is read back from the menu's own client property.
                    _menu.removeAll();
                    if (Actions.hasVisibleItems(_group)) {
                        appendGroupItems(_context, _menu.getPopupMenu(), _group, usesBackgroundForIcon(_menu), true);
                    } else {
                        final Action emptyAction = Actions.createEmptyAction(_context);
                        _menu.add(SwingAction.create(_context, emptyAction));
                    }
                    // Enabled state is reapplied after the rebuild, because it is otherwise set
                    // only by the menu's own fill and by onEnabledStateChanged.
                    _menu.setEnabled(_group.isEnabled());
                }
            });
        }
    }

    private static boolean usesBackgroundForIcon(final JMenuItem menuItem) {
        final Boolean useBackgroundForIcon = (Boolean) menuItem.getClientProperty(PROPERTY_USE_BACKGROUND_FOR_ICON);
        // A missing property counts as false, so a component on which it was never set gets no
        // icon background.
        return (useBackgroundForIcon != null) && useBackgroundForIcon;
    }
}
