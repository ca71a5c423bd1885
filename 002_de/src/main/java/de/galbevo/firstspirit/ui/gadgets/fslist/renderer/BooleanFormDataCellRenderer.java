/*
 * Shows and edits a boolean form field as a centered check box in list cells. setValue reads the
 * named field in the sole editor language, stores the result and ticks one shared renderer check
 * box. getRendererComponent returns that same box for every row, so it shows whatever the last
 * setValue set. The editor box is made on first use and is ticked again from the given form data
 * on each call. Only a field value equal to Boolean.TRUE counts as ticked.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class BooleanFormDataCellRenderer implements FormDataCellRenderer<Boolean> {
    /**
     * One check box serves every cell, so its state comes only from the most recent setValue call.
     */
    private final AbstractButton _component;
    private AbstractButton _editor;

    private Store.Type _storeType;
    private final String _fieldName;
    private final boolean _editable;
    private SpecialistsBroker _broker;
    private boolean _value;

    public BooleanFormDataCellRenderer(String fieldName, boolean editable) {
        this._component = new JCheckBox();
        this._fieldName = fieldName;
        this._editable = editable;
        this._component.setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public JComponent getRendererComponent(FormData formData, boolean isSelected, boolean hasFocus, int row, int rowHeight, int column, int columnWidth, Language language) {
        return _component;
    }

    @Override
    public boolean isEditable() {
        return _editable;
    }

    @Override
    public JComponent getEditorComponent(FormData value) {
        // Made lazily and kept, so each later edit reuses the same component.
        if (_editor == null) {
            _editor = new JCheckBox();
            _editor.setHorizontalAlignment(SwingConstants.CENTER);
        }

        _editor.setSelected(getValueFrom(value));
        return _editor;
    }

    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }

    @Override
    public void setValue(FormData value, Language language) {
        // Keeps the value for getValue; the language argument plays no part, because the lookup
        // always uses the sole language.
        _value = getValueFrom(value);
        _component.setSelected(_value);
    }

    @Override
    public Boolean getValue() {
        return _value;
    }

    @Override
    public String getStringValue() {
        // This renderer offers no text form of the cell.
        return null;
    }

    /**
     * Null form data gives false, and so does any field value other than Boolean.TRUE, null
     * included. The field is always looked up under EditorValue.SOLE_LANGUAGE.
     */
    private boolean getValueFrom(FormData value) {
        if (value != null) {
            FormField<?> ff = value.get(EditorValue.SOLE_LANGUAGE, _fieldName);
            return Boolean.TRUE.equals(ff.get());
        }
        return false;
    }

    @Override
    public void updateValue(FormData formData, Language language, Object value) {
        // Writes the given object straight into the named field in the sole language; the language
        // argument is not used.
        formData.get(EditorValue.SOLE_LANGUAGE, _fieldName).set(value);
    }

    @Override
    public void setStoreType(Store.Type type) {
        _storeType = type;
    }

    @Override
    public void setBroker(SpecialistsBroker broker) {
        _broker = broker;
    }

    @Override
    public void setGom(GomFormElement gomFormElement) {
        // nothing to do here
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BooleanFormDataCellRenderer");
        sb.append("{_component=").append(_component);
        sb.append(", _editor=").append(_editor);
        sb.append(", _storeType=").append(_storeType);
        sb.append(", _fieldName='").append(_fieldName).append('\'');
        sb.append(", _editable=").append(_editable);
        sb.append(", _broker=").append(_broker);
        sb.append('}');
        return sb.toString();
    }
}
