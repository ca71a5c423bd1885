/*
 * Turns the form data of a store element into Lucene fields, once for each project language. A
 * data value is skipped when its form marks it as having no search relevancy. Otherwise a
 * ValueIndexerImpl builds field names from the prefix, value name, sub-name and language suffix,
 * and is fed either by the editor through a ForkValueIndexer or with the editor's searchable
 * string. When the generic field ends up missing or blank, an _EMPTY marker field is added. Date
 * and number values also get numeric fields.
 */
package de.galbevo.firstspirit.server.search.indexer;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.Associate;
import de.galbevo.firstspirit.access.editor.CoreValueIndexer;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.editor.ForkValueIndexer;
import de.galbevo.firstspirit.access.editor.FormDataIndexAppender;
import de.galbevo.firstspirit.access.editor.IndexingEditorValue;
import de.galbevo.firstspirit.access.editor.ValueIndexer;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomIndexTreatment;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomSearchRelevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Relevancy;
import de.galbevo.firstspirit.access.store.templatestore.gom.Treatment;
import de.galbevo.firstspirit.common.StringUtil;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.search.IndexFields;
import de.galbevo.or.schema.EntityType;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;

public abstract class DataIndexer<T> extends AbstractElementIndexer<T> {

	private static final int MAX_STORE_SIZE_FOR_FACETING = 128;

	/**
	 * Passed to each ValueIndexerImpl as its maximum length. It stays 0 until setMaxPathLength is
	 * called.
	 */
	private int _maxPathLength;

	public void setMaxPathLength(final int maxPathLength) {
		_maxPathLength = maxPathLength;
	}

	protected void index(final List<Language> languages, final Data data, final Document doc) {
		// Without a prefix or an element, no entity type reaches the fork indexer.
		index(languages, null, data, doc, null);
	}

	protected void index(final List<Language> languages, final String prefix, final Data data, final Document doc, final StoreElement elementToIndex) {
		if (data != null) {
			// get the content type, when the StoreElement is a Dataset, otherwise return null
			final EntityType type = elementToIndex instanceof Dataset ? ((Dataset) elementToIndex).getEntity().getEntityType() : null;
			GomFormElement dataElement;
			Relevancy relevancy;
			Treatment treatment;
			for (DataValue value : data) {
				final EditorValue<?> editor = value.getEditor();
				dataElement = editor.getForm();
				// Form elements without a relevancy setting count as DEFAULT.
				relevancy = dataElement instanceof GomSearchRelevancy ? ((GomSearchRelevancy) dataElement).getSearchRelevancy() : Relevancy.DEFAULT;
				// skip elements that have no relevancy for the search
				if (relevancy == Relevancy.NONE) {
					continue;
				}
				treatment = getTreatment(dataElement);
				for (Language lang : languages) {
					// A fresh root indexer per language also gives each language pass its own set
					// of seen associates.
					final ValueIndexerImpl rootIndexer = new ValueIndexerImpl(prefix, value.getName(), lang, doc, _maxPathLength);
					if (editor instanceof IndexingEditorValue) {
						final ForkValueIndexer indexer = new ForkValueIndexer(rootIndexer, type, 1, relevancy, treatment);
						((IndexingEditorValue)editor).appendIndexData(indexer, lang, true);
					} else {
						rootIndexer.append("", editor.getSearchableString(lang), relevancy);
					}

					// if a value could not be found and the value is not set so far, add an EMPTY field
					final String valueKey = rootIndexer.getSpecificKey(null);
					// The generic key has no sub-name, e.g. prefix "data_", value "title" and
					// language DE give data_title_DE. doc.get returns the first field of that
					// name, so only the first generic value is checked for blankness.
					if ((valueKey != null && doc.get(valueKey) != null && !doc.get(valueKey).trim().isEmpty())) {
						continue;
					}

					// An analyzed marker with value "1", e.g. data_title_DE_EMPTY.
					doc.add(new Field(valueKey + "_" + "EMPTY", "1", Field.Store.YES, Field.Index.ANALYZED));
				}
			}
		}
	}

	private Treatment getTreatment(GomFormElement dataElement) {
		if (dataElement instanceof GomIndexTreatment) {
			final Treatment treatment = ((GomIndexTreatment)dataElement).getIndexTreatment();
			if (treatment != null) {
				return treatment;
			}
		}
		// Used both for form elements without index treatment support and for those that return
		// null.
		return Treatment.DEFAULT;
	}

	private static class ValueIndexerImpl implements CoreValueIndexer {

