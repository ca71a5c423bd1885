/*
 * Builds a Swing popup menu from model objects. Each add method wraps a model in a Swing-backed
 * tool, passes that tool back through model.setTool, and appends the tool's component. Radio items
 * added one after another share one ButtonGroup, and any other kind of add closes that group.
 * Submenus are PopupMenuImpl objects that offer the same add methods and keep a reference to the
 * top-level PopupImpl, so a selection at any depth can hide the whole popup. Each submenu gets its
 * contents and its layout on its first selection, and show places the popup relative to the
 * invoker according to the two alignments.
 */
package de.galbevo.firstspirit.ui.common.popup;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.ui.ScrollablePopupMenu;
import de.galbevo.firstspirit.common.gui.FsMenu;
import de.galbevo.firstspirit.ui.gadgets.aspects.toolbar.Action;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuListener;

/**
 * Default <code>Popup</code> implementation.
 *
 */
public class PopupImpl implements Popup {

    private final JPopupMenu _popup;
    private final JComponent _invoker;
    private final int _x;
    private final int _y;
    /**
     * Only SwingConstants.RIGHT changes x in show; any other value leaves x as given. Likewise
     * only BOTTOM in _vAlignment changes y.
     */
    private final int _hAlignment;
    private final int _vAlignment;

    /**
     * Group shared by the current run of consecutive radio items. Null means the next radio item
     * starts a new group.
     */
    private ButtonGroup _buttonGroup;

    /**
     * Creates a new instance.
     *
     * @param invoker
     *        the component that invoked this popup
     * @param x
     *        the x coordinate in <code>invoker</code>'s coordinate space
     * @param y
     *        the y coordinate in <code>invoker</code>'s coordinate space
     * @param hAlignment
     *        the horizontal alignment of this popup
     * @param vAlignment
     *        the vertical alignment of this popup
     */
    public PopupImpl(final JComponent invoker, final int x, final int y, final int hAlignment, final int vAlignment) {

        _popup = new ScrollablePopupMenu();
        // Replaces the layout right after creation, so every item added later is stacked in a
        // single full-width column.
        replaceLayoutManager(_popup);

        _invoker = invoker;
        _x = x;
        _y = y;
        _hAlignment = hAlignment;
        _vAlignment = vAlignment;
    }

    @Override
    public boolean isEmpty() {

        // Only MenuElement children count here, and a separator is not one, so a popup holding
        // nothing but separators reports empty.
        return _popup.getSubElements().length == 0;
    }

    @Override
    public void addItem(final PopupMenuItem.Model model) {

        final ItemImpl item = new ItemImpl(model);
        // The tool is handed to the model before the component is added, so the model can set
        // text, icon and state through it.
        model.setTool(item);
        _popup.add(item.getComponent());
        // Any non-radio entry ends the current radio group. Radio items added after it form a
        // separate group.
        _buttonGroup = null;
    }

    @Override
    public void addCheckboxItem(final PopupCheckboxMenuItem.Model model) {

        final CheckboxItemImpl item = new CheckboxItemImpl(model);
        model.setTool(item);
        _popup.add(item.getComponent());
        _buttonGroup = null;
    }

    @Override
    public void addRadiobuttonItem(final PopupRadiobuttonMenuItem.Model model) {

        // Lazily creates the group that this radio item and any directly following radio items
        // will share.
        if (_buttonGroup == null) _buttonGroup = new ButtonGroup();
        final PopupRadiobuttonMenuItem tool = new RadiobuttonItemImpl(model, _buttonGroup);
        model.setTool(tool);
        // The cast recovers the Swing component from the RadiobuttonItemImpl created above, since
        // the interface type has no getComponent.
        _popup.add(((RadiobuttonItemImpl)tool).getComponent());
    }

