/*
 * Shows a form field, or a label from a list data factory, as text in list cells, and offers a
 * wrapping text area as the cell editor. getRendererComponent builds the label and writes it, cut
 * to 500 characters, into one reused text component. The label comes from the factory when one is
 * available and the list is not database-backed; otherwise it comes from the field value,
 * optionally passed through a ValueMapper. setValue fills the same component and records the typed
 * value that getValue returns. Subclasses change the lookup by overriding getValueFrom.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.GomFsList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.FsTextArea;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.ui.gadgets.fslist.renderer.mapper.ValueMapper;
import de.galbevo.firstspirit.ui.gadgets.renderer.FormDataCellRenderer;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.ContentModeHelper;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class FormDataValueRenderer<T> implements FormDataCellRenderer<T> {
    /**
     * Longest text written into the cell; for example, a label of 620 characters shows only its
     * first 500.
     */
    private static final int MAX_TEXT_LEN = 500;
    /**
     * Used in place of an empty label when the form's forms() collection is not empty.
     */
    public static final String EMPTY_LABEL = "(...)";
    private ValueMapper _valueMapper;
    /**
     * Starts as a wrapping FsTextArea and may be replaced once by a single-line FsTextField in
     * shouldUseTextField; getStringValue reads whichever component is current.
     */
    protected JTextComponent _component;
    protected JTextComponent _editor;
    /**
     * When null, getFactory falls back to the data factory of the GOM element given to setGom.
     */
    private final ListDataFactory<?,? extends CommonConfiguration<?>> _factory;
    private Store.Type _storeType;
    protected SpecialistsBroker _broker;
    protected boolean _editable;
    protected String _fieldName;
    private Class<T> _type;
    /**
     * Typed value from the last setValue call; it is null when the field is missing or holds
     * another type.
     */
    private T _value;
    private GomFormElement _gom;
    /**
     * Label from the last getRendererComponent call. setValue and getValueFrom read it, so their
     * result depends on an earlier render.
     */
    private String _label;

    public FormDataValueRenderer(ListDataFactory<?,? extends CommonConfiguration<?>> factory, Class<T> type)
    {
      this(factory, null, false, type);
    }

    public FormDataValueRenderer(String fieldName, boolean editable, Class<T> type)
    {
        this(null, fieldName, editable, type);
    }

    public FormDataValueRenderer(ListDataFactory<?,? extends CommonConfiguration<?>> factory, String fieldName, boolean editable, Class<T> type)
    {
        this(factory, fieldName, editable, type, null);
    }

    public FormDataValueRenderer(ListDataFactory<?,? extends CommonConfiguration<?>> factory, String fieldName, boolean editable, Class<T> type, ValueMapper valueMapper)
    {
        this._fieldName = fieldName;
        this._editable = editable;
        this._type = type;
        this._component = new FsTextArea(false);
        ((JTextArea)_component).setLineWrap(true);
        ((JTextArea)_component).setWrapStyleWord(true);
        this._component.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        this._factory = factory;
        this._valueMapper = valueMapper;
    }

    @Override
    public JComponent getRendererComponent(FormData formData, boolean isSelected, boolean hasFocus, int row, int rowHeight, int column, int columnWidth, Language language) {
        _label = null;
        // The factory path casts the GOM element to GomFsList and ListDataFactoryProvider, so for
        // this path setGom must be given such an element.
        if (getFactory() != null && !FsListUtil.isDataBaseType((GomFsList) _gom)) {
          _label = getFactory().getItem(language, formData, LabelGenerator.from(formData, language, (ListDataFactoryProvider)_gom));
        } else {
          Object value = getValueFrom(formData, language);

          if (_valueMapper != null) {
            value = mapValue(value);
          }

          // A value that is not an instance of the renderer type leaves the label null, and a null
          // label becomes empty text. This also holds for mapped values.
          if (value != null && _type.isInstance(value))
          {
              _label = String.valueOf(value);
          }
        }

        // Null form data always gives empty text, even when the factory produced a label.
        if (_label == null || formData == null) {
            _label = "";
        }
        else
        {
            if (_label.isEmpty() && formData.getForm().forms().iterator().hasNext())
            {
              _label = EMPTY_LABEL;
            }
        }

        // Must run before the size and text calls, because it may replace _component.
        shouldUseTextField(rowHeight);
        _component.setSize(columnWidth, Integer.MAX_VALUE);
        if(_label.length() > MAX_TEXT_LEN) {
            _component.setText(_label.substring(0, MAX_TEXT_LEN));
        }
        else {
            _component.setText(_label);
        }
        // Sizing the root view to the column width makes the text wrap at that width before the
        // component is returned.
        _component.getUI().getRootView(_component).setSize((float) _component.getWidth(), 0f);
       return _component;
    }

    private void shouldUseTextField(int rowHeight) {
        // Rows of 18 pixels or less get a borderless single-line FsTextField. The switch happens
        // only once, since _component is no longer an FsTextArea afterwards, and it stays in place
        // for later, taller rows.
        if(rowHeight <= 18 && _component instanceof FsTextArea) {
            _component = new FsTextField(false);
            _component.setBorder(null);
            _component.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        }
    }

    @Override
    public boolean isEditable() {
        // Editing needs both the editable flag and a field name, so the factory-only constructor
        // never gives an editable cell.
        return _editable && _fieldName != null;
    }

    @Override
    public JComponent getEditorComponent(final FormData value) {
        if(_editor == null) {
            _editor = new FsTextArea(false);
            ((JTextArea)_editor).setLineWrap(true);
            ((JTextArea)_editor).setWrapStyleWord(true);
            _editor.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        }
        // The text is set later on the event thread, so the returned editor may briefly show its
        // previous text. A null value shows as empty text.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final T editorValue = getValueFrom(value, EditorValue.SOLE_LANGUAGE);
                _editor.setText(editorValue == null ? "" : String.valueOf(editorValue));
            }
        });

        return _editor;
    }

    @Override
    public Class<T> getType() {
        return _type;
    }

    @Override
    public void setValue(FormData value, Language language) {
        final T obj = getValueFrom(value, language);
        _value = obj;
        // Order of the text: a non-null typed value first, mapped if a mapper is set. Next comes
        // the last label, if it is non-empty or the type is not enhanced. Last, for enhanced types
        // only, the raw field text is used, provided the field's type accepts a String.
        if(obj != null) {
            if(_valueMapper != null) {
                _component.setText(String.valueOf(mapValue(obj)));
            }
            else {
                _component.setText(String.valueOf(obj));
            }
        }
        // für Aufzählungstypen wird der Label gesetzt
        else if( _label!= null && _label.length() != 0 || !ContentModeHelper.isEnhancedType(_type))
        {
            // A null or empty label clears the text here.
            if (_label != null) {
              _component.setText(_label);
            } else {
              _component.setText("");
            }
        }
        else if(value != null && _fieldName != null)
        {
            FormField<?> ff = value.get(language, _fieldName);
            Object o = ff.get();
            // Only fields whose type is String, or a supertype of it, are shown; for other fields
            // the text stays unchanged.
            if(ff.getType().isAssignableFrom(String.class))
            {
                _component.setText(o == null ? "" : String.valueOf(o));
            }
        }
    }

    @Override
    public T getValue() {
        return _value;
    }

    @Override
    public String getStringValue() {
        return _component.getText();
    }

    @Override
    public void updateValue(FormData formData, Language language, Object value) {
       // Stores the given object in the named field for the given language, without checking it
       // against the renderer type.
       formData.get(language, _fieldName).set(value);
    }

    /**
     * Returns the field value only if it is an instance of the renderer type; for example, an
     * Integer in a String renderer gives null. With no field name, the last rendered label is
     * returned when the type accepts a String.
     */
    protected T getValueFrom(FormData value, Language language) {
        if(value != null && _fieldName != null) {
            FormField<?> ff = value.get(language, _fieldName);
            Object o = ff.get();
            if(o != null && _type.isInstance(o)) {
                return _type.cast(o);
            }
        }
        else if(_fieldName == null && _label != null && _type.isInstance(_label)) {
            return _type.cast(_label);
        }
        return null;
    }

    protected Object mapValue(Object value) {
        return _valueMapper.mapValue(value);
    }

    protected ListDataFactory<?,?> getFactory() {
      // A factory passed to the constructor takes precedence; otherwise the GOM element is cast to
      // ListDataFactoryProvider and its factory is used.
      return _factory != null ? _factory : ((ListDataFactoryProvider) _gom).getDataFactory();
    }

    @Override
    public void setStoreType(Store.Type type) {
        _storeType = type;
    }

    protected Store.Type getStoreType() {
        return _storeType;
    }

    @Override
    public void setBroker(SpecialistsBroker broker) {
        _broker = broker;
    }

    protected SpecialistsBroker getBroker() {
        return _broker;
    }
    @Override
    public void setGom(GomFormElement gomFormElement) {
        _gom = gomFormElement;
    }

    protected GomFormElement getGom() {
        return _gom;
    }

}
