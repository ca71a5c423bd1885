/*
 * A base class for element indexers, with helpers that add Lucene fields to a document. Text
 * fields get a language suffix, "_ALL" when no language is given, unless they are added as plain
 * fields, and null values are skipped. Plain stored fields can be carried from an old document to
 * a new one, keeping at most the last MAX_FIELDS values. The element class is read from the type
 * argument of the direct superclass.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;

import java.lang.reflect.ParameterizedType;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;

public abstract class AbstractElementIndexer<T> implements ElementIndexer<T> {

    static final String CONTENT_ALL_FIELDNAME = "content_ALL";
    private static final int MAX_FIELDS = 1000;
    private static final String[] NO_FIELDS = new String[0];

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getElementClass() {
        // Reads the first type argument of the direct superclass, e.g. DataProvider for
        // DataProviderIndexer extends DataIndexer<DataProvider>. A subclass whose direct
        // superclass is not parameterized with a concrete class fails here.
        final ParameterizedType argType =
                (ParameterizedType)getClass().getGenericSuperclass();
        return (Class<T>)argType.getActualTypeArguments()[0];
    }

    private void addPlainFields(final Document doc, final String name, final String... values) {
        for (String value : values) {
            // Empty strings are skipped, so copying never adds empty plain fields.
            if (!value.isEmpty()) {
                addPlainField(doc, name, value);
            }
        }
    }

    void addPlainField(final Document doc, final String name, final String value) {
        // A null language keeps the bare field name with no suffix. The field is stored and not
        // analyzed, so the exact value can be read back.
        addField(doc, name, (String)null, value, Field.Store.YES, Field.Index.NOT_ANALYZED);
    }

    void addPlainAnalyzedField(final Document doc, final String name, final String value) {
        addField(doc, name, (String)null, value, Field.Store.NO, Field.Index.ANALYZED);
    }

    void addField(final Document doc, final String name, final String value) {
        // Stored, unanalyzed, under the name plus "_ALL", e.g. formatTag becomes formatTag_ALL.
        addField(doc, name, "ALL", value, Field.Store.YES, Field.Index.NOT_ANALYZED);
    }

    void addField(final Document doc, final String name, final Language lang, final String value, final Field.Store store, final Field.Index tokenized) {
        String langAbbreviation;
        if (lang != null) {
            langAbbreviation = lang.getAbbreviation();
        } else {
            langAbbreviation = "ALL";
        }
        addField(doc, name, langAbbreviation, value, store, tokenized);
    }

    private void addField(final Document doc, final String name, final String lang, final String value, final Field.Store store, final Field.Index tokenized) {
        if (value != null) {
            final String fieldName;
            if(lang != null) {
                fieldName = name + "_" + lang;
            } else {
                fieldName = name;
            }
            // Guards the combined full-text field content_ALL, whether it is reached as name
            // "content" with language "ALL" or as a plain field, so that it is never indexed as a
            // single untokenized term.
            if (CONTENT_ALL_FIELDNAME.equals(fieldName) && !tokenized.isAnalyzed()) {
                throw new IllegalArgumentException(CONTENT_ALL_FIELDNAME + " must alwayse be analyzed");
            }
            doc.add(new Field(fieldName, value, store, tokenized));
        }
    }

    String[] copyPlainFields(final Document oldDoc, final Document newDoc, final String name) {
        final String[] result = getFieldValues(oldDoc, name);
        addPlainFields(newDoc, name, result);
        return result;
    }

    void addNumericField(final Document doc, final String name, final Number value) {

        final NumericField field = new NumericField(name);
        // Long and Integer are stored as longs. Any other Number, such as Short or BigDecimal,
        // goes through doubleValue.
        if (value instanceof Long || value instanceof Integer) {
            field.setLongValue(value.longValue());
        } else {
            field.setDoubleValue(value.doubleValue());
        }
        doc.add(field);
    }

    static String getFieldValue(final Document document, final String name) {

        if (document != null) {
            final Fieldable field = document.getFieldable(name);
            if (field != null) {
                return field.stringValue();
            }
        }

        return null;
    }

    static Number getNumericValue(final Document document, final String name) {

        if (document != null) {
            final Fieldable fieldable = document.getFieldable(name);
            if (fieldable instanceof NumericField) {
                return ((NumericField)fieldable).getNumericValue();
            }
        }
        return null;
    }

    private String[] getFieldValues(final Document document, final String name) {

        if (document != null) {
            final Fieldable[] fields = document.getFieldables(name);
            if (fields != null && fields.length > 0) {
                final String[] result = new String[Math.min(fields.length, MAX_FIELDS)];
                // Keeps the last MAX_FIELDS values in their order. With 1500 fields, startIdx is
                // 500 and the result holds fields 500 to 1499.
                final int startIdx = Math.max(0, fields.length - MAX_FIELDS);
                for (int i = startIdx; i < fields.length; ++i) {
                    result[i - startIdx] = fields[i].stringValue();
                }

                return result;
            }
        }

        // Returns a shared empty array, not null, when the document is null or lacks the field.
        return NO_FIELDS;
    }

    void addTemplateTextToIndex(final Document newDoc, final String value) {
        // Template text goes into both its own field and the combined content field, analyzed but
        // not stored.
        addPlainAnalyzedField(newDoc, "template_content", value);
        addPlainAnalyzedField(newDoc, CONTENT_ALL_FIELDNAME, value);
    }

}
