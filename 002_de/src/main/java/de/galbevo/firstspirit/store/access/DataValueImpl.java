/*
 * Represents one named entry of a Data: it links to its parent Data, optionally to its form
 * element, and holds the editor value that carries the actual content. The value serializes itself
 * as a CMS_VALUE element wrapping the editor's XML; meta and default flags come from the parent,
 * and the position within the parent is looked up lazily.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Objects;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.ConvertEntity;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

public class DataValueImpl implements DataValue {

    public static final String CMS_VALUE_TAG_NAME = "CMS_VALUE";

    /**
     * Marks the index as not yet looked up.
     */
    private static final int UNSET = -2;

    private ConvertEntity _convertEntity;
    private String _name;
    private EditorValue<?> _editor;
    private Data _parent;
    private int _myIndex;
    private GomFormElement _formElement;

    /**
     * A parent is required because isMeta, isDefault and getIndex all read from it.
     */
    public DataValueImpl(final Data data, final String name) {
        if (data == null) {
            throw new NullPointerException("Parent must not be NULL!");
        }
        this._parent = data;
        this._name = name;
        this._myIndex = UNSET;
    }

    public DataValueImpl(final Data data, final GomFormElement formElement, final String name) {
        this(data, name);
        this._formElement = formElement;
    }

    @Override
    public ConvertEntity getConvertEntities() {
        // Only a value created with a form element yields that element's entities; all others
        // report NONE.
        if (_convertEntity == null && _formElement != null) {
            return _formElement.convertEntities();
        }

        return ConvertEntity.NONE;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(final String name) {
        this._name = name;
    }

    @Override
    public String toXml() {
        final StringBuffer result = new StringBuffer();
        result.append('<').append(CMS_VALUE_TAG_NAME).append(" name=\"");
        result.append(XmlUtilities.normalizeAttribute(getName()));
        result.append('"');
        result.append('>');
        if (_editor != null) {
            result.append(_editor.toXml());
        }
        result.append("</").append(CMS_VALUE_TAG_NAME).append('>');
        return result.toString();
    }

    @Override
    public String toString() {
        return toXml();
    }

    public void setEditor(final EditorValue<?> editorValue) {
        this._editor = editorValue;
    }

    @Override
    public EditorValue<?> getEditor() {
        return this._editor;
    }

    @Override
    public Data getData() {
        return this._parent;
    }

    @Override
    public boolean isMeta() {
        return getData().isMeta();
    }

    @Override
    public boolean isDefault() {
        return getData().isDefault();
    }

    @Override
    public int getIndex() {
        if (_myIndex == UNSET) {
            this._myIndex = _parent.indexOf(_name);
        }

        return this._myIndex;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof DataValue) {
            final DataValue other = (DataValue) obj;
            return Objects.equal(getName(), other.getName()) && sameContent(other);
        }

        return false;
    }

    private boolean sameContent(final DataValue other) {
        return Objects.equal(_editor, other.getEditor());
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(4221) // seed
                .append(_name)
                .toHashCode();
    }

}
