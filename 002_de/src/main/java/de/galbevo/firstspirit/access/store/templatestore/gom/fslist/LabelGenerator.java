/*
 * Builds a display label for list data, either from a list of entities or from form data and the
 * data source's labels. The three from(...) factories fix the inputs once, and the private setters
 * keep them unchanged afterwards. invoke() takes the entity path whenever list data is set, and
 * otherwise formats the labels through FsListUtil.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom.fslist;

import de.galbevo.common.function.Generator;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.editor.fslist.ListDataFactoryProvider;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.store.access.contentstore.ContentUtil;
import de.galbevo.firstspirit.ui.gadgets.swing.fslist.FsListUtil;
import de.galbevo.or.schema.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class LabelGenerator implements Generator<String> {

	/**
	 * Set only through the factories. The list-based factory leaves _formData null, which invoke()
	 * tolerates because form data is read only when _listData is null.
	 */
	private FormData _formData;
	private Language _language;
	private List<?> _listData;
	private ListDataFactoryProvider _dataFactoryProvider;

	private LabelGenerator() {
	}

	public static LabelGenerator from(final FormData formData, final Language language) {
		final LabelGenerator labelGenerator = new LabelGenerator();
		labelGenerator.setFormData(formData);
		labelGenerator.setLanguage(language);
		labelGenerator.setListData(null);
		labelGenerator.setFactoryProvider(null);
		return labelGenerator;
	}

	public static LabelGenerator from(final FormData formData, final Language language,
				final ListDataFactoryProvider dataFactory) {
		final LabelGenerator labelGenerator = new LabelGenerator();
		labelGenerator.setFormData(formData);
		labelGenerator.setLanguage(language);
		labelGenerator.setListData(null);
		labelGenerator.setFactoryProvider(dataFactory);
		return labelGenerator;
	}

	public static LabelGenerator from(final List<?> listData, final Language language,
				final ListDataFactoryProvider dataFactory) {
		final LabelGenerator labelGenerator = new LabelGenerator();
		labelGenerator.setLanguage(language);
		labelGenerator.setListData(listData);
		labelGenerator.setFactoryProvider(dataFactory);
		return labelGenerator;
	}

	private void setFactoryProvider(final ListDataFactoryProvider dataFactory) {
		_dataFactoryProvider = dataFactory;
	}

	public ListDataFactoryProvider getDataFactoryProvider() {
		return _dataFactoryProvider;
	}

	public List<?> getListData() {
		return _listData;
	}

	private void setListData(final List<?> listData) {
		_listData = listData;
	}

	private void setFormData(final FormData formData) {
		_formData = formData;
	}

	private void setLanguage(final Language language) {
		_language = language;
	}

	private FormData getFormData() {
		return _formData;
	}

	private Language getLanguage() {
		return _language;
	}

	@Override
	public String invoke() {
		// Only Entity elements produce labels, and only when a provider is present; other elements
		// are skipped.
		final List<?> listData = getListData();
		if (listData != null) {
			final Collection<String> result = new ArrayList<>(listData.size());
			for (final Object o : listData) {
				if (o instanceof Entity) {
					final Entity entity = (Entity) o;
					final ListDataFactoryProvider listDataFactoryProvider = getDataFactoryProvider();
					if (listDataFactoryProvider != null) {
						final ListDataFactory<?, ?> dataFactory = listDataFactoryProvider.getDataFactory();
						// Fallback label handed to the factory; it computes the element's edit
						// value only when invoked.
						final Generator<String> entityLabelsGenerator = new Generator<String>() {
							@Override
							public String invoke() {
								return String.valueOf(ContentUtil.determineEditValue(o));
							}
						};
						final String label =
								dataFactory.getItem(getLanguage(), Collections.singletonList(entity), entityLabelsGenerator);
						// Empty labels are dropped, so every collected label is non-empty and the
						// delimiter is set after the first one.
						if (label.length() > 0) {
							result.add(label);
						}
					}
				}
			}
			// Example: labels A and B give "[A, B]". A list with no labelled entities, including
			// an empty list, gives "[...]".
			if (!result.isEmpty()) {
				final StringBuilder builder = new StringBuilder("[");
				String delim = "";
				for (final String label : result) {
					builder.append(delim).append(label);
					if (label.length() > 0) {
						delim = ", ";
					}
				}
				builder.append(']');
				return builder.toString();
			} else {
				return "[...]";
			}
		} else {
			// Here the provider must be a GomFsList or null because of the cast. A null provider
			// passes null labels to FsListUtil.toText.
			final GomFsList dataFactoryProvider = (GomFsList) getDataFactoryProvider();
			return FsListUtil.toText(dataFactoryProvider != null ? dataFactoryProvider.getDataSource().getLabels() : null,
					getFormData(), getLanguage());
		}
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("LabelGenerator");
		sb.append("{_formData=").append(_formData);
		sb.append(", _language=").append(_language);
		sb.append(", _listData=").append(_listData);
		sb.append(", _dataFactoryProvider=").append(_dataFactoryProvider);
		sb.append('}');
		return sb.toString();
	}
}
