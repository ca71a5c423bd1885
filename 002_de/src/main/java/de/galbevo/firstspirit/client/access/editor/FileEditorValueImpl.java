/*
 * Editor value for binary files: it binds the medium editor value base to BinaryMedium and
 * supplies a fresh BinaryMediumImpl for the given language as its empty value.
 */
package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.FileEditorValue;
import de.galbevo.firstspirit.access.editor.value.BinaryMedium;
import de.galbevo.firstspirit.access.editor.value.BinaryMediumImpl;

public class FileEditorValueImpl extends AbstractMediumEditorValue<BinaryMedium> implements FileEditorValue {

    @Override
    public Class<BinaryMedium> getValueType() {
        return BinaryMedium.class;
    }

    @Override
    protected BinaryMedium getEmpty( final Language language ) {
        return new BinaryMediumImpl( language );
    }
}
