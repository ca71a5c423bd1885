/*
 * Holds the resource name, category and language of an external reference and turns them into an
 * ExternalReference on request. All three values are fixed at construction and the getters return
 * them unchanged.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.reference.ExternalReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;

public class ExternalReferenceHolderImpl implements ExternalReferenceHolder {

    private final String _resource;
    private final String _category;
    private final Language _language;

    public ExternalReferenceHolderImpl( String resource, String category, Language language ) {
        _resource = resource;
        _category = category;
        _language = language;
    }

    @Override
    public String getResource() {
        return _resource;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public Reference toReference( final ChangeCallback callback ) {
        return new ExternalReference( null, _language, _resource, _category );
    }
}