    @Override
    public void addMenu(final PopupMenu.Model model) {

        final PopupMenuImpl menu = new PopupMenuImpl(this, model);
        model.setTool(menu);
        JMenu component = menu.getComponent();
        // For a top-level menu, an action event calls onSelection and ignores its boolean result.
        // Nested menus react to mouse and key events instead, through the listeners in
        // PopupMenuImpl.
        component.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                model.onSelection();
            }
        });
        _popup.add(component);
        _buttonGroup = null;
    }

    @Override
    public void addSeparator() {

        _popup.addSeparator();
        _buttonGroup = null;
    }

    @Override
    public void show() {

        // Does nothing for an empty popup or one already showing, so repeated calls are harmless.
        if (_popup.getSubElements().length > 0 && !_popup.isVisible()) {
            int x = _x;
            int y = _y;
            // Example: with x=10, an invoker 200 wide and a popup preferring 80, x becomes
            // 10+200-80=130. The popup's right edge then sits x pixels past the invoker's right
            // edge.
            if (_hAlignment == SwingConstants.RIGHT) {
                x += _invoker.getWidth() - _popup.getPreferredSize().width;
            }
            // Example: with y=50 and a preferred height of 120, y becomes -70, so the popup's
            // bottom edge lands at the given y and the popup opens upward.
            if (_vAlignment == SwingConstants.BOTTOM) y -= _popup.getPreferredSize().height;
            _popup.show(_invoker, x, y);
            _popup.repaint();
        }
    }

    /**
     * Called only by the submenu listeners, when a model's onSelection returns true.
     */
    private void hide() {

        if (_popup.isVisible()) _popup.setVisible(false);
    }

    public void addPopupMenuListener(final PopupMenuListener listener) {

        _popup.addPopupMenuListener(listener);
    }

    public void removePopupMenuListener(final PopupMenuListener listener) {

        _popup.removePopupMenuListener(listener);
    }

    /**
     * Derives from the component's current font, so family and size are kept. Each case sets a
     * single style, so BOLD replaces ITALIC rather than combining with it, and any other enum
     * value resets to plain. A null fontStyle throws a NullPointerException in the switch.
     */
    private static void setFontStyle(final JComponent component, final PopupMenuItem.FontStyle fontStyle) {

        final Font font = component.getFont();

        switch (fontStyle) {

            case ITALIC:
                component.setFont(font.deriveFont(Font.ITALIC));
                break;

            case BOLD:
                component.setFont(font.deriveFont(Font.BOLD));
                break;

            default:
                component.setFont(font.deriveFont(Font.PLAIN));
                break;
        }
    }

    private static void replaceLayoutManager(final JPopupMenu popupMenu) {

        popupMenu.setLayout(new PopupMenuLayout());
    }

    private static class ItemImpl implements PopupMenuItem {

        private final JMenuItem _item;

        ItemImpl(final PopupMenuItem.Model model) {

            _item = new JMenuItem();
            // Passes the Swing event to model.onSelection, wrapped in GuiUtil.execute. The
            // checkbox and radio items instead call onSelection directly with the tool itself.
            _item.addActionListener(e -> GuiUtil.execute(() -> model.onSelection(e)));
        }

        @Override
        public void setIcon(final Icon icon) {

            _item.setIcon(icon);
        }

        @Override
        public void setText(final String text) {

            _item.setText(text);
        }

        @Override
        public void setFontStyle(final PopupMenuItem.FontStyle fontStyle) {

            PopupImpl.setFontStyle(_item, fontStyle);
        }

        @Override
        public void setEnabled(final boolean enabled) {

            _item.setEnabled(enabled);
        }

        @Override
        public void setKeyStroke(final String keyStroke) {

            // KeyStroke.getKeyStroke returns null for a string it cannot parse. In that case the
            // accelerator is left unchanged and only a warning is logged.
            final KeyStroke stroke = KeyStroke.getKeyStroke(keyStroke);

            if (stroke == null) {
                Logging.logWarning("KeyStroke string '" + keyStroke + " is invalid.", Action.class);
                return;
            }

            _item.setAccelerator(stroke);
        }

        public JMenuItem getComponent() {

            return _item;
        }
    }

    private static class CheckboxItemImpl implements PopupCheckboxMenuItem {

        private final JCheckBoxMenuItem _item;

        CheckboxItemImpl(final PopupCheckboxMenuItem.Model model) {

            _item = new JCheckBoxMenuItem();
            _item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {

                    model.onSelection(CheckboxItemImpl.this);
                }
            });
        }

        @Override
        public void setIcon(final Icon icon) {

            _item.setIcon(icon);
        }

        @Override
        public void setText(final String text) {

            _item.setText(text);
            // The visible text is also registered as the component's GUI test name.
            GuiUtil.setGuiTestName(_item, text);
        }

        @Override
        public void setFontStyle(final PopupMenuItem.FontStyle fontStyle) {

            PopupImpl.setFontStyle(_item, fontStyle);
        }

        @Override
        public void setEnabled(final boolean enabled) {

            _item.setEnabled(enabled);
        }

        @Override
        public boolean isSelected() {

            return _item.isSelected();
        }

        @Override
        public void setSelected(final boolean selected) {

            _item.setSelected(selected);
        }

        public JCheckBoxMenuItem getComponent() {

            return _item;
        }
    }

    private static class RadiobuttonItemImpl implements PopupRadiobuttonMenuItem {

        private final JRadioButtonMenuItem _item;
        private final ButtonGroup _buttonGroup;

        RadiobuttonItemImpl(final PopupRadiobuttonMenuItem.Model model, final ButtonGroup buttonGroup) {

            _item = new JRadioButtonMenuItem();
            _item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {

                    model.onSelection(RadiobuttonItemImpl.this);
                }
            });
            _buttonGroup = buttonGroup;
            _buttonGroup.add(_item);
        }

        @Override
        public void setIcon(final Icon icon) {

            _item.setIcon(icon);
        }

        @Override
        public void setText(final String text) {

            _item.setText(text);
            GuiUtil.setGuiTestName(_item, text);
        }

        @Override
        public void setFontStyle(final PopupMenuItem.FontStyle fontStyle) {

            PopupImpl.setFontStyle(_item, fontStyle);
        }

        @Override
        public void setEnabled(final boolean enabled) {

            _item.setEnabled(enabled);
        }

        @Override
        public boolean isSelected() {

            // Reads the selection from the shared group, so the result always matches which radio
            // button the group currently holds.
            return _buttonGroup.isSelected(_item.getModel());
        }

        @Override
        public void setSelected(final boolean selected) {

            // Swing's ButtonGroup only acts when selected is true, so passing false leaves the
            // current selection as it is.
            _buttonGroup.setSelected(_item.getModel(), selected);
        }

        public JRadioButtonMenuItem getComponent() {

            return _item;
        }
    }

    private static class PopupMenuImpl implements PopupMenu {

        /**
         * The top-level popup, passed unchanged to nested submenus so that a selection at any
         * depth can hide it.
         */
        private final PopupImpl _popup;
        private final JMenu _menu;

        /**
         * This submenu's own radio group, separate from the parent's and reset by the same rules
         * as in PopupImpl.
         */
        private ButtonGroup _buttonGroup;

        PopupMenuImpl(final PopupImpl popup, final PopupMenu.Model model) {

            _popup = popup;
            _menu = new FsMenu();

            // A mouse click, or Enter or Space on key release, calls model.onSelection and hides
            // the whole popup when it returns true. The activation listener fills the menu on its
            // first selection.
            _menu.addMouseListener(new MenuMouseListener(_popup, model));
            _menu.addMenuKeyListener(new MenuKeyListener(_popup, model));
            _menu.addMenuListener(new MenuActivationListener(model));
        }

        @Override
        public void setIcon(final Icon icon) {

            _menu.setIcon(icon);
        }

        @Override
        public void setText(final String text) {

            _menu.setText(text);
        }

        @Override
        public void setFontStyle(final PopupMenuItem.FontStyle fontStyle) {

            PopupImpl.setFontStyle(_menu, fontStyle);
        }

        @Override
        public void setEnabled(final boolean enabled) {

            _menu.setEnabled(enabled);
        }

        @Override
        public boolean isEmpty() {

            return _menu.getSubElements().length == 0;
        }

        @Override
        public void addItem(final PopupMenuItem.Model model) {

            final ItemImpl item = new ItemImpl(model);
            model.setTool(item);
            _menu.add(item.getComponent());
            _buttonGroup = null;
        }

        @Override
        public void addCheckboxItem(final PopupCheckboxMenuItem.Model model) {

            final CheckboxItemImpl item = new CheckboxItemImpl(model);
            model.setTool(item);
            _menu.add(item.getComponent());
            _buttonGroup = null;
        }

        @Override
        public void addRadiobuttonItem(final PopupRadiobuttonMenuItem.Model model) {

            if (_buttonGroup == null) _buttonGroup = new ButtonGroup();
            final PopupRadiobuttonMenuItem tool = new RadiobuttonItemImpl(model, this._buttonGroup);
            model.setTool(tool);
            _menu.add(((RadiobuttonItemImpl)tool).getComponent());
        }

        @Override
        public void addMenu(final PopupMenu.Model model) {

            // The nested menu receives the root popup, not this submenu, so hiding always closes
            // the whole popup tree.
            final PopupMenuImpl menu = new PopupMenuImpl(_popup, model);
            model.setTool(menu);
            _menu.add(menu.getComponent());
            _buttonGroup = null;
        }

        @Override
        public void addSeparator() {

            _menu.addSeparator();
            _buttonGroup = null;
        }

        public JMenu getComponent() {

            return _menu;
        }

        private static class MenuMouseListener extends MouseAdapter {

            private final PopupImpl _popup;
            private final PopupMenu.Model _model;

            MenuMouseListener(final PopupImpl popup, final PopupMenu.Model model) {

                _popup = popup;
                _model = model;
            }

            @Override
            public void mouseClicked(final MouseEvent e) {

                // A true result from the model means the click was handled as a final choice, so
                // the whole popup closes.
                if (_model.onSelection()) _popup.hide();
            }
        }

        private static class MenuKeyListener implements javax.swing.event.MenuKeyListener {

            private final PopupImpl _popup;
            private final PopupMenu.Model _model;

            MenuKeyListener(final PopupImpl popup, final PopupMenu.Model model) {

                _popup = popup;
                _model = model;
            }

            @Override
            public void menuKeyTyped(final MenuKeyEvent e) {
                // Ignored.
            }

            @Override
            public void menuKeyPressed(final MenuKeyEvent e) {
                // Ignored.
            }

            @Override
            public void menuKeyReleased(final MenuKeyEvent e) {

                // Only Enter and Space act, and only on release, matching the mouse-click path
                // above.
                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    if (_model.onSelection()) _popup.hide();
                }
            }
        }

        /**
         * Non-static so that it can reach _menu and the enclosing PopupMenuImpl.
         */
        private class MenuActivationListener implements MenuListener {

            private final PopupMenu.Model _model;

            MenuActivationListener(final PopupMenu.Model model) {

                _model = model;
            }

            @Override
            public void menuSelected(final MenuEvent e) {

                // The listener removes itself first, so onActivation runs only on the first
                // selection. Later openings reuse the items added then.
                _menu.removeMenuListener(this);
                // The submenu's own popup gets the same single-column layout as the top-level
                // popup before any items are added.
                replaceLayoutManager(_menu.getPopupMenu());
                // The model fills the submenu here through the add methods of this PopupMenuImpl.
                _model.onActivation(PopupMenuImpl.this);
            }

            @Override
            public void menuDeselected(final MenuEvent e) {
                // Ignored.
            }

            @Override
            public void menuCanceled(final MenuEvent e) {
                // Ignored.
            }
        }
    }

    /**
     * GridBagLayout applies defaultConstraints to components added without constraints, which is
     * how JPopupMenu.add places them.
     */
    private static class PopupMenuLayout extends GridBagLayout {

        PopupMenuLayout() {

            // REMAINDER puts each component in its own row, and HORIZONTAL stretches every row to
            // the width of the widest item.
            defaultConstraints.gridwidth = GridBagConstraints.REMAINDER;
            defaultConstraints.fill = GridBagConstraints.HORIZONTAL;
        }
    }
}
