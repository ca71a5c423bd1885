package de.galbevo.firstspirit.client.search.sources;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * GUI panel for a filtered source item.
 */
class SelectedSourcePanel extends JPanel {

    private final GuiSearchSources.GuiSearchSourceValue _guiSourceValue;
    private JComponent _sourceComponent;

    /*
        -----------------------------------------------------
        --- C O N S T R U C T O R   D E F I N I T I O N S ---
        -----------------------------------------------------
     */
    SelectedSourcePanel(final GuiSearchSources.GuiSearchSourceValue guiSourceValue) {
        _guiSourceValue = guiSourceValue;
        // The 28-pixel left inset indents the panel under its parent item.
        setBorder(BorderFactory.createEmptyBorder(0, 28, 0, 0));
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new JLabel(IconLibrary.toggleCollapse_blackberry));

        final JLabel label = new JLabel(guiSourceValue.getText() + ':');
        label.setForeground(UIManager.getColor("textInactiveText"));
        label.setAlignmentX(Component.LEFT_ALIGNMENT);
        // One point smaller than the default label font.
        label.setFont(label.getFont().deriveFont(label.getFont().getSize() - 1f));
        add(label);
    }

    /*
        ------------------------------------------------------
        --- I N S T A N C E   M E T H O D S   D E F I N I T I O N S ---
        ------------------------------------------------------
     */

    void addSourceComponent(final JComponent component) {
        _sourceComponent = component;
        add(component);
        // The panel may have been hidden; adding a component makes it visible again.
        if (!isVisible()) {
            this.setVisible(true);
        }
        revalidate();
        repaint();
    }

    void removeSourceComponent() {
        // Removes the last component added. Before any addSourceComponent call the field is null.
        remove(_sourceComponent);
        revalidate();
        repaint();
    }

    GuiSearchSources.GuiSearchSourceValue getGuiSourceValue() {
        return _guiSourceValue;
    }
}
