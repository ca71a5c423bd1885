package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomToggle;
import de.galbevo.firstspirit.client.ui.gadgets.swing.fslist.GadgetActionEvent;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * A renderer to be used for GOM input elements of type {@link GomToggle}.
 * This renderer displays a {@link javax.swing.JCheckBox} for the field's data.
 */
public class GomToggleFormDataRenderer extends FormDataValueRenderer<GomToggle>{
	/**
	 * The checkbox to render the data with.
	 */
	private final JCheckBox _component;
	/**
	 * The name of the field to display the toggle state of.
	 */
	private final String _fieldName;
	/**
	 * The current value.
	 */
	private String _stringValue;

	/**
	 * Initiates a new renderer for the given field name.
	 *
	 * @param context   the context of the current gadget.
	 * @param fieldName The name of the field to get the toggle state from.
	 */
	public GomToggleFormDataRenderer(GadgetActionEvent.GadgetUIContext context, String fieldName) {
		// The renderer is not editable; getEditorComponent throws.
		super(fieldName, false, GomToggle.class);
		_component = new JCheckBox();
		// Border and border painting are removed so the checkbox fits into a table cell.
		_component.setBorder(null);
		_component.setBorderPainted(false);
		_component.setVerticalAlignment(SwingConstants.TOP);
		_component.setHorizontalAlignment(SwingConstants.CENTER);
		_fieldName = fieldName;
	}

	@Override
	public JComponent getRendererComponent(FormData value, boolean selected, boolean hasFocus, int rowIndex, int rowHeight, int columnIndex, int columnWidth, Language displayLanguage) {
		if (value == null) {
			return _component;
		}
		// Rows taller than 17 pixels, the default checkbox height, centre the checkbox.
		if (rowHeight > 17) {  // default height for CheckBox
			_component.setVerticalAlignment(SwingConstants.CENTER);
			_component.setHorizontalAlignment(SwingConstants.CENTER);
			_component.setHorizontalTextPosition(SwingConstants.CENTER);
		}
		return _component;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public JComponent getEditorComponent(FormData value) {
		throw new UnsupportedOperationException("Not an editor");
	}

	@Override
	public Class<GomToggle> getType() {
		return GomToggle.class;
	}

	@Override
	public String getStringValue() {
		return _stringValue;
	}

	@Override
	public void setValue(FormData value, final Language language) {
		// A null value leaves the checkbox and the string value from the previous row unchanged.
		if (value != null) {
			super.setValue(value, language);
			_stringValue = getTextFrom(value, language);
			final FormField<?> formField = value.get(language, _fieldName);
			Object fieldValue = formField.get();
			// The state is parsed from the string form of the field value; only the text "true",
			// ignoring case, selects the box, and a null field value never does.
			_component.setSelected(fieldValue != null && Boolean.valueOf(_stringValue));
		}

	}

	/**
	 * @return Returns the field's value as text for given form data and given language.
	 */
	private String getTextFrom(FormData formData, Language language) {
		final FormField<?> formField = formData.get(language, _fieldName);
		// A null field value becomes the text "null".
		return String.valueOf(formField.get());
	}
}
