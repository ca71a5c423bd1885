/*
 * Builds a horizontal Swing bar of store hover buttons, each set up and driven by a model the
 * caller supplies. addButton and addToggleButton wrap a new StoreHoverButton and hand the wrapper
 * to the model through setTool, so the model can set the icon, tooltip and state. The wrapper is
 * then recorded for updates and its component is appended to the panel. Clicks are forwarded to
 * the model, and update() lets every updatable model refresh its button again.
 */
package de.galbevo.firstspirit.ui.common.swing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Default implementation of a {@link ButtonBar}.
 */
public class ButtonBarImpl implements ButtonBar {
    /**
     * Passed to every StoreHoverButton this bar creates.
     */
    private final Store.Type _storeType;
    /**
     * Holds every button and toggle button in the order they were added; separators are not
     * recorded, so update() reaches only buttons.
     */
    private final List<Updatable> _updatable;

    private final JPanel _component;

    private ButtonBarImpl(Store.Type storeType) {
        _storeType = storeType;
        _updatable = new ArrayList<>();

        _component = new JPanel();
        // X_AXIS lays the buttons out left to right in the order they are added.
        _component.setLayout(new BoxLayout(_component, BoxLayout.X_AXIS));
    }

    /**
     * Creates a new instance of {@link ButtonBarImpl}.
     *
     * @param storeType The store type of the {@link StoreHoverButton}s that are created for the buttons.
     * @return The newly created instance.
     */
    public static ButtonBarImpl create(Store.Type storeType) {
        return new ButtonBarImpl(storeType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addButton(final Button.Model model) {
        final ButtonBarImpl.ButtonImpl button = new ButtonImpl(_storeType, model);
        // The model gets its button before the component joins the panel, so whatever it sets in
        // setTool is already in place when the button appears.
        model.setTool(button);

        _updatable.add(button);
        _component.add(button.getComponent());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToggleButton(final ToggleButton.Model model) {
        final ToggleButtonImpl button = new ToggleButtonImpl(_storeType, model);
        model.setTool(button);

        _updatable.add(button);
        _component.add(button.getComponent());
    }

    @Override
    public void addSeparator() {
        // A separator is an empty 8-pixel gap, not a drawn line.
        _component.add(Box.createHorizontalStrut(8));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update() {
        // Visits the buttons in the order they were added; each one calls back into its model only
        // if that model is updatable.
        for (final Updatable updatable : _updatable) {
            updatable.update();
        }
    }

    /**
     * The caller must place this panel in a container; the bar does not add itself anywhere.
     */
    public JPanel getComponent() {
        return _component;
    }

    private interface Updatable {
        void update();
    }

    private static class ButtonImpl implements ButtonBar.Button, Updatable {
        private final StoreHoverButton _button;
        private final Button.Model _model;

        ButtonImpl(final Store.Type storeType, final Model model) {
            _model = model;
            _button = new StoreHoverButton(storeType);

            _button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The context anchors popups at x=1 and one pixel above the button's bottom
                    // edge, aligned LEFT/TOP. The height is read on each click, so a button 24
                    // pixels high gives y=23.
                    ExecutionContextImpl executionContext = new ExecutionContextImpl(_button, 1,
                            _button.getHeight() - 1, SwingConstants.LEFT, SwingConstants.TOP, e);
                    model.onActivation(executionContext);
                }
            });
        }

        @Override
        public void setIcon(final Icon icon) {
            _button.setIcon(icon);
        }

        @Override
        public void setToolTipText(final String toolTipText) {
            _button.setToolTipText(toolTipText);
        }

        @Override
        public void setGuiTestIdentifier(String guiTestIdentifier) {
            GuiUtil.setGuiTestName(_button, guiTestIdentifier);
        }

        @Override
        public void setEnabled(final boolean enabled) {
            _button.setEnabled(enabled);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void update() {
            // Plain models are skipped, so update() on a bar whose models are not updatable
            // changes nothing.
            if (_model instanceof UpdatableModel) {
                ((UpdatableModel) _model).update(this);
            }
        }

        public StoreHoverButton getComponent() {
            return _button;
        }
    }

    private static class ToggleButtonImpl implements ToggleButton, Updatable {
        private final StoreHoverButton _button;
        private final ToggleButton.Model _model;

        ToggleButtonImpl(final Store.Type storeType, final Model model) {
            _model = model;
            _button = new StoreHoverButton(storeType);
            // Toggle mode makes the hover button keep a selected state between clicks.
            _button.setToggleMode(true);

            _button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // The selection state is read from the button when the action event fires; it
                    // is not taken from the event itself.
                    model.onSelection(_button.isSelected());
                }
            });
        }

        @Override
        public void setIcon(final Icon icon) {
            _button.setIcon(icon);
        }

        @Override
        public void setToolTipText(final String text) {
            _button.setToolTipText(text);
        }

        @Override
        public void setGuiTestIdentifier(String guiTestIdentifier) {
            GuiUtil.setGuiTestName(_button, guiTestIdentifier);
        }

        @Override
        public void setEnabled(final boolean enabled) {
            _button.setEnabled(enabled);
        }

        @Override
        public void setSelected(final boolean selected) {
            _button.setSelected(selected);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void update() {
            if (_model instanceof UpdatableModel) {
                ((UpdatableModel) _model).update(this);
            }
        }

        public StoreHoverButton getComponent() {
            return _button;
        }
    }
}
