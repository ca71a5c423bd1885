/*
 * Gets and sets the form data used as preview data.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.forms.FormData;

public interface PreviewDataProvider {

    FormData getPreviewFormData();

    void setPreviewFormData(FormData formData);
}
