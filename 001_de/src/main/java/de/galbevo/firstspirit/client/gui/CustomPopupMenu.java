package de.galbevo.firstspirit.client.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.FsPopupMenu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * A pop-up menu that can contain action icons.
 *
 */
public class CustomPopupMenu extends FsPopupMenu {
    private static final Class<?> LOGGER = CustomPopupMenu.class;

    /**
     * Spacers are padded onto menu texts. The startsWith and endsWith checks keep repeated
     * customizing from adding them twice.
     */
    private static final String _textGapSpacer = "  "; //$NON-NLS-1$
    private static final String _accGapSpacer = "            "; //$NON-NLS-1$
    private static final String _submenuGapSpacer = "  "; //$NON-NLS-1$
    /**
     * Width of EmptyIcon, reserved for items without an icon so their texts line up with icon
     * items.
     */
    private static final int _emptyIconWidth = 19; //px

    /**
     * Creates a popup menu without any further initialization.
     */
    public CustomPopupMenu() {
        super();
    }

    /**
     * Constructs a popup menu with the specified label.
     *
     * @param label the label.
     */
    public CustomPopupMenu(String label) {
        super(label);
    }

    /**
     * Customizes a menu item for proper rendering of its subinformation.
     *
     * @param menuItem        the menu item to augment.
     * @param paintEmptyIcons Whether an empty space for a missing icon should be reserved, too.
     */
    private static void customize(JMenuItem menuItem, boolean paintEmptyIcons) {
        // Children of a submenu get empty icons only if at least one sibling has an icon.
        // Recursion covers nested submenus.
        if (menuItem instanceof JMenu) {
            Component[] components = ((JMenu) menuItem).getMenuComponents();
            if (components != null) {
                boolean hasIcons = false;
                for (Component component : components) {
                    if (component instanceof AbstractButton && ((AbstractButton) component).getIcon() != null) {
                        hasIcons = true;
                        break;
                    }
                }
                for (Component component : components) {
                    if (component instanceof JMenuItem) {
                        customize((JMenuItem) component, hasIcons);
                    }
                }
            }
        }
        menuItem.setToolTipText(null);
        if (menuItem instanceof JMenu || menuItem instanceof JRadioButtonMenuItem) {
        } else if (menuItem instanceof JCheckBoxMenuItem) {
        }
        // Check box and radio items never receive the empty icon.
        if (paintEmptyIcons && menuItem.getIcon() == null && !(menuItem instanceof JCheckBoxMenuItem) && !(menuItem instanceof JRadioButtonMenuItem)) {
            menuItem.setIcon(EmptyIcon.INSTANCE);
        }
        if (menuItem.getText() != null) {
            // Example: "Open" becomes "  Open" on the first pass and stays so afterwards.
            if (!menuItem.getText().startsWith(_textGapSpacer)) {
                menuItem.setText(_textGapSpacer + menuItem.getText());
            }
            // Items with an accelerator get twelve trailing spaces, and submenus without one get
            // two.
            if (menuItem.getAccelerator() != null) {
                if (!menuItem.getText().endsWith(_accGapSpacer)) {
                    menuItem.setText(menuItem.getText() + _accGapSpacer);
                }
            } else if (menuItem instanceof JMenu && !menuItem.getText().endsWith(_submenuGapSpacer)) {
                menuItem.setText(menuItem.getText() + _submenuGapSpacer);
            }
        }
    }

    /**
     * Customizes the menu items and shows the menu later on the event dispatch thread,
     * provided the invoker is still showing.
     */
    @Override
    public void show(final Component invoker, final int x, final int y) {
    	// Customizing and showing are deferred to the event dispatch thread. The invoker is
    	// checked then, because it may have stopped showing in the meantime. repaint runs either
    	// way.
    	EventDispatchThreadHelper.invokeLater(new Runnable() {
			
			@Override
			public void run() {
		        // Every call to show customizes again; the spacer checks keep texts from growing.
		        for (int i = 0; i < CustomPopupMenu.this.getSubElements().length; i++) {
		            if (CustomPopupMenu.this.getSubElements()[i] instanceof JMenuItem) {
		                customize((JMenuItem) CustomPopupMenu.this.getSubElements()[i], true);
		            }
		        }
		        if (invoker.isShowing()) {
		            CustomPopupMenu.super.show(invoker, x, y);
		        }
		        CustomPopupMenu.this.repaint();
			}
		});
    }

