/*
 * Shows a link field as its link text and uses the base lookup for any other value. The last
 * result is stored for getStringValue.
 */
package de.galbevo.firstspirit.ui.gadgets.fslist.renderer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;

public class GomLinkFormDataRenderer extends FormDataValueRenderer<String> {
    private String _stringValue;

    public GomLinkFormDataRenderer(String fieldName, boolean editable) {
        super(null, fieldName, editable, String.class);
    }

    @Override
    protected String getValueFrom(FormData value, Language language) {
        FormField<?> ff = value.get(language, _fieldName);
        Object fieldValue = ff.get();
        // For a Link the text is returned and also stored in _stringValue.
        if (fieldValue instanceof Link) {
            _stringValue = ((Link) fieldValue).getText();
            return _stringValue;
        } else {
            // Values that are not links go through the base type check, so a String field value is
            // returned as it is, and any other type gives null.
            String result = super.getValueFrom(value, language);
            _stringValue = result;
            return result;
        }
    }

    @Override
    public String getStringValue() {
        return _stringValue;
    }

}
