package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.Associate;
import de.galbevo.firstspirit.access.editor.FormDataIndexAppender;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.or.schema.Entity;

import java.util.Date;

/**
 * Adapter implementation of a {@link ValueIndexer}. Dates and numbers are converted to strings and passed to
 * {@link #append(String, String)}, which does nothing here.
 *
 * <p>Appended {@link Associate}s and {@link Entity}s are skipped.
 */
public class ValueIndexerAdapter implements ValueIndexer {

    /**
     * {@inheritDoc}
     */
    @Override
    public void append(final String name, final String value) {
        // does nothing by default
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendDate(final String name, final Date value) {
        // A null date is dropped, so append is never called for it.
        if (value != null) {
            // Uses the formatter shared through ValueIndexer, so overrides of append receive dates
            // in that one string form.
            final String formatted = DATE_INDEX_FORMATTER.format(value);
            append(name, formatted);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendNumber(final String name, final Number value) {
        if (value != null) {
            // A null number is dropped. Other numbers are passed in their toString form.
            append(name, value.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendFormData(final FormData formData, final Language language, final boolean followAssociations) {
        // Passes this adapter, so values found in the form data reach the possibly overridden
        // append methods here.
        FormDataIndexAppender.append(this, formData, language, followAssociations);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean appendAssociate(final Associate associate, final Language language, final boolean followAssociations) {
        // Associates are not appended
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean associate(final Entity entity) {
        // Entities are not associated
        return false;
    }
}
