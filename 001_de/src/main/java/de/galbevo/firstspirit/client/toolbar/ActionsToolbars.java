/*
 * Builds Swing toolbar buttons from framework actions and keeps each button in step with later
 * changes to its action. createActionButton wraps an action in a SwingAction and picks a toggle or
 * plain button from its Selectable aspect. It derives five icon states through a
 * ToolbarButtonIconFactory from createIconFactory, and a change listener rebuilds those icons
 * whenever the action's appearance changes. createMoreToggleButton wraps a group in
 * MoreToggleActionGroup, a mirror of the group without its primary actions, and in an
 * OpenGroupAction that shows the mirror as a popup under the toggle; HideListener deselects the
 * toggle when the popup closes.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.actions.AbstractActionGroup;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Actions;
import de.galbevo.firstspirit.ui.actions.ChangeListener;
import de.galbevo.firstspirit.ui.actions.GroupChangeListener;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.PresentableItem;
import de.galbevo.firstspirit.ui.actions.aspects.LazyLoading;
import de.galbevo.firstspirit.ui.actions.aspects.Selectable;
import de.galbevo.firstspirit.ui.actions.swing.EventImpl;
import de.galbevo.firstspirit.ui.actions.swing.Menus;
import de.galbevo.firstspirit.ui.actions.swing.SwingAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Helper class for Action UI toolbar components.
 */
enum ActionsToolbars {;

  /**
   * Placeholder replaced by the item's identifier when a GUI test name is built from a pattern.
   */
  private static final String IDENTIFIER = "%IDENTIFIER%";
  /**
   * For an identifier "save" this pattern yields the test name "more{save}".
   */
  private static final String MORE_NAME_PATTERN = "more{" + IDENTIFIER + '}';

  static final int BUTTON_HEIGHT = 38;


