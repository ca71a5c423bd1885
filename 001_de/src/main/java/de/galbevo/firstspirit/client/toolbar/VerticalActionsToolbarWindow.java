/*
 * Shows a group of actions as a vertical column of buttons in a small owned window, and hides that
 * window as soon as any of those buttons is pressed. The window owns one inner toolbar and keeps
 * the action context that every button is created with. addActionGroup on the window forwards to
 * the toolbar and then re-packs, so the window grows to fit the new rows. The toolbar walks a
 * group's items recursively. Separators become horizontal lines and actions become padded buttons.
 * A nested non-inline group with a primary action becomes one row that pairs that action's button
 * with a "more" toggle, and any other nested group is flattened into its own items.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.firstspirit.common.gui.FsColors;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.PresentableItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * Toolbar for actions.
 *
 */
class VerticalActionsToolbarWindow extends SelfDisposingWindow {

  private final ActionContext _context;
  private final VerticalActionsToolbar _toolbar;

  VerticalActionsToolbarWindow(final Window owner, final ActionContext context) {
    super(owner);
    _context = context;

    _toolbar = new VerticalActionsToolbar();
    // This matte border replaces the empty border that the toolbar constructor set, so the toolbar
    // ends up framed by a one-pixel line in the look-and-feel's active caption border colour.
    _toolbar.setBorder(BorderFactory.createMatteBorder(
        1, 1, 1, 1,
        UIManager.getColor("activeCaptionBorder")));

    setLayout(new BorderLayout());
    add(_toolbar, BorderLayout.CENTER);
    pack();
  }

  /**
   * Adds an {@link ActionGroup} to the toolbar.
   *
   * @param actionGroup Actions to add.
   */
  void addActionGroup(final ActionGroup actionGroup) {
    // Passing true forces the top-level group to be expanded into its items, even when it has a
    // primary action and is not inline; pack() is needed because the window's size is only fixed
    // by packing.
    _toolbar.addActionGroup(actionGroup, true);
    pack();
  }

  private ActionContext getActionContext() {
    return _context;
  }

  private class VerticalActionsToolbar extends JToolBar {

    VerticalActionsToolbar() {
      super();
      setFloatable(false);
      setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
      // A Swing client property that asks look and feels supporting it to paint the toolbar's
      // buttons in rollover style.
      putClientProperty("JToolBar.isRollover", Boolean.TRUE);
      setLayout(new VerticalActionsToolbarLayout());
    }

    /**
     * addAnyway is true only for the call from the window; recursive calls pass false, so only
     * nested groups can collapse into a primary-button row. An invisible group is dropped together
     * with all of its children.
     */
    void addActionGroup(final ActionGroup group, final boolean addAnyway) {
      if (!group.isVisible()) {
        return;
      }

      final Action primaryAction = group.getPrimaryAction();

      if (primaryAction != null && !group.isInline() && !addAnyway) {
        final JPanel container = new JPanel(new BorderLayout());
        final AbstractButton button = ActionsToolbars.createActionButton(getActionContext(), primaryAction, true, true);
        button.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(final ActionEvent e) {
            // Pressing the primary action hides the whole window rather than leaving it open over
            // the owner.
            VerticalActionsToolbarWindow.this.setVisible(false);
          }
        });
        // Adds 15 px of empty space on the button's right, outside its own border, next to the
        // "more" toggle.
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(0, 0, 0, 15), button.getBorder()));
        final MoreToggleButton moreButton = ActionsToolbars.createMoreToggleButton(getActionContext(), group);
        container.add(button, BorderLayout.CENTER);
        container.add(moreButton, BorderLayout.EAST);
        // Separator rows also count as components. The row that ends up first therefore gets no
        // top divider, and every later row does.
        if (getComponentCount() > 0) {
          container.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
              FsColors.Font.LIGHTESTGREY));
        }
        add(container);
      } else {
        for (final Item childItem : group.getItems()) {
          // Only PresentableItems can be hidden; other item kinds are never filtered here.
          if (childItem instanceof PresentableItem && !(((PresentableItem) childItem).isVisible())) {
            continue;
          }
          if (childItem instanceof de.galbevo.firstspirit.ui.actions.Separator) {
            final JPanel container = new JPanel();
            container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
            container.add(new JSeparator(SwingConstants.HORIZONTAL));
            add(container);
          } else if (childItem instanceof ActionGroup) {
            // Nested groups recurse with addAnyway false, so a non-inline nested group with a
            // primary action becomes a single row instead of being flattened.
            addActionGroup((ActionGroup) childItem, false);
          } else if (childItem instanceof Action) {
            final JPanel container = new JPanel(new BorderLayout());
            final AbstractButton actionButton = ActionsToolbars.createActionButton(
                getActionContext(), (Action) childItem, true, true);
            actionButton.addActionListener(new ActionListener() {
              @Override
              public void actionPerformed(final ActionEvent e) {
                VerticalActionsToolbarWindow.this.setVisible(false);
              }
            });
            container.add(actionButton);
            // Plain action buttons get 30 px of right padding, twice the 15 px given to a
            // primary-action button that has a toggle beside it.
            actionButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(0, 0, 0, 30), actionButton.getBorder()));
            if (getComponentCount() > 0) {
              container.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0,
                  FsColors.Font.LIGHTESTGREY));
            }
            add(container);
          }
        }
      }
    }
  }

  /**
   * Components added without constraints use these defaults. REMAINDER ends the row after every
   * component, so rows stack vertically. weightx 1 with HORIZONTAL fill stretches each row to the
   * full width, and the -1 side insets push each row one pixel past its cell on both sides.
   */
  private static class VerticalActionsToolbarLayout extends GridBagLayout {

    VerticalActionsToolbarLayout() {
      super();
      defaultConstraints.gridwidth = GridBagConstraints.REMAINDER;
      defaultConstraints.weightx = 1;
      defaultConstraints.anchor = GridBagConstraints.WEST;
      defaultConstraints.fill = GridBagConstraints.HORIZONTAL;
      defaultConstraints.insets = new Insets(0, -1, 0, -1);
    }
  }
}
