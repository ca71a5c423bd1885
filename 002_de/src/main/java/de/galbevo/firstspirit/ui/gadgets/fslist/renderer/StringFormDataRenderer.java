/*
 * Renders and edits a FormData entry as text in list cells. The displayed value comes from a named
 * form field when one is given; otherwise it comes from a label built through the factory GOM, and
 * failing that from the text already in the renderer component. Constructors choose between the
 * component the superclass sets up and a single-line text field. The editor field is created once
 * and reused, and its text is refreshed on the Swing event thread each time it is requested.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.LabelGenerator;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.ListDataFactory;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.common.gui.FsTextField;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import java.awt.Component;

public class StringFormDataRenderer extends FormDataValueRenderer<String> {

	public StringFormDataRenderer(String fieldName, boolean editable) {
		// Line wrapping defaults to on, so the superclass component is kept.
		this(fieldName, editable, true);
	}

	public StringFormDataRenderer(String fieldName, boolean editable, boolean lineWrap) {
		// The border defaults to off.
		this(fieldName, editable, lineWrap, false);
	}

	public StringFormDataRenderer(String fieldName, boolean editable, boolean lineWrap, boolean drawBorder) {
		super(null, fieldName, editable, String.class);
		// With wrapping off, a single-line text field replaces the superclass component, and it is
		// bottom-aligned so it lines up with neighbouring cells.
		if (!lineWrap) {
			_component = new FsTextField( false );
			if (!drawBorder) {
				_component.setBorder(null);
			}
			_component.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		}
	}

	public StringFormDataRenderer(ListDataFactory<?, ?> factory, boolean editable) {
		this(factory, editable, true);
	}

	/**
	 * Unlike the field-name path, this constructor always drops the border and stores the editable
	 * flag itself.
	 */
	public StringFormDataRenderer(ListDataFactory<?, ?> factory, boolean editable, boolean lineWrap) {
		super(factory, String.class);
		_editable = editable;
		if (!lineWrap) {
			_component = new FsTextField( false );
			_component.setBorder(null);
			_component.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		}
	}

	@Override
	public JComponent getEditorComponent(final FormData data) {
		if( _editor == null ) {
			_editor = new FsTextField();
			_editor.setBorder( null );
			_editor.setAlignmentY( Component.BOTTOM_ALIGNMENT );
		}
		// The text is set later on the event thread, so the returned editor may show its previous
		// text until that runs.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				_editor.setText( String.valueOf( getValueFrom( data, EditorValue.SOLE_LANGUAGE ) ) );
			}
		} );
		return _editor;
	}

	@Override
	protected String getValueFrom(FormData value, Language language) {
		if (value != null && _fieldName != null) {
			final FormField<?> field = value.get(language, _fieldName);
			final Object fieldValue = field.get();
			return fieldValue == null ? "" : String.valueOf(fieldValue);
		}
		if (value != null) {
			LabelGenerator labelGenerator = LabelGenerator.from(value, language, (ListDataFactoryProvider) getGom());
			final String label = labelGenerator.invoke();
			if (!StringUtil.isEmpty(label) && !" ".equals(label)) {
				return label;
			} else {
				if (" ".equals(_component.getText())) {
					return FsListUtil.toText(value.getForm(), value, language);
				}
			}
		}
		return _component.getText();
	}

	@Override
	public String getStringValue() {
		return _component.getText();
	}
}