		private final String _prefix;
		private final String _langSuffix;
		private final Document _doc;
		private final int _maxPathLength;
		private final String _field;
		private final Set<String> _associates;

		ValueIndexerImpl(String prefix, final String field, final Language lang, final Document doc, final int maxPathLength) {
			_field = field;
			_prefix = prefix == null ? "" : prefix;
			// SOLE_LANGUAGE, compared by identity, maps to the suffix _ALL. Any other language
			// maps to its abbreviation, e.g. _EN.
			_langSuffix = '_' + (lang == EditorValue.SOLE_LANGUAGE ? "ALL" : lang.getAbbreviation());
			_doc = doc;
			_maxPathLength = maxPathLength;
			_associates = new HashSet<>();
		}

		@Override
		public int getMaxLength() {
			return _maxPathLength;
		}

		@Override
		public void append(final String name, String value, Relevancy relevancy) {
			Objects.requireNonNull(name, "Must provide a valid name for indexing!");
			value = value == null ? "" : value;
			final String specificKey = getSpecificKey(name);
			// Every entry lands, unstored, under its specific key, e.g. sub-name "key" in field
			// "list" with suffix _DE gives list.key_DE.
			_doc.add(new Field(specificKey, value, Field.Store.NO, Field.Index.ANALYZED));
			// Only the sub-names "value" and "key" also feed the generic key checked for
			// emptiness. Values up to 128 characters are stored there, longer ones are only
			// indexed.
			if ("value".equals(name) || "key".equals(name)) {
				final String genericKey = getSpecificKey(null);
				final Field.Store store = value.length() <= MAX_STORE_SIZE_FOR_FACETING ? Field.Store.YES : Field.Store.NO;
				_doc.add(new Field(genericKey, value, store, Field.Index.ANALYZED));
				if (relevancy == Relevancy.HIGH) {
					// HIGH relevancy records the prefixed field name, e.g. data_title, once for
					// each such append.
					_doc.add(new Field("search_relevancyHigh", _prefix + _field, Field.Store.NO, Field.Index.ANALYZED));
				}
			}
		}

		String getSpecificKey(final String name) {
			final StringBuilder specificKey = new StringBuilder();
			specificKey.append(_prefix);
			specificKey.append(_field);
			if (!StringUtil.isEmpty(name)) {
				// The dot is left out when the field name is empty, so an empty field with
				// sub-name "value" and no prefix gives value_ALL.
				if (_field.length() > 0) {
					specificKey.append('.');
				}
				specificKey.append(name);
			}
			specificKey.append(_langSuffix);
			return specificKey.toString();
		}

		@Override
		public void appendDate(final String name, final Date value, Relevancy relevancy) {
			if (value == null) {
				append(name, null, relevancy);
			} else {
				// store date format
				final String formatted = ValueIndexer.DATE_INDEX_FORMATTER.format(value);
				append(name, formatted, relevancy);

				// store milliseconds
				final String dateKey = _prefix + _field + "_.d";
				// Milliseconds go under the prefix plus field plus "_.d" with no language suffix,
				// so each language pass that indexes a date adds a value under the same key.
				final NumericField field = new NumericField(dateKey);
				_doc.add(field);
				field.setLongValue(value.getTime());
			}
		}

		@Override
		public void appendNumber(final String name, final Number value, Relevancy relevancy) {
			if (value == null) {
				append(name, null, relevancy);
			} else {
				append(name, value.toString(), relevancy);

				// Numbers go under the prefix plus field plus "_.n", also with no language suffix.
				// Long and Integer are stored as long, any other Number through doubleValue.
				final String dateKey = _prefix + _field + "_.n";
				final NumericField field = new NumericField(dateKey);
				_doc.add(field);
				if (value instanceof Long || value instanceof Integer) {
					field.setLongValue(value.longValue());
				} else {
					field.setDoubleValue(value.doubleValue());
				}
			}
		}

		@Override
		public void appendFormData(final ValueIndexer indexer, final FormData formData, final Language language, final Object type, final int length, boolean followAssociations) {
			FormDataIndexAppender.append(indexer, formData, language, type, length, followAssociations);
		}

		@Override
		public boolean associate(final Associate associate) {
			final String term = associate.getIndexTerm();
			// Set.add returns false for a term this indexer has already seen, so each associate
			// term is added at most once per language pass and false is returned for a repeat.
			if (!_associates.add(term)) {
				return false;
			}
			_doc.add(new Field(IndexFields.ASSOCIATES, term, Field.Store.YES, Field.Index.NOT_ANALYZED));
			return true;
		}

	}

}