    /**
     * This method overwrites the default behaviour of adding action entries.
     * <p/>
     * In addition to the defined behaviour it handles <code>null</code> parameters and invisible actions, it also checks
     * if the action contains an icon and if it contains an disabled icon. If not, the disabled icon is taken from the
     * normal icon.
     */
    @Override
    public JMenuItem _add(Action action) {
        if (action == null) {
            if (Logging.isDebugEnabled(LOGGER)) {
                Logging.logDebug("add(Action) with 'null'", new Exception("StackTrace"), LOGGER);
            }
            return null;
        }

        // Only an explicit Boolean.FALSE hides the action; a missing "Visible" value counts as
        // visible. Hidden actions get no item, and null is returned.
        if (Boolean.FALSE.equals(action.getValue("Visible"))) {
            return null;
        }

        return customizeMenuItem(super._add(action));
    }

    /**
     * The disabled icon is read before the icon is wrapped, so a missing disabled icon is replaced
     * by the unwrapped original.
     */
    private static JMenuItem customizeMenuItem(JMenuItem item) {
        // -------------- put icon on the popup background and set disabled icon if necessary
        final Icon icon = item.getIcon();
        if (icon != null) {
            final Icon disabledIcon = item.getDisabledIcon();

            // check for Overlay
            if (!(icon instanceof OverlayIcon)) {
                item.setIcon(new OverlayIcon(IconLibrary.popupMenuIconBackground, icon));
            }
            if (disabledIcon == null) {
                item.setDisabledIcon(icon);
            }
        }

        return item;
    }

    @Override
    public JMenuItem _add(JMenuItem mni) {
        if (mni == null) {
            if (Logging.isDebugEnabled(LOGGER)) {
                // Index 3 is the frame two calls above this method, used to name where the null
                // came from.
                final StackTraceElement e = Thread.currentThread().getStackTrace()[3];
                Logging.logDebug(
                    "add(JMenuItem) with 'null' at " +
                    e.getClassName() + '.' + e.getMethodName() + '(' + e.getFileName() + ':' + e.getLineNumber() +
                    ')',
                    LOGGER);
            }
            return null;
        }
        return super._add(customizeMenuItem(mni));
    }

    @Override
    public Component _add(Component component) {
        // Non-Swing components are wrapped in a panel behind an EmptyIcon label, so they indent
        // like icon items.
        if (!(component instanceof JComponent)) {
            Container panel = new JPanel();
            panel.add(new JLabel(EmptyIcon.INSTANCE));
            panel.add(component);
            component = panel;
        }
        return super._add(component);
    }

    /**
     * Creates a menu item that can be used as a header in a pop-up menu.
     *
     * @param s The label of the menu item.
     * @return the menu item.
     */
    public JMenuItem createLabelItem(String s) {
        return createLabelItem(null, s, getBackground());
    }

    /**
     * Creates a menu item that can be used as a header in a pop-up menu.
     *
     * @param icon       The icon of the menu item (may be null).
     * @param s          The label of the menu item.
     * @param background The background color of the menu item
     * @return the menu item.
     */
    public JMenuItem createLabelItem(Icon icon, String s, Color background) {
        JMenuItem item = new CustomMenuItem(s, background);
        if (icon != null) {
            item.setIcon(icon);
        }
        // A header item is disabled and not focusable, so it can be neither chosen nor reached by
        // keyboard.
        item.setEnabled(false);
        item.setRequestFocusEnabled(false);
        item.setRolloverEnabled(false);
        item.setFocusable(false);
        item.setArmed(false);
        item.setBackground(background);
        item.setForeground(getForeground());
        item.setFont(item.getFont().deriveFont(Font.BOLD));
        item.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        return item;
    }

    /**
     * Invisible icon that only reserves horizontal space.
     */
    private static class EmptyIcon implements Icon {

        static final Icon INSTANCE = new EmptyIcon();

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // empty implementation
        }

        @Override
        public int getIconWidth() {
            return _emptyIconWidth;
        }

        @Override
        public int getIconHeight() {
            // Zero height, so the icon adds width but never row height.
            return 0;
        }
    }

    /**
     * Custom <code>JMenuItem</code> which overrides the default rollover effect to not be rendered.
     */
    private static class CustomMenuItem extends JMenuItem {

        private final Color _background;

        private CustomMenuItem(String s, Color background) {
            super(s);
            _background = background;
        }

        /**
         * Rollover and selection are always reported off, so the header is never highlighted.
         */
        @Override
        public boolean isRolloverEnabled() {
            return false;
        }

        @Override
        public boolean isSelected() {
            return false;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Fills the whole area with the given background before Swing paints the text, so the
            // header colour always shows.
            GuiUtil.configureGraphics(g);
            g.setColor(_background);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(getFont().deriveFont(Font.BOLD));
            super.paintComponent(g);
        }
    }
}
