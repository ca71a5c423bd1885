/*
 * Shows a DOM rich-text field as plain text by overriding the base value lookup. The DOM root is
 * converted by GomUtil with a length limit of 500, so rendering and setValue both show the
 * converted text.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.value.DomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;

public class GomDomFormDataRenderer extends FormDataValueRenderer<String> {
    private static final int MAX_LENGTH = 500;
    private String _stringValue;

    public GomDomFormDataRenderer(String fieldName, boolean editable) {
        super(null, fieldName, editable, String.class);
    }

    @Override
    protected String getValueFrom(final FormData value, final Language language) {
        final FormField<?> ff = value.get(language, _fieldName);
        // The cast requires the field to hold a DomElement or null.
        final DomElement domElement = (DomElement) ff.get();
        if(domElement != null) {
            final String result = GomUtil.toText(domElement.getRoot(), MAX_LENGTH);
            // Kept so that getStringValue returns the converted text rather than the text
            // component's content.
            _stringValue = result;
            return result;
        }

        return "";
    }

    @Override
    public String getStringValue() {
        return _stringValue;
    }

}
