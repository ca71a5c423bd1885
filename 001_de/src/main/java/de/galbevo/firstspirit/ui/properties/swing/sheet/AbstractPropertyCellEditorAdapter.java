/*
 * Builds the one Swing component a properties table shows while a property cell is edited, and
 * leaves only the inner widget to subclasses. setupComponent gets a visualizer for the node's
 * class from a per-class cache that the factory fills. It loads the node into that visualizer and
 * wraps the subclass's widget in a single reused panel. It adds a popout button when the cell is
 * editable and the visualizer also offers a dialog editor, then colours panel and widget by
 * section row, editability and selection. The popout path commits the inline edit, then opens a
 * dialog whose commit or cancel ends the table edit. The edited node itself is the editor value.
 */
package de.galbevo.firstspirit.ui.properties.swing.sheet;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.StoreHoverButtonSmall;
import de.galbevo.firstspirit.ui.common.ActionCallback;
import de.galbevo.firstspirit.ui.common.swing.GridBag;
import de.galbevo.firstspirit.ui.gadgets.aspects.Mark;
import de.galbevo.firstspirit.ui.properties.PropertiesModel.Node;
import de.galbevo.firstspirit.ui.properties.swing.PopoutDialog;
import de.galbevo.firstspirit.ui.properties.swing.PropertyDialogEditor;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;

public abstract class AbstractPropertyCellEditorAdapter extends AbstractCellEditor {
    private static final long serialVersionUID = 1L;
    protected final SpecialistsBroker _broker;
    private final PropertyVisualizerFactory _visualizerFactory;
    /**
     * Keyed by the node's concrete class; a null result from the factory is stored too, so the
     * factory is asked only once per class even when it has no visualizer.
     */
    private final Map<Class<?>, PropertyCellVisualizer<?>> _visualizers;
    /**
     * Created on first use by getFallback and reused afterwards.
     */
    private JLabel _fallback;
    /**
     * One panel serves every cell this adapter edits; its content is replaced on each
     * setupComponent call.
     */
    private JPanel _component;
    /**
     * These colours are looked up from UIManager on first use and cached; a key the look and feel
     * lacks leaves the field null, so the lookup is repeated next time.
     */
    private Color _textForeground;
    private Color _selectionForeground;
    private Color _selectionBackground;
    private Color _disabledForeground;
    private Node _property;

    protected AbstractPropertyCellEditorAdapter(final SpecialistsBroker broker, final PropertyVisualizerFactory visualizerFactory) {
        _broker = broker;
        _component = new JPanel(new GridBagLayout());
        _component.setBorder(BorderFactory.createEmptyBorder());
        _visualizerFactory = visualizerFactory;
        _visualizers = new HashMap<>();
    }

    /**
     * Preconditions: property is non-null, because getClass is called on it, and the table's model
     * is a PropertiesTableModel, because it is cast below. Returns the shared panel, or the
     * fallback label when no visualizer exists.
     */
    protected final <P extends Node> JComponent setupComponent(final JTable table, final P property, final boolean isSelected, final int row, final int column) {
        _property = property;
        if (!_visualizers.containsKey(property.getClass())) {
            _visualizers.put(property.getClass(), _visualizerFactory.create(property));
        }
        @SuppressWarnings("unchecked")
        final PropertyCellVisualizer<? super P> visualizer = (PropertyCellVisualizer<? super P>) _visualizers.get(property.getClass());
        // _property is already set, so getCellEditorValue still returns this node while the
        // fallback label shows its String.valueOf text in the invalid-value colour.
        if (visualizer == null) {
            return getFallback(table, String.valueOf(property));
        }
        visualizer.load(property);

        // Without removeAll the previous cell's widget and popout button would stay in the panel
        // and pile up on each call.
        _component.removeAll();
        final JComponent adaptedComponent = getAdaptedComponent(visualizer, property);
        // Made transparent so the panel's own background, selection or section colour, shows
        // through.
        adaptedComponent.setOpaque(false);
        // The widget fills its cell and takes weight 1.0 in both directions; a popout button added
        // below goes into a separate cell.
        _component.add(adaptedComponent, GridBag.forCell().noInsets().horizontal(1.0).vertical(1.0).fillBoth().getConstraints());

        // Both the table and the node must allow editing; if either refuses, there is no popout
        // button and the text is greyed below.
        final boolean isEditable = table.isCellEditable(row, column) && property.isEditable();
        if (isEditable) {
            appendPopoutButton(_component, visualizer, property);
        }

        // Section rows always get the section background and normal text colour, whatever the
        // selection or editability.
        final boolean grouping = ((PropertiesTableModel) table.getModel()).isSectionRow(row);
        if (grouping) {
            adaptedComponent.setForeground(getTextForeground());
            setBackground(SectionPropertyCellVisualizer.BACKGROUND);
        } else {
            // Editability is checked before selection, so a selected read-only cell still gets the
            // disabled foreground.
            if (!isEditable) {
                adaptedComponent.setForeground(getDisabledForeground());
            } else if (isSelected) {
                adaptedComponent.setForeground(getSelectionForeground());
            } else {
                adaptedComponent.setForeground(getTextForeground());
            }
            setBackground(isSelected ? getSelectionBackground() : null);
        }

        return _component;
    }

