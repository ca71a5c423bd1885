/*
 * Builds the store-typed toolbar style: an opaque FsPanel laid out left to right, and
 * StoreHoverButton instances created with the store type passed to of.
 */
package de.galbevo.firstspirit.ui.gadgets.aspects.toolbar;

import de.galbevo.common.gui.FsPanel;
import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;
import de.galbevo.firstspirit.common.gui.ToggableButton;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class StoreTypedComponentFactory implements ComponentFactory {

    /**
     * May be null: StyleType.GRAY builds its factory through of(null).
     */
    private final Store.Type _storeType;

    /**
     * The constructor is private, so instances come only from of; each call to of returns a new
     * factory.
     */
    private StoreTypedComponentFactory(Store.Type storeType) {
        super();
        _storeType = storeType;
    }

    public static StoreTypedComponentFactory of(Store.Type storeType) {
        return new StoreTypedComponentFactory(storeType);
    }

    @Override
    public JComponent createToolbar(SpecialistsBroker broker) {
        final JPanel panel = FsPanel.create();
		panel.setOpaque(true);
		GuiUtil.setGuiTestName(panel, "Toolbar." + ToolbarHost.StyleType.class.getSimpleName() + '.' + ToolbarHost.StyleType.GRAY.name());
		// X_AXIS places the toolbar's buttons in a single row, in the order they are added.
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }

    @Override
    public JButton createButton() {
        return new StoreHoverButton(_storeType);
    }

    @Override
    public JButton createButton(Icon icon, javax.swing.Action action) {
        // Unlike the no-argument variant, this hands the action and icon to the button along with
        // the store type.
        return new StoreHoverButton(action, _storeType, icon);
    }

    @Override
    public ToggableButton createToggableButton() {
        // The same StoreHoverButton type is returned here, so it must be a ToggableButton subtype.
        return new StoreHoverButton(_storeType);
    }
}
