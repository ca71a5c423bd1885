/*
 * Renders an action-driven toggle button that shows only an icon, with no text, border, focus
 * painting or margin, and builds its icon set from a toolbar icon chosen by store type.
 * updateIcons derives every icon state from one ToolbarButtonIconFactory and runs again on each
 * setStoreType call; a null store type means GLOBALSTORE. Two listeners swap the rollover icons:
 * after a click the hover image is replaced by the plain normal or selected image, and leaving the
 * button restores the hover images. setSelected picks the pressed icon for the new state, and a
 * custom listener forwards action property changes to the button.
 */
package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.toolbar.ToolbarButtonIconFactory;
import de.galbevo.firstspirit.client.toolbar.ToolbarButtonType;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class CMSToggleEditButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    /**
     * Used in the constructor both as the component name and, through GuiUtil, as the GUI-test
     * name.
     */
    public static final String GUI_TEST_IDENT_TOGGLE_EDIT_BUTTON = "toggleEditButton"; //$NON-NLS-1$  

    /**
     * These icon fields are transient, so they are not serialized with the button; updateIcons
     * refills all of them.
     */
    private transient Icon _mouseOverSelected; // used for rollover when selected
    private transient Icon _mouseOver; // used for rollover when not selected
    private transient Icon _selected; // used when selected
    private transient Icon _normal; // used for all normal rendering
    private transient Icon _pressed;
    private transient Icon _selectedPressed;

    /**
     * Stays null until setStoreType is called; updateIcons treats null as GLOBALSTORE.
     */
    private Store.Type _storeType;

    public CMSToggleEditButton(final Action editAction) {
        super(editAction);

        setName(GUI_TEST_IDENT_TOGGLE_EDIT_BUTTON);
        GuiUtil.setGuiTestName(this, getName());

        // Runs before any store type is set, so the initial icons are the GLOBALSTORE ones.
        updateIcons();

        // Leaving the button puts back the hover images that the action listener below may have
        // replaced after a click.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent mouseEvent) {
                setRolloverIcon(_mouseOver);
                setRolloverSelectedIcon(_mouseOverSelected);
            }
        });

        // After a click the pointer is still over the button; replacing the rollover image with
        // the plain image for the new state hides the hover effect until the mouse exits.
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (isSelected()) {
                    setRolloverSelectedIcon(_selected);
                } else {
                    setRolloverIcon(_normal);
                }
            }
        });


        // Turns off focus, fill, border and margin so that only the icon is drawn.
        setFocusable(false);
        setContentAreaFilled(false);
        setFocusPainted(false); // no border when selected
        setBorder(null); // another fix to get rid of the border when selected
        setBorderPainted(false);
        setMargin(new Insets(0, 0, 0, 0));
        setRequestFocusEnabled(false);
    }

    public void setStoreType(Store.Type type) {
        // Null falls back to GLOBALSTORE; every call rebuilds all icons, so the look of a button
        // already on screen can be switched.
        if (type != null) {
            _storeType = type;
        } else {
            _storeType = Store.Type.GLOBALSTORE;
        }
        updateIcons();
    }

    private void updateIcons() {
        final Store.Type dsType = (_storeType != null) ? _storeType : Store.Type.GLOBALSTORE;

        final ImageIcon normalEditIcon = IconLibrary.getIcon("toolbar-view-enabled_" +
                dsType.getName().toLowerCase(Locale.ENGLISH));

        // Only the store-specific normal icon and the shared selected edit icon are passed in;
        // every state below is derived from this factory.
        ToolbarButtonIconFactory factory =
                new ToolbarButtonIconFactory(
                    ToolbarButtonType.NORMAL_BUTTON,
                    normalEditIcon,
                    null,
                    null,
                    IconLibrary.Toolbar_Edit_Selected);

        // The hover-selected, selected and selected-pressed states all use the selected image.
        _mouseOverSelected = factory.createSelectedIcon();
        _mouseOver = factory.createRolloverIcon();
        _selected = factory.createSelectedIcon();
        _normal = factory.createNormalIcon();
        _pressed = factory.createPressedIcon();
        _selectedPressed = factory.createSelectedIcon();

        setDisabledIcon(factory.createDisabledIcon());
        setDisabledSelectedIcon(factory.createDisabledIcon());

        // Each helper stores its icon in a field; the last two calls then set the rollover icons,
        // so hovering shows the rollover image when unselected and the selected image when
        // selected.
        setNormalEditIcon(factory.createNormalIcon());
        setMouseOverSelectedEditIcon(factory.createSelectedIcon());
        setMouseOverEditIcon(factory.createRolloverIcon());
        setSelectedEditIcon(factory.createSelectedIcon());
        setPressedEditIcon(factory.createPressedIcon());
        setSelectedPressedEditIcon(factory.createSelectedIcon());
        setRolloverIcon(factory.createRolloverIcon());
        setRolloverSelectedIcon(factory.createSelectedIcon());
    }

    @Override
    public void setSelected(boolean b) {
        // The pressed icon is chosen before the state changes; this override also runs when the
        // action's selected property changes through the listener below.
        setPressedIcon(b ? _selectedPressed : _pressed);
        super.setSelected(b);
    }

    @Override
    public String getText() {
        // Always returns null, so no label is painted even when the action's name is copied into
        // the button text.
        return null; // we don't want any labels
    }

    private void setMouseOverSelectedEditIcon(Icon mouseOverSelected) {
        _mouseOverSelected = mouseOverSelected;
        setRolloverIcon(mouseOverSelected);
    }

    private void setMouseOverEditIcon(Icon mouseOver) {
        _mouseOver = mouseOver;
        setRolloverSelectedIcon(mouseOver);
    }

    private void setSelectedEditIcon(Icon selected) {
        _selected = selected;
        setSelectedIcon(selected);
    }

    private void setNormalEditIcon(Icon normal) {
        _normal = normal;
        setIcon(normal);
    }

    /**
     * These two setters only store the icon; setSelected reads the fields to choose the pressed
     * icon.
     */
    private void setPressedEditIcon(Icon pressed) {
        _pressed = pressed;
    }

    private void setSelectedPressedEditIcon(Icon selectedPressed) {
        _selectedPressed = selectedPressed;
    }

    /**
     * Replaces the default listener so that action property changes go through
     * CMSActionPropertyChangeListener, which handles only the properties it checks and ignores the
     * rest.
     */
    @Override
    protected PropertyChangeListener createActionPropertyChangeListener(Action a) {
        /*
         * Custom action property change listener based on the original implementation.
         */
        return new CMSActionPropertyChangeListener(this);
    }

    /**
     * Forwards changes of the action's properties (name, tooltip, enabled and selected state,
     * icon, mnemonic and action command) to the button.
     */
    private static class CMSActionPropertyChangeListener implements PropertyChangeListener {

        AbstractButton _button;

        CMSActionPropertyChangeListener(AbstractButton b) {
            _button = b;
        }

        @Override
        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            AbstractButton button = _button;
            // When there is no button left to update, the listener unregisters itself from the
            // action that fired the event.
            if (button == null) {
                // no button to update, so detach from the action
                Action action = (Action) e.getSource();
                action.removePropertyChangeListener(this);
            } else {
                if (e.getPropertyName().equals(Action.NAME)) {
                    // The text is copied only when the hideActionText client property is absent or
                    // false; getText on this button still returns null.
                    Boolean hide = (Boolean) button.getClientProperty("hideActionText");
                    if (hide == null || hide == Boolean.FALSE) {
                        String text = (String) e.getNewValue();
                        button.setText(text);
                        button.repaint();
                    }
                } else if (Action.SHORT_DESCRIPTION.equals(e.getPropertyName())) {
                    String text = (String) e.getNewValue();
                    button.setToolTipText(text);
                } else if ("enabled".equals(propertyName)) {
                    Boolean enabledState = (Boolean) e.getNewValue();
                    button.setEnabled(enabledState);
                    button.repaint();
                } else if ("selected".equals(propertyName)) {
                    // This calls the overridden setSelected, so the pressed icon follows the
                    // action's selected state.
                    Boolean selectedState = (Boolean) e.getNewValue();
                    button.setSelected(selectedState);
                } else if (Action.SMALL_ICON.equals(e.getPropertyName())) {
                    Icon icon = (Icon) e.getNewValue();
                    button.setIcon(icon);
                    // The button is invalidated before the repaint because a new icon can change
                    // its size.
                    button.invalidate();
                    button.repaint();
                } else if (Action.MNEMONIC_KEY.equals(e.getPropertyName())) {
                    Integer mn = (Integer) e.getNewValue();
                    button.setMnemonic(mn.intValue());
                    button.invalidate();
                    button.repaint();
                } else if (Action.ACTION_COMMAND_KEY.equals(e.getPropertyName())) {
                    button.setActionCommand((String) e.getNewValue());
                }
            }
        }
    }

}
