package de.galbevo.firstspirit.ui.properties.swing.card;

import de.galbevo.firstspirit.ui.properties.PropertiesModel;
import de.galbevo.firstspirit.ui.properties.SwingDialogView;
import de.galbevo.firstspirit.ui.properties.swing.PropertyDialogEditor;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Card editor for a {@code Dialog} property: shows the value's display text; the value is edited
 * in the popout dialog holding the property's {@link SwingDialogView}.
 */
public class DialogPropertyCardEditor implements PropertyCardEditor<PropertiesModel.Dialog>, PropertyDialogEditor {

    private final JLabel _label = new JLabel();
    private PropertiesModel.Dialog _node;
    private SwingDialogView _view;
    private Object _value;

    @Override
    public void load(final PropertiesModel.Dialog node) {
        _node = node;
        // The view belongs to the node, so it is dropped here and fetched again from the new node
        // by getView.
        _view = null;
        setValue(node.getValue());
    }

    private void setValue(final Object value) {
        _value = value;
        _label.setText(_node.getDisplayText(value));
    }

    @Override
    public void save() {
        // Does nothing before load and for read-only nodes.
        if (_node != null && _node.isEditable()) {
            _node.setValue(_value);
        }
    }

    @Override
    public JComponent getComponent() {
        return _label;
    }

    @Override
    public void setEditable(final boolean editable) {
        // the value is only changed in the dialog; the popout button follows the editable state
    }

    private SwingDialogView getView() {
        if (_view == null) {
            // Fetched on first use of the dialog, not on load.
            _view = _node.getView(SwingDialogView.class);
        }
        return _view;
    }

    @Override
    public JComponent getDialogEditorComponent() {
        final SwingDialogView view = getView();
        // The dialog starts from the pending value, which can differ from the node's value until
        // save.
        view.setValue(_value);
        return view.getWidget();
    }

    @Override
    public Icon getDialogEditorIcon() {
        return getView().getSmallIcon();
    }

    @Override
    public void onDialogEditorCommit() {
        // A commit only updates the pending value and the label; the node receives it on save.
        setValue(getView().getValue());
    }
}
