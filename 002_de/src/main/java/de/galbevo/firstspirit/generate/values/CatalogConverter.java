package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.util.AbstractList;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementUnavailableException;
import de.galbevo.firstspirit.access.store.templatestore.LinkTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.agency.DataSnippet;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.access.editor.lists.Catalog;
import de.galbevo.firstspirit.client.access.editor.lists.CatalogAccessor;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.forms.FormField;
import de.galbevo.firstspirit.store.access.templatestore.SnippetEvaluator;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converter implementation for {@see Catalog} values. Instead of passing the Catalog object
 * directly, this converter will wrap it.
 */
public class CatalogConverter implements ValueConverter<Catalog> {

	@Override
	public Class<Catalog> getValueType() {
		return Catalog.class;
	}

	@Override
	public Object convert(final Catalog value, final Context context) {
		// The wrapper is built anew on each call and reads the catalog live; only getSnippets
		// takes a snapshot.
		return new Delegate(value, context);
	}

	/**
	 * Delegate class that wraps Catalog objects and additionally provides the cards as snippets.
	 */
	private static class Delegate extends AbstractCollection<Catalog.Card> implements CatalogAccessor {

		private final Catalog _catalog;
		private final Context _context;

		Delegate(final Catalog catalog, final Context context) {
			_catalog = catalog;
			_context = context;
		}

		// Implementation of Catalog Accessor:
		@Override
		public List<DataSnippet> getSnippets() {
			// A new list per call, so each call snapshots the cards as they are now and builds its
			// own snippets.
			return new DataSnippetWrappingList(_catalog, _context);
		}

		// Copy of Catalog interface:
		@Override
		public Catalog.Card create(final Template template, final FormData formData) {
			return _catalog.create(template, formData);
		}

		@Override
		public boolean add(final Catalog.Card card) {
			return _catalog.add(card);
		}

		@Override
		public Iterator<Catalog.Card> iterator() {
			return _catalog.iterator();
		}

		@Override
		public int size() {
			return _catalog.size();
		}
	}

	/**
	 * Wrapping list implementation which provides DataSnippetWrapper objects.
	 */
	private static class DataSnippetWrappingList extends AbstractList<DataSnippet> {

		private final ArrayList<Catalog.Card> _values;
		private final Context _context;
		private final DataSnippet[] _snippets;

		DataSnippetWrappingList(final Catalog catalog, final Context context) {
			// Copies the cards at construction, so later changes to the catalog do not show in
			// this list.
			_values = new ArrayList<Catalog.Card>(catalog);
			_context = context;
			// Snippets are built lazily per index and cached; a slot stays null until first
			// requested.
			_snippets = new DataSnippet[catalog.size()];
		}

		@Override
		public DataSnippet get(final int index) {
			// Assumes index is within 0 to size minus 1; otherwise the array access throws.
			if(_snippets[index] == null) {
				_snippets[index] = new DataSnippetWrapper(_values.get(index), _context);
			}
			return _snippets[index];
		}

		@Override
		public int size() {
			return _values.size();
		}
	}

	/**
	 * Class that wraps a Catalog card and provides the DataSnippet interface.
	 */
	private static class DataSnippetWrapper implements DataSnippet {

		private final Catalog.Card _card;
		private final Context _context;

		private Template _template;
		private SnippetEvaluator _snippetEvaluator;

		private String _header;

		DataSnippetWrapper(final Catalog.Card card, final Context context) {
			_card = card;
			_context = context;

			// If the template is unavailable, both _template and _snippetEvaluator stay null and
			// the getters fall back.
			try {
				_template = card.getTemplate();
				_snippetEvaluator = new SnippetEvaluator(_template.getSnippet(), context.getBaseContext(), null);
			} catch (ElementUnavailableException e) {
				// Ignore - in this case, we cannot create a SnippetEvaluator, and methods are prepared to deal with that.
			}
		}

		@Override
		public Image<?> getThumbnail() {
			if(_snippetEvaluator == null) {
				return null;
			}
			return _snippetEvaluator.getThumbnail(_card.getItem(), _context.getLanguage(), _context.getStoreType(), _context.isRelease());
		}

		@Override
		public String getHeader() {
			// The header is computed once and cached; the empty-string fallback ensures a null
			// result is never recomputed.
			if(_header == null) {
				final Language language = _context.getLanguage();

				// Snippets have priority on header generation:
				if(_snippetEvaluator != null) {
					_header = _snippetEvaluator.getHeader(_card.getItem(), language, _context.getStoreType());
				}

				// If that does not work out, we'll use the value of the link template's text editor
				// in the current language.
				if(_header == null && _template instanceof LinkTemplate) {
					final String textEditorName = ((LinkTemplate)_template).getTextEditorName();
					if(textEditorName != null) {
						// Reads the field in the context language; the value is cast to String, so
						// a non-text field would throw here.
						final FormField<?> field = _card.getItem().get(language, textEditorName);
						_header = (String)field.get();
					}
				}

				// Still no header? Fall back to an empty one.
				if(_header == null) {
					// Guarantees getHeader never returns null, unlike getThumbnail and getExtract.
					_header = "";
				}
			}
			return _header;
		}

		@Override
		public String getExtract() {
			if(_snippetEvaluator == null) {
				return null;
			}
			return _snippetEvaluator.getExtract(_card.getItem(), _context.getLanguage(), _context.getStoreType());
		}
	}
}