  /**
   * standalone selects the NORMAL_BUTTON icon style, otherwise MORE_BUTTON; showActionText decides
   * whether the label or only the icon is shown.
   */
  static AbstractButton createActionButton(final ActionContext context, final Action action, final boolean standalone, final boolean showActionText) {
    final ToolbarButtonType type = standalone ? ToolbarButtonType.NORMAL_BUTTON : ToolbarButtonType.MORE_BUTTON;

    final ToolbarButtonIconFactory iconFactory = createIconFactory(type, action, context);

    final Selectable selectable = action.getAspect(Selectable.TYPE);

    final SwingAction swingAction = SwingAction.create(context, action);
    final AbstractButton button;
    // Only a togglable Selectable aspect gives a JToggleButton, so Swing keeps the
    // pressed/selected state; every other action gets a plain JButton.
    if (selectable != null && selectable.isTogglable()) {
      button = new JToggleButton(swingAction);
    } else {
      button = new JButton(swingAction);
    }

    if (showActionText) {
      // When the text is shown, the tooltip is cleared; otherwise the text is hidden and only the
      // icon remains.
      button.setToolTipText(null);
    } else {
      button.setHideActionText(true);
    }

    // Flat look: no border, no filled background and no focus, so the buttons take no keyboard
    // focus.
    button.setBorder(null);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setFocusable(false);
    button.setFocusPainted(false);
    button.setHorizontalAlignment(SwingConstants.LEFT);
    button.setAlignmentX(Component.LEFT_ALIGNMENT);
    button.setIconTextGap(15);

    setGuiTestIdentifier(context, action, button, null);

    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        // A single middle or right click also runs the action directly, but only while it is
        // enabled; a tracking failure is logged at debug level and does not stop the action from
        // running.
        if ((SwingUtilities.isMiddleMouseButton(e) || SwingUtilities.isRightMouseButton(e))
            && e.getClickCount() == 1 && action.isEnabled()) {
          try {
            Actions.track(context, action);
          } catch (Throwable t) {
            Logging.logDebug("Tracking error", t, this.getClass());
          }
          action.perform(EventImpl.create(e));
        }
      }
    });

    // Applies the initial icons, selection and visibility before any change events arrive.
    updateButton(context, action, button, iconFactory);

    action.addChangeListener(new ChangeListener.Adapter() {
      @Override
      public void onEnabledStateChanged() {
        // Enabled state comes from a non-Swing listener, so it is applied later on the event
        // dispatch thread.
        EventDispatchThreadHelper.invokeLater(() -> button.setEnabled(action.isEnabled()));
      }

      @Override
      public void onAppearanceChanged() {
        // A fresh factory is built because the action may now return different icons.
        final ToolbarButtonIconFactory iconFactory = createIconFactory(type, action, context);
        updateButton(context, action, button, iconFactory);
      }
    });

    return button;
  }

  /**
   * The ActionAgent identifier is preferred; the item's text is the fallback, and if both are null
   * no test name is set.
   */
  private static void setGuiTestIdentifier(ActionContext context, PresentableItem item, JComponent component, String pattern) {
    final String identifier = context.requireSpecialist(ActionAgent.TYPE).getIdentifier(item);
    if (identifier != null) {
      setGuiTestIdentifier(component, identifier, pattern);
    } else {
      final String text = item.getText();
      if (text != null) {
        setGuiTestIdentifier(component, text, pattern);
      }
    }
  }

  private static void setGuiTestIdentifier(JComponent component, String identifier, String pattern) {
    if (pattern != null) {
      GuiUtil.setGuiTestName(component, pattern.replace(IDENTIFIER, identifier));
    } else {
      GuiUtil.setGuiTestName(component, identifier);
    }
  }

  /**
   * Each icon state is created and applied on its own, so an exception for one state leaves the
   * others unaffected.
   */
  private static void updateButton(final ActionContext context, final Action action, final AbstractButton button, final ToolbarButtonIconFactory iconFactory) {
    updateButton(context, action, iconFactory::createNormalIcon, button::setIcon);
    updateButton(context, action, iconFactory::createPressedIcon, button::setPressedIcon);
    updateButton(context, action, iconFactory::createRolloverIcon, button::setRolloverIcon);
    updateButton(context, action, iconFactory::createDisabledIcon, button::setDisabledIcon);
    updateButton(context, action, iconFactory::createSelectedIcon, button::setSelectedIcon);

    final Selectable selectable = action.getAspect(Selectable.TYPE);
    // Selection is applied only when the action has a Selectable aspect; visibility always follows
    // the action.
    EventDispatchThreadHelper.invokeLater(() -> {
      if (selectable != null) {
        button.setSelected(selectable.isSelected());
      }
      button.setVisible(action.isVisible());
    });
  }

  /**
   * The icon is created on the calling thread and set on the event dispatch thread; a
   * RuntimeException is logged with identifier, text and class, and that icon state keeps its
   * previous value.
   */
  private static void updateButton(final ActionContext context, final Action action, final Supplier<Icon> iconSupplier, final Consumer<Icon> iconConsumer) {
    try {
      final Icon icon = iconSupplier.get();
      EventDispatchThreadHelper.invokeLater(() -> iconConsumer.accept(icon));
    } catch (RuntimeException re) {
      final String identifier = context.requireSpecialist(ActionAgent.TYPE).getIdentifier(action);
      Logging.logError("Error creating action button [identifier=" + identifier + ", text=" + action.getText() + ", class=" + action.getClass().getName() + "] - " + re,
          re, ActionsToolbars.class);
    }
  }

  /**
   * The button works on the mirror group rather than the given group, and its test name follows
   * MORE_NAME_PATTERN.
   */
  static MoreToggleButton createMoreToggleButton(ActionContext context, ActionGroup group) {
    final MoreToggleActionGroup moreToggleActionGroup = new MoreToggleActionGroup(context, group);
    final OpenGroupAction action = new OpenGroupAction(context, moreToggleActionGroup);
    final MoreToggleButton button = new MoreToggleButton(action);

    setGuiTestIdentifier(context, group, button, MORE_NAME_PATTERN);

    return button;
  }

  /**
   * Without an action icon the library's default normal/pressed pair is used and any rollover icon
   * is dropped; a missing pressed icon falls back to the normal icon; the selected icon stays null
   * without a Selectable aspect.
   */
  private static ToolbarButtonIconFactory createIconFactory(ToolbarButtonType buttonType, Action action, ActionContext context) {
    Icon icon = action.getIcon();
    Icon pressedIcon = action.getPressedIcon();
    Icon rollOverIcon = action.getRolloverIcon();

    final Selectable selectable = action.getAspect(Selectable.TYPE);
    Icon selectedIcon = (selectable != null ? selectable.getSelectedIcon() : null);

    if (icon == null) {
      icon = IconLibrary.getIcon("toolbar/toolbar-action");
      pressedIcon = IconLibrary.getIcon("toolbar/toolbar-action-pressed");
      rollOverIcon = null;
    }
    if (pressedIcon == null) {
      pressedIcon = icon;
    }

    // A size mismatch between normal and pressed icon only causes a warning; the factory is still
    // built with both icons.
    if (icon.getIconWidth() != pressedIcon.getIconWidth() || icon.getIconHeight() != pressedIcon.getIconHeight()) {
      if (Logging.isWarnEnabled(ToolbarButtonIconFactory.class)) {
        final String identifier = context.requireSpecialist(ActionAgent.TYPE).getIdentifier(action);
        Logging.logWarning("Different action icon sizes [identifier=" + identifier + ", text=" + action.getText() + ", class=" + action.getClass().getName() + ']',
            ToolbarButtonIconFactory.class);
      }
    }

    return new ToolbarButtonIconFactory(buttonType, icon, rollOverIcon, pressedIcon, selectedIcon);
  }

  /**
   * Swing action behind the "more" toggle; its enabled state is recomputed whenever the group's
   * enabled state or items change.
   */
  private static class OpenGroupAction extends AbstractAction {
    private final ActionContext _context;
    private final ActionGroup _group;

    OpenGroupAction(final ActionContext context, final ActionGroup group) {
      _context = context;
      _group = group;
      update();
      _group.addChangeListener(new GroupChangeListener.Adapter() {
        @Override
        public void onEnabledStateChanged() {
          update();
        }

        @Override
        public void onItemsChanged() {
          update();
        }
      });
    }

    private void update() {
      // A lazily loading group stays enabled even with no visible items yet, because its items
      // only appear after update.
      EventDispatchThreadHelper.invokeLater(() -> setEnabled(_group.getAspect(LazyLoading.TYPE) != null || Actions.hasVisibleItems(_group)));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // The action fires on both select and deselect of the toggle; only a select opens the popup,
      // so deselecting does nothing here.
      final JToggleButton button = (JToggleButton) e.getSource();
      if (!button.isSelected()) {
        return;
      }

      // Update the group
      _group.update();

      final JPopupMenu popup = Menus.createPopup(_context, _group, false);
      popup.addPopupMenuListener(new HideListener(button));
      // The popup opens directly below the button.
      popup.show(button, 0, button.getHeight());
      // The first selected entry is highlighted in the menu selection, so the open popup points at
      // the current choice.
      for (MenuElement menuElement : popup.getSubElements()) {
        if (menuElement instanceof AbstractButton && ((AbstractButton) menuElement).isSelected()) {
          MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[] {popup, menuElement});
          break;
        }
      }
    }
  }

  /**
   * Deselects the toggle each time its popup hides, so the next click selects it again and reopens
   * the popup.
   */
  private static class HideListener implements PopupMenuListener {
    private final JToggleButton _button;

    HideListener(final JToggleButton button) {
      _button = button;
    }

    @Override
    public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
    }

    @Override
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
      _button.setSelected(false);
    }

    @Override
    public void popupMenuCanceled(final PopupMenuEvent e) {
    }
  }

  /**
   * Mirror of a delegate group that leaves out the delegate's primary actions; one listener on the
   * delegate and on each mirrored item rebuilds the mirror on appearance or item changes.
   */
  private static class MoreToggleActionGroup extends AbstractActionGroup {
    private final ActionGroup _delegate;
    private final GroupChangeListener.Adapter _changeListener;

    MoreToggleActionGroup(ActionContext context, ActionGroup delegate) {
      super(context, false);
      _delegate = delegate;
      _changeListener = new GroupChangeListener.Adapter() {
        @Override
        public void onAppearanceChanged() {
          update();
        }

        @Override
        public void onItemsChanged() {
          update();
        }
      };
      _delegate.addChangeListener(_changeListener);
      update();
    }

    @Override
    protected void updateImpl() {
      // Unregister old items
      for (Item item : getItems()) {
        if (item instanceof Action) {
          ((Action) item).removeChangeListener(_changeListener);
        } else if (item instanceof ActionGroup) {
          ((ActionGroup) item).removeChangeListener(_changeListener);
        }
      }

      clear(true);
      for (Item item : _delegate.getItems()) {
        // Primary actions of the delegate are left out of the mirror.
        if (item instanceof Action && _delegate.isPrimaryAction((Action) item)) {
          continue;
        }

        if (item instanceof Action) {
          ((Action) item).addChangeListener(_changeListener);
        } else if (item instanceof ActionGroup) {
          ((ActionGroup) item).addChangeListener(_changeListener);
        }
        add(item, true);
      }

      // This notification reaches OpenGroupAction's listener, which then recomputes the toggle's
      // enabled state.
      notifyItemsChanged();
    }
  }

}