    /**
     * A null colour makes the panel non-opaque so the table paints behind it; any other colour is
     * set and the panel made opaque.
     */
    private void setBackground(final Color color) {
        if (color == null) {
            _component.setOpaque(false);
        } else {
            _component.setBackground(color);
            _component.setOpaque(true);
        }
    }

    /**
     * Only visualizers that also implement PropertyDialogEditor get a button; when the editor
     * supplies no icon, the library's small open-in-new-window icon is used.
     */
    private <V extends Node> void appendPopoutButton(final JPanel component, final PropertyCellVisualizer<? super V> visualizer, final V value) {
        if (visualizer instanceof PropertyDialogEditor) {
            final PropertyDialogEditor dialogEditor = (PropertyDialogEditor) visualizer;
            Icon icon = dialogEditor.getDialogEditorIcon();
            if (icon == null) {
                icon = IconLibrary.getIcon("open-in-new-window_small");
            }
            final StoreHoverButtonSmall popout = new StoreHoverButtonSmall(Store.Type.TEMPLATESTORE, icon);
            popout.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Ends the inline edit first, then opens a dialog titled with the node's
                    // label.
                    commitCellEdits(visualizer, value);
                    openDialog(value.getLabel(), dialogEditor);
                }
            });
            component.add(popout, GridBag.forCell().noInsets().getConstraints());
        }
    }

    private <P extends Node> void commitCellEdits(final PropertyCellVisualizer<? super P> visualizer, final P value) {
        // AbstractCellEditor.stopCellEditing notifies the table's editor listeners; after that, a
        // visualizer that is a PropertyCellEditor is told to stop its own editing.
        stopCellEditing();
        if (visualizer instanceof PropertyCellEditor) {
            @SuppressWarnings("unchecked") final PropertyCellEditor<? super P> editor = (PropertyCellEditor<? super P>) visualizer;
            editor.stopEditing();
        }
    }

    private void openDialog(final String title, final PropertyDialogEditor dialogEditor) {
        // The dialog's owner is resolved through GuiUtil from the application window that the
        // UIAgent supplies.
        final Window ownerWindow = GuiUtil.getActiveWindow(_broker.requireSpecialist(UIAgent.TYPE).getApplicationWindow());
        final PopoutDialog dialog = new PopoutDialog(ownerWindow, title, dialogEditor.getDialogEditorComponent(), _broker);
        dialog.setActionCallback(new ActionCallback.Adapter() {
            @Override
            public void onCommit() {
                // On commit the dialog editor applies its result before the table edit ends; on
                // cancel the table edit is discarded.
                dialogEditor.onDialogEditorCommit();
                stopCellEditing();
            }

            @Override
            public void onCancel() {
                cancelCellEditing();
            }
        });
        dialog.open();
    }

    /**
     * @return label showing the given text in the invalid-value color.
     */
    public final JLabel getFallback(final JTable table, final String text) {
        // Font comes from the table seen on the first call only; later calls just change the text.
        if (_fallback == null) {
            _fallback = new JLabel();
            _fallback.setFont(table.getFont());
            _fallback.setForeground(Mark.INVALID_VALUE.getBorderColor());
        }
        _fallback.setText(text);
        return _fallback;
    }

    @Override
    public final Object getCellEditorValue() {
        // The node from the last setupComponent call, so the table receives the node itself rather
        // than a separate value.
        return _property;
    }

    /**
     * Supplies the widget placed inside the shared panel for the given visualizer and node.
     */
    protected abstract <V extends Node> JComponent getAdaptedComponent(final PropertyCellVisualizer<? super V> visualizer, final V property);

    private Color lookUp(final String key) {
        // Colours are resolved for the panel's locale.
        return UIManager.getColor(key, _component.getLocale());
    }

    private Color getTextForeground() {
        if (_textForeground == null) {
            _textForeground = lookUp("Table.foreground");
        }
        return _textForeground;
    }

    private Color getSelectionForeground() {
        if (_selectionForeground == null) {
            _selectionForeground = lookUp("Table.selectionForeground");
        }
        return _selectionForeground;
    }

    private Color getSelectionBackground() {
        if (_selectionBackground == null) {
            _selectionBackground = lookUp("Table.selectionBackground");
        }
        return _selectionBackground;
    }

    private Color getDisabledForeground() {
        if (_disabledForeground == null) {
            // Non-editable cells take the look and feel's inactive text colour.
            _disabledForeground = lookUp("textInactiveText");
        }
        return _disabledForeground;
    }
}
